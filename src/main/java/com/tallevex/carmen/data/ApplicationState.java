/*
 * Enumerates the app's states, from INIT_RESOURCES through SERVER_DISCONNECTION.
 */
package com.tallevex.carmen.data;

public enum ApplicationState {
    INIT_RESOURCES,
    INITIAL,
    IDLE,
    MOMENT,
    SERVER_DISCONNECTION
}
