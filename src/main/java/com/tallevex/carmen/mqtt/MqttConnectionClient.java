/*
 * Wraps a Paho Android MQTT client for one user. The constructor builds per-user topic strings
 * from the owner's phone number and client ID, then creates the client with in-memory persistence
 * and connect options that carry an OFFLINE will message. Callers then call connect(). After that
 * they can publish ONLINE status, subscribe to the fixed topic set, send status and join requests,
 * or publish empty retained payloads to clear topics. Topic strings are static, so every instance
 * shares them and each construction overwrites them. Client exceptions are only printed; results
 * otherwise reach callers through action listeners.
 */
package com.tallevex.carmen.mqtt;

import android.content.Context;

import com.tallevex.carmen.CarmenApp;
import com.tallevex.carmen.backend.StateManager;
import com.tallevex.carmen.utils.Log;

import java.net.URI;
import java.util.Locale;
import java.util.UUID;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

public class MqttConnectionClient {

    private static final String TAG = "MqttConnectionClient";

    //Own topics
    private static String MQTT_LASTWILL_TOPIC; //Client lastwill
    private static String MQTT_BROKER_LASTWILL_TOPIC; //Broker lastwill
    private static String MQTT_MI_SUB_TOPIC; //MI Subscription topic
    private static String MQTT_FR_TOPIC; //Friend Requests topic (active)
    private static String MQTT_FRC_TOPIC; //Friend Confirms topic(active)
    private static String MQTT_FRR_TOPIC; //Friend Request deleted(active)
    private static String MQTT_TALLEVEX_STATUS_TOPIC_SEND; //liveringer status
    private static String MQTT_GROUPS_ADDED_TOPIC;

    private MqttAndroidClient mClient;
    private MqttConnectOptions connectOptions;
    private final URI brokerUrl;
    private final MqttCallback mqttCallback;
    private final String mClientId;
    private final Context mContext;
    /**
     * Set to true by connect() and read or written only through the synchronized accessors below.
     */
    private boolean hasPendingConnection = false;
    /**
     * The phone number with every "+" removed, for example "+4912" becomes "4912". Only the own
     * last-will topic uses it.
     */
    private final String ownerPhoneNumberID;

    /**
     * Default listener for connect, status and join publishes, and for subscribeToTopic and
     * unsubscribeToTopic.
     */
    private IMqttActionListener mqttActionListener;

    /**
     * initTopics must run before initConnection, because the will message is set on
     * MQTT_BROKER_LASTWILL_TOPIC.
     */
    public MqttConnectionClient(final Context context, URI brokerUrl, String ownerPhoneNumber, String ownerClientID, MqttCallback mqttCallback, IMqttActionListener mqttActionListener) {

        this.mContext = context;
        this.brokerUrl = brokerUrl;
        this.mqttCallback = mqttCallback;
        ownerPhoneNumberID = ownerPhoneNumber.replace("+", "");


        // Built as "mqttandroid-<millis>-<random UUID>", so each instance presents a new ID to the
        // broker.
        mClientId = "mqttandroid-" + String.valueOf(System.currentTimeMillis()) + "-" + UUID.randomUUID().toString();
        Log.d(TAG, "MQTT clientId: " + mClientId);
        this.mqttActionListener = mqttActionListener;

        initTopics(ownerPhoneNumberID, ownerClientID);
        initConnection(this.mqttCallback);
    }

    /**
     * In MQTT filters "+" matches exactly one level. For example, the MI filter matches lv/<any
     * sender>/mi/<ownerClientID>/<any>, and the friend-request filter matches requests from any
     * sender addressed to this client.
     */
    private void initTopics(String ownerPhoneNumber, String ownerClientID) {
        MQTT_BROKER_LASTWILL_TOPIC = "lv/lastwill";
        MQTT_LASTWILL_TOPIC = String.format(Locale.US, "lv/%s/lastwill", ownerPhoneNumber);
        MQTT_MI_SUB_TOPIC = String.format(Locale.US, "lv/+/mi/%s/+", ownerClientID);
        // The trailing slash adds an empty last level, so this filter matches only that exact
        // topic.
        MQTT_GROUPS_ADDED_TOPIC = String.format(Locale.US, "lv/group/%s/add/", ownerClientID);

        Log.d(TAG, "own lastwill topic: " + MQTT_LASTWILL_TOPIC);
        Log.d(TAG, "own mi sub topic: " + MQTT_MI_SUB_TOPIC);
        Log.d(TAG, "groups topic: " + MQTT_GROUPS_ADDED_TOPIC);

        MQTT_FR_TOPIC = String.format(Locale.US, "lv/+/friendrequest/%s", ownerClientID);
        MQTT_FRC_TOPIC = String.format(Locale.US, "lv/%s/friendconfirm/+", ownerClientID);
        MQTT_FRR_TOPIC = String.format(Locale.US, "lv/%s/friendrequestdeleted/+", ownerClientID);

        // sendLiveringerStatus is the only method that publishes to this topic.
        MQTT_TALLEVEX_STATUS_TOPIC_SEND = String.format(Locale.US, "lv/liveringer/%s/state", ownerClientID);
    }

