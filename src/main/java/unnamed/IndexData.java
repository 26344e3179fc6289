/*
 * Plain public data holder: an int array named normal plus an int distance.
 */
package unnamed;

public final class IndexData
{

    public int[] normal;
    public int distance;

}
