/*
 * Stand-in for the MQTT broker at PlayerActivity.MQTT_BROKER_URL, through which the operator sends
 * remote commands to the devices (the real broker can't be had): a Moquette broker in the JVM on
 * 127.0.0.1 (a free port), anonymous, in memory, with its telemetry off. publish() sends a message as
 * the operator's side would; subscribed() tells whether a connected client subscribed to a topic.
 */
package com.braralin.stubs;

import io.moquette.BrokerConstants;
import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.messages.InterceptConnectionLostMessage;
import io.moquette.interception.messages.InterceptDisconnectMessage;
import io.moquette.interception.messages.InterceptSubscribeMessage;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttQoS;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public final class MqttBroker {
    private final Server server = new Server();
    /** The topic filters of each connected client. */
    private final Map<String, Set<String>> subscriptions = new HashMap<>();

    public MqttBroker() throws IOException {
        Properties config = new Properties();
        config.setProperty(BrokerConstants.HOST_PROPERTY_NAME, "127.0.0.1");
        config.setProperty(BrokerConstants.PORT_PROPERTY_NAME, "0");
        config.setProperty(BrokerConstants.WEB_SOCKET_PORT_PROPERTY_NAME, BrokerConstants.DISABLED_PORT_BIND);
        config.setProperty(BrokerConstants.PERSISTENCE_ENABLED_PROPERTY_NAME, "false");
        config.setProperty(BrokerConstants.ALLOW_ANONYMOUS_PROPERTY_NAME, "true");
        config.setProperty(BrokerConstants.ENABLE_TELEMETRY_NAME, "false");
        server.startServer(new MemoryConfig(config), Collections.singletonList(new AbstractInterceptHandler() {
            @Override
            public String getID() {
                return "subscriptions";
            }

            @Override
            public void onSubscribe(InterceptSubscribeMessage message) {
                synchronized (subscriptions) {
                    if (!subscriptions.containsKey(message.getClientID())) subscriptions.put(message.getClientID(), new HashSet<String>());
                    subscriptions.get(message.getClientID()).add(message.getTopicFilter());
                }
            }

            @Override
            public void onDisconnect(InterceptDisconnectMessage message) {
                forget(message.getClientID());
            }

            @Override
            public void onConnectionLost(InterceptConnectionLostMessage message) {
                forget(message.getClientID());
            }

            @Override
            public void onSessionLoopError(Throwable error) {
                error.printStackTrace();
            }
        }));
    }

    private void forget(String clientId) {
        synchronized (subscriptions) {
            subscriptions.remove(clientId);
        }
    }

    /** The URL that MQTT_BROKER_URL takes. */
    public String url() {
        return "tcp://127.0.0.1:" + server.getPort();
    }

    public boolean subscribed(String topic) {
        synchronized (subscriptions) {
            for (Set<String> topics : subscriptions.values()) {
                if (topics.contains(topic)) return true;
            }
            return false;
        }
    }

    /** Sends the text to the topic's subscribers (QoS 1, not retained). */
    public void publish(String topic, String text) {
        server.internalPublish(MqttMessageBuilders.publish().topicName(topic).qos(MqttQoS.AT_LEAST_ONCE).retained(false)
                .payload(Unpooled.copiedBuffer(text, StandardCharsets.UTF_8)).build(), "operator");
    }
}
