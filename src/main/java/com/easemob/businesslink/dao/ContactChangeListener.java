package com.easemob.businesslink.dao;

/**
 * 联系人发生变化的监听函数
 *
 */
public interface ContactChangeListener {
	/**
	 * 当联系人发生变化时,用该函数提示
	 */
	public abstract  void contactChanged();
}
