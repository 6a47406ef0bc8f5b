/*
 * Shadow of LocationManager that records GPS status listeners in a set and hands tests a copy,
 * which they call directly to simulate status events; removal drops a listener from the set.
 */
package com.ValreVia;

import android.location.GpsStatus;
import android.location.LocationManager;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * Test-side fix of the host, not app code: Robolectric's location shadow refuses GpsStatus
 * listeners above SDK 30, while Android 15 accepts them from apps targeting SDK 30 or lower, as
 * this one does. This shadow keeps them, so tests deliver GPS status events as the device would.
 */
@Implements(LocationManager.class)
public class ShadowGpsStatusLocationManager extends ShadowLocationManager {
	/**
	 * Insertion-ordered and free of duplicates, so listeners get events in registration order, and
	 * one added twice is called only once.
	 */
	private final Set<GpsStatus.Listener> gpsListeners = new LinkedHashSet<GpsStatus.Listener>();

	@Implementation
	protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
		gpsListeners.add(listener);
		return true;
	}

	@Implementation
	protected void removeGpsStatusListener(GpsStatus.Listener listener) {
		gpsListeners.remove(listener);
	}

	@Override
	public List<GpsStatus.Listener> getGpsStatusListeners() {
		// A copy lets a listener add or remove listeners while a test is looping over them.
		return new ArrayList<GpsStatus.Listener>(gpsListeners);
	}
}
