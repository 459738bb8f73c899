// Starts the replacement servers together, as the app expects them on this machine: the account
// server (with the update check mounted) on 127.0.0.1:18080, the key server on 127.0.0.1:18081
// and the relay of the chat and VoIP services on 127.0.0.1:18883. Run from the repository root.
package stubserver;

import java.io.File;

public class Servers {
	public final AccountServer accounts;
	public final KeyServer keys;
	public final Relay relay;

	private Servers(AccountServer accounts, KeyServer keys, Relay relay) {
		this.accounts = accounts;
		this.keys = keys;
		this.relay = relay;
	}

	/** Starts all three with their data under dataDir (accounts/ and keys/). */
	public static Servers start(File dataDir) throws Exception {
		File accountData = new File(dataDir, "accounts");
		AccountServer accounts = AccountServer.start(accountData, 18080);
		accounts.keyDataDir = new File(dataDir, "keys");
		accounts.getHttpServer().createContext(UpdateHandler.PATH, new UpdateHandler(accountData));
		return new Servers(accounts, KeyServer.start(accounts.keyDataDir, KeyServer.PORT),
				Relay.start(Relay.PORT));
	}

	public void stop() {
		relay.stop();
		keys.stop();
		accounts.stop();
	}

	public static void main(String[] args) throws Exception {
		File dir = new File(args.length > 0 ? args[0] : "target/servers");
		start(dir);
		System.out.println("servers on 127.0.0.1 (accounts 18080, keys 18081, relay 18883), data in "
				+ dir.getAbsolutePath());
		Thread.sleep(Long.MAX_VALUE);
	}
}
