package com.lantelio.jintegra;

/**
 * A count of references held on one interface of a remote object.
 */
class RefCount
{
    /**
     * Changed by plain += and -=, with no lock and no lower bound.
     */
    int count;

    RefCount(int count)
    {
        this.count = count;
    }

    void addRefs(int refs)
    {
        count += refs;
    }

    void releaseRefs(int refs)
    {
        count -= refs;
    }
}
