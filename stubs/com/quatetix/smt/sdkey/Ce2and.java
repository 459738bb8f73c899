/*
 * Stand-in for libce2and's soft SM2/SM3/SM4 functions (the natives SWJAPI declares), handing on to
 * Bouncy Castle: SM3Digest; SM4Engine in ECB with PKCS#7 padding; SM2 on sm2p256v1, where a cipher is
 * C1C3C2 with C1 given without its 04 prefix, and signing/verifying takes the 32-byte value e as given.
 */
package com.quatetix.smt.sdkey;

import com.quatetix.smt.api.DeviceApi;
import com.quatetix.smt.sdkey.exception.ParameterException;
import com.quatetix.smt.sdkey.exception.SDKeyException;
import com.quatetix.smt.sdkey.exception.UnsupportException;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.BigIntegers;

import java.math.BigInteger;
import java.security.SecureRandom;

public class Ce2and {

	private static final X9ECParameters SM2 = GMNamedCurves.getByName("sm2p256v1");
	private static final ECDomainParameters DOMAIN = new ECDomainParameters(SM2);
	private static final SecureRandom RANDOM = new SecureRandom();
	private static final long ERR = DeviceApi.DEV_ERR_UNKNOW;

	/** SM3 of data; with an ID and a public key, SM3(Z || data) where Z is the SM2 user hash. */
	public static byte[] sm3(byte[] id, byte[] pubKey, byte[] data) {
		SM3Digest d = new SM3Digest();
		if (id != null && pubKey != null) {
			d.update((byte) (id.length * 8 >> 8));
			d.update((byte) (id.length * 8));
			d.update(id, 0, id.length);
			for (BigInteger v : new BigInteger[] { SM2.getCurve().getA().toBigInteger(),
					SM2.getCurve().getB().toBigInteger(), SM2.getG().getAffineXCoord().toBigInteger(),
					SM2.getG().getAffineYCoord().toBigInteger() }) {
				d.update(BigIntegers.asUnsignedByteArray(32, v), 0, 32);
			}
			d.update(pubKey, 0, 64);
			byte[] z = new byte[32];
			d.doFinal(z, 0);
			d.update(z, 0, 32);
		}
		d.update(data, 0, data.length);
		byte[] out = new byte[32];
		d.doFinal(out, 0);
		return out;
	}

	/** SM4; mode 1 is ECB, the only mode the callers use. */
	public static byte[] sm4(boolean encrypt, int mode, byte[] key, byte[] data) throws SDKeyException {
		if (mode != SDKey.ALG_MOD_ECB) {
			throw new UnsupportException(ERR, "SM4 mode " + mode + " is not supported");
		}
		if (key == null || key.length != 16 || data == null) {
			throw new ParameterException(ERR, "SM4 key must be 16 bytes");
		}
		PaddedBufferedBlockCipher c = new PaddedBufferedBlockCipher(new SM4Engine(), new PKCS7Padding());
		c.init(encrypt, new KeyParameter(key));
		byte[] out = new byte[c.getOutputSize(data.length)];
		try {
			int n = c.processBytes(data, 0, data.length, out, 0);
			n += c.doFinal(out, n);
			byte[] r = new byte[n];
			System.arraycopy(out, 0, r, 0, n);
			return r;
		} catch (Exception e) {
			throw new SDKeyException(ERR, "SM4 error:" + e.getMessage());
		}
	}

	private static ECPoint point(byte[] pubKey) throws SDKeyException {
		if (pubKey == null || pubKey.length != 64) {
			throw new ParameterException(ERR, "SM2 public key must be 64 bytes");
		}
		byte[] enc = new byte[65];
		enc[0] = 4;
		System.arraycopy(pubKey, 0, enc, 1, 64);
		return SM2.getCurve().decodePoint(enc);
	}

	public static byte[] sm2Encrypt(byte[] pubKey, byte[] plain) throws SDKeyException {
		SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
		engine.init(true, new ParametersWithRandom(new ECPublicKeyParameters(point(pubKey), DOMAIN), RANDOM));
		try {
			byte[] c = engine.processBlock(plain, 0, plain.length);
			byte[] r = new byte[c.length - 1];
			System.arraycopy(c, 1, r, 0, r.length);
			return r;
		} catch (Exception e) {
			throw new SDKeyException(ERR, "SM2 encrypt error:" + e.getMessage());
		}
	}

	public static byte[] sm2Decrypt(byte[] priKey, byte[] cipher) throws SDKeyException {
		SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
		engine.init(false, new ECPrivateKeyParameters(new BigInteger(1, priKey), DOMAIN));
		byte[] c = new byte[cipher.length + 1];
		c[0] = 4;
		System.arraycopy(cipher, 0, c, 1, cipher.length);
		try {
			return engine.processBlock(c, 0, c.length);
		} catch (Exception e) {
			throw new SDKeyException(ERR, "SM2 decrypt error:" + e.getMessage());
		}
	}

	/** SM2 signature r||s over the 32-byte value e. */
	public static byte[] sm2Sign(byte[] priKey, byte[] e) throws SDKeyException {
		if (priKey == null || e == null || e.length != 32) {
			throw new ParameterException(ERR, "SM2 sign needs a private key and a 32-byte digest");
		}
		BigInteger n = SM2.getN();
		BigInteger d = new BigInteger(1, priKey);
		BigInteger ev = new BigInteger(1, e);
		BigInteger r, s;
		do {
			BigInteger k;
			do {
				k = BigIntegers.createRandomInRange(BigInteger.ONE, n.subtract(BigInteger.ONE), RANDOM);
				r = ev.add(SM2.getG().multiply(k).normalize().getAffineXCoord().toBigInteger()).mod(n);
			} while (r.signum() == 0 || r.add(k).equals(n));
			s = d.add(BigInteger.ONE).modInverse(n).multiply(k.subtract(r.multiply(d))).mod(n);
		} while (s.signum() == 0);
		byte[] sig = new byte[64];
		System.arraycopy(BigIntegers.asUnsignedByteArray(32, r), 0, sig, 0, 32);
		System.arraycopy(BigIntegers.asUnsignedByteArray(32, s), 0, sig, 32, 32);
		return sig;
	}

	/** 0 when sig is a valid signature of e under pubKey, else 1. */
	public static int sm2Verify(byte[] pubKey, byte[] e, byte[] sig) throws SDKeyException {
		if (e == null || e.length != 32 || sig == null || sig.length != 64) {
			throw new ParameterException(ERR, "SM2 verify needs a 32-byte digest and a 64-byte signature");
		}
		BigInteger n = SM2.getN();
		BigInteger r = new BigInteger(1, java.util.Arrays.copyOfRange(sig, 0, 32));
		BigInteger s = new BigInteger(1, java.util.Arrays.copyOfRange(sig, 32, 64));
		if (r.signum() == 0 || r.compareTo(n) >= 0 || s.signum() == 0 || s.compareTo(n) >= 0) {
			return 1;
		}
		BigInteger t = r.add(s).mod(n);
		if (t.signum() == 0) {
			return 1;
		}
		ECPoint p = SM2.getG().multiply(s).add(point(pubKey).multiply(t)).normalize();
		BigInteger rr = new BigInteger(1, e).add(p.getAffineXCoord().toBigInteger()).mod(n);
		return rr.equals(r) ? 0 : 1;
	}
}
