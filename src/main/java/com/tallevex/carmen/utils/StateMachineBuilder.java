package com.tallevex.carmen.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * A state machine over states S and events E, built from a transition table. An event moves the
 * machine only where a transition is registered for the current state and the event's exact class;
 * any other event is logged and ignored. The state changes before the transition's effect runs, so
 * an event fired from inside an effect is taken from the new state.
 */
public class StateMachineBuilder<E, S> {
    private static final String TAG = "StateMachineBuilder";

    private final Map<S, Map<Class<?>, Transition<E, S>>> transitions;
    private S currentState;

    private StateMachineBuilder(Map<S, Map<Class<?>, Transition<E, S>>> transitions) {
        this.transitions = transitions;
    }

    public synchronized void start(S initialState) {
        currentState = initialState;
    }

    public synchronized S getCurrentState() {
        return currentState;
    }

    /**
     * Events come from the main thread, from the MQTT client's threads and from effects; they are
     * taken one at a time.
     */
    @SuppressWarnings("unchecked")
    public synchronized void event(E event) {
        Map<Class<?>, Transition<E, S>> fromState = transitions.get(currentState);
        Transition<E, S> transition = fromState == null ? null : fromState.get(event.getClass());
        if (transition == null) {
            Log.d(TAG, "No transition from " + currentState + " on " + event.getClass().getSimpleName());
            return;
        }
        currentState = transition.to;
        if (transition.effect != null) {
            ((Effect<E>) transition.effect).run(event);
        }
    }

    private static class Transition<E, S> {
        final S to;
        final Effect<? extends E> effect;

        Transition(S to, Effect<? extends E> effect) {
            this.to = to;
            this.effect = effect;
        }
    }

    public static class Builder<E, S> {
        private final Map<S, Map<Class<?>, Transition<E, S>>> transitions = new HashMap<>();

        public Builder() {
        }

        public <T extends E> Builder<E, S> addTransition(S from, Class<T> eventClass, S to, Effect<T> effect) {
            Map<Class<?>, Transition<E, S>> fromState = transitions.get(from);
            if (fromState == null) {
                fromState = new HashMap<>();
                transitions.put(from, fromState);
            }
            fromState.put(eventClass, new Transition<E, S>(to, effect));
            return this;
        }

        public StateMachineBuilder<E, S> build() {
            return new StateMachineBuilder<>(transitions);
        }
    }
}
