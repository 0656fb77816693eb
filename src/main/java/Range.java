final class Range
{
    /**
     * start and length are stored as given and not checked.
     */
    protected int start;
    protected int length;

    Range(int start, int length)
    {
        this.start = start;
        this.length = length;
    }
}
