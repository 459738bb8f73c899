/*
 * Shows a long-press menu for one chat message and hands the chosen action back to the caller.
 * onCreate picks a layout from the type extra. The layout's buttons call copy, delete or forward,
 * and each ends in choose, which returns RESULT_OK with the stored position and the action code,
 * then closes.
 */
package com.easemob.businesslink.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.easemob.businesslink.R;
import com.ixsarex.chat.EMMessage;

/**
 * 聊天消息长按菜单
 * extras: position（消息在列表中的位置），type（EMMessage.Type的ordinal，名片为20）
 * 选中一项后返回RESULT_OK，带回 position 和 action（ACTION_COPY / ACTION_DELETE / ACTION_FORWARD）
 */
public class ContextMenu extends Activity {
	public static final int ACTION_COPY = 1;
	public static final int ACTION_DELETE = 2;
	public static final int ACTION_FORWARD = 3;
	/** 名片消息的type，同MessageAdapter.MESSAGE_TYPE_SEND_CARD_CONTEXT */
	private static final int TYPE_CARD = 20;

	/**
	 * Read from the launching intent so the result can tell the caller which list item the action
	 * applies to; it is -1 if the extra was missing.
	 */
	private int position;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		position = getIntent().getIntExtra("position", -1);
		int type = getIntent().getIntExtra("type", -1);
		if (type == EMMessage.Type.IMAGE.ordinal()) {
			setContentView(R.layout.context_menu_for_image);
		} else if (type == EMMessage.Type.VOICE.ordinal()) {
			setContentView(R.layout.context_menu_for_voice);
		} else if (type == EMMessage.Type.LOCATION.ordinal()) {
			setContentView(R.layout.context_menu_for_location);
		} else if (type == TYPE_CARD) {
			setContentView(R.layout.context_menu_for_card);
		} else {
			setContentView(R.layout.context_menu_for_text);
		}
	}

	public void copy(View view) {
		choose(ACTION_COPY);
	}

	public void delete(View view) {
		choose(ACTION_DELETE);
	}

	public void forward(View view) {
		choose(ACTION_FORWARD);
	}

	private void choose(int action) {
		setResult(RESULT_OK, new Intent().putExtra("position", position).putExtra("action", action));
		finish();
	}
}
