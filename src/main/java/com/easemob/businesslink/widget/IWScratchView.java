package com.easemob.businesslink.widget;

/**
 * Contract for a scratch view: whether it can be scratched, its overlay color and its reveal size.
 */
public interface IWScratchView {

	boolean isScratchable();

	void setScratchable(boolean enabled);

	void setAntiAlias(boolean enabled);

	void setOverlayColor(int color);

	/**
	 * Set the reveal size.
	 * @param width The width to set.
	 */
	void setRevealSize(int width);

	void resetView();
}
