/*
 * Stand-in for NetworkEvents' BusWrapper (com.github.pwittchen.networkevents), which no registry
 * serves; written from the app's calls (backend/StateManager wraps its EventBus in one).
 */
package com.github.pwittchen.networkevents.library;

/** The event bus that NetworkEvents posts ConnectivityChanged events on. */
public interface BusWrapper {

    void register(Object object);

    void unregister(Object object);

    void post(Object event);
}
