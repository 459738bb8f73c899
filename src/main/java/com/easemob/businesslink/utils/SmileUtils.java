package com.easemob.businesslink.utils;

import android.content.Context;
import android.text.Spannable;
import android.text.style.ImageSpan;

import com.easemob.businesslink.R;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Shows the smiley codes of a text ("[:D]" ...) as the ee_1..ee_35 images.
 */
public class SmileUtils {
	private static final Spannable.Factory spannableFactory = Spannable.Factory.getInstance();
	private static final Map<Pattern, Integer> emoticons = new LinkedHashMap<Pattern, Integer>();

	static {
		addPattern("[):]", R.drawable.ee_1);
		addPattern("[:D]", R.drawable.ee_2);
		addPattern("[;)]", R.drawable.ee_3);
		addPattern("[:-o]", R.drawable.ee_4);
		addPattern("[:p]", R.drawable.ee_5);
		addPattern("[(H)]", R.drawable.ee_6);
		addPattern("[:@]", R.drawable.ee_7);
		addPattern("[:s]", R.drawable.ee_8);
		addPattern("[:$]", R.drawable.ee_9);
		addPattern("[:(]", R.drawable.ee_10);
		addPattern("[:'(]", R.drawable.ee_11);
		addPattern("[:|]", R.drawable.ee_12);
		addPattern("[(a)]", R.drawable.ee_13);
		addPattern("[8o|]", R.drawable.ee_14);
		addPattern("[8-|]", R.drawable.ee_15);
		addPattern("[+o(]", R.drawable.ee_16);
		addPattern("[<o)]", R.drawable.ee_17);
		addPattern("[|-)]", R.drawable.ee_18);
		addPattern("[*-)]", R.drawable.ee_19);
		addPattern("[:-#]", R.drawable.ee_20);
		addPattern("[:-*]", R.drawable.ee_21);
		addPattern("[^o)]", R.drawable.ee_22);
		addPattern("[8-)]", R.drawable.ee_23);
		addPattern("[(|)]", R.drawable.ee_24);
		addPattern("[(u)]", R.drawable.ee_25);
		addPattern("[(S)]", R.drawable.ee_26);
		addPattern("[(*)]", R.drawable.ee_27);
		addPattern("[(#)]", R.drawable.ee_28);
		addPattern("[(R)]", R.drawable.ee_29);
		addPattern("[({)]", R.drawable.ee_30);
		addPattern("[(})]", R.drawable.ee_31);
		addPattern("[(k)]", R.drawable.ee_32);
		addPattern("[(F)]", R.drawable.ee_33);
		addPattern("[(W)]", R.drawable.ee_34);
		addPattern("[(D)]", R.drawable.ee_35);
	}

	private static void addPattern(String smile, int resource) {
		emoticons.put(Pattern.compile(Pattern.quote(smile)), resource);
	}

	public static Spannable getSmiledText(Context context, CharSequence text) {
		Spannable spannable = spannableFactory.newSpannable(text);
		for (Map.Entry<Pattern, Integer> entry : emoticons.entrySet()) {
			Matcher matcher = entry.getKey().matcher(spannable);
			while (matcher.find()) {
				boolean set = true;
				for (ImageSpan span : spannable.getSpans(matcher.start(), matcher.end(), ImageSpan.class)) {
					if (spannable.getSpanStart(span) >= matcher.start() && spannable.getSpanEnd(span) <= matcher.end()) {
						spannable.removeSpan(span);
					} else {
						set = false;
						break;
					}
				}
				if (set) {
					spannable.setSpan(new ImageSpan(context, entry.getValue()), matcher.start(), matcher.end(),
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			}
		}
		return spannable;
	}
}