    /**
     * Returns whether a client was created; the constructor ignores the result.
     */
    private boolean initConnection(MqttCallback mqttCallback) {
        Log.d(TAG, "initConnection");
        mClient = null;
        //create mqtt client with in-memory persistence
        mClient = new MqttAndroidClient(mContext, brokerUrl.toString(), mClientId, new MemoryPersistence(), MqttAndroidClient.Ack.AUTO_ACK);

        if (mClient != null) {
            mClient.setCallback(mqttCallback);

            //initialize connect info - LWT(lastWill)/timeout/keepAlive
            connectOptions = new MqttConnectOptions();
            connectOptions.setMqttVersion(MqttConnectOptions.MQTT_VERSION_3_1_1);
            // With a clean session the broker drops subscriptions when the client disconnects, so
            // subscribe() has to be called again after each new connection.
            connectOptions.setCleanSession(true);
            // The connect attempt times out after 30 seconds, and a ping is sent every 20 seconds
            // of idle time.
            connectOptions.setConnectionTimeout(30);
            connectOptions.setKeepAliveInterval(20);
            //will message definition
            MqttProto.LiveRingerStatusProto.Builder willMessageBuilder = MqttProto.LiveRingerStatusProto.newBuilder();
            willMessageBuilder.setUsername(CarmenApp.loadUsername());
            willMessageBuilder.setStatus(MqttProto.LiveRingerStatusProto.StatusType.OFFLINE);
            // The timestamp is taken now, at construction, not when the broker later sends the
            // will.
            willMessageBuilder.setTimestamp(System.currentTimeMillis());

            byte[] msgBytes = willMessageBuilder.build().toByteArray();
            String mLastwill = MQTT_BROKER_LASTWILL_TOPIC;
            // If the broker loses this client without a clean disconnect, it publishes the OFFLINE
            // status at QoS 2, retained, on the shared "lv/lastwill" topic, which subscribe() also
            // listens to.
            connectOptions.setWill(mLastwill, msgBytes, 2, true);
        }
        return mClient != null;
    }

    public synchronized void connect() {
        Log.d(TAG, "connect");
        // The flag is set even when the client is already connected. In that case no connect is
        // sent and the listener is not called.
        setHasPendingConnection(true);

        if (!mClient.isConnected()) {
            try {
                mClient.connect(connectOptions, mContext, mqttActionListener);
            } catch (MqttException e) {
                e.printStackTrace();
            }
        }
    }

    public boolean isConnected() {
        // Checks for null before asking the client, so it returns false instead of throwing.
        return mClient != null && mClient.isConnected();
    }

    private synchronized void publish(String topic, byte[] payload, int qos, boolean retained, IMqttActionListener listener) {
        try {
            // The call returns at once; the listener learns of delivery or failure later, with
            // mContext as the user context.
            mClient.publish(topic, payload, qos, retained, mContext, listener);
        } catch (MqttException e) {
            e.printStackTrace();
        }

    }

    public void updateLastwill(StateManager.MqttActionListener actionListener) {
        // Connected again: this client's own last-will topic holds its online status.
        MqttProto.LiveRingerStatusProto.Builder builder = MqttProto.LiveRingerStatusProto.newBuilder();
        builder.setUsername(CarmenApp.loadUsername());
        builder.setStatus(MqttProto.LiveRingerStatusProto.StatusType.ONLINE);
        builder.setTimestamp(System.currentTimeMillis());
        // Retained at QoS 2, so later subscribers to the own last-will topic receive this ONLINE
        // status until it is overwritten.
        publish(MQTT_LASTWILL_TOPIC, builder.build().toByteArray(), 2, true, actionListener);
    }

