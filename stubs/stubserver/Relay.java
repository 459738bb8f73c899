// Stands in for the relay of the outside chat and VoIP services: an MQTT broker on this machine
// (Moquette) that the stand-in SDKs connect to. VoIP uses the topics under "voip/".
package stubserver;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;

import java.io.IOException;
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

	public static void main(String[] args) {
		start(args.length > 0 ? Integer.parseInt(args[0]) : PORT);
	}
}
