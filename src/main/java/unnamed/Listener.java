/*
 * Callbacks for an item chosen in a scene and for showing a scene, optionally animated.
 */
package unnamed;

public interface Listener
{

    public void onSelect(Scene scene, MenuItem item);

    public void show(Scene scene, boolean animated);

}
