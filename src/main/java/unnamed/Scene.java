package unnamed;

import javax.microedition.lcdui.Graphics;

public class Scene extends Widget {

  public Listener parent;

  public final void update() {
    this.onTick();
  }

  public void onEnter() {
  }

  public void onExit() {
  }

  public void onTick() {
  }

  public void paint(final Graphics graphics) {
  }

  public void onPause() {
  }
}
