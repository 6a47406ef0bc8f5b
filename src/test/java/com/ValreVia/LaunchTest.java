/*
 * Checks the first launch: the initial screen text and button states, the service being started,
 * and a greeting dialog that ends with the how-to text. It then pauses and resumes the activity
 * and expects no new dialog, which shows the greeting appears only once.
 */
package com.ValreVia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
	@Test
	public void launchShowsMainScreenBindsServiceAndGreetsOncePerVersion() {
		AppHost host = new AppHost();
		assertEquals("Waiting for GPS", host.text(R.id.my_status));
		assertEquals("N/A", host.text(R.id.gps_location_id));
		assertEquals("N/A", host.text(R.id.gps_altitude_speed_id));
		assertEquals("Start tracking", host.text(R.id.start_stop));
		assertTrue(host.activity.findViewById(R.id.start_stop).isEnabled());
		assertFalse(host.activity.findViewById(R.id.mark_location).isEnabled());
		// The launch must start the service outright, not only bind to it.
		assertEquals(GPS2GEService.class.getName(),
				shadowOf(host.app).getNextStartedService().getComponent().getClassName());
		AlertDialog greeting = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(greeting.isShowing());
		assertTrue(shadowOf(greeting).getMessage().toString().endsWith(
				host.activity.getString(R.string.howto)));
		System.out.println("Main screen: " + host.text(R.id.my_status) + " | "
				+ ((Button) host.activity.findViewById(R.id.start_stop)).getText());

		// Clearing the recorded dialogs is needed, so that a null afterwards means the resume
		// showed nothing new.
		ShadowAlertDialog.reset();
		host.controller.pause().resume();
		AppHost.idle();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}
