/*
 * Screen-level tests on a freshly launched app with external storage reported as mounted. They
 * cover live position and status text, address lookup by distance or on request, sharing a saved
 * KML file, the settings screen's checks and reload, and the usage dialog. Each test starts from
 * the launch in the @Before method. That method also clears the launch greeting, so later dialog
 * lookups find only the test's own dialogs.
 */
package com.ValreVia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.GpsStatus;
import android.location.Location;
import android.net.Uri;
import android.os.Environment;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.Menu;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
	/**
	 * Menu item ids that the tests click; they must match the ids the activity gives its options
	 * menu items.
	 */
	static final int MENU_SETTING_ID = Menu.FIRST, MENU_SHARE_ID = Menu.FIRST + 1, MENU_USAGE_ID = Menu.FIRST + 2;
	AppHost host;

	@Before
	public void launch() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		host = new AppHost();
		ShadowAlertDialog.reset();
	}

	@Test
	public void livePositionInTheChosenFormatUntilGpsStops() throws Exception {
		Location loc = AppHost.location(45.5, -7.25, 10, AppHost.FIX_TIME);
		loc.setAltitude(123.4);
		loc.setSpeed(10);
		host.fix(loc);
		assertEquals("GPS ready", host.text(R.id.my_status));
		// In the minutes format, 45.5 is 45°30.000′N and -7.25 is 7°15.000′W; the altitude 123.4
		// shows as 123 m and 10 m/s as 36.0 km/h.
		assertEquals(" 45\u00B030.000\u2032N\t  7\u00B015.000\u2032W", host.text(R.id.gps_location_id));
		assertEquals("123 m\t\t36.0 km/h", host.text(R.id.gps_altitude_speed_id));

		// A stopped event must reset position and speed to N/A rather than leave the last fix on
		// screen.
		host.gpsEvent(GpsStatus.GPS_EVENT_STOPPED);
		assertEquals("GPS not started", host.text(R.id.my_status));
		assertEquals("N/A", host.text(R.id.gps_location_id));
		assertEquals("N/A", host.text(R.id.gps_altitude_speed_id));
	}

	@Test
	public void addressIsLookedUpAfterTheRefreshDistanceOrOnRefresh() throws Exception {
		AppHost.answer("1 Main St", "Springfield");
		host.fix(45.0, 7.0, AppHost.FIX_TIME);
		assertEquals("1 Main St,Springfield", host.text(R.id.gps_map_address_id));
		AppHost.answer("2 Side St");
		// 0.004 degree of latitude is about 445 m, so this fix keeps the old address, while 0.005,
		// about 556 m, starts a new lookup; the refresh distance lies between the two.
		host.fix(45.004, 7.0, AppHost.FIX_TIME + 1000);
		assertEquals("1 Main St,Springfield", host.text(R.id.gps_map_address_id));
		host.fix(45.005, 7.0, AppHost.FIX_TIME + 2000);
		assertEquals("2 Side St", host.text(R.id.gps_map_address_id));
		AppHost.answer("3 Hill Rd");
		// The refresh button looks up the same position again on the app's own thread, hence the
		// wait.
		host.click(R.id.img_lookup_map_address);
		AppHost.waitFor(() -> host.text(R.id.gps_map_address_id).equals("3 Hill Rd"));
		assertEquals("3 Hill Rd", host.text(R.id.gps_map_address_id));
	}

	@Test
	public void shareSendsTheChosenSavedTrackOrSaysThereIsNone() throws Exception {
		File folder = new File(host.activity.mDefaultPath);
		// The save folder is created here, so the first share attempt finds it empty rather than
		// missing.
		assertTrue(folder.mkdirs());
		shadowOf(host.activity).clickMenuItem(MENU_SHARE_ID);
		assertEquals("No KML file", ShadowToast.getTextOfLatestToast());

		new File(folder, "a.kml").createNewFile();
		new File(folder, "b.kml").createNewFile();
		shadowOf(host.activity).clickMenuItem(MENU_SHARE_ID);
		AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
		// The item's label is read from the list rather than assumed, since the order of files in
		// a folder listing is not fixed.
		String chosen = list.getListView().getAdapter().getItem(1).toString();
		shadowOf(list).clickOnItem(1);
		AppHost.idle();
		assertEquals(Uri.fromFile(new File(folder, chosen)), host.sharedFile());
	}

	@Test
	public void settingsCheckTheirValuesAndAreReloadedOnReturn() throws Exception {
		host.click(R.id.start_stop);
		host.fix(45.0, 7.0, AppHost.FIX_TIME);
		shadowOf(host.activity).clickMenuItem(MENU_SETTING_ID);
		Intent intent = shadowOf(host.activity).getNextStartedActivityForResult().intent;
		assertEquals(PrefActivity.class.getName(), intent.getComponent().getClassName());
		// The main activity is paused while the settings screen runs, as on a device.
		host.controller.pause();
		PrefActivity prefs = Robolectric.buildActivity(PrefActivity.class, intent).setup().get();

		ListPreference mark = (ListPreference) prefs.findPreference("pref_auto_mark_distance_key");
		// The change listener accepts a valid distance and builds the summary from it.
		assertTrue(mark.getOnPreferenceChangeListener().onPreferenceChange(mark, "50"));
		assertEquals("50 M", mark.getSummary());

		EditTextPreference path = (EditTextPreference) prefs.findPreference("pref_default_save_path_key");
		File missing = new File(Environment.getExternalStorageDirectory(), "tracks");
		path.getEditText().setText(missing.getPath());
		// The path is checked when the dialog closes. A missing folder is created, while a path
		// naming a plain file is refused with a toast, and the stored path keeps its earlier
		// value.
		path.onClick(null, DialogInterface.BUTTON_POSITIVE);
		path.onDismiss(null);
		assertTrue(missing.isDirectory());
		File file = new File(missing, "file");
		file.createNewFile();
		path.getEditText().setText(file.getPath());
		path.onClick(null, DialogInterface.BUTTON_POSITIVE);
		path.onDismiss(null);
		assertEquals("Path not valid", ShadowToast.getTextOfLatestToast());
		assertEquals(missing.getPath(), PreferenceManager.getDefaultSharedPreferences(host.app)
				.getString("pref_default_save_path_key", ""));

		((ListPreference) prefs.findPreference("pref_distance_unit_key")).setValue("2");
		((ListPreference) prefs.findPreference("pref_min_tracking_distance_key")).setValue("50");
		prefs.finish();
		// Returning with a cancelled result still makes the activity reload its settings, which
		// the checks below rely on.
		shadowOf(host.activity).receiveResult(intent, Activity.RESULT_CANCELED, null);
		host.controller.resume();
		// 0.0002 degree is about 22 m, below the new 50 m minimum, so no distance is added;
		// altitude 100 m shows as 328 ft under distance unit 2.
		Location loc = AppHost.location(45.0002, 7.0, 10, AppHost.FIX_TIME + 1000);
		loc.setAltitude(100);
		host.fix(loc);
		// The reloaded save path gains a trailing slash.
		assertEquals(missing.getPath() + "/", host.activity.mDefaultPath);
		assertEquals("328 ft", host.text(R.id.gps_altitude_speed_id));
		assertEquals(0.0, host.service._getTotalDistance(), 0);
	}

	@Test
	public void usageShowsTheHowTo() {
		shadowOf(host.activity).clickMenuItem(MENU_USAGE_ID);
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(host.activity.getString(R.string.howto), shadowOf(dlg).getMessage().toString());
		// Opening the usage dialog from the menu must not finish the activity.
		assertFalse(host.activity.isFinishing());
	}
}
