/*
 * Base screen with empty lifecycle hooks for subclasses; update runs onLayout, and parent receives
 * soft-key selections.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class Scene extends Widget {

  public Listener parent;

  public final void update() {
    this.onLayout();
  }

  public void onEnter() {
  }

  public void onExit() {
  }

  public void onLayout() {
  }

  public void paint(final Graphics graphics) {
  }

  public void onFrame() {
  }
}
