/*
 * A plain JUnit test of StateMachineBuilder over ApplicationState, with two transitions registered
 * on a builder. An event with no transition from the current state must leave the state unchanged.
 * An effect that fires the next event must see the machine already in its target state, so both
 * transitions run in turn.
 */
package com.tallevex.carmen.utils;

import static org.junit.Assert.assertEquals;

import com.tallevex.carmen.data.ApplicationState;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class StateMachineBuilderTest {

	static class Event {
	}

	static class LoggedIn extends Event {
	}

	static class Disconnected extends Event {
	}

	/**
	 * The effects append here so the test can check their order and the state each one saw.
	 */
	private final List<String> effects = new ArrayList<>();
	/**
	 * This is a field rather than a local so that the effects, created before build, can reach the
	 * machine once it is assigned.
	 */
	private StateMachineBuilder<Event, ApplicationState> machine;

	@Test
	public void movesOnRegisteredEventsAndIgnoresTheRest() {
		StateMachineBuilder.Builder<Event, ApplicationState> builder = new StateMachineBuilder.Builder<>();
		builder.addTransition(ApplicationState.INITIAL, LoggedIn.class, ApplicationState.IDLE, new Effect<LoggedIn>() {
			@Override
			public void run(LoggedIn e) {
				effects.add("login in " + machine.getCurrentState());
				// an effect that fires the next event: it is taken from the new state
				machine.event(new Disconnected());
			}
		});
		builder.addTransition(ApplicationState.IDLE, Disconnected.class, ApplicationState.SERVER_DISCONNECTION, new Effect<Disconnected>() {
			@Override
			public void run(Disconnected e) {
				effects.add("disconnection");
			}
		});
		machine = builder.build();
		machine.start(ApplicationState.INITIAL);

		// Disconnected has no transition from INITIAL, so the machine ignores it.
		machine.event(new Disconnected());
		assertEquals(ApplicationState.INITIAL, machine.getCurrentState());

		machine.event(new LoggedIn());
		assertEquals(ApplicationState.SERVER_DISCONNECTION, machine.getCurrentState());
		// The first effect recorded IDLE, so the state has already changed when the effect runs.
		assertEquals("[login in IDLE, disconnection]", effects.toString());
	}
}
