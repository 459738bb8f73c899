/*
 * Stand-in for the key-management server the app reaches through Cmmand (host and port from the
 * strings Encrypt_Host/Encrypt_Port; here 127.0.0.1:18081). Frames are LE32 length + body, ints LE32:
 *   GETKEY  01 01 flag len caller len called algo[..]  ->  02 01 resp [len SM2-cipher(SM4 call key)]
 *   GETCERT 03 01 len tel have len serial algo[..]     ->  04 01 resp [valid len cert-base64]
 * and every reply ends with 02, LE32 64 and the SM2 signature (r||s over SM3 of the reply before it)
 * made with the server key, whose certificate ships as src/main/assets/server.cer. The key is
 * stubs/stubserver/server-key.pfx (password "server"), or dataDir/server-key.pfx when that exists.
 * The server keeps an SM2 CA (dataDir/ca.pfx, made on first start) and issues each user's
 * certificate (CN = pinCode) and PFX; issued certificates are kept as dataDir/certs/<CN>.cer.
 * A call key is fresh for each call: caller (flag 1) and callee (flag 2) of one call get the same
 * key, each encrypted to the certificate of the one who asks. SM2/SM3/SM4 through Bouncy Castle.
 *
 * Run alone:  java stubserver.KeyServer [dataDir]
 * Issue PFX:  java stubserver.KeyServer --issue dataDir pinCode password out.pfx
 */
package stubserver;

