/*
 * Stand-in for libskf, the SD-card key's native library behind CcoreCard's natives. The card is the
 * file sdkey/<serial>.pfx on the (emulated) SD card: a PKCS#12 holding one user's SM2 key pair and
 * certificate, protected by the serial, which is also the card's PIN (hex). Once logged in it does
 * the SM2/SM4 work for real through Ce2and (Bouncy Castle); like the other devices it signs and
 * verifies the SM3 hash of the data it is given. Codes: 1 is success, others are SKF error codes.
 */
package com.quatetix.smt.guoxin;

import android.os.Environment;

import com.quatetix.smt.exception.SMTException;
import com.quatetix.smt.sdkey.Ce2and;
import com.quatetix.smt.sdkey.SDKey;
import com.quatetix.smt.sdkey.exception.SDKeyException;
import com.quatetix.smt.util.PfxUtil;
import com.quatetix.util.Bytes;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.Arrays;

class Skf {

	static final long OK = 1L;
	static final long SAR_FAIL = 0x0A000001L;
	static final long SAR_PIN_INCORRECT = 0x0A000024L;
	static final long SAR_USER_NOT_LOGGED_IN = 0x0A00002DL;

	private static byte[] pubKey;
	private static byte[] priKey;
	private static String cert;

	/** The card's file, or null when no card is in the slot. */
	private static File card() {
		File[] files = new File(Environment.getExternalStorageDirectory(), "sdkey").listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.getName().endsWith(".pfx")) {
					return f;
				}
			}
		}
		return null;
	}

	private static String serial(File card) {
		return card.getName().substring(0, card.getName().indexOf('.'));
	}

	static CResult getSerialNum() {
		File card = card();
		return card == null ? new CResult(SAR_FAIL, (String) null) : new CResult(OK, serial(card));
	}

	static synchronized long login(byte[] pin, int pinLen) {
		File card = card();
		if (card == null) {
			return SAR_FAIL;
		}
		String serial = serial(card);
		if (!Arrays.equals(Bytes.hex2Bytes(serial), Arrays.copyOf(pin, pinLen))) {
			return SAR_PIN_INCORRECT;
		}
		try {
			FileInputStream in = new FileInputStream(card);
			byte[] pfx = new byte[(int) card.length()];
			in.read(pfx);
			in.close();
			PfxUtil util = new PfxUtil(pfx, serial);
			pubKey = util.getPublicKey();
			priKey = util.getPrivateKey();
			cert = util.getCertificate();
			return OK;
		} catch (IOException e) {
			return SAR_FAIL;
		} catch (SMTException e) {
			return SAR_FAIL;
		}
	}

	static synchronized long logout() {
		priKey = null;
		return OK;
	}

	static long changePin(byte[] oldPin, int oldLen, byte[] newPin, int newLen) {
		// Changing the PIN always fails in this stub and its arguments are ignored, while the
		// card's library changes the PIN.
		return SAR_FAIL;
	}

	static CResult sm4EncryptECB(byte[] key, byte[] in, int len) {
		try {
			return new CResult(OK, Ce2and.sm4(true, SDKey.ALG_MOD_ECB, key, Arrays.copyOf(in, len)));
		} catch (SDKeyException e) {
			return new CResult(SAR_FAIL, (byte[]) null);
		}
	}

	static CResult sm4DecryptECB(byte[] key, byte[] in, int len) {
		try {
			return new CResult(OK, Ce2and.sm4(false, SDKey.ALG_MOD_ECB, key, Arrays.copyOf(in, len)));
		} catch (SDKeyException e) {
			return new CResult(SAR_FAIL, (byte[]) null);
		}
	}

	static CResult generateSM4Key() {
		byte[] key = new byte[16];
		new SecureRandom().nextBytes(key);
		return new CResult(OK, key);
	}

	static synchronized long importEccKeyPair(byte[] pub, int pubLen, byte[] pri, int priLen) {
		if (priKey == null) {
			return SAR_USER_NOT_LOGGED_IN;
		}
		pubKey = Arrays.copyOf(pub, pubLen);
		priKey = Arrays.copyOf(pri, priLen);
		return OK;
	}

	static synchronized long importUserCert(byte[] c, int len) {
		if (priKey == null) {
			return SAR_USER_NOT_LOGGED_IN;
		}
		cert = new String(c, 0, len);
		return OK;
	}

	static synchronized CResult exportCertificate() {
		return priKey == null ? new CResult(SAR_USER_NOT_LOGGED_IN, (byte[]) null) : new CResult(OK, cert.getBytes());
	}

	static CResult extEccEncrypt(byte[] pub, byte[] in, int len) {
		try {
			return new CResult(OK, Ce2and.sm2Encrypt(pub, Arrays.copyOf(in, len)));
		} catch (SDKeyException e) {
			return new CResult(SAR_FAIL, (byte[]) null);
		}
	}

	static synchronized CResult intEccSign(byte[] in, int len) {
		if (priKey == null) {
			return new CResult(SAR_USER_NOT_LOGGED_IN, (byte[]) null);
		}
		try {
			return new CResult(OK, Ce2and.sm2Sign(priKey, Ce2and.sm3(null, null, Arrays.copyOf(in, len))));
		} catch (SDKeyException e) {
			return new CResult(SAR_FAIL, (byte[]) null);
		}
	}

	static long extECCVerify(byte[] pub, byte[] in, int len, byte[] sig, int sigLen) {
		try {
			return Ce2and.sm2Verify(pub, Ce2and.sm3(null, null, Arrays.copyOf(in, len)), Arrays.copyOf(sig, sigLen)) == 0
					? OK : SAR_FAIL;
		} catch (SDKeyException e) {
			return SAR_FAIL;
		}
	}

	static synchronized CResult intECCDecrypt(byte[] c, int len) {
		if (priKey == null) {
			return new CResult(SAR_USER_NOT_LOGGED_IN, (byte[]) null);
		}
		try {
			return new CResult(OK, Ce2and.sm2Decrypt(priKey, Arrays.copyOf(c, len)));
		} catch (SDKeyException e) {
			return new CResult(SAR_FAIL, (byte[]) null);
		}
	}
}
