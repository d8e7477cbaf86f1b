package server;

import com.google.protobuf.MessageLite;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * Stand-in for the app's backend: the replacement backend's own client of its MQTT broker, through
 * which it publishes, in the app's MqttProto schema, what a REST call causes (an invitation, a
 * friend request, a group's change, a moment published somewhere, a channel's state). Messages
 * the app clears once read (invitations, friend requests and confirmations) are retained, so a
 * user who is offline gets them when connecting.
 */
public class Mqtt {

    private final MqttClient client;

    public Mqtt(String brokerUrl) throws MqttException {
        client = new MqttClient(brokerUrl, "carmen-server", new MemoryPersistence());
        client.connect();
    }

    public void publish(String topic, MessageLite message, boolean retained) {
        try {
            client.publish(topic, message.toByteArray(), 1, retained);
        } catch (MqttException e) {
            throw new IllegalStateException("MQTT publish to " + topic + " failed", e);
        }
    }

    public void close() throws MqttException {
        client.disconnect();
        client.close();
    }
}
