/*
 * A callback that takes a value of type T and returns nothing.
 */
package com.tallevex.carmen.utils;

public interface Effect<T>
{
    void run(T t);
}