    public void sendLiveringerStatus(MqttProto.LiveRingerStatusProto.StatusType status, String publicMomentUUID) {
        Log.d(TAG, "sendLiveringerStatus MQTT");
        MqttProto.LiveRingerStatusProto.Builder builder = MqttProto.LiveRingerStatusProto.newBuilder();
        builder.setUsername(CarmenApp.loadUsername());
        builder.setStatus(status);
        builder.setTimestamp(System.currentTimeMillis());
        // An empty string means "no session". publicMomentUUID must not be null, since isEmpty()
        // is called on it.
        if (!publicMomentUUID.isEmpty())
            builder.setSessionId(publicMomentUUID);
        byte[] msgBytes = builder.build().toByteArray();
        // Retained, so a new subscriber gets the latest status at once.
        publish(MQTT_TALLEVEX_STATUS_TOPIC_SEND, msgBytes, 1, true, mqttActionListener);
    }

    public void sendRequestToJoin(String momentOwnerId) {
        Log.d(TAG, "sendRequestToJoin -> username: " + momentOwnerId);
        // For example, owner "abc" gives "lv/abc/requestJoinMoment/".
        String momentOwnerGroupTopic = String.format(Locale.US, "lv/%s/requestJoinMoment/", momentOwnerId); //topic for requests to join the owner's moment
        MqttProto.RequestToJoinProto.Builder builder = MqttProto.RequestToJoinProto.newBuilder();
        builder.setUsername(CarmenApp.loadUsername());

        byte[] msgBytes = builder.build().toByteArray();

        // Not retained: only subscribers online at that moment get the request.
        publish(momentOwnerGroupTopic, msgBytes, 1, false, mqttActionListener);
    }

    public void clearRetainedMomentInvitation(String momentID, StateManager.MqttActionListener listener) {
        Log.d(TAG, "clearRetainedMomentInvitation to " + momentID);
        byte[] msgBytes = new byte[0];
        // momentID is used directly as the topic. A zero-length retained payload removes the
        // broker's retained message on that topic.
        publish(momentID, msgBytes, 1, true, listener);
    }

    public void clearRetainedMessage(String topic, StateManager.MqttActionListener actionListener) {
        Log.d(TAG, "clearRetainedMQTTMessage to " + topic);
        byte[] msgBytes = new byte[0];
        // Same clearing mechanism as above: an empty retained payload at QoS 1.
        publish(topic, msgBytes, 1, true, actionListener);
    }

    public void subscribe(StateManager.MqttActionListener listener) {
        Log.d(TAG, "subscribe");

        // Six filters are paired by index with the six QoS values below, all QoS 1.
        String[] topics = new String[]{MQTT_MI_SUB_TOPIC, MQTT_BROKER_LASTWILL_TOPIC, MQTT_FR_TOPIC, MQTT_FRC_TOPIC, MQTT_FRR_TOPIC, MQTT_GROUPS_ADDED_TOPIC};
        int[] qos = new int[]{1, 1, 1, 1, 1, 1};

        try {
            mClient.subscribe(topics, qos, mContext, listener);
        } catch (MqttException e) {
            e.printStackTrace();
        }
    }

    /**
     * topics and qos must have the same length, each QoS matching the topic at the same index.
     */
    public void subscribeToTopic(String[] topics, int[] qos) {
        try {
            mClient.subscribe(topics, qos, mContext, mqttActionListener);
        } catch (MqttException e) {
            e.printStackTrace();
        }
    }

    public void unsubscribeToTopic(String[] topics) {
        try {
            mClient.unsubscribe(topics, mContext, mqttActionListener);
        } catch (MqttException e) {
            e.printStackTrace();
        }
    }

    public void setHasSubscribed() {
    }

    public synchronized void setHasPendingConnection(boolean newValue) {
        // The comparison only skips writing an equal value; the result is the same as a plain
        // assignment.
        if (newValue != hasPendingConnection)
            hasPendingConnection = newValue;
    }

    public synchronized boolean hasPendingConnection() {
        return hasPendingConnection;
    }

}
