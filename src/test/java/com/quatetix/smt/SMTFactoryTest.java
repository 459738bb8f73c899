/*
 * Runs SMTFactory's three kinds of device, soft certificate files, an SD key slot and NFC cards,
 * against a KeyServer started on a temporary folder at the port named in the app's resources. Each
 * certificate is first issued with KeyServer.issue, which writes a PFX for a subject under a given
 * password, and is then opened through the factory. The tests check identity strings, call-key
 * agreement, digital envelopes, verification of the server's signature, soft-device login state,
 * PFX import and the helper utilities. The server is started anew for every test, so issued
 * certificates and server keys live only in that test's folder.
 */
package com.quatetix.smt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.easemob.businesslink.R;
import com.quatetix.smt.api.SMTApi;
import com.quatetix.smt.exception.DeviceException;
import com.quatetix.smt.exception.SMTException;
import com.quatetix.smt.nfc.NfcCard;
import com.quatetix.smt.sdkey.GenRandomKey;
import com.quatetix.smt.soft.SoftDevice;
import com.quatetix.smt.util.CertUtil;
import com.quatetix.smt.util.PfxUtil;
import com.quatetix.util.Bytes;
import com.quatetix.util.ConfigFileUtil;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.jce.ECNamedCurveTable;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jce.spec.ECPrivateKeySpec;
import org.bouncycastle.util.BigIntegers;
import org.bouncycastle.util.encoders.Base64;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.SecureRandom;

import stubserver.KeyServer;

/** The crypto layer's jobs through SMTFactory, with the key server on loopback. */
@RunWith(RobolectricTestRunner.class)
public class SMTFactoryTest {

	/**
	 * JUnit deletes this folder after each test, together with the server data and card PFX files
	 * made in it.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Context ctx;
	private File data;
	private KeyServer server;

	@Before
	public void startServer() throws Exception {
		ctx = RuntimeEnvironment.getApplication();
		data = tmp.newFolder("keyserver");
		// The port is read from the same resource the factory calls use, so the server and the
		// clients agree on it.
		server = KeyServer.start(data, port());
	}

	@After
	public void stopServer() {
		server.stop();
	}

	private String host() {
		return ctx.getString(R.string.Encrypt_Host);
	}

	private int port() {
		return Integer.valueOf(ctx.getString(R.string.Encrypt_Port));
	}

	/** A soft certificate as BusinesslinkApplication opens it (type 5): filesDir/<name>.pfx, password = name. */
	private SMTApi soft(String pinCode) throws Exception {
		return soft(pinCode, host());
	}

	private SMTApi soft(String pinCode, String host) throws Exception {
		File pfx = new File(ctx.getFilesDir(), pinCode + ".pfx");
		// The PFX is written where the factory will then look for it by path, under the pinCode as
		// both subject and password.
		KeyServer.issue(data, pinCode, pinCode, pfx);
		return SMTFactory.getInstance(pfx.getPath(), pinCode, ctx, host, port());
	}

	/** An NFC card for pinCode laid on the reader, opened from its tag intent as SwipeCardCheckActivity does. */
	private SMTApi nfc(String pinCode) throws Exception {
		File pfx = tmp.newFile();
		KeyServer.issue(data, pinCode, "card", pfx);
		// The tag intent is built from the pinCode bytes, the PFX bytes and the PFX password
		// "card".
		Intent intent = NfcCard.tap(ctx, pinCode.getBytes(), Files.readAllBytes(pfx.toPath()), "card");
		return SMTFactory.getInstance(ctx, intent, host(), port());
	}

