package com.easemob.businesslink.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Formats today, yesterday and the day before with the relative pattern, "#" standing for
 * 今天/昨天/前天; other dates with the plain pattern.
 */
public class PrettyDateFormat {
	private static final String[] DAYS = { "今天", "昨天", "前天" };
	private final String relativePattern;
	private final String pattern;

	public PrettyDateFormat(String relativePattern, String pattern) {
		this.relativePattern = relativePattern;
		this.pattern = pattern;
	}

	public String format(Date date) {
		Calendar day = Calendar.getInstance();
		day.set(Calendar.HOUR_OF_DAY, 0);
		day.set(Calendar.MINUTE, 0);
		day.set(Calendar.SECOND, 0);
		day.set(Calendar.MILLISECOND, 0);
		for (int i = 0; i < DAYS.length; i++) {
			if (!date.before(day.getTime())) {
				if (date.getTime() - day.getTimeInMillis() >= 24L * 3600 * 1000) {
					break;
				}
				return new SimpleDateFormat(relativePattern.replace("#", "'" + DAYS[i] + "'"), Locale.CHINA).format(date);
			}
			day.add(Calendar.DAY_OF_MONTH, -1);
		}
		return new SimpleDateFormat(pattern, Locale.CHINA).format(date);
	}
}