import com.quatetix.smt.sdkey.Ce2and;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.TBSCertificate;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.BigIntegers;
import org.bouncycastle.util.encoders.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class KeyServer {

	public static final int PORT = 18081;
	static final Provider BC = new BouncyCastleProvider();
	private static final SecureRandom RANDOM = new SecureRandom();

	private final File dataDir;
	private final byte[] serverKey;
	private final ServerSocket socket;
	private final Thread serving;
	private final Map<String, byte[][]> calls = new HashMap<String, byte[][]>();

	private KeyServer(File dataDir, int port) throws IOException, GeneralSecurityException {
		this.dataDir = dataDir;
		File key = new File(dataDir, "server-key.pfx");
		if (!key.exists()) {
			key = new File("stubs/stubserver/server-key.pfx");
		}
		KeyStore ks = load(key, "server");
		serverKey = BigIntegers.asUnsignedByteArray(32,
				((ECPrivateKey) ks.getKey(ks.aliases().nextElement(), "server".toCharArray())).getS());
		ca(dataDir);
		socket = new ServerSocket();
		socket.setReuseAddress(true);
		socket.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
		serving = new Thread(new Runnable() {
			public void run() {
				serve();
			}
		}, "KeyServer");
		serving.setDaemon(true);
		serving.start();
	}

	public static KeyServer start(File dataDir, int port) throws IOException, GeneralSecurityException {
		return new KeyServer(dataDir, port);
	}

	/** Closes the port and returns when the request being answered, if any, is done. */
	public void stop() {
		try {
			socket.close();
			serving.join();
		} catch (IOException e) {
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	public static void main(String[] args) throws Exception {
		if (args.length == 5 && args[0].equals("--issue")) {
			issue(new File(args[1]), args[2], args[3], new File(args[4]));
			System.out.println("issued " + args[4] + " for CN=" + args[2]);
			return;
		}
		File dir = new File(args.length > 0 ? args[0] : "keyserver-data");
		start(dir, PORT);
		System.out.println("KeyServer on 127.0.0.1:" + PORT + ", data in " + dir);
		Thread.sleep(Long.MAX_VALUE);
	}

	/** Issues a certificate (CN = cn) and writes the user's PFX, protected by password, to out. */
	public static void issue(File dataDir, String cn, String password, File out)
			throws IOException, GeneralSecurityException {
		KeyStore caStore = ca(dataDir);
		String alias = caStore.aliases().nextElement();
		X509Certificate caCert = (X509Certificate) caStore.getCertificate(alias);
		KeyPair user = newKeyPair();
		X509Certificate cert = certify(user.getPublic(), "CN=" + cn, caCert.getSubjectX500Principal().getName(),
				(PrivateKey) caStore.getKey(alias, "ca".toCharArray()));
		save(user.getPrivate(), cert, password, out);
		File certs = new File(dataDir, "certs");
		certs.mkdirs();
		write(new File(certs, cn + ".cer"), Base64.encode(cert.getEncoded()));
	}

	private static synchronized KeyStore ca(File dataDir) throws IOException, GeneralSecurityException {
		File file = new File(dataDir, "ca.pfx");
		if (!file.exists()) {
			dataDir.mkdirs();
			KeyPair ca = newKeyPair();
			save(ca.getPrivate(), certify(ca.getPublic(), "CN=KeyServer CA", "CN=KeyServer CA", ca.getPrivate()), "ca", file);
		}
		return load(file, "ca");
	}

	static KeyPair newKeyPair() throws GeneralSecurityException {
		KeyPairGenerator g = KeyPairGenerator.getInstance("EC", BC);
		g.initialize(new ECGenParameterSpec("sm2p256v1"), RANDOM);
		return g.generateKeyPair();
	}

	/** An X.509 v3 certificate for key, valid for two years, signed SM3withSM2 by issuerKey. */
	static X509Certificate certify(java.security.PublicKey key, String subject, String issuer, PrivateKey issuerKey)
			throws IOException, GeneralSecurityException {
		AlgorithmIdentifier sm3WithSm2 = new AlgorithmIdentifier(GMObjectIdentifiers.sm2sign_with_sm3);
		V3TBSCertificateGenerator g = new V3TBSCertificateGenerator();
		g.setSerialNumber(new ASN1Integer(new BigInteger(63, RANDOM)));
		g.setSignature(sm3WithSm2);
		g.setIssuer(new X500Name(issuer));
		g.setSubject(new X500Name(subject));
		long now = System.currentTimeMillis();
		g.setStartDate(new Time(new Date(now - 60000L)));
		g.setEndDate(new Time(new Date(now + 2L * 365 * 24 * 3600 * 1000)));
		g.setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(key.getEncoded()));
		TBSCertificate tbs = g.generateTBSCertificate();
		Signature s = Signature.getInstance("SM3withSM2", BC);
		s.initSign(issuerKey);
		s.update(tbs.getEncoded(ASN1Encoding.DER));
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(tbs);
		v.add(sm3WithSm2);
		v.add(new DERBitString(s.sign()));
		return (X509Certificate) CertificateFactory.getInstance("X.509", BC)
				.generateCertificate(new ByteArrayInputStream(new DERSequence(v).getEncoded(ASN1Encoding.DER)));
	}

	static void save(PrivateKey key, X509Certificate cert, String password, File out)
			throws IOException, GeneralSecurityException {
		KeyStore ks = KeyStore.getInstance("PKCS12", BC);
		ks.load(null, null);
		ks.setKeyEntry("key", key, password.toCharArray(), new Certificate[] { cert });
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ks.store(bos, password.toCharArray());
		write(out, bos.toByteArray());
	}

	private static KeyStore load(File file, String password) throws IOException, GeneralSecurityException {
		KeyStore ks = KeyStore.getInstance("PKCS12", BC);
		InputStream in = new FileInputStream(file);
		try {
			ks.load(in, password.toCharArray());
		} finally {
			in.close();
		}
		return ks;
	}

	private static void write(File file, byte[] data) throws IOException {
		OutputStream out = new FileOutputStream(file);
		try {
			out.write(data);
		} finally {
			out.close();
		}
	}

	private void serve() {
		while (!socket.isClosed()) {
			Socket s;
			try {
				s = socket.accept();
			} catch (IOException e) {
				return;
			}
			try {
				s.setSoTimeout(10000);
				DataInputStream in = new DataInputStream(s.getInputStream());
				byte[] len = new byte[4];
				in.readFully(len);
				byte[] request = new byte[le(len, 0)];
				in.readFully(request);
				byte[] reply = answer(request);
				OutputStream out = s.getOutputStream();
				out.write(le(reply.length));
				out.write(reply);
				out.flush();
			} catch (Exception e) {
				System.out.println("KeyServer: " + e);
			} finally {
				try {
					s.close();
				} catch (IOException e) {
				}
			}
		}
	}

	private static int le(byte[] b, int off) {
		return (b[off] & 0xFF) | (b[off + 1] & 0xFF) << 8 | (b[off + 2] & 0xFF) << 16 | (b[off + 3] & 0xFF) << 24;
	}

	private static byte[] le(int v) {
		return new byte[] { (byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24) };
	}

	/** The reply to one request (GETCERT requests are not checked for a signature: the asker is not named). */
	private byte[] answer(byte[] req) throws Exception {
		int[] off = { 2 };
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		body.write(req[0] + 1);
		body.write(1);
		if (req[0] == 0x01) {
			int flag = le(req, off[0]);
			off[0] += 4;
			String caller = str(req, off);
			String called = str(req, off);
			byte[] cert = cert(flag == 1 ? caller : called);
			if (cert == null || (flag != 1 && flag != 2) || !signedBy(req, off[0], cert)) {
				body.write(le(cert == null ? 1 : 2));
			} else {
				byte[] cipher = Ce2and.sm2Encrypt(publicKey(cert), callKey(caller, called, flag));
				body.write(le(0));
				body.write(le(cipher.length));
				body.write(cipher);
			}
		} else if (req[0] == 0x03) {
			String tel = str(req, off);
			int have = le(req, off[0]);
			off[0] += 4;
			String serial = str(req, off);
			byte[] cert = cert(tel);
			if (cert == null) {
				body.write(le(1));
			} else {
				body.write(le(0));
				if (have == 1 && serial.equals(x509(cert).getSerialNumber().toString())) {
					body.write(le(0));
				} else {
					body.write(le(1));
					body.write(le(cert.length));
					body.write(cert);
				}
			}
		} else {
			body.write(le(2));
		}
		byte[] signed = body.toByteArray();
		body.write(2);
		body.write(le(64));
		body.write(Ce2and.sm2Sign(serverKey, Ce2and.sm3(null, null, signed)));
		return body.toByteArray();
	}

	private static String str(byte[] req, int[] off) {
		int n = le(req, off[0]);
		String s = new String(req, off[0] + 4, n);
		off[0] += 4 + n;
		return s;
	}

	/** True for an unsigned request (algo 0), or one signed (algo 2) by the holder of cert. */
	private static boolean signedBy(byte[] req, int algoAt, byte[] cert) throws Exception {
		if (req[algoAt] == 0) {
			return true;
		}
		return req[algoAt] == 2 && le(req, algoAt + 1) == 64 && Ce2and.sm2Verify(publicKey(cert),
				Ce2and.sm3(null, null, Arrays.copyOf(req, algoAt)), Arrays.copyOfRange(req, algoAt + 5, algoAt + 69)) == 0;
	}

	/** The base64 certificate issued to name, or null. */
	private byte[] cert(String name) throws IOException {
		File f = new File(new File(dataDir, "certs"), name + ".cer");
		if (name.length() == 0 || name.contains("/") || !f.exists()) {
			return null;
		}
		byte[] b = new byte[(int) f.length()];
		DataInputStream in = new DataInputStream(new FileInputStream(f));
		try {
			in.readFully(b);
		} finally {
			in.close();
		}
		return b;
	}

	private static X509Certificate x509(byte[] base64Cert) throws GeneralSecurityException {
		return (X509Certificate) CertificateFactory.getInstance("X.509", BC)
				.generateCertificate(new ByteArrayInputStream(Base64.decode(base64Cert)));
	}

	private static byte[] publicKey(byte[] base64Cert) throws GeneralSecurityException {
		ECPublicKey key = (ECPublicKey) x509(base64Cert).getPublicKey();
		byte[] xy = new byte[64];
		System.arraycopy(BigIntegers.asUnsignedByteArray(32, key.getW().getAffineX()), 0, xy, 0, 32);
		System.arraycopy(BigIntegers.asUnsignedByteArray(32, key.getW().getAffineY()), 0, xy, 32, 32);
		return xy;
	}

	/** The key of the call caller->called: fresh for each call, the same for its two sides. */
	private synchronized byte[] callKey(String caller, String called, int flag) {
		String id = caller + "\u0000" + called;
		byte[][] call = calls.get(id);
		if (call == null || call[flag] != null) {
			call = new byte[3][];
			call[0] = new byte[16];
			RANDOM.nextBytes(call[0]);
			calls.put(id, call);
		}
		call[flag] = call[0];
		if (call[1] != null && call[2] != null) {
			calls.remove(id);
		}
		return call[0];
	}
}
