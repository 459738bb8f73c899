// Stands in for the update server of the outside update SDK: GET answers the newest version listed
// in the data file app_versions.txt (one line per release: versionCode, versionName, download URL
// and update log, separated by tabs) as {"versionCode","versionName","url","log"}; 404 when none.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class UpdateHandler implements HttpHandler {
	public static final String PATH = "/app/version";
	public static final String FILE = "app_versions.txt";

	private final File file;

	public UpdateHandler(File dataDir) {
		this.file = new File(dataDir, FILE);
	}

	public void handle(HttpExchange ex) throws IOException {
		try {
			if (!"GET".equals(ex.getRequestMethod())) {
				answer(ex, 405, "{\"error\":\"method not allowed\"}");
				return;
			}
			String[] newest = null;
			if (file.exists()) {
				for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
					String[] f = line.split("\t", 4);
					if (f.length < 2 || !f[0].trim().matches("[0-9]{1,9}")) {
						continue;
					}
					if (newest == null || Integer.parseInt(f[0].trim()) > Integer.parseInt(newest[0].trim())) {
						newest = f;
					}
				}
			}
			if (newest == null) {
				answer(ex, 404, "{\"error\":\"no version\"}");
				return;
			}
			answer(ex, 200, "{\"versionCode\":" + newest[0].trim() + ",\"versionName\":" + quote(newest[1])
					+ ",\"url\":" + quote(newest.length > 2 ? newest[2] : "")
					+ ",\"log\":" + quote(newest.length > 3 ? newest[3].replace("\\n", "\n") : "") + "}");
		} finally {
			ex.close();
		}
	}

	private static void answer(HttpExchange ex, int code, String body) throws IOException {
		byte[] b = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(code, b.length);
		OutputStream out = ex.getResponseBody();
		out.write(b);
		out.close();
	}

	private static String quote(String s) {
		StringBuilder b = new StringBuilder("\"");
		for (char c : s.toCharArray()) {
			if (c == '"' || c == '\\') {
				b.append('\\').append(c);
			} else if (c < 0x20) {
				b.append(String.format("\\u%04x", (int) c));
			} else {
				b.append(c);
			}
		}
		return b.append('"').toString();
	}
}
