/*
 * Test harness that boots the real tracking service and the main activity the way a device would,
 * then lets tests feed GPS fixes and status events, set geocoder answers and read back screen
 * text, the logged route and shared files. The constructor must run first in each test. It clears
 * the shared geocoder answer, creates and starts the service, and routes the activity's bind to
 * that same instance. Only then does it launch the activity. Most actions end by draining the main
 * looper, and fix also waits for any background address lookup, so assertions see settled state.
 */
package com.ValreVia;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;

/**
 * Starts the app as Android does: the real GPS2GEService started and bound to ValreVia, which is
 * launched and resumed; fixes and GPS status events reach the service's and the activity's own
 * LocationManager, as a device delivers them to both.
 */
class AppHost {
	/**
	 * Fixed timestamp given to fixes, so that the names and times derived from it are the same on
	 * every run.
	 */
	static final long FIX_TIME = 1781000000000L;
	final Application app = RuntimeEnvironment.getApplication();
	final GPS2GEService service;
	final ActivityController<ValreVia> controller;
	final ValreVia activity;

	AppHost() {
		// The geocoder answer is static, so it is cleared here to keep one test's address from
		// leaking into the next.
		ShadowSharedGeocoder.answer = new ArrayList<Address>();
		// startCommand(0, 1) delivers a start with no flags and start id 1, so the service runs as
		// started and not only as bound.
		service = Robolectric.buildService(GPS2GEService.class).create().startCommand(0, 1).get();
		// Android calls onServiceDisconnected only when the service's process dies, not on unbind.
		shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
		// Bind requests for the service's component get this very instance's binder, so the
		// activity and the test hold the same service object.
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, GPS2GEService.class), service.onBind(null));
		// setup() drives create, start and resume; the bind target must be registered before this,
		// because the activity binds while starting.
		controller = Robolectric.buildActivity(ValreVia.class).setup();
		activity = controller.get();
		idle();
	}

	/** Sets the address that the geocoder gives for any position. */
	static void answer(String... lines) {
		Address a = new Address(Locale.US);
		for (int i = 0; i < lines.length; i++)
			a.setAddressLine(i, lines[i]);
		List<Address> list = new ArrayList<Address>();
		list.add(a);
		ShadowSharedGeocoder.answer = list;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, for work that the app does on its own threads. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		idle();
		// Polls up to 500 times at 10 ms, about five seconds; on timeout it returns quietly and
		// the caller's own assertion reports the failure.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			idle();
		}
	}

	static Location location(double lat, double lon, float accuracy, long time) {
		Location loc = new Location(LocationManager.GPS_PROVIDER);
		loc.setLatitude(lat);
		loc.setLongitude(lon);
		loc.setAccuracy(accuracy);
		loc.setTime(time);
		// Stamped with the current elapsed-realtime clock, so any code comparing a fix's age
		// against that clock sees a fresh fix.
		loc.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		return loc;
	}

	private LocationManager[] managers() {
		// Each context returns its own LocationManager, so a fix or event must go to both for the
		// service and the activity to see it.
		return new LocationManager[] {
				(LocationManager) service.getSystemService(Context.LOCATION_SERVICE),
				(LocationManager) activity.getSystemService(Context.LOCATION_SERVICE) };
	}

	/** Feeds a fix and waits for the address lookup that it may start. */
	void fix(Location loc) throws InterruptedException {
		for (LocationManager lm : managers())
			shadowOf(lm).simulateLocation(loc);
		// Returns at once when no lookup was started, since the address view then never shows the
		// resolving text.
		waitFor(() -> !text(R.id.gps_map_address_id).equals(activity.getString(R.string.resolving_address)));
	}

	void fix(double lat, double lon, long time) throws InterruptedException {
		fix(location(lat, lon, 10, time));
	}

	void gpsEvent(int event) {
		for (LocationManager lm : managers())
			for (GpsStatus.Listener l : ((ShadowGpsStatusLocationManager) Shadow.extract(lm)).getGpsStatusListeners())
				l.onGpsStatusChanged(event);
		idle();
	}

	/** The route points that the service has logged so far. */
	String route() throws IOException {
		return new String(Files.readAllBytes(new File(service.getFilesDir(), "gps2ge_route.tmp").toPath()));
	}

	/** Checks that the activity offered a file to send through a chooser, and gives that file. */
	Uri sharedFile() {
		// Consumes the next started activity, so a second call looks at the one started after it.
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		return send.getParcelableExtra(Intent.EXTRA_STREAM);
	}

	String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	void click(int id) {
		activity.findViewById(id).performClick();
		idle();
	}
}
