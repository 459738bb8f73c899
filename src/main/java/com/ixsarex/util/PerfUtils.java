/*
 * Static helpers that turn a count and elapsed milliseconds into a rate or whole seconds,
 * returning 0 on a zero divisor.
 */
package com.ixsarex.util;

/**
 * 性能相关工具类
 * 
 */
public class PerfUtils {

	/**
	 * 获取速度
	 * 
	 * @param paramLong1
	 * @param paramLong2
	 * @return
	 */
	public static int getSpeed(long paramLong1, long paramLong2) {
		if (paramLong2 == 0) {
			EMLog.e("PerfUtils", "--getSpeed-- paramLong2 is 0");
			return 0;
		}
		// Integer division truncates at each step, so 1200000 and 100 give 12000, then 200.
		return (int) (paramLong1 / paramLong2 / 60);
	}

	/**
	 * 计算某些操作的时间
	 * 
	 * @param startTime
	 * @return
	 */
	public static int getTimeSpendSecond(long startTime) {
		int seconds = (int) ((System.currentTimeMillis() - startTime) / 1000);
		// Any span under one second, including exactly zero, is reported as 1.
		if (seconds == 0)
			seconds = 1;
		return seconds;
	}

}
