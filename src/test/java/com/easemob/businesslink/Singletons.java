/*
 * Makes each Robolectric test start as if in a fresh process, using reflection. reset walks the
 * listed holder classes and nulls every non-final static field whose type is the class itself or a
 * SharedPreferences type. It then clears the application's smtApi field and IS_SHOW flag, and only
 * after that calls onCreate on the current application, so the singletons are rebuilt against the
 * new context instead of the previous test's.
 */
package com.easemob.businesslink;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Robolectric gives each test a new Application but keeps the classes' static fields. The app's
 * singletons hold the previous test's context, preferences and databases: this forgets them and
 * starts the application again, as a new process would.
 */
public class Singletons {
	private static final String[] HOLDERS = { "com.easemob.businesslink.utils.PreferenceUtils",
			"com.easemob.businesslink.DefaultAppLock", "com.easemob.businesslink.db.BusinessLinkDBOpenHelper",
			"com.easemob.user.EMUserManager", "com.easemob.user.EMUserDB", "com.easemob.user.EMUserDB$UserDBOpenHelper",
			"com.easemob.user.EaseMobUser", "com.easemob.user.EaseMobUserConfig", "com.easemob.user.SharedPreferencesUtil",
			"com.ixsarex.chat.EMChat", "com.ixsarex.chat.EMChatManager", "com.ixsarex.chat.EMChatDB",
			"com.ixsarex.chat.EMChatConfig", "com.ixsarex.chat.EMCmdManager", "com.ixsarex.chat.EMContactManager",
			"com.quatetix.smt.store.ServerCertificateStore", "com.quatetix.smt.store.ContactsCertificateStore",
			"com.almefen.voip.CCPHelper" };

	/** Clears each holder's static field of its own type and the application's cached key device, then runs the application's onCreate again. */
	public static void reset() throws Exception {
		for (String name : HOLDERS) {
			// Class.forName throws ClassNotFoundException if a listed name is not on the test
			// classpath, so reset fails outright instead of skipping it.
			Class<?> c = Class.forName(name);
			for (Field f : c.getDeclaredFields()) {
				// Final statics cannot be written, and fields of other types such as constants are
				// kept; the name-prefix match also catches SharedPreferences.Editor fields.
				if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())
						&& (f.getType() == c || f.getType().getName().startsWith("android.content.SharedPreferences"))) {
					f.setAccessible(true);
					f.set(null, null);
				}
			}
		}
		Field smtApi = BusinesslinkApplication.class.getDeclaredField("smtApi");
		smtApi.setAccessible(true);
		smtApi.set(null, null);
		BusinesslinkApplication.IS_SHOW = false;
		// Comes last so onCreate finds every field cleared and creates new instances bound to this
		// test's application.
		RuntimeEnvironment.getApplication().onCreate();
	}
}
