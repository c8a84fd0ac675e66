package com.quanolor.android.host;

import io.moquette.broker.ClientDescriptor;
import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.moquette.broker.security.IAuthorizatorPolicy;
import io.moquette.broker.subscriptions.Topic;
import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.messages.InterceptPublishMessage;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttQoS;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Properties;

/**
 * Stand-in for the social SDK's MQTT chat broker: the served Moquette broker, in-process on a free
 * port of the loopback address, plain tcp, accepting any client and credentials, nothing persisted.
 * Every publish is handed to the {@link Listener} (the social API, which relays chat from a
 * topic's pathPub to its pathSub); {@link #publish} sends as the server. A script's controls:
 * {@link #drop()} ends the connections of the clients (in a script, the app's), {@link #refuse}
 * refuses chat publishes (on pub/chat/...) until told otherwise: as MQTT 3.1.1 has no way to tell
 * a client so, the broker closes that client's connection instead of acknowledging.
 */
public class Broker {

	/** Told of every publish, with the publishing client's user name. */
	public interface Listener {
		void published(String topic, String username, String payload);
	}

	private final Server server = new Server();
	private volatile Listener listener;
	/** The broker that was started last: the one the app is told of. */
	private static volatile Broker running;
	private static volatile boolean refusing;

	/** Starts a broker. */
	public static Broker start() throws IOException {
		Broker broker = new Broker();
		Properties p = new Properties();
		p.setProperty("host", host());
		p.setProperty("port", "0");
		p.setProperty("websocket_port", "disabled");
		p.setProperty("allow_anonymous", "true");
		p.setProperty("persistence_enabled", "false");
		broker.server.startServer(new MemoryConfig(p), Collections.singletonList(new AbstractInterceptHandler() {
			@Override
			public String getID() {
				return "social";
			}

			@Override
			public void onPublish(InterceptPublishMessage message) {
				ByteBuf payload = message.getPayload();
				print(message.getTopicName(), payload.toString(payload.readerIndex(), payload.readableBytes(), StandardCharsets.UTF_8));
				Listener l = broker.listener;
				// the server's own publishes have no client user name
				if (l != null && message.getUsername() != null)
					l.published(message.getTopicName(), message.getUsername(), payload.toString(payload.readerIndex(), payload.readableBytes(), StandardCharsets.UTF_8));
			}

			@Override
			public void onSessionLoopError(Throwable error) {
				error.printStackTrace();
			}
		}), null, null, new IAuthorizatorPolicy() {
			@Override
			public boolean canWrite(Topic topic, String user, String client) {
				if (!refusing || !topic.toString().startsWith("pub/chat/"))
					return true;
				new Thread(() -> broker.server.disconnectClient(client)).start();
				return false;
			}

			@Override
			public boolean canRead(Topic topic, String user, String client) {
				return true;
			}
		});
		running = broker;
		System.out.println("mqtt: broker on " + host() + ":" + broker.port());
		return broker;
	}

	public static String host() {
		return InetAddress.getLoopbackAddress().getHostAddress();
	}

	public int port() {
		return server.getPort();
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	/** Prints a chat message the broker passes on. */
	private static void print(String topic, String payload) {
		System.out.println("mqtt: " + topic + " " + payload.substring(0, Math.min(120, payload.length())));
	}

	/** Publishes as the server (QoS 1, not retained) to the topic's subscribers. */
	public void publish(String topic, String payload) {
		print(topic, payload);
		server.internalPublish(MqttMessageBuilders.publish().topicName(topic).qos(MqttQoS.AT_LEAST_ONCE).retained(false)
				.payload(Unpooled.copiedBuffer(payload, StandardCharsets.UTF_8)).build(), "social");
	}

	/** In a script: the broker drops the connection of every connected client (in a script, the app's). */
	public static void drop() {
		for (ClientDescriptor client : running.server.listConnectedClients())
			running.server.disconnectClient(client.getClientID());
	}

	/** In a script: from now on the clients' chat publishes are refused (true) or taken again (false). */
	public static void refuse(boolean refuse) {
		refusing = refuse;
	}
}
