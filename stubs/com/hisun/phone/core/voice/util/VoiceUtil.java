// Stands in for the outside VoIP SDK's string helpers.
package com.hisun.phone.core.voice.util;

public class VoiceUtil {
	/** The text after the separator, as in "tel=13800000000"; the whole text when it has none. */
	public static String getLastwords(String s, String sep) {
		if (s == null) {
			return null;
		}
		int i = s.indexOf(sep);
		return i < 0 ? s : s.substring(i + sep.length());
	}

	/** A phone number as digits only, without the +86 / 0086 country prefix. */
	public static String getStandardMDN(String number) {
		if (number == null) {
			return null;
		}
		String n = number.replaceAll("[^0-9+]", "");
		if (n.startsWith("+86")) {
			n = n.substring(3);
		} else if (n.startsWith("0086")) {
			n = n.substring(4);
		}
		return n.replace("+", "");
	}
}
