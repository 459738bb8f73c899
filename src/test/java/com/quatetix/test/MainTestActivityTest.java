/*
 * Runs MainTestActivity through setup() up to resumed and visible, then checks that the content
 * frame holds exactly one view, the layout the activity set.
 */
package com.quatetix.test;

import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainTestActivityTest {
	@Test
	public void opensWithItsLayout() {
		MainTestActivity screen = Robolectric.buildActivity(MainTestActivity.class).setup().get();
		assertEquals(1, ((ViewGroup) screen.findViewById(android.R.id.content)).getChildCount());
	}
}
