package unnamed;

public final class IndexData
{

    public int[] values;
    public int count;

}
