// Stands in for the relay of the outside chat and VoIP services: an MQTT broker on this machine
// (Moquette) that the stand-in SDKs connect to. VoIP uses the topics under "voip/".
package stubserver;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;

import java.io.IOException;
import java.util.Arrays;
import java.util.Properties;

public class Relay {
	public static final int PORT = 18883;

	private final Server server = new Server();

	public static Relay start(int port) {
		Properties p = new Properties();
		p.setProperty("host", "127.0.0.1");
		p.setProperty("port", String.valueOf(port));
		p.setProperty("websocket_port", "disabled");
		p.setProperty("allow_anonymous", "true");
		p.setProperty("persistence_enabled", "false");
		p.setProperty("telemetry_enabled", "false");
		Relay relay = new Relay();
		try {
			relay.server.startServer(new MemoryConfig(p));
		} catch (IOException e) {
			throw new IllegalStateException("relay can't start on port " + port, e);
		}
		return relay;
	}

	public void stop() {
		server.stopServer();
	}

	/**
	 * Connects c and subscribes it to the topics at QoS 1. The relay (Moquette 0.17) can drop a
	 * connection whose SUBSCRIBE comes before it has noted its CONNACK as sent: c then connects again.
	 */
	public static void join(MqttClient c, MqttConnectOptions o, String... topics) throws Exception {
		int[] qos = new int[topics.length];
		Arrays.fill(qos, 1);
		for (int attempt = 1;; attempt++) {
			try {
				c.connect(o);
				c.subscribe(topics, qos);
				return;
			} catch (MqttException e) {
				if (attempt == 3 || c.isConnected()) throw e;
				Thread.sleep(100);
			}
		}
	}

	public static void main(String[] args) {
		start(args.length > 0 ? Integer.parseInt(args[0]) : PORT);
	}
}
