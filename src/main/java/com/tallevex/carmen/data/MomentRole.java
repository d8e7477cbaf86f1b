/*
 * Role a user plays in a moment; fromInteger maps 0 to HOST, 1 to PARTICIPANT and any other value
 * to null.
 */
package com.tallevex.carmen.data;

public enum MomentRole
{
    HOST,
    PARTICIPANT;

    public static MomentRole fromInteger(int role)
    {
        switch (role)
        {
            case 0:
                return HOST;
            case 1:
                return PARTICIPANT;
            default:
                return null;
        }
    }
}
