/*
 * State of a moment; fromInteger maps 0 to LIVE, 1 to ENDED and any other value to null, so
 * callers must check for null.
 */
package com.tallevex.carmen.data;

public enum MomentStatus
{
    LIVE,
    ENDED;

    public static MomentStatus fromInteger(int status)
    {
        switch(status)
        {
            case 0:
                return LIVE;
            case 1:
                return ENDED;
            default:
                return null;
        }
    }
}
