/*
 * Defines the application's events as a closed set of nested final subclasses. Events without data
 * are shared singletons reached through INSTANCE. Events that carry data are built through static
 * create factories, and their fields are final, so an event's contents cannot change after it is
 * made. Consumers tell events apart by their concrete type.
 */
package com.tallevex.carmen.backend;

import com.tallevex.carmen.data.ErrorType;
import com.tallevex.carmen.data.MomentInvitationInfo;

public abstract class ApplicationEvent {
    /**
     * The private constructor means only classes nested in this file can extend ApplicationEvent,
     * so the set of event kinds is fixed here.
     */
    private ApplicationEvent() {}

    public static final class StartupFinished extends ApplicationEvent {
        /**
         * This is the one shared instance, and its private constructor stops any other from being
         * made.
         */
        public static final StartupFinished INSTANCE =  new StartupFinished();

        private StartupFinished() {}
    }

    public static final class MomentSessionEnded extends ApplicationEvent {
        /**
         * Unlike the singleton events, this constructor is protected, which in Java also gives
         * package access. Code in this package can therefore create a new instance each time.
         */
        protected MomentSessionEnded() { }
    }

    public static final class InitResourcesFinished extends ApplicationEvent {
        public static final InitResourcesFinished INSTANCE =  new InitResourcesFinished();
        private InitResourcesFinished() {}
    }

    public static final class ServerDisconnection extends ApplicationEvent {
        /**
         * Holds one of the ServerReconnect.Reason values, such as NETWORK_LOSS or
         * MQTT_DISCONNECTION, which tells receivers why the server link dropped.
         */
        public final ServerReconnect.Reason reason;

        private ServerDisconnection(ServerReconnect.Reason reason) {
            this.reason = reason;
        }

        /**
         * This factory returns a new event on every call, so two disconnections are never the same
         * object.
         */
        public static ServerDisconnection create(ServerReconnect.Reason reason) { return new ServerDisconnection(reason); }
    }

    public static final class ServerWokeUp extends ApplicationEvent {
        public static final ServerWokeUp INSTANCE =  new ServerWokeUp();
        private ServerWokeUp() {}
    }

    public static final class MomentActive extends ApplicationEvent {
        public final MomentInvitationInfo momentInvitationInfo;

        private MomentActive(MomentInvitationInfo momentInvitationInfo) {
            this.momentInvitationInfo = momentInvitationInfo;
        }

        public static MomentActive create(MomentInvitationInfo momentInvitationInfo) { return new MomentActive(momentInvitationInfo); }
    }

    public static final class MomentInvitation extends ApplicationEvent {
        /**
         * Set when the event is constructed, in whole seconds since the epoch, because integer
         * division drops the milliseconds. For example, 1,700,000,123,456 ms becomes 1,700,000,123
         * s.
         */
        public final long timeStamp = System.currentTimeMillis()/1000;
        public final MomentInvitationInfo momentInvitationInfo;


        private MomentInvitation(MomentInvitationInfo momentInvitationInfo) {
            this.momentInvitationInfo = momentInvitationInfo;
        }

        public static MomentInvitation create(MomentInvitationInfo momentInvitationInfo) { return new MomentInvitation(momentInvitationInfo); }
    }

    public static final class MomentSetupFailed extends ApplicationEvent {
        public final String reason;
        private MomentSetupFailed(ErrorType errorType, String reason, boolean isInactiveStream) {
            this.reason = reason;
        }

        public static MomentSetupFailed create(ErrorType et, String reason, boolean isInactiveStream) { return new MomentSetupFailed(et, reason, isInactiveStream); }
    }

    public static final class MomentStop extends ApplicationEvent {
        public final boolean isHost;

        private MomentStop(boolean isHost, String stopMessageKey) {
            this.isHost = isHost;
        }

        public static MomentStop create(boolean withId, String stopMessageKey) { return new MomentStop(withId, stopMessageKey); }
    }

    public static final class MomentAccepted extends ApplicationEvent {
        public final MomentInvitationInfo momentInvitationInfo;
        public final boolean startedFromNotification;

        /**
         * This constructor is public, so the event can be built directly as well as through
         * create, and both give the same result.
         */
        public MomentAccepted(MomentInvitationInfo momentInvitationInfo, boolean startedFromNotification) {
            this.momentInvitationInfo = momentInvitationInfo;
            this.startedFromNotification = startedFromNotification;
        }

        public static MomentAccepted create(MomentInvitationInfo momentInvitationInfo, boolean startedFromNotification) { return new MomentAccepted(momentInvitationInfo , startedFromNotification); }
    }
}
