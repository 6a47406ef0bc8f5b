/*
 * End-to-end tests of the tracking cycle on a launched app. They cover starting and refusing to
 * start, filtering of recorded fixes, automatic, named and quick marks, saving the track as KML
 * and sharing it, discarding it, and leaving with the back key. Tests drive the screen through
 * AppHost, change settings by writing default shared preferences directly, and inspect the
 * service's temporary files. The start/stop button toggles. Once tracking, pressing it opens a
 * save dialog, where the positive button saves and the neutral button discards.
 */
package com.ValreVia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.GpsStatus;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.widget.EditText;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TrackingTest {
	AppHost host;

	@Before
	public void launch() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		host = new AppHost();
		ShadowAlertDialog.reset();
	}

	/**
	 * Commits straight to the default preferences, so the value is stored before the next click
	 * reads it; only Boolean and String values are handled.
	 */
	void prefs(String key, Object value) {
		android.content.SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(host.app).edit();
		if (value instanceof Boolean)
			e.putBoolean(key, (Boolean) value);
		else
			e.putString(key, (String) value);
		e.commit();
	}

	File tmp(String name) {
		return new File(host.service.getFilesDir(), name);
	}

	/**
	 * Each mark record is read as 32 skipped bytes, then an int length, then that many UTF-8 bytes
	 * of name, until the stream is empty.
	 */
	List<String> markNames() throws IOException {
		List<String> names = new ArrayList<String>();
		DataInputStream in = new DataInputStream(new FileInputStream(tmp("gps2ge_marks.tmp")));
		while (in.available() > 0) {
			in.skipBytes(32);
			byte[] name = new byte[in.readInt()];
			in.readFully(name);
			names.add(new String(name, "UTF-8"));
		}
		in.close();
		return names;
	}

	AlertDialog dialogAfterClick(int id) {
		host.click(id);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static void press(AlertDialog dlg, int which) {
		dlg.getButton(which).performClick();
		AppHost.idle();
	}

	/**
	 * Same pattern as the prefilled mark name, formatted in the JVM default time zone.
	 */
	static String timeName(long time) {
		return new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss").format(new Date(time));
	}

	@Test
	public void startTrackingLogsWithOngoingNotification() throws Exception {
		host.click(R.id.start_stop);
		// Across these tests, log status 1 means tracking and 0 means idle.
		assertEquals(1, host.service._getLogStatus());
		assertEquals("Stop tracking", host.text(R.id.start_stop));
		Notification n = shadowOf(host.service).getLastForegroundNotification();
		// The foreground notification must carry the ongoing flag while logging.
		assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		assertEquals("Tracking your route", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}

	@Test
	public void startRefusedWithoutStorageAndTipsGpsPowerWhenGpsIsOff() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		host.click(R.id.start_stop);
		// Without mounted storage the start is refused, and the log status stays 0.
		assertEquals("SD card not ready", ShadowToast.getTextOfLatestToast());
		assertEquals(0, host.service._getLogStatus());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// With GPS stopped, tracking still starts, but the user gets a toast and the location
		// settings screen.
		host.gpsEvent(GpsStatus.GPS_EVENT_STOPPED);
		host.click(R.id.start_stop);
		assertEquals(1, host.service._getLogStatus());
		assertEquals("Please turn on GPS", ShadowToast.getTextOfLatestToast());
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS,
				shadowOf(host.activity).getNextStartedActivity().getAction());
	}

	@Test
	public void recordingKeepsOnlyAccurateFixesPastTheMinimumDistance() throws Exception {
		host.click(R.id.start_stop);
		host.fix(45.0, 7.0, AppHost.FIX_TIME);
		// 0.00002 degree is about 2 m, under the minimum distance, and the next fix has 500 m
		// accuracy, so neither is logged.
		host.fix(45.00002, 7.0, AppHost.FIX_TIME + 1000);
		host.fix(AppHost.location(45.001, 7.0, 500, AppHost.FIX_TIME + 2000));
		// Route points are longitude, latitude and altitude, each followed by a space.
		assertEquals("7,45,0 ", host.route());
		host.fix(45.001, 7.0, AppHost.FIX_TIME + 3000);
		assertEquals("7,45,0 7,45.001,0 ", host.route());
		// The kept step of 0.001 degree of latitude is about 111.1 m; the distance line shows it
		// rounded to metres, ahead of the elapsed time.
		assertEquals(111.1, host.service._getTotalDistance(), 0.1);
		assertTrue(host.text(R.id.gps_disance_time_id).startsWith("111 m\t\t0:0:"));
	}

	@Test
	public void automaticMarksByDistanceOrByInterval() throws Exception {
		prefs("pref_auto_mark_location_key", true);
		prefs("pref_auto_mark_distance_key", "100");
		host.click(R.id.start_stop);
		host.fix(45.0, 7.0, AppHost.FIX_TIME);
		host.fix(45.0005, 7.0, AppHost.FIX_TIME + 1000);
		host.fix(45.001, 7.0, AppHost.FIX_TIME + 2000);
		// Three fixes about 55.6 m apart with a 100 m mark distance leave 64 bytes of automatic
		// marks.
		assertEquals(64, tmp("gps2ge_auto_marks.tmp").length());

		press(dialogAfterClick(R.id.start_stop), DialogInterface.BUTTON_NEUTRAL);
		// After a discard, a negative mark distance is set; fixes then 5 s and 7 s apart must
		// still leave the file at 64 bytes.
		prefs("pref_auto_mark_distance_key", "-10");
		host.click(R.id.start_stop);
		host.fix(45.001, 7.0, AppHost.FIX_TIME + 3000);
		host.fix(45.0011, 7.0, AppHost.FIX_TIME + 8000);
		host.fix(45.0012, 7.0, AppHost.FIX_TIME + 15000);
		assertEquals(64, tmp("gps2ge_auto_marks.tmp").length());
	}

	@Test
	public void namedMarkIsPrefilledAndStoresOnlyATypedName() throws Exception {
		host.click(R.id.start_stop);
		host.fix(45.0, 7.0, AppHost.FIX_TIME);
		AlertDialog dlg = dialogAfterClick(R.id.mark_location);
		EditText name = (EditText) dlg.findViewById(ValreVia.DIALOG_MARK_LOCATION_EDIT_ID);
		// The name field is prefilled with the fix time in the timeName pattern.
		assertEquals(timeName(AppHost.FIX_TIME), name.getText().toString());
		name.setText("Home");
		press(dlg, DialogInterface.BUTTON_POSITIVE);

		AppHost.answer("1 Main St");
		host.click(R.id.img_lookup_map_address);
		AppHost.waitFor(() -> host.text(R.id.gps_map_address_id).equals("1 Main St"));
		dlg = dialogAfterClick(R.id.mark_location);
		name = (EditText) dlg.findViewById(ValreVia.DIALOG_MARK_LOCATION_EDIT_ID);
		// Once an address is known, it replaces the time as the prefilled name.
		assertEquals("1 Main St", name.getText().toString());
		// An empty name and a cancelled dialog both store nothing, so the file holds only Home.
		name.setText("");
		press(dlg, DialogInterface.BUTTON_POSITIVE);
		press(dialogAfterClick(R.id.mark_location), DialogInterface.BUTTON_NEGATIVE);
		assertEquals(List.of("Home"), markNames());
	}

	@Test
	public void quickMarkIsNamedByAddressOrFixTime() throws Exception {
		host.click(R.id.start_stop);
		host.fix(45.0, 7.0, AppHost.FIX_TIME);
		host.click(R.id.quick_mark_location);
		// Without an address, the quick mark is named by the fix time; after a lookup, it takes
		// the address lines joined by a comma.
		assertEquals("Location marked: " + timeName(AppHost.FIX_TIME), ShadowToast.getTextOfLatestToast());

		AppHost.answer("1 Main St", "Springfield");
		host.click(R.id.img_lookup_map_address);
		AppHost.waitFor(() -> host.text(R.id.gps_map_address_id).equals("1 Main St,Springfield"));
		host.click(R.id.quick_mark_location);
		assertEquals(List.of(timeName(AppHost.FIX_TIME), "1 Main St,Springfield"), markNames());
	}

	@Test
	public void stopSavesKmlAndOffersItToShare() throws Exception {
		TimeZone zone = TimeZone.getDefault();
		// The default zone is moved off UTC so the KML check proves times are written in UTC. It
		// is restored in finally because the JVM default is shared with later tests.
		TimeZone.setDefault(TimeZone.getTimeZone("GMT+02:00"));
		try {
			stopSavesKmlWithUtcTimes();
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	void stopSavesKmlWithUtcTimes() throws Exception {
		prefs("pref_auto_mark_location_key", true);
		host.click(R.id.start_stop);
		host.fix(45.0, 7.0, AppHost.FIX_TIME);
		host.fix(45.001, 7.0, AppHost.FIX_TIME + 1000);
		// Adds a named mark directly on the service, at the last fix.
		host.service._MarkLocation("Home");
		AlertDialog dlg = dialogAfterClick(R.id.start_stop);
		EditText name = (EditText) dlg.findViewById(ValreVia.DIALOG_SAVE_PATH_EDIT_ID);
		// The suggested file name is digits in the yyyy_MM_dd_HH_mm_ss shape, followed by .kml.
		assertTrue(name.getText().toString().matches("\\d{4}(_\\d\\d){5}\\.kml"));
		String folder = host.activity.mDefaultPath;
		File kml = new File(folder + name.getText());
		// The save folder does not exist yet, so saving must create it.
		assertFalse(new File(folder).exists());
		press(dlg, DialogInterface.BUTTON_POSITIVE);
		// The save runs off the main thread, and the share chooser being started marks its end.
		AppHost.waitFor(() -> shadowOf(host.activity).peekNextStartedActivity() != null);

		String text = new String(Files.readAllBytes(kml.toPath()), "UTF-8");
		assertTrue(text.contains("<Style id=\"msn_ylw-pushpin0\">"));
		// Path points carry UTC times one second apart and an altitude of 0.0. The mark Home sits
		// at the second fix, and the line string repeats the route text.
		assertTrue(text.matches("(?s).*<name>My path with time stamps</name>.*<when>2026-06-09T10:13:20Z</when>.*<coordinates>7,45,0.0</coordinates>.*"
				+ "<name>My marks</name>\\s*<Placemark>\\s*<name>Home</name>.*<when>2026-06-09T10:13:21Z</when>.*<coordinates>7,45.001,0.0</coordinates>.*"
				+ "<LineString>\\s*<coordinates>7,45,0 7,45.001,0 </coordinates>.*"));
		assertEquals(Uri.fromFile(kml), host.sharedFile());
		// After saving, tracking is off and the button offers to start again.
		assertEquals(0, host.service._getLogStatus());
		assertEquals("Start tracking", host.text(R.id.start_stop));
	}

	@Test
	public void saveFolderThatIsAFileOrAFailedWriteIsReported() throws Exception {
		File folder = new File(host.activity.mDefaultPath);
		folder.getParentFile().mkdirs();
		// A plain file where the save folder should be makes the save fail with a toast, while
		// tracking continues.
		assertTrue(folder.createNewFile());
		host.click(R.id.start_stop);
		press(dialogAfterClick(R.id.start_stop), DialogInterface.BUTTON_POSITIVE);
		AppHost.idle();
		assertEquals("Path not valid", ShadowToast.getTextOfLatestToast());
		assertTrue(folder.isFile());
		assertEquals(1, host.service._getLogStatus());

		assertTrue(folder.delete());
		AlertDialog dlg = dialogAfterClick(R.id.start_stop);
		// A directory made at the KML file's own path makes the write itself fail; the app reports
		// Operation failed and shares nothing.
		assertTrue(new File(folder, ((EditText) dlg.findViewById(ValreVia.DIALOG_SAVE_PATH_EDIT_ID)).getText().toString()).mkdirs());
		press(dlg, DialogInterface.BUTTON_POSITIVE);
		AppHost.waitFor(() -> "Operation failed".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("Operation failed", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(host.activity).getNextStartedActivity());
	}

	@Test
	public void discardResetsTheTrackWithoutAFile() throws Exception {
		host.click(R.id.start_stop);
		host.fix(45.0, 7.0, AppHost.FIX_TIME);
		// Discarding stops tracking and removes the route file without creating a save folder.
		press(dialogAfterClick(R.id.start_stop), DialogInterface.BUTTON_NEUTRAL);
		AppHost.idle();
		assertEquals(0, host.service._getLogStatus());
		assertEquals("Start tracking", host.text(R.id.start_stop));
		assertFalse(tmp("gps2ge_route.tmp").exists());
		assertFalse(new File(host.activity.mDefaultPath).exists());
	}

	@Test
	public void backFinishesAndStopsTheServiceUnlessLogging() throws Exception {
		// Back while idle finishes the activity, and pausing it then stops the service.
		host.activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(host.activity.isFinishing());
		host.controller.pause();
		Intent stopped = shadowOf(host.app).getNextStoppedService();
		assertEquals(GPS2GEService.class.getName(), stopped.getComponent().getClassName());

		// A second host with tracking running: the service is not stopped when the activity is
		// destroyed, and it keeps logging fixes.
		AppHost logging = new AppHost();
		logging.click(R.id.start_stop);
		logging.activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		logging.controller.pause().stop().destroy();
		assertNull(shadowOf(logging.app).getNextStoppedService());
		logging.fix(45.0, 7.0, AppHost.FIX_TIME);
		assertEquals(1, logging.service._getLogStatus());
		assertEquals("7,45,0 ", logging.route());
	}
}
