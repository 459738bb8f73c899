/*
 * Callback whose single method signals that the recent call records changed.
 */
package com.easemob.businesslink.dao;

/**
 * 最近通话记录变化时的回调函数
 */
public interface OnCallRecordChangeListener {
	public void callRecordChanged();
}
