/*
 * Stand-in for the ISO 7816 helper NFCDevice uses: StdTag sends an APDU over the tag's IsoDep and
 * splits the answer into data and status word. A tag of a stand-in card (NfcCard) is answered by
 * that card instead of the NFC service.
 */
package com.quatetix.smt.nfc;

import android.nfc.tech.IsoDep;

import java.io.IOException;

public class Iso7816 {

	public static class Response {

		private final byte[] data;
		private final int sw12;

		public Response(byte[] raw) {
			if (raw == null || raw.length < 2) {
				raw = new byte[] { 0x6F, 0x00 };
			}
			data = new byte[raw.length - 2];
			System.arraycopy(raw, 0, data, 0, data.length);
			sw12 = ((raw[raw.length - 2] & 0xFF) << 8) | (raw[raw.length - 1] & 0xFF);
		}

		public boolean isOkey() {
			return sw12 == 0x9000;
		}

		public byte[] getBytes() {
			return data;
		}

		public int getSw12() {
			return sw12;
		}

		public String getSw12String() {
			return String.format("%04X", sw12);
		}
	}

	public static class StdTag {

		private final IsoDep iso;
		private final NfcCard card;

		public StdTag(IsoDep iso) {
			this.iso = iso;
			this.card = NfcCard.find(iso.getTag().getId());
		}

		public void connect() throws IOException {
			if (card == null) {
				iso.connect();
			}
		}

		public void close() throws IOException {
			if (card == null) {
				iso.close();
			}
		}

		public Response cryptOption(byte[] apdu) throws IOException {
			return new Response(card != null ? card.transceive(apdu) : iso.transceive(apdu));
		}
	}
}
