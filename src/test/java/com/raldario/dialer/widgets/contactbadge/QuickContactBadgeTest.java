/*
 * Checks that a QuickContactBadge built in code keeps its image view as first child, and that
 * tapping the image starts an activity whose data is the contact URI assigned just before.
 * Robolectric's shadow application records the started intent instead of launching anything.
 */
package com.raldario.dialer.widgets.contactbadge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class QuickContactBadgeTest {

	@Test
	public void tapOpensTheAssignedContact() {
		Application app = RuntimeEnvironment.getApplication();
		QuickContactBadge badge = new QuickContactBadge(app);
		assertSame(badge.getImageView(), badge.getChildAt(0));

		Uri contact = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, "alice/7");
		badge.assignContactUri(contact);
		badge.getImageView().performClick();

		Intent opened = shadowOf(app).getNextStartedActivity();
		assertEquals(contact, opened.getData());
	}
}
