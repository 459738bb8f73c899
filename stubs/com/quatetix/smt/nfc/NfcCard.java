/*
 * Stand-in for the NFC smart card: a card provisioned with one user's SM2 key pair and certificate
 * (from a PFX), answering the APDUs of NFCCommand and doing the SM2 work for real through Ce2and
 * (Bouncy Castle). tap() lays the card on the reader: it makes an IsoDep tag for it and hands the
 * tag intent to the activity in front (NfcManager's foreground dispatch), as the NFC service would.
 */
package com.quatetix.smt.nfc;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import com.quatetix.smt.exception.SMTException;
import com.quatetix.smt.sdkey.Ce2and;
import com.quatetix.smt.util.PfxUtil;
import com.quatetix.util.Bytes;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class NfcCard {

	private static final Map<String, NfcCard> CARDS = new HashMap<String, NfcCard>();

	private byte[] pubKey;
	private byte[] priKey;
	private byte[] cert;
	private final ByteArrayOutputStream certIn = new ByteArrayOutputStream();

	static synchronized NfcCard find(byte[] id) {
		return id == null ? null : CARDS.get(Bytes.bytes2Hex(id));
	}

	/** Provisions the card id from pfx and presents it; returns the tag intent. */
	public static Intent tap(Context context, byte[] id, byte[] pfx, String password) throws SMTException {
		PfxUtil util = new PfxUtil(pfx, password);
		NfcCard card = new NfcCard();
		card.pubKey = util.getPublicKey();
		card.priKey = util.getPrivateKey();
		card.cert = util.getCertificate().getBytes();
		synchronized (NfcCard.class) {
			CARDS.put(Bytes.bytes2Hex(id), card);
		}
		Tag tag = Tag.createMockTag(id, new int[] { TagTechnology.ISO_DEP }, new Bundle[] { new Bundle() }, 0L);
		Intent intent = new Intent(NfcAdapter.ACTION_TECH_DISCOVERED);
		intent.putExtra(NfcAdapter.EXTRA_TAG, tag);
		intent.putExtra(NfcAdapter.EXTRA_ID, id);
		PendingIntent dispatch = NfcManager.dispatch;
		if (dispatch != null) {
			try {
				dispatch.send(context, 0, intent);
			} catch (PendingIntent.CanceledException e) {
				NfcManager.dispatch = null;
			}
		}
		return intent;
	}

	private static byte[] sw(byte[] data, int sw) {
		byte[] r = Arrays.copyOf(data, data.length + 2);
		r[data.length] = (byte) (sw >> 8);
		r[data.length + 1] = (byte) sw;
		return r;
	}

	synchronized byte[] transceive(byte[] apdu) {
		if (apdu.length < 5 || apdu[0] != NFCCommand.CLA) {
			return sw(new byte[0], 0x6E00);
		}
		int offset = ((apdu[2] & 0xFF) << 8) | (apdu[3] & 0xFF);
		int lc = apdu[4] & 0xFF;
		byte[] data = Arrays.copyOfRange(apdu, 5, Math.min(apdu.length, 5 + lc));
		try {
			switch (apdu[1]) {
			case NFCCommand.INS_IMPORT_PUB:
				pubKey = data;
				return sw(new byte[0], 0x9000);
			case NFCCommand.INS_IMPORT_PRI:
				priKey = data;
				return sw(new byte[0], 0x9000);
			case NFCCommand.INS_IMPORT_CERT:
				if (offset == 0) {
					certIn.reset();
				}
				certIn.write(data);
				cert = certIn.toByteArray();
				return sw(new byte[0], 0x9000);
			case NFCCommand.INS_EXPORT_CERT:
				int left = Math.max(0, cert.length - offset);
				if (left < lc) {
					return sw(new byte[0], 0x6C00 | left);
				}
				return sw(Arrays.copyOfRange(cert, offset, offset + lc), 0x9000);
			case NFCCommand.INS_EXT_ENCRYPT:
				return sw(Ce2and.sm2Encrypt(Arrays.copyOf(data, 64), Arrays.copyOfRange(data, 64, data.length)), 0x9000);
			case NFCCommand.INS_INT_SIGN:
				return sw(Ce2and.sm2Sign(priKey, data), 0x9000);
			case NFCCommand.INS_EXT_VERIFY:
				return sw(new byte[0], Ce2and.sm2Verify(Arrays.copyOf(data, 64), Arrays.copyOfRange(data, 64, 96),
						Arrays.copyOfRange(data, 96, 160)) == 0 ? 0x9000 : 0x6988);
			case NFCCommand.INS_INT_DECRYPT:
				return sw(Ce2and.sm2Decrypt(priKey, data), 0x9000);
			default:
				return sw(new byte[0], 0x6D00);
			}
		} catch (Exception e) {
			return sw(new byte[0], 0x6A80);
		}
	}
}
