package com.tallevex.carmen;

import com.typesafe.config.ConfigFactory;

import io.moquette.BrokerConstants;
import io.moquette.broker.ClientDescriptor;
import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.messages.InterceptSubscribeMessage;
import io.moquette.interception.messages.InterceptUnsubscribeMessage;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

/**
 * The MQTT broker of a test: Moquette in this process on a free localhost port, which the setting
 * broker.url points at (AppHarness.serveMqtt lets the app bind Paho's service to reach it), and a
 * plain Paho client beside the app that plays the server and the other users: it publishes to the
 * app and hears everything published under lv/. The broker also tells which topics are subscribed.
 */
public class Broker {
	private final Server server = new Server();
	private final MqttClient client;
	private final List<Object[]> heard = new CopyOnWriteArrayList<>();
	private final Set<String> subscriptions = ConcurrentHashMap.newKeySet();

	public Broker() throws IOException, MqttException {
		Properties settings = new Properties();
		settings.setProperty(BrokerConstants.HOST_PROPERTY_NAME, "localhost");
		settings.setProperty(BrokerConstants.PORT_PROPERTY_NAME, "0");
		settings.setProperty(BrokerConstants.PERSISTENCE_ENABLED_PROPERTY_NAME, "false");
		settings.setProperty(BrokerConstants.ALLOW_ANONYMOUS_PROPERTY_NAME, "true");
		settings.setProperty(BrokerConstants.IMMEDIATE_BUFFER_FLUSH_PROPERTY_NAME, "true");
		server.startServer(new MemoryConfig(settings), Collections.singletonList(new AbstractInterceptHandler() {
			@Override
			public String getID() {
				return "subscriptions";
			}

			@Override
			public void onSubscribe(InterceptSubscribeMessage message) {
				subscriptions.add(message.getTopicFilter());
			}

			@Override
			public void onUnsubscribe(InterceptUnsubscribeMessage message) {
				subscriptions.remove(message.getTopicFilter());
			}

			@Override
			public void onSessionLoopError(Throwable error) {
			}
		}));
		// the bound port is recorded by the broker's own thread, a moment after the start (a read
		// while that thread writes it throws, and is tried again)
		long end = System.currentTimeMillis() + 10000;
		int port = 0;
		while (port == 0 && System.currentTimeMillis() < end) {
			try {
				port = server.getPort();
			} catch (ConcurrentModificationException recording) {
			}
			Thread.yield();
		}
		String url = "tcp://localhost:" + port;
		System.setProperty("broker.url", url);
		ConfigFactory.invalidateCaches();
		client = new MqttClient(url, "server", new MemoryPersistence());
		client.connect();
		client.subscribe("lv/#", 1, (topic, message) -> heard.add(new Object[] {topic, message.getPayload()}));
	}

	public void stop() throws MqttException {
		client.disconnect();
		client.close();
		server.stopServer();
		System.clearProperty("broker.url");
		ConfigFactory.invalidateCaches();
	}

	/** Breaks off the connections of the clients other than its own, as a lost network would. */
	public void drop() {
		for (ClientDescriptor connected : server.listConnectedClients()) {
			if (!connected.getClientID().equals(client.getClientId())) {
				server.disconnectClient(connected.getClientID());
			}
		}
	}

	/** Publishes at QoS 1, as the server does. */
	public void publish(String topic, byte[] payload, boolean retained) throws MqttException {
		client.publish(topic, payload, 1, retained);
	}

	/** Whether a client has subscribed to the topic filter (and not unsubscribed since). */
	public boolean subscribed(String topicFilter) {
		return subscriptions.contains(topicFilter);
	}

	/** The payloads heard on the topic so far, in order. */
	public List<byte[]> heard(String topic) {
		List<byte[]> payloads = new ArrayList<>();
		for (Object[] message : heard) {
			if (message[0].equals(topic)) {
				payloads.add((byte[]) message[1]);
			}
		}
		return payloads;
	}

	/** The first payload heard on the topic that passes the test, waiting for it on the main thread. */
	public byte[] await(String topic, Predicate<byte[]> which) throws InterruptedException {
		byte[][] found = new byte[1][];
		AppHarness.runMainUntil(() -> {
			for (Object[] message : heard) {
				if (message[0].equals(topic) && which.test((byte[]) message[1])) {
					found[0] = (byte[]) message[1];
					return true;
				}
			}
			return false;
		});
		return found[0];
	}
}
