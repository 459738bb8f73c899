/*
 * Walks a new install through AppDriver with printing on, from the splash to login, then taps each
 * of the main screen's four tab buttons and prints what it shows; stop runs in finally, so the
 * servers and temp files are removed even when a step fails.
 */
package com.easemob.businesslink;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the program as a new install would, with the replacement servers running: splash, guide,
 * activation, login and the main screen's four tabs, printing each screen and what it shows.
 * Run it with: mvn test -Dtest=AppRun
 */
@RunWith(RobolectricTestRunner.class)
public class AppRun {

	@Test
	public void run() throws Exception {
		AppDriver app = new AppDriver();
		app.verbose = true;
		app.start();
		try {
			app.login();
			for (int tab : new int[] { R.id.btn_container_address_list, R.id.btn_container_conversation,
					R.id.btn_container_setting, R.id.btn_container_recent_calls }) {
				app.tap(tab);
				// tap does not print, so show is called to print the tab that opened.
				app.show();
			}
		} finally {
			app.stop();
		}
	}
}
