/*
 * Builds the application's state machine as a table of transitions, each keyed by a current
 * ApplicationState and an ApplicationEvent class and naming a target state and an Effect whose run
 * receives the event. createStateMachine registers every pair on one Builder and returns the built
 * result. All effects share the StateManager passed in and call it to log in, report lost
 * connectivity, handle invitations, and start or leave moments. The main path runs INIT_RESOURCES
 * to INITIAL on InitResourcesFinished, then INITIAL to IDLE on StartupFinished, then IDLE to
 * MOMENT on MomentActive or MomentAccepted, and finally MOMENT back to IDLE on MomentStop, while
 * ServerDisconnection diverts to SERVER_DISCONNECTION.
 */
package com.tallevex.carmen.backend;

import com.tallevex.carmen.backend.ApplicationEvent.InitResourcesFinished;
import com.tallevex.carmen.backend.ApplicationEvent.MomentAccepted;
import com.tallevex.carmen.backend.ApplicationEvent.MomentActive;
import com.tallevex.carmen.backend.ApplicationEvent.MomentInvitation;
import com.tallevex.carmen.backend.ApplicationEvent.MomentSessionEnded;
import com.tallevex.carmen.backend.ApplicationEvent.MomentSetupFailed;
import com.tallevex.carmen.backend.ApplicationEvent.MomentStop;
import com.tallevex.carmen.backend.ApplicationEvent.ServerDisconnection;
import com.tallevex.carmen.backend.ApplicationEvent.ServerWokeUp;
import com.tallevex.carmen.backend.ApplicationEvent.StartupFinished;
import com.tallevex.carmen.data.ApplicationState;
import com.tallevex.carmen.utils.Effect;
import com.tallevex.carmen.utils.Log;
import com.tallevex.carmen.utils.StateMachineBuilder;

/**
 * Holds no instance state; its only use is the static factory below.
 */
public class StateMachine {
    /**
     * Shared log tag for every effect; each log line names the event and the from and to states,
     * so a log shows the path the machine took.
     */
    private static final String TAG = "StateMachine";

