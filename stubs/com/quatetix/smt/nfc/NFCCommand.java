/*
 * Stand-in for the NFC card's APDU command set (the card's own CLA/INS codes are not known): short
 * ISO 7816-4 APDUs, CLA 0x80, P1P2 = offset where one is needed, answered by NfcCard.
 */
package com.quatetix.smt.nfc;

public class NFCCommand {

	static final byte CLA = (byte) 0x80;
	static final byte INS_IMPORT_PUB = 0x51;
	static final byte INS_IMPORT_PRI = 0x52;
	static final byte INS_IMPORT_CERT = 0x53;
	static final byte INS_EXPORT_CERT = 0x54;
	static final byte INS_EXT_ENCRYPT = 0x55;
	static final byte INS_INT_SIGN = 0x56;
	static final byte INS_EXT_VERIFY = 0x57;
	static final byte INS_INT_DECRYPT = 0x58;

	private static byte[] apdu(byte ins, int p1p2, byte[]... parts) {
		int len = 0;
		for (byte[] p : parts) {
			len += p.length;
		}
		byte[] cmd = new byte[5 + len];
		cmd[0] = CLA;
		cmd[1] = ins;
		cmd[2] = (byte) (p1p2 >> 8);
		cmd[3] = (byte) p1p2;
		cmd[4] = (byte) len;
		int off = 5;
		for (byte[] p : parts) {
			System.arraycopy(p, 0, cmd, off, p.length);
			off += p.length;
		}
		return cmd;
	}

	public static byte[] CMD_ImportECCPubKey(byte[] pubKey) {
		return apdu(INS_IMPORT_PUB, 0, pubKey);
	}

	public static byte[] CMD_ImportECCPriKey(byte[] priKey) {
		return apdu(INS_IMPORT_PRI, 0, priKey);
	}

	public static byte[] CMD_ImportCertificate(int offset, byte[] block) {
		return apdu(INS_IMPORT_CERT, offset, block);
	}

	/** Case 2 APDU: the last byte is Le, the number of bytes wanted from offset. */
	public static byte[] CMD_ExportCertificate(int offset, int len) {
		return new byte[] { CLA, INS_EXPORT_CERT, (byte) (offset >> 8), (byte) offset, (byte) len };
	}

	public static byte[] CMD_ExtECCEncrypt(byte[] pubKey, byte[] indata) {
		return apdu(INS_EXT_ENCRYPT, 0, pubKey, indata);
	}

	public static byte[] CMD_IntECCSign(byte[] hash) {
		return apdu(INS_INT_SIGN, 0, hash);
	}

	public static byte[] CMD_ExtECCVerify(byte[] pubKey, byte[] hash, byte[] signature) {
		return apdu(INS_EXT_VERIFY, 0, pubKey, hash, signature);
	}

	public static byte[] CMD_IntECCDecrypt(byte[] cipher) {
		return apdu(INS_INT_DECRYPT, 0, cipher);
	}
}
