/*
 * Geocoder shadow whose reverse lookup returns a slice of one static list, which tests replace
 * between lookups.
 */
package com.ValreVia;

import android.location.Address;
import android.location.Geocoder;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Test-side fix of the host, not app code: Robolectric's Geocoder shadow keeps its answer per
 * Geocoder object, while the app makes a new Geocoder on its own thread for each lookup. This
 * shadow gives every Geocoder the answer that a test sets, as the device's geocoding service would.
 */
@Implements(Geocoder.class)
public class ShadowSharedGeocoder {
	/**
	 * volatile, so the lookup thread sees the list most recently set by the test thread.
	 */
	static volatile List<Address> answer = new ArrayList<Address>();

	@Implementation
	protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
		// Caps the result at maxResults; an empty answer gives an empty list.
		return answer.subList(0, Math.min(maxResults, answer.size()));
	}
}
