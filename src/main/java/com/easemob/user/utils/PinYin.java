/*
 * Gives the index letter of a contact name from its first character only: for a hanzi, the first
 * upper-case, toneless pinyin4j reading; for an ASCII letter, that letter upper-cased; for
 * anything else or an empty or null name, "#".
 */
package com.easemob.user.utils;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * Pinyin of contact names, for the index letter of the contact list.
 */
public class PinYin {
	/** The upper-case first letter of the name's pinyin; "#" when it does not start with a letter or hanzi. */
	public static String getPinYinFirstChar(String name) throws BadHanyuPinyinOutputFormatCombination {
		if (name == null || name.length() == 0) {
			return "#";
		}
		char c = name.charAt(0);
		HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
		format.setCaseType(HanyuPinyinCaseType.UPPERCASE);
		format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		// pinyin4j returns null for a character that is not a hanzi; for a hanzi with several
		// readings only the first is used, so 张 gives ZHANG and then Z.
		String[] pinyin = PinyinHelper.toHanyuPinyinStringArray(c, format);
		if (pinyin != null && pinyin.length > 0) {
			return pinyin[0].substring(0, 1);
		}
		// The c < 128 test limits this to ASCII, so "abc" gives "A" while "é" or "7" gives "#".
		return Character.isLetter(c) && c < 128 ? String.valueOf(Character.toUpperCase(c)) : "#";
	}
}