	/** A PFX issued for cn (password cn) whose private key is replaced by d. */
	private byte[] pfxWithKey(String cn, BigInteger d) throws Exception {
		File file = tmp.newFile();
		KeyServer.issue(data, cn, cn, file);
		BouncyCastleProvider bc = new BouncyCastleProvider();
		KeyStore ks = KeyStore.getInstance("PKCS12", bc);
		ks.load(new ByteArrayInputStream(Files.readAllBytes(file.toPath())), cn.toCharArray());
		// Takes the first alias as the key entry whose private key is swapped.
		String alias = ks.aliases().nextElement();
		// Keeps the issued certificate chain but stores d as the private key on the sm2p256v1
		// curve, then saves it under the same password.
		ks.setKeyEntry(alias, KeyFactory.getInstance("EC", bc).generatePrivate(new ECPrivateKeySpec(d,
				ECNamedCurveTable.getParameterSpec("sm2p256v1"))), cn.toCharArray(), ks.getCertificateChain(alias));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ks.store(out, cn.toCharArray());
		return out.toByteArray();
	}

	@Test
	public void softCertificateGivesItsIdentityAndRefusesAWrongPassword() throws Exception {
		String info = soft("13800000001").SMT_GetSubjectInfo();
		// Subject info is the subject, two semicolons with an empty field between them, and a
		// date-time; the actual string becomes the failure message if the match fails.
		assertTrue(info, info.matches("13800000001;;\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		try {
			// The same file opened with a password other than the one it was issued with must
			// throw SMTException.
			SMTFactory.getInstance(new File(ctx.getFilesDir(), "13800000001.pfx").getPath(), "123456", ctx, host(), port());
			fail("wrong password accepted");
		} catch (SMTException expected) {
		}
	}

	@Test
	public void sdKeyAndNfcCardGiveTheirIdentity() throws Exception {
		// The factory call without a path must find this certificate in the sdkey folder on
		// external storage; its password matches its file name.
		File slot = new File(Environment.getExternalStorageDirectory(), "sdkey");
		slot.mkdirs();
		KeyServer.issue(data, "13800000002", "0A1B2C3D", new File(slot, "0A1B2C3D.pfx"));
		// The first 13 characters are the 11-digit subject plus ";;", which leaves the date out of
		// the comparison.
		assertEquals("13800000002;;", SMTFactory.getInstance(ctx, host(), port()).SMT_GetSubjectInfo().substring(0, 13));
		assertEquals("13800000003;;", nfc("13800000003").SMT_GetSubjectInfo().substring(0, 13));
	}

	@Test
	public void callerAndCalleeGetOneCallKey() throws Exception {
		SMTApi caller = nfc("13800000004");
		SMTApi callee = soft("13800000005");
		// Caller and callee pass 1 and 2 with the same pair of numbers and must receive the same
		// key from the server, or the decrypt below would not give back the frame.
		caller.SMT_GetKey(1, "13800000004", "13800000005");
		callee.SMT_GetKey(2, "13800000004", "13800000005");
		byte[] frame = "一帧语音数据".getBytes("UTF-8");
		assertArrayEquals(frame, callee.SMT_Decrypt(caller.SMT_Encrypt(frame)));
	}

	@Test
	public void chatEnvelopeOpensOnlyUnaltered() throws Exception {
		SMTApi a = soft("13800000006");
		SMTApi b = soft("13800000007");
		byte[] msg = "你好".getBytes("UTF-8");
		byte[] envelope = a.SMT_GenDigitalEnvelope(msg, "13800000007");
		assertArrayEquals(msg, b.SMT_ResolveDigitalEnvelope(envelope, "13800000006"));
		// Flipping the lowest bit of the last byte must make opening fail with SMTException rather
		// than return altered text.
		envelope[envelope.length - 1] ^= 1;
		try {
			b.SMT_ResolveDigitalEnvelope(envelope, "13800000006");
			fail("altered envelope opened");
		} catch (SMTException expected) {
		}
	}

	@Test
	public void replyNotSignedByTheServerKeyIsRefused() throws Exception {
		SMTApi api = soft("13800000008");
		server.stop();
		// api was opened before this swap: server-key.pfx is replaced by a key issued from an
		// unrelated folder, so the restarted server signs its replies with a key the client does
		// not expect.
		KeyServer.issue(tmp.newFolder("other"), "KeyServer", "server", new File(data, "server-key.pfx"));
		server = KeyServer.start(data, port());
		try {
			api.SMT_GetKey(1, "13800000008", "13800000009");
			fail("reply with a foreign signature accepted");
		} catch (SMTException e) {
			assertTrue(e.getErrMsg(), e.getErrMsg().startsWith("Verify Server Signature Error"));
		}
	}

	@Test
	public void keyServerHostThatDoesNotResolveIsNotReplacedByThisMachine() throws Exception {
		// The .invalid top-level domain never resolves, so the call must fail rather than reach
		// the KeyServer listening on this machine.
		SMTApi api = soft("13800000010", "keyserver.invalid");
		try {
			api.SMT_GetKey(1, "13800000010", "13800000011");
			fail("reached a server on this machine instead");
		} catch (SMTException expected) {
		}
	}

	@Test
	public void softDeviceExportsOnlyWhenLoggedInAndLogsInAgainAfterLogout() throws Exception {
		File pfx = tmp.newFile();
		KeyServer.issue(data, "13800000012", "13800000012", pfx);
		SoftDevice device = new SoftDevice(pfx.getPath(), "13800000012");
		// Two rounds: the second proves that logout returned the device to the logged-out state
		// and that a later login works again.
		for (int i = 0; i < 2; i++) {
			try {
				device.DEV_ExportCertificate();
				fail("certificate exported before login");
			} catch (DeviceException expected) {
			}
			assertEquals(1, device.DEV_Login("13800000012"));
			assertTrue(CertUtil.getSubjectInfo(device.DEV_ExportCertificate()).startsWith("13800000012;;"));
			device.DEV_Logout();
		}
	}

	@Test
	public void nfcCardTakesAPfxWhosePrivateKeyStartsWithAZeroByteWithoutPrintingTheKey() throws Exception {
		SMTApi card = nfc("13800000013");
		// A random 248-bit number is below 2^248, so written as a 32-byte key its first byte is
		// always zero.
		byte[] pfx = pfxWithKey("13800000014", new BigInteger(248, new SecureRandom()));
		byte[] priKey = new PfxUtil(pfx, "13800000014").getPrivateKey();
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Standard output is captured during the import, to check later that the key never appears
		// there in hex.
		System.setOut(new PrintStream(printed, true));
		try {
			card.SMT_ImportPfx(pfx, "13800000014");
		} finally {
			System.setOut(out);
		}
		// The 32 bytes show that the leading zero byte was kept, not trimmed to 31.
		assertEquals(32, priKey.length);
		assertEquals("13800000014;;", card.SMT_GetSubjectInfo().substring(0, 13));
		assertFalse(printed.toString().contains(Bytes.bytes2Hex(priKey)));
	}

	@Test
	public void helpersGiveWhatIsAskedFor() throws Exception {
		File pfx = tmp.newFile();
		KeyServer.issue(data, "13800000015", "13800000015", pfx);
		String cert = new PfxUtil(Files.readAllBytes(pfx.toPath()), "13800000015").getCertificate();
		// The certificate's signature bits hold a DER sequence of two integers, r and s.
		ASN1Sequence rs = ASN1Sequence.getInstance(Certificate.getInstance(Base64.decode(cert)).getSignature().getOctets());
		// Both values are padded to 32 bytes without a sign byte, so getSignValue must give the
		// 64-byte r followed by s.
		byte[] r = BigIntegers.asUnsignedByteArray(32, ASN1Integer.getInstance(rs.getObjectAt(0)).getValue());
		byte[] s = BigIntegers.asUnsignedByteArray(32, ASN1Integer.getInstance(rs.getObjectAt(1)).getValue());
		assertArrayEquals(org.bouncycastle.util.Arrays.concatenate(r, s), CertUtil.getSignValue(cert));
		assertEquals(32, GenRandomKey.gen(32).length);
		// No JCE user is configured in this test environment, so null is expected.
		assertNull(ConfigFileUtil.getJCEUser());
	}
}
