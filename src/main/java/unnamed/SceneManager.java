package unnamed;

import com.dorbeno.j2me.game.GameApp;
import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.sys.FixedPoint;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class SceneManager extends ClipState implements Listener {

  public static SceneManager instance;
  private Vector sceneStack;
  public static Scene currentScene;
  private static Scene pendingScene;
  public Image image = null;
  private int backgroundColor = -1;
  public int flags = 0;
  public static int margin;
  public static Panel transition;
  private static int defaultOption;
  public static int selectedIndex;
  private boolean initialized = false;
  public static Font smallFont;
  public static Font textStyle;
  public static Font mainFont;
  public static IconFont iconSet;
  public static int state;
  private static Vector timedEffects;
  private static Vector delayedCalls;
  private static MenuItem upInput;
  private static MenuItem downInput;
  private static int pendingKeys = 0;
  private static int pendingMask = 0;
  public static Image transitionImage;
  public static MenuItem transitionPainter;
  public static Rect menuRect;
  public static int slideX;
  public static int slideY;
  public static boolean transitioning;
  private String imageName;
  private boolean animated;
  private static Rect textRect;

  static {
    margin = 16;
    transition = new Panel();
    SceneManager.defaultOption = 1;
    SceneManager.selectedIndex = 2;
    SceneManager.state = 0;
    SceneManager.timedEffects = new Vector();
    SceneManager.delayedCalls = new Vector();
    SceneManager.upInput = new MenuItem(true);
    SceneManager.downInput = new MenuItem(true);
    SceneManager.pendingKeys = 0;
    SceneManager.pendingMask = 0;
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

  public abstract void update();

  public abstract void onSceneChanged(final Scene p0);

  public final void setBackgroundColor(final int color) {
    this.backgroundColor = color;
  }

  public final void setImage(final String name) {
    if (this.image != null && name.equals(this.imageName)) {
      return;
    }
    this.imageName = name;
    this.image = SpriteBank.getImage(name);
    if (this.image != null) {
      ClipState.refresh();
    }
  }

  public final void startScene(final Scene newScene) {
    this.sceneStack.setSize(0);
    SceneManager.timedEffects.removeAllElements();
    removeExpiredCalls();
    this.show(newScene, false);
    this.setState(0);
  }

  public final void switchScene(final Scene s, final Scene s2) {
    Scene last = (Scene)this.sceneStack.elementAt(this.sceneStack.size() - 1);
    int n = this.sceneStack.size() + 2;
    // pop scenes until the requested one is on top
    while (s != last && last != null && --n > 0) {
      last = (Scene)this.sceneStack.elementAt(this.sceneStack.size() - 1);
      if (s != last && last != null) {
        last.onExit();
        this.sceneStack.removeElementAt(this.sceneStack.size() - 1);
      }
      else if (s == last) {
        SceneManager.currentScene = s;
      }
      else if (last == null) {
        SceneManager.currentScene = null;
      }
    }
    this.flags = 0;
    if (SceneManager.currentScene.parent == null) {
      SceneManager.currentScene.parent = this;
    }
    if (SceneManager.currentScene != GameApp.instance) {
      this.onSceneChanged(SceneManager.currentScene);
    }
    SceneManager.currentScene.onEnter();
    ClipState.reset();
  }

  public final void show(final Scene newScene, final boolean b) {
    SceneManager.pendingScene = newScene;
    if (b) {
      this.setState(2);
    }
    else {
      this.setState(1);
      this.pushPending();
    }
  }

  public final void requestBack(final boolean b) {
    if (b) {
      this.setState(3);
    }
    else {
      this.setState(1);
      this.popScene();
    }
  }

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
      this.update();
    }
    if (SceneManager.currentScene != null) {
      return true;
    }
    return false;
  }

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

  public final void showDialog(final String text, final int defaultOption, final int selectedIndex, final boolean animated) {
    SceneManager.defaultOption = defaultOption;
    SceneManager.selectedIndex = selectedIndex;
    this.animated = !animated;
    (SceneManager.transition = new Panel()).layout.align = 3;
    SceneManager.transition.bounds.posY = 0;
    SceneManager.transition.bounds.height = (short)(ClipState.screenHeight - SceneManager.margin);
    SceneManager.transition.layout.appendText(SceneManager.textStyle, text);
    SceneManager.transition.onLayout();
    this.show(SceneManager.transition, !animated);
  }

  public void handleKey(final int key) {
    switch (key) {
      case 1:
        switch (SceneManager.state) {
          case 0:
            this.setState(1);
          case 1:
            break;
          case 2:
            if (SceneManager.pendingKeys != 0) {
              SceneManager.pendingMask = SceneManager.pendingKeys;
              this.captureTransition();
              SceneManager.instance.pushPending();
            }
            else {
              SceneManager.pendingMask = 0;
              SceneManager.instance.pushPending();
              this.setState(0);
            }
            break;
          case 3:
            if (SceneManager.pendingMask != 0) {
              if ((SceneManager.pendingMask & 0x1) != 0x0) {
                SceneManager.pendingKeys = 2;
              }
              if ((SceneManager.pendingMask & 0x4) != 0x0) {
                SceneManager.pendingKeys = 8;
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
        SceneManager.pendingKeys = 0;
        SceneManager.transitioning = false;
        this.setState(0);
        break;
    }
  }

  private void captureTransition() {
    SceneManager.transitionImage = Image.createImage(ClipState.screenWidth, ClipState.screenHeight);
    this.paint(SceneManager.transitionImage.getGraphics());
    SceneManager.transitionPainter.bounds.posX = 0;
    SceneManager.transitionPainter.bounds.posY = 0;
    alignItem(SceneManager.transitionPainter, SceneManager.pendingKeys, 0, 500);
    addDelayedCall(2, 500);
    if ((SceneManager.pendingKeys & 0xC) != 0x0) {
      SceneManager.slideX = 0;
      if ((SceneManager.pendingKeys & 0x4) != 0x0) {
        SceneManager.slideY = SceneManager.menuRect.height;
      }
      else {
        SceneManager.slideY = -SceneManager.menuRect.height;
      }
    }
    else {
      SceneManager.slideY = 0;
      if ((SceneManager.pendingKeys & 0x1) != 0x0) {
        SceneManager.slideX = SceneManager.menuRect.width;
      }
      else {
        SceneManager.slideX = -SceneManager.menuRect.width;
      }
    }
    SceneManager.transitioning = true;
  }

  public static void drawButton(final Graphics graphics, final int n, final String s, final int n2, final int n3, final int n4, final int n5) {
    final int n6 = n2 + (n3 - SceneManager.mainFont.getHeight()) / 2;
    final int n7 = n2 + (n3 - SceneManager.iconSet.frameWidth(n5)) / 2;
    final int d = FixedPoint.min(n6, ClipState.screenHeight - SceneManager.mainFont.getHeight());
    final int d2 = FixedPoint.min(n7, ClipState.screenHeight - SceneManager.iconSet.frameWidth(n5));
    final int n8 = SceneManager.iconSet.frameWidth(4) + ClipState.scaleX(4);
    SceneManager.textRect.width = SceneManager.mainFont.stringWidth(s);
    SceneManager.textRect.height = SceneManager.mainFont.getHeight();
    SceneManager.textRect.posY = (short)d;
    if (n == 0) {
      SceneManager.textRect.posX = (short)n8;
      SceneManager.mainFont.drawString(graphics, s, n8, d, SceneManager.textRect);
      final short iconWidth = SceneManager.iconSet.frameWidth(n5);
      SceneManager.iconSet.drawFrame(graphics, n5, (n8 - iconWidth) / 2, d2);
    }
    else {
      SceneManager.textRect.posX = (short)(ClipState.screenWidth - SceneManager.textRect.width - n8);
      SceneManager.mainFont.drawString(graphics, s, ClipState.screenWidth - SceneManager.textRect.width - n8, d, SceneManager.textRect);
      final short iconWidth = SceneManager.iconSet.frameWidth(n5);
      SceneManager.iconSet.drawFrame(graphics, n5, ClipState.screenWidth - n8 + (n8 - iconWidth) / 2, d2);
    }
  }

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
    while (i < SceneManager.delayedCalls.size()) {
      final int[] array = (int[])SceneManager.delayedCalls.elementAt(i);
      array[1] -= Application.frameTime;
      if (array[1] <= 0) {
        SceneManager.instance.handleKey(array[0]);
        SceneManager.delayedCalls.removeElementAt(i--);
      }
      ++i;
    }
    for (int j = 0; j < SceneManager.timedEffects.size(); ++j) {
      ((Tween)SceneManager.timedEffects.elementAt(j)).update();
    }
    if (SceneManager.transitioning) {
      return;
    }
    if (SceneManager.currentScene == SceneManager.transition) {
      if (SceneManager.state == 1) {
        if (ClipState.isKeyHeld(32768)) {
          this.requestBack(this.animated);
          this.handleKey(SceneManager.defaultOption);
        }
        else if (ClipState.isKeyHeld(65536) && SceneManager.selectedIndex != -1) {
          this.requestBack(this.animated);
          this.handleKey(SceneManager.selectedIndex);
        }
      }
    }
    else {
      if (SceneManager.state == 1) {
        if ((this.flags & 0x1) != 0x0 && ClipState.isKeyHeld(65536)) {
          this.requestBack(true);
          return;
        }
        if (ClipState.isKeyHeld(32768)) {
          SceneManager.currentScene.parent.onSelect(SceneManager.currentScene, SceneManager.upInput);
        }
        if (ClipState.isKeyHeld(65536)) {
          SceneManager.currentScene.parent.onSelect(SceneManager.currentScene, SceneManager.downInput);
        }
      }
      if (SceneManager.currentScene != null) {
        SceneManager.currentScene.onFrame();
      }
    }
  }

  public static final void alignItem(final Widget widget, final int n, final int n1, final int n2) {
    int n3 = 0;
    int n4 = 0;
    if ((n & 0x1) != 0x0) {
      n3 = -(widget.bounds.posX + widget.bounds.width + 16);
    }
    if ((n & 0x2) != 0x0) {
      n3 = ClipState.screenWidth - widget.bounds.posX + 16;
    }
    if ((n & 0x4) != 0x0) {
      n4 = -(widget.bounds.posY + widget.bounds.height + 16);
    }
    if ((n & 0x8) != 0x0) {
      n4 = ClipState.screenHeight - widget.bounds.posY + 16;
    }
    // start off screen and slide back in
    if ((n & 0x10) != 0x0) {
      widget.bounds.posX += n3;
      widget.bounds.posY += n4;
      n3 = -n3;
      n4 = -n4;
    }
    SceneManager.timedEffects.addElement(new Tween(n1, n2, widget, 0, n3, n4));
  }

  private void setState(final int n) {
    if (n != SceneManager.state || n == 2) {
      this.changeState(n);
    }
  }

  protected int changeState(final int n) {
    if (SceneManager.state == 0 && (n == 2 || n == 3)) {
      SceneManager.timedEffects.removeAllElements();
      removeExpiredCalls();
    }
    SceneManager.state = n;
    return 0;
  }

  public static final void removeEffect(final Tween e) {
    SceneManager.timedEffects.removeElement(e);
  }

  public static final void addDelayedCall(final int n, final int n2) {
    SceneManager.delayedCalls.addElement(new int[] { n, n2 });
  }

  private static void removeExpiredCalls() {
    for (int i = 0; i < SceneManager.delayedCalls.size(); ++i) {
      final int[] array = (int[])SceneManager.delayedCalls.elementAt(i);
      if (array[0] < 2) {
        SceneManager.delayedCalls.removeElementAt(i--);
      }
    }
  }
}
