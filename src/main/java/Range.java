final class Range
{
    /**
     * start and end are stored as given, and their order is not checked.
     */
    protected int start;
    protected int end;

    Range(int start, int end)
    {
        this.start = start;
        this.end = end;
    }
}
