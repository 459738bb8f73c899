/*
 * Runs the first-launch guide as a swipeable pager of three pre-inflated pages with a row of
 * indicator dots. The same view list backs the pager adapter, which adds and removes those
 * existing views instead of inflating new ones. Page changes move the selected dot. The button on
 * the last page records that the guide was seen and moves on to activation.
 */
package com.easemob.businesslink.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.easemob.businesslink.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 第一次运行时的引导页，最后一页的按钮进入激活界面
 */
public class GuideActivity extends Activity {
	private static final int[] PAGES = { R.layout.what_new_one, R.layout.what_new_two, R.layout.what_new_four };
	private List<View> views = new ArrayList<View>();
	private LinearLayout dots;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.guide);
		ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
		dots = (LinearLayout) findViewById(R.id.ll);
		for (int page : PAGES) {
			views.add(getLayoutInflater().inflate(page, null));
		}
		// Only the last page carries the start button, so it is looked up inside that page's own
		// view.
		views.get(views.size() - 1).findViewById(R.id.iv_start_smt).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goActivation();
			}
		});
		viewPager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return views.size();
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				// This works because instantiateItem returns the page view itself as its key
				// object.
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				container.addView(views.get(position));
				return views.get(position);
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});
		viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				selectDot(position);
			}
		});
		selectDot(0);
	}

	/** 页面指示点：当前页的点选中 */
	private void selectDot(int position) {
		// Each child of the dot row is matched by index to a page number.
		for (int i = 0; i < dots.getChildCount(); i++) {
			dots.getChildAt(i).setSelected(i == position);
		}
	}

	/** 引导只显示一次：记下isFirstIn后进入激活界面 */
	private void goActivation() {
		// commit writes synchronously, so the flag is stored before the next screen starts.
		PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("isFirstIn", false).commit();
		startActivity(new Intent(this, ActivationActivity.class));
		finish();
	}
}
