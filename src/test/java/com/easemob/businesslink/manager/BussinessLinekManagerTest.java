/*
 * Checks contact groups through BussinessLinekManager for a logged-in account. A group is saved
 * with two members, renamed, looked up by name, listed and then deleted. Setup and teardown match
 * the call-record test: AccountTestSupport starts before each test, and afterwards the database is
 * closed and the support stopped.
 */
package com.easemob.businesslink.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.easemob.businesslink.db.BusinessLinkDBOpenHelper;
import com.easemob.businesslink.entity.ContactByGroupEntity;
import com.easemob.businesslink.entity.ContactGroupEntity;
import com.easemob.user.AccountTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BussinessLinekManagerTest {
	private final Context ctx = RuntimeEnvironment.getApplication();

	@Before
	public void login() throws Exception {
		AccountTestSupport.start();
		AccountTestSupport.login("13800000001", "123456");
	}

	@After
	public void logout() {
		BusinessLinkDBOpenHelper.closeDB();
		AccountTestSupport.stop();
	}

	/**
	 * A member is tied to its group only by groupId and named by userName.
	 */
	private ContactByGroupEntity member(String groupId, String userName) {
		ContactByGroupEntity m = new ContactByGroupEntity();
		m.groupId = groupId;
		m.userName = userName;
		return m;
	}

	@Test
	public void contactGroups() {
		ContactGroupEntity group = new ContactGroupEntity();
		group.groupId = "g1";
		group.groupName = "同事";
		group.createTime = "1000";
		group.contactList.add(member("g1", "13800000001"));
		group.contactList.add(member("g1", "13900000000"));
		assertTrue(BussinessLinekManager.saveGroup(ctx, group));
		// A second save with the same groupId is refused.
		assertFalse(BussinessLinekManager.saveGroup(ctx, group));
		// Only members that are stored users are listed.
		assertEquals(1, BussinessLinekManager.getUsersByGroupId(ctx, group.groupId).size());

		assertTrue(BussinessLinekManager.queryGropNameIsExist(ctx, "同事"));
		group.groupName = "朋友";
		// updateGroup replaces the stored name, so the old name no longer exists and the new one
		// resolves to the same id.
		assertTrue(BussinessLinekManager.updateGroup(ctx, group));
		assertFalse(BussinessLinekManager.queryGropNameIsExist(ctx, "同事"));
		assertEquals(group.groupId, BussinessLinekManager.queryGroupIdByGroupName(ctx, "朋友").groupId);
		// The only saved group is the first list entry.
		assertEquals("朋友", BussinessLinekManager.getGroupList(ctx).get(0).groupName);

		// Deleting the group also clears its member list, and a lookup by the old name gives null
		// rather than an empty entity.
		assertTrue(BussinessLinekManager.deleteGroup(ctx, group.groupId));
		assertNull(BussinessLinekManager.queryGroupIdByGroupName(ctx, "朋友"));
		assertEquals(0, BussinessLinekManager.getUsersByGroupId(ctx, group.groupId).size());
	}
}