    /**
     * stateManager may be null: every effect checks it before calling in, so with null the table
     * is still built and each effect only logs. It is final because the anonymous Effect classes
     * capture it.
     */
    public static StateMachineBuilder<ApplicationEvent, ApplicationState> createStateMachine(final StateManager stateManager) {
        // Pairs are collected one at a time and only become a machine when build() runs at the
        // end; each addTransition takes the from state, the event class, the target state and the
        // effect, in that order.
        StateMachineBuilder.Builder<ApplicationEvent, ApplicationState> builder = new StateMachineBuilder.Builder<>();

        // Entering INITIAL from INIT_RESOURCES starts a login with false. The ServerWokeUp
        // self-loop on INITIAL repeats the same call, so a login is retried each time the server
        // wakes before startup finishes.
        builder.addTransition(ApplicationState.INIT_RESOURCES, ApplicationEvent.InitResourcesFinished.class,
                ApplicationState.INITIAL, new Effect<InitResourcesFinished>() {
                    @Override
                    public void run(InitResourcesFinished e) {
                        Log.d(TAG, "Event: InitResourcesFinished. Transition: INIT_RESOURCES --> INITIAL.");

                        if (stateManager != null) {
                            stateManager.loginToServer(false);
                        }
                    }
                });

        // A disconnection while resources load keeps the state at INIT_RESOURCES instead of moving
        // to SERVER_DISCONNECTION, so a later InitResourcesFinished can still lead to INITIAL; the
        // reason is still reported.
        builder.addTransition(ApplicationState.INIT_RESOURCES, ApplicationEvent.ServerDisconnection.class,
                ApplicationState.INIT_RESOURCES, new Effect<ServerDisconnection>() {
                    @Override
                    public void run(ServerDisconnection e) {
                        Log.d(TAG, "Event: SERVER_DISCONNECTION. Transition: INIT_RESOURCES --> INIT_RESOURCES.");

                        if (stateManager != null) {
                            stateManager.noConnectionToTalleVexService(e.reason);
                        }
                    }
                });

        // From INITIAL, IDLE, MOMENT and SERVER_DISCONNECTION, a ServerDisconnection ends in
        // SERVER_DISCONNECTION and passes e.reason to the StateManager; these four effects differ
        // only in their log text.
        builder.addTransition(ApplicationState.INITIAL, ApplicationEvent.ServerDisconnection.class,
                ApplicationState.SERVER_DISCONNECTION, new Effect<ServerDisconnection>() {
                    @Override
                    public void run(ServerDisconnection e) {
                        Log.d(TAG, "Event: SERVER_DISCONNECTION. Transition: INITIAL --> SERVER_DISCONNECTION.");

                        if (stateManager != null) {
                            stateManager.noConnectionToTalleVexService(e.reason);
                        }
                    }
                });

        builder.addTransition(ApplicationState.IDLE, ApplicationEvent.ServerDisconnection.class,
                ApplicationState.SERVER_DISCONNECTION, new Effect<ServerDisconnection>() {
                    @Override
                    public void run(ServerDisconnection e) {
                        Log.d(TAG, "Event: SERVER_DISCONNECTION. Transition: IDLE --> SERVER_DISCONNECTION.");

                        if (stateManager != null) {
                            stateManager.noConnectionToTalleVexService(e.reason);
                        }
                    }
                });

        // Leaving MOMENT this way calls no leaveMoment. Only noConnectionToTalleVexService runs.
        builder.addTransition(ApplicationState.MOMENT, ApplicationEvent.ServerDisconnection.class,
                ApplicationState.SERVER_DISCONNECTION, new Effect<ServerDisconnection>() {
                    @Override
                    public void run(ServerDisconnection e) {
                        Log.d(TAG, "Event: SERVER_DISCONNECTION. Transition: MOMENT --> SERVER_DISCONNECTION.");

                        if (stateManager != null) {
                            stateManager.noConnectionToTalleVexService(e.reason);
                        }
                    }
                });

        // Repeated disconnections while already disconnected keep the state and report each new
        // reason again.
        builder.addTransition(ApplicationState.SERVER_DISCONNECTION, ApplicationEvent.ServerDisconnection.class,
                ApplicationState.SERVER_DISCONNECTION, new Effect<ServerDisconnection>() {
                    @Override
                    public void run(ServerDisconnection e) {
                        Log.d(TAG, "Event: SERVER_DISCONNECTION. Transition: SERVER_DISCONNECTION --> SERVER_DISCONNECTION.");

                        if (stateManager != null) {
                            stateManager.noConnectionToTalleVexService(e.reason);
                        }
                    }
                });

        // Waking from a disconnection goes to INITIAL and asks for the server status rather than
        // logging in. Only a further ServerWokeUp while in INITIAL calls loginToServer.
        builder.addTransition(ApplicationState.SERVER_DISCONNECTION, ApplicationEvent.ServerWokeUp.class,
                ApplicationState.INITIAL, new Effect<ServerWokeUp>() {
                    @Override
                    public void run(ServerWokeUp e) {
                        Log.d(TAG, "Event: ServerWokeUp. Transition: SERVER_DISCONNECTION --> INITIAL.");

                        if (stateManager != null) {
                            stateManager.requestServerStatus();
                        }
                    }
                });

        // Wake-ups in INIT_RESOURCES, IDLE and MOMENT are registered as self-loops that only log,
        // so they change nothing.
        builder.addTransition(ApplicationState.INIT_RESOURCES, ApplicationEvent.ServerWokeUp.class,
                ApplicationState.INIT_RESOURCES, new Effect<ServerWokeUp>() {
                    @Override
                    public void run(ServerWokeUp e) {
                        Log.d(TAG, "Event: ServerWokeUp. Transition: INIT_RESOURCES --> INIT_RESOURCES.");
                    }
                });

        builder.addTransition(ApplicationState.INITIAL, ApplicationEvent.ServerWokeUp.class,
                ApplicationState.INITIAL, new Effect<ServerWokeUp>() {
                    @Override
                    public void run(ServerWokeUp e) {
                        Log.d(TAG, "Event: ServerWokeUp. Transition: INITIAL --> INITIAL.");

                        if (stateManager != null) {
                            stateManager.loginToServer(false);
                        }
                    }
                });

        builder.addTransition(ApplicationState.IDLE, ApplicationEvent.ServerWokeUp.class,
                ApplicationState.IDLE, new Effect<ServerWokeUp>() {
                    @Override
                    public void run(ServerWokeUp e) {
                        Log.d(TAG, "Event: ServerWokeUp. Transition: IDLE --> IDLE.");
                    }
                });

        builder.addTransition(ApplicationState.MOMENT, ApplicationEvent.ServerWokeUp.class,
                ApplicationState.MOMENT, new Effect<ServerWokeUp>() {
                    @Override
                    public void run(ServerWokeUp e) {
                        Log.d(TAG, "Event: ServerWokeUp. Transition: MOMENT --> MOMENT.");
                    }
                });

        // StartupFinished reaches IDLE from INITIAL and from SERVER_DISCONNECTION. In IDLE and
        // MOMENT it loops without effect, so a late or repeated startup message cannot pull a
        // running moment back to IDLE.
        builder.addTransition(ApplicationState.INITIAL, ApplicationEvent.StartupFinished.class,
                ApplicationState.IDLE, new Effect<StartupFinished>() {
                    @Override
                    public void run(StartupFinished e) {
                        Log.d(TAG, "Event: StartupFinished. Transition: INITIAL --> IDLE.");
                    }
                });

        builder.addTransition(ApplicationState.IDLE, ApplicationEvent.StartupFinished.class,
                ApplicationState.IDLE, new Effect<StartupFinished>() {
                    @Override
                    public void run(StartupFinished e) {
                        Log.d(TAG, "Event: StartupFinished. Transition: IDLE --> IDLE.");
                    }
                });

        builder.addTransition(ApplicationState.MOMENT, ApplicationEvent.StartupFinished.class,
                ApplicationState.MOMENT, new Effect<StartupFinished>() {
                    @Override
                    public void run(StartupFinished e) {
                        Log.d(TAG, "Event: StartupFinished. Transition: MOMENT --> MOMENT.");
                    }
                });

        // This is the only route to IDLE that calls serverReady; arriving from INITIAL does not.
        builder.addTransition(ApplicationState.SERVER_DISCONNECTION, ApplicationEvent.StartupFinished.class,
                ApplicationState.IDLE, new Effect<StartupFinished>() {
                    @Override
                    public void run(StartupFinished e) {
                        Log.d(TAG, "Event: StartupFinished. Transition: SERVER_DISCONNECTION --> IDLE.");

                        if (stateManager != null) {
                            stateManager.serverReady();
                        }
                    }
                });

        // An invitation in INITIAL is handled and also moves the state to IDLE, so IDLE can be
        // reached without a StartupFinished. In IDLE, MOMENT and INIT_RESOURCES the invitation is
        // handled without leaving the state.
        builder.addTransition(ApplicationState.INITIAL, ApplicationEvent.MomentInvitation.class,
                ApplicationState.IDLE, new Effect<MomentInvitation>() {
                    @Override
                    public void run(MomentInvitation e) {
                        Log.d(TAG, "Event: MomentInvitation. Transition: INITIAL --> IDLE.");

                        if (stateManager != null) {
                            stateManager.handleMomentInvitation(e.momentInvitationInfo, e.timeStamp);
                        }
                    }
                });

        builder.addTransition(ApplicationState.IDLE, ApplicationEvent.MomentInvitation.class,
                ApplicationState.IDLE, new Effect<MomentInvitation>() {
                    @Override
                    public void run(MomentInvitation e) {
                        Log.d(TAG, "Event: MomentInvitation. Transition: IDLE --> IDLE.");

                        if (stateManager != null) {
                            stateManager.handleMomentInvitation(e.momentInvitationInfo, e.timeStamp);
                        }
                    }
                });

        builder.addTransition(ApplicationState.MOMENT, ApplicationEvent.MomentInvitation.class,
                ApplicationState.MOMENT, new Effect<MomentInvitation>() {
                    @Override
                    public void run(MomentInvitation e) {
                        Log.d(TAG, "Event: MomentInvitation. Transition: MOMENT --> MOMENT.");

                        if (stateManager != null) {
                            stateManager.handleMomentInvitation(e.momentInvitationInfo, e.timeStamp);
                        }
                    }
                });

        // While disconnected the effect only logs, so e.momentInvitationInfo is not passed to the
        // StateManager.
        builder.addTransition(ApplicationState.SERVER_DISCONNECTION, ApplicationEvent.MomentInvitation.class,
                ApplicationState.SERVER_DISCONNECTION, new Effect<MomentInvitation>() {
                    @Override
                    public void run(MomentInvitation e) {
                        Log.d(TAG, "Event: MomentInvitation. Illegal Transition: SERVER_DISCONNECTION --> SERVER_DISCONNECTION.");
                    }
                });

        builder.addTransition(ApplicationState.INIT_RESOURCES, ApplicationEvent.MomentInvitation.class,
                ApplicationState.INIT_RESOURCES, new Effect<MomentInvitation>() {
                    @Override
                    public void run(MomentInvitation e) {
                        Log.d(TAG, "Event: MomentInvitation. Illegal Transition: INIT_RESOURCES --> INIT_RESOURCES.");

                        if (stateManager != null) {
                            stateManager.handleMomentInvitation(e.momentInvitationInfo, e.timeStamp);
                        }
                    }
                });

        // A failed setup keeps the current state and forwards e.reason to the UI; this event is
        // registered only from IDLE and INIT_RESOURCES.
        builder.addTransition(ApplicationState.IDLE, ApplicationEvent.MomentSetupFailed.class,
                ApplicationState.IDLE, new Effect<MomentSetupFailed>() {
                    @Override
                    public void run(MomentSetupFailed e) {
                        Log.d(TAG, "Event: MomentSetupFailed. Transition: IDLE --> IDLE.");

                        if (stateManager != null) {
                            stateManager.notifyUI(e.reason);
                        }
                    }
                });

        builder.addTransition(ApplicationState.INIT_RESOURCES, ApplicationEvent.MomentSetupFailed.class,
                ApplicationState.INIT_RESOURCES, new Effect<MomentSetupFailed>() {
                    @Override
                    public void run(MomentSetupFailed e) {
                        Log.d(TAG, "Event: MomentSetupFailed. Transition: INIT_RESOURCES --> INIT_RESOURCES.");

                        if (stateManager != null) {
                            stateManager.notifyUI(e.reason);
                        }
                    }
                });

        // This is the MomentActive transition that calls startMoment. In MOMENT and INITIAL,
        // MomentActive is a logged self-loop, so an active moment reported in INITIAL does not
        // start one.
        builder.addTransition(ApplicationState.IDLE, ApplicationEvent.MomentActive.class,
                ApplicationState.MOMENT, new Effect<MomentActive>() {
                    @Override
                    public void run(MomentActive e) {
                        Log.d(TAG, "Event: MomentActive. Transition: IDLE --> MOMENT.");

                        if (stateManager != null) {
                            stateManager.startMoment(e.momentInvitationInfo);
                        }
                    }
                });

        builder.addTransition(ApplicationState.MOMENT, ApplicationEvent.MomentActive.class,
                ApplicationState.MOMENT, new Effect<MomentActive>() {
                    @Override
                    public void run(MomentActive event) {
                        Log.d(TAG, "Event: MomentActive. Transition: MOMENT --> MOMENT.");
                    }
                });

        builder.addTransition(ApplicationState.INITIAL, ApplicationEvent.MomentActive.class,
                ApplicationState.INITIAL, new Effect<MomentActive>() {
                    @Override
                    public void run(MomentActive e) {
                        Log.d(TAG, "Event: MomentActive. Transition: INITIAL --> INITIAL.");
                    }
                });

        // MomentAccepted also moves IDLE to MOMENT, but startMomentFromIntent is called only when
        // startedFromNotification is false, so the flag it receives is always false. For example,
        // an acceptance with startedFromNotification true still reaches MOMENT, but the effect
        // only logs.
        builder.addTransition(ApplicationState.IDLE, ApplicationEvent.MomentAccepted.class,
                ApplicationState.MOMENT, new Effect<MomentAccepted>() {
                    @Override
                    public void run(MomentAccepted ev) {
                        Log.d(TAG, "Event: MomentAccepted. Transition: IDLE --> MOMENT.");

                        if (!ev.startedFromNotification) {
                            if (stateManager != null) {
                                stateManager.startMomentFromIntent(ev.momentInvitationInfo, ev.startedFromNotification);
                            }
                        }
                    }
                });

        // In MOMENT an acceptance keeps the state and still calls startMomentFromIntent when
        // startedFromNotification is false.
        builder.addTransition(ApplicationState.MOMENT, ApplicationEvent.MomentAccepted.class,
                ApplicationState.MOMENT, new Effect<MomentAccepted>() {
                    @Override
                    public void run(MomentAccepted ev) {
                        Log.d(TAG, "Event: MomentAccepted. Transition: IDLE --> MOMENT.");

                        if (!ev.startedFromNotification) {
                            if (stateManager != null) {
                                stateManager.startMomentFromIntent(ev.momentInvitationInfo, ev.startedFromNotification);
                            }
                        }
                    }
                });

        // MomentStop is registered only from MOMENT; it returns to IDLE and calls leaveMoment with
        // e.isHost.
        builder.addTransition(ApplicationState.MOMENT, ApplicationEvent.MomentStop.class,
                ApplicationState.IDLE, new Effect<MomentStop>() {
                    @Override
                    public void run(MomentStop e) {
                        Log.d(TAG, "Event: MomentStop. Transition: MOMENT --> IDLE.");

                        if (stateManager != null) {
                            stateManager.leaveMoment(e.isHost);
                        }
                    }
                });

        // MomentSessionEnded is a logged self-loop in INITIAL, IDLE, MOMENT and
        // SERVER_DISCONNECTION. It never leaves MOMENT, so returning to IDLE takes a MomentStop.
        builder.addTransition(ApplicationState.INITIAL, ApplicationEvent.MomentSessionEnded.class,
                ApplicationState.INITIAL, new Effect<MomentSessionEnded>() {
                    @Override
                    public void run(MomentSessionEnded ev) {
                        Log.d(TAG, "Event: MomentSessionEnded. Transition: INITIAL --> INITIAL.");
                    }
                });

        builder.addTransition(ApplicationState.IDLE, ApplicationEvent.MomentSessionEnded.class,
                ApplicationState.IDLE, new Effect<MomentSessionEnded>() {
                    @Override
                    public void run(MomentSessionEnded ev) {
                        Log.d(TAG, "Event: MomentSessionEnded. Transition: IDLE --> IDLE.");
                    }
                });

        builder.addTransition(ApplicationState.MOMENT, ApplicationEvent.MomentSessionEnded.class,
                ApplicationState.MOMENT, new Effect<MomentSessionEnded>() {
                    @Override
                    public void run(MomentSessionEnded event) {
                        Log.d(TAG, "Event: MomentSessionEnded. Transition: MOMENT --> MOMENT.");
                    }
                });

        builder.addTransition(ApplicationState.SERVER_DISCONNECTION, ApplicationEvent.MomentSessionEnded.class,
                ApplicationState.SERVER_DISCONNECTION, new Effect<MomentSessionEnded>() {
                    @Override
                    public void run(MomentSessionEnded event) {
                        Log.d(TAG, "Event: MomentSessionEnded. Transition: SERVER_DISCONNECTION --> SERVER_DISCONNECTION.");
                    }
                });

        // Every addTransition above must run before this call, which produces the machine returned
        // to the caller.
        return builder.build();
    }
}
