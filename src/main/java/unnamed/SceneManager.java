/*
 * Runs a stack of scenes with enter and exit hooks, a small transition state machine, and a
 * per-frame timer for delayed events and tweens. show and requestBack either change scene at once,
 * or set state 2 or 3 and wait for event 1 through handleEvent, which may snapshot the screen and
 * slide it before pushing or popping. tick counts down delayed calls and fires them through
 * handleEvent, then updates tweens. Outside a transition, tick also routes soft keys in state 1 to
 * the dialog or to the scene's parent, then runs the scene's frame hook. Subclasses supply the
 * main menu and the scene-change callback.
 */
package unnamed;

import com.dorbeno.j2me.game.GameApp;
import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.sys.FixedPoint;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class SceneManager extends ClipState implements Listener {

  public static SceneManager instance;
  /**
   * The top of the stack is the last element, and currentScene normally equals it.
   */
  private Vector sceneStack;
  public static Scene currentScene;
  private static Scene pendingScene;
  public Image image = null;
  private int backgroundColor = -1;
  /**
   * Bit 0x1 lets the key tested with 65536 trigger an animated back; pushing or switching scenes
   * clears every bit.
   */
  public int flags = 0;
  public static int margin;
  public static Panel dialog;
  /**
   * Events fired by the dialog's two keys; a noEvent of -1 turns the second key off.
   */
  private static int yesEvent;
  public static int noEvent;
  private boolean initialized = false;
  public static Font largeFont;
  public static Font smallFont;
  public static Font mainFont;
  public static IconFont iconSet;
  /**
   * Only state 1 lets tick read keys; states 2 and 3 wait for event 1 to push pendingScene or pop,
   * and event 1 moves state 0 to 1.
   */
  public static int state;
  private static Vector timedEffects;
  /**
   * Each entry is {event, remaining ms}; tick counts it down and passes the event to handleEvent.
   */
  private static Vector delayedCalls;
  private static MenuItem leftSoftKeyItem;
  private static MenuItem rightSoftKeyItem;
  /**
   * slideItem bits: 0x1 moves left, 0x2 right, 0x4 up, 0x8 down.
   */
  private static int slideDirection = 0;
  private static int lastSlideDirection = 0;
  public static Image transitionImage;
  public static MenuItem transitionPainter;
  public static Rect menuRect;
  public static int slideX;
  public static int slideY;
  /**
   * While true, tick skips key handling and onFrame; event 2 clears it.
   */
  public static boolean transitioning;
  private String imageName;
  private boolean animated;
  private static Rect textRect;

  static {
    margin = 16;
    dialog = new Panel();
    SceneManager.yesEvent = 1;
    SceneManager.noEvent = 2;
    SceneManager.state = 0;
    SceneManager.timedEffects = new Vector();
    SceneManager.delayedCalls = new Vector();
    SceneManager.leftSoftKeyItem = new MenuItem(true);
    SceneManager.rightSoftKeyItem = new MenuItem(true);
    SceneManager.slideDirection = 0;
    SceneManager.lastSlideDirection = 0;
    SceneManager.transitionImage = null;
    SceneManager.transitionPainter = new MenuItem(false);
    SceneManager.menuRect = new Rect(0, 0, ClipState.screenWidth, ClipState.screenHeight);
    SceneManager.slideX = 0;
    SceneManager.slideY = 0;
    SceneManager.transitioning = false;
    SceneManager.textRect = new Rect(0, 0, 0, 0);
  }

  public SceneManager() {
    this.imageName = "";
    this.animated = false;
    SceneManager.instance = this;
    this.sceneStack = new Vector();
  }

  public abstract void showMainMenu();

  public abstract void onSceneChanged(final Scene scene);

  public final void setBackgroundColor(final int color) {
    this.backgroundColor = color;
  }

  public final void setImage(final String name) {
    // Skips reloading the same image; if loading fails the image stays null, so the next call with
    // that name tries again.
    if (this.image != null && name.equals(this.imageName)) {
      return;
    }
    this.imageName = name;
    this.image = SpriteBank.getImage(name);
    if (this.image != null) {
      ClipState.refresh();
    }
  }

  /**
   * Replaces the whole stack: it clears the stack, drops tweens and pending transition events,
   * pushes newScene directly and ends in state 0, so keys are read only after event 1.
   */
  public final void startScene(final Scene newScene) {
    this.sceneStack.setSize(0);
    SceneManager.timedEffects.removeAllElements();
    removeTransitionCalls();
    this.show(newScene, false);
    this.setState(0);
  }

  /**
   * Pops and exits scenes until scene is on top, with maxPops (stack size + 2) bounding the loop.
   * With stack [A, B, C] and scene A, C and B get onExit and are removed, then A becomes current
   * and gets onEnter. If scene is already on top, the loop does not run and currentScene stays as
   * it was.
   */
  public final void switchScene(final Scene scene, final Scene unused) {
    Scene last = (Scene)this.sceneStack.elementAt(this.sceneStack.size() - 1);
    int maxPops = this.sceneStack.size() + 2;
    // pop scenes until the requested one is on top
    while (scene != last && last != null && --maxPops > 0) {
      last = (Scene)this.sceneStack.elementAt(this.sceneStack.size() - 1);
      if (scene != last && last != null) {
        last.onExit();
        this.sceneStack.removeElementAt(this.sceneStack.size() - 1);
      }
      else if (scene == last) {
        SceneManager.currentScene = scene;
      }
      else if (last == null) {
        SceneManager.currentScene = null;
      }
    }
    this.flags = 0;
    if (SceneManager.currentScene.parent == null) {
      SceneManager.currentScene.parent = this;
    }
    // The scene-change callback is skipped for the game scene itself, as in pushPending.
    if (SceneManager.currentScene != GameApp.instance) {
      this.onSceneChanged(SceneManager.currentScene);
    }
    SceneManager.currentScene.onEnter();
    ClipState.reset();
  }

  /**
   * An immediate show sets state 1 and pushes now; an animated show only records the scene and
   * waits in state 2 for event 1.
   */
  public final void show(final Scene newScene, final boolean animated) {
    SceneManager.pendingScene = newScene;
    if (animated) {
      this.setState(2);
    }
    else {
      this.setState(1);
      this.pushPending();
    }
  }

  /**
   * Same split as show: an animated back waits in state 3 for event 1, otherwise the top scene is
   * popped now.
   */
  public final void requestBack(final boolean animated) {
    if (animated) {
      this.setState(3);
    }
    else {
      this.setState(1);
      this.popScene();
    }
  }

  /**
   * Exits and removes the top scene and enters the one below; an emptied stack calls showMainMenu.
   * The return value reports whether a scene is current afterwards, which depends on showMainMenu
   * setting one. Unlike pushPending, onSceneChanged runs for every revealed scene.
   */
  private boolean popScene() {
    ClipState.reset();
    if (SceneManager.currentScene != null) {
      SceneManager.currentScene.onExit();
      this.sceneStack.removeElementAt(this.sceneStack.size() - 1);
      if (this.sceneStack.size() > 0) {
        SceneManager.currentScene = (Scene)this.sceneStack.elementAt(this.sceneStack.size() - 1);
        this.onSceneChanged(SceneManager.currentScene);
        SceneManager.currentScene.onEnter();
      }
      else {
        SceneManager.currentScene = null;
      }
    }
    if (SceneManager.currentScene == null) {
      this.showMainMenu();
    }
    if (SceneManager.currentScene != null) {
      return true;
    }
    return false;
  }

  /**
   * onEnter runs last, so the new scene starts with its parent link set, flags cleared and the
   * clip reset; pendingScene itself is left set.
   */
  private void pushPending() {
    if (SceneManager.pendingScene == null) {
      return;
    }
    if (SceneManager.currentScene != null) {
      SceneManager.currentScene.onExit();
    }
    SceneManager.currentScene = SceneManager.pendingScene;
    this.sceneStack.addElement(SceneManager.pendingScene);
    if (SceneManager.currentScene.parent == null) {
      SceneManager.currentScene.parent = this;
    }
    this.flags = 0;
    if (SceneManager.pendingScene != GameApp.instance) {
      this.onSceneChanged(SceneManager.pendingScene);
    }
    ClipState.reset();
    SceneManager.currentScene.onEnter();
  }

  /**
   * Builds a new panel on every call, sized to screen height minus margin (176 - 16 = 160). It
   * remembers whether the dialog animates so that tick dismisses it the same way.
   */
  public final void showDialog(final String text, final int yesEvent, final int noEvent, final boolean instant) {
    SceneManager.yesEvent = yesEvent;
    SceneManager.noEvent = noEvent;
    this.animated = !instant;
    SceneManager.dialog = new Panel();
    SceneManager.dialog.layout.align = 3;
    SceneManager.dialog.bounds.posY = 0;
    SceneManager.dialog.bounds.height = (short)(ClipState.screenHeight - SceneManager.margin);
    SceneManager.dialog.layout.appendText(SceneManager.smallFont, text);
    SceneManager.dialog.onLayout();
    this.show(SceneManager.dialog, !instant);
  }

  /**
   * Event 1 advances the transition state machine; event 2, sent 500 ms after a captured slide,
   * ends the slide and returns to state 0. Other values do nothing here.
   */
  public void handleEvent(final int event) {
    switch (event) {
      case 1:
        switch (SceneManager.state) {
          // Falls through, so event 1 in state 0 only moves to state 1.
          case 0:
            this.setState(1);
          case 1:
            break;
          case 2:
            // With a slide, the snapshot is taken before pushing so it holds the outgoing screen,
            // and the state stays 2 until event 2 arrives.
            if (SceneManager.slideDirection != 0) {
              SceneManager.lastSlideDirection = SceneManager.slideDirection;
              this.captureTransition();
              SceneManager.instance.pushPending();
            }
            else {
              SceneManager.lastSlideDirection = 0;
              SceneManager.instance.pushPending();
              this.setState(0);
            }
            break;
          case 3:
            // Going back uses the opposite of the last push direction: bit 0x1 becomes 2 and bit
            // 0x4 becomes 8.
            if (SceneManager.lastSlideDirection != 0) {
              if ((SceneManager.lastSlideDirection & 0x1) != 0x0) {
                SceneManager.slideDirection = 2;
              }
              if ((SceneManager.lastSlideDirection & 0x4) != 0x0) {
                SceneManager.slideDirection = 8;
              }
              this.captureTransition();
              SceneManager.instance.popScene();
            }
            else {
              SceneManager.instance.popScene();
              this.setState(0);
              break;
            }
            break;
        }
        break;
      case 2:
        SceneManager.slideDirection = 0;
        SceneManager.transitioning = false;
        this.setState(0);
        break;
    }
  }

  /**
   * Paints the current screen into an off-screen image, slides transitionPainter from 0,0 in
   * slideDirection over 500 ms, and schedules event 2 for the same moment. slideX and slideY hold
   * a full-screen offset on the slide's axis: direction 1 with a 176-wide menuRect gives slideX
   * 176.
   */
  private void captureTransition() {
    SceneManager.transitionImage = Image.createImage(ClipState.screenWidth, ClipState.screenHeight);
    this.paint(SceneManager.transitionImage.getGraphics());
    SceneManager.transitionPainter.bounds.posX = 0;
    SceneManager.transitionPainter.bounds.posY = 0;
    slideItem(SceneManager.transitionPainter, SceneManager.slideDirection, 0, 500);
    addDelayedCall(2, 500);
    if ((SceneManager.slideDirection & 0xC) != 0x0) {
      SceneManager.slideX = 0;
      if ((SceneManager.slideDirection & 0x4) != 0x0) {
        SceneManager.slideY = SceneManager.menuRect.height;
      }
      else {
        SceneManager.slideY = -SceneManager.menuRect.height;
      }
    }
    else {
      SceneManager.slideY = 0;
      if ((SceneManager.slideDirection & 0x1) != 0x0) {
        SceneManager.slideX = SceneManager.menuRect.width;
      }
      else {
        SceneManager.slideX = -SceneManager.menuRect.width;
      }
    }
    SceneManager.transitioning = true;
  }

  /**
   * Draws a soft-key label with its icon at the left (side 0) or right screen edge. Text and icon
   * are centred vertically in the y..y+height band, the icon by its frame width, and pulled up if
   * they would run past the bottom: y 160, height 16 and font height 12 give 162, which stands
   * because the limit on a 176-high screen is 164. iconArea, frame 4's width plus a scaled 4, is
   * the edge strip that holds the icon, and the text sits just inside it.
   */
  public static void drawButton(final Graphics graphics, final int side, final String text, final int y, final int height, final int unused, final int icon) {
    final int textTop = y + (height - SceneManager.mainFont.getHeight()) / 2;
    final int iconTop = y + (height - SceneManager.iconSet.frameWidth(icon)) / 2;
    final int textY = FixedPoint.min(textTop, ClipState.screenHeight - SceneManager.mainFont.getHeight());
    final int iconY = FixedPoint.min(iconTop, ClipState.screenHeight - SceneManager.iconSet.frameWidth(icon));
    final int iconArea = SceneManager.iconSet.frameWidth(4) + ClipState.scaleX(4);
    SceneManager.textRect.width = SceneManager.mainFont.stringWidth(text);
    SceneManager.textRect.height = SceneManager.mainFont.getHeight();
    SceneManager.textRect.posY = (short)textY;
    if (side == 0) {
      SceneManager.textRect.posX = (short)iconArea;
      SceneManager.mainFont.drawString(graphics, text, iconArea, textY, SceneManager.textRect);
      final short iconWidth = SceneManager.iconSet.frameWidth(icon);
      SceneManager.iconSet.drawFrame(graphics, icon, (iconArea - iconWidth) / 2, iconY);
    }
    else {
      SceneManager.textRect.posX = (short)(ClipState.screenWidth - SceneManager.textRect.width - iconArea);
      SceneManager.mainFont.drawString(graphics, text, ClipState.screenWidth - SceneManager.textRect.width - iconArea, textY, SceneManager.textRect);
      final short iconWidth = SceneManager.iconSet.frameWidth(icon);
      SceneManager.iconSet.drawFrame(graphics, icon, ClipState.screenWidth - iconArea + (iconArea - iconWidth) / 2, iconY);
    }
  }

  /**
   * With no scene, clears to the background colour and centres the image: a 100-pixel image on a
   * 176-wide screen is drawn at x 38.
   */
  public void paint(final Graphics g) {
    if (SceneManager.currentScene == null) {
      g.setColor(this.backgroundColor);
      g.fillRect(0, 0, ClipState.screenWidth, ClipState.screenHeight);
    }
    if (SceneManager.currentScene != null) {
      SceneManager.currentScene.paint(g);
    }
    else if (this.image != null) {
      g.drawImage(this.image, (ClipState.screenWidth - this.image.getWidth()) / 2, (ClipState.screenHeight - this.image.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
    }
  }

  public void tick() {
    super.tick();
    if (Application.paused) {
      return;
    }
    int i = 0;
    // After removeElementAt(i--), the ++i returns to the same index, so the element that shifted
    // into the gap is not skipped. size() is re-read on every pass, so calls added by a fired
    // event are counted down in this same pass.
    while (i < SceneManager.delayedCalls.size()) {
      final int[] call = (int[])SceneManager.delayedCalls.elementAt(i);
      call[1] -= Application.frameTime;
      if (call[1] <= 0) {
        SceneManager.instance.handleEvent(call[0]);
        SceneManager.delayedCalls.removeElementAt(i--);
      }
      ++i;
    }
    for (int j = 0; j < SceneManager.timedEffects.size(); ++j) {
      ((Tween)SceneManager.timedEffects.elementAt(j)).update();
    }
    // During a slide, timers and tweens keep running, but keys and onFrame wait.
    if (SceneManager.transitioning) {
      return;
    }
    if (SceneManager.currentScene == SceneManager.dialog) {
      if (SceneManager.state == 1) {
        // Dialog keys: 32768 confirms and 65536 declines, and back is requested before the event
        // fires. When yesEvent is 1 and the dialog animates, requestBack sets state 3 and
        // handleEvent(1) then pops the dialog at once.
        if (ClipState.isKeyHeld(32768)) {
          this.requestBack(this.animated);
          this.handleEvent(SceneManager.yesEvent);
        }
        else if (ClipState.isKeyHeld(65536) && SceneManager.noEvent != -1) {
          this.requestBack(this.animated);
          this.handleEvent(SceneManager.noEvent);
        }
      }
    }
    else {
      if (SceneManager.state == 1) {
        // With flag bit 0x1 set, 65536 means back and ends this tick before onFrame.
        if ((this.flags & 0x1) != 0x0 && ClipState.isKeyHeld(65536)) {
          this.requestBack(true);
          return;
        }
        // Both keys are tested independently, and each is reported to the parent with its matching
        // soft-key item.
        if (ClipState.isKeyHeld(32768)) {
          SceneManager.currentScene.parent.onSelect(SceneManager.currentScene, SceneManager.leftSoftKeyItem);
        }
        if (ClipState.isKeyHeld(65536)) {
          SceneManager.currentScene.parent.onSelect(SceneManager.currentScene, SceneManager.rightSoftKeyItem);
        }
      }
      if (SceneManager.currentScene != null) {
        SceneManager.currentScene.onFrame();
      }
    }
  }

  /**
   * Tweens the widget fully off screen on the chosen axis with a 16-pixel gap, starting from its
   * current position; a later bit on the same axis overrides an earlier one. Example: x 10 and
   * width 50 with bit 0x1 give dx -76, ending at -66. Bit 0x10 reverses the move: the widget jumps
   * to -66 and slides back to 10.
   */
  public static final void slideItem(final Widget widget, final int directions, final int delayMs, final int durationMs) {
    int dx = 0;
    int dy = 0;
    if ((directions & 0x1) != 0x0) {
      dx = -(widget.bounds.posX + widget.bounds.width + 16);
    }
    if ((directions & 0x2) != 0x0) {
      dx = ClipState.screenWidth - widget.bounds.posX + 16;
    }
    if ((directions & 0x4) != 0x0) {
      dy = -(widget.bounds.posY + widget.bounds.height + 16);
    }
    if ((directions & 0x8) != 0x0) {
      dy = ClipState.screenHeight - widget.bounds.posY + 16;
    }
    // start off screen and slide back in
    if ((directions & 0x10) != 0x0) {
      widget.bounds.posX += dx;
      widget.bounds.posY += dy;
      dx = -dx;
      dy = -dy;
    }
    SceneManager.timedEffects.addElement(new Tween(delayMs, durationMs, widget, 0, dx, dy));
  }

  /**
   * Repeats are ignored except for state 2, so an override of changeState hears every animated
   * show request.
   */
  private void setState(final int newState) {
    if (newState != SceneManager.state || newState == 2) {
      this.changeState(newState);
    }
  }

  /**
   * Leaving state 0 for a transition drops all tweens and every pending event below 2; event 2,
   * which ends a slide, survives.
   */
  protected int changeState(final int newState) {
    if (SceneManager.state == 0 && (newState == 2 || newState == 3)) {
      SceneManager.timedEffects.removeAllElements();
      removeTransitionCalls();
    }
    SceneManager.state = newState;
    return 0;
  }

  public static final void removeEffect(final Tween e) {
    SceneManager.timedEffects.removeElement(e);
  }

  public static final void addDelayedCall(final int event, final int delayMs) {
    SceneManager.delayedCalls.addElement(new int[] { event, delayMs });
  }

  /**
   * Removes events 0 and 1; i-- keeps the index on the element that moved into the gap.
   */
  private static void removeTransitionCalls() {
    for (int i = 0; i < SceneManager.delayedCalls.size(); ++i) {
      final int[] call = (int[])SceneManager.delayedCalls.elementAt(i);
      if (call[0] < 2) {
        SceneManager.delayedCalls.removeElementAt(i--);
      }
    }
  }
}
