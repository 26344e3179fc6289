package unnamed;

public interface Listener
{

    public void onSelect(Scene scene, MenuItem item);

    public void onToggle(Scene scene, boolean value);

}
