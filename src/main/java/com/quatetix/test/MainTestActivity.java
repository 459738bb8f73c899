/*
 * Android activity that only sets a layout resource as its content.
 */
package com.quatetix.test;

import android.app.Activity;
import android.os.Bundle;

import com.example.xmppsdk.R;

public class MainTestActivity extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.abc_action_bar_decor_include);
	}
 }
