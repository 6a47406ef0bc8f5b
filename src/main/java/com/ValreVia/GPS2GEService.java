/*
 * Runs a bound Android service that receives every GPS fix, keeps the latest position and speed,
 * and, while a tracking session is active, filters fixes and records them as KML path points and
 * automatic marks through GeKmlWriter. Clients talk to it only through the IGPS2GEService stub,
 * whose methods forward to the underscore-prefixed methods. Those methods and the two listener
 * classes share the last_* fields, is_loging and the distance and mark state. onCreate must run
 * first because it creates the writer, the notification manager and the listeners. A session runs
 * from _StartTracking to _StopSaveTracking or _ResetTracking.
 */
package com.ValreVia;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class GPS2GEService extends Service {
	final static int DIALOG_MARK_LOCATION_ID = 0;
	final static int DIALOG_MARK_LOCATION_EDIT_ID = DIALOG_MARK_LOCATION_ID + 1;
	final static int DIALOG_SAVE_PATH_ID = DIALOG_MARK_LOCATION_EDIT_ID;
	final static int DIALOG_SAVE_PATH_EDIT_ID = DIALOG_SAVE_PATH_ID;

	private String TAG = "GPS2GEService";
	private LocationManager locationManager = null;
	private LocationListener locationListener = null;
	private MyGpsStatusListener gpsListener = null;

	private GeKmlWriter geKmlWriter = null;
	/**
	 * Is 1 while a session is recording and 0 otherwise; it gates logging in onLocationChanged and
	 * self-stopping in onUnbind.
	 */
	private int is_loging = 0;
	private int gps_started = 0;
	private int gps_location_reported = 0;
	/**
	 * Stays null until the first fix after GPS starts, and is nulled again on GPS_EVENT_STOPPED;
	 * _MarkLocation treats null as having no usable position.
	 */
	private String locationMarkPointStr = null;
	private double last_lat = 0.0, last_lon = 0.0, last_alt = 0.0;
	private long last_time = 0;
	private float last_speed = 0;
	/**
	 * Holds the fix of the last successful automatic mark; while it is null, the next accepted fix
	 * is auto-marked.
	 */
	private Location mLastMarkLocation = null;

	private double mTotalDistance = 0.0;
	private long mStartTime = 0;

	/**
	 * Is in meters: fixes whose reported accuracy radius exceeds it are not logged.
	 */
	private int mPrefMinRequiredAccuracy = 200;
	/**
	 * Is the minimum spacing in meters between logged points; zero or a negative value turns the
	 * spacing check off.
	 */
	private int mPrefMinTrackDistance = 5;
	private Location mLastLogLocation = null;

	private NotificationManager mNM;

	/**
	 * These are reflective handles to startForeground and stopForeground; they are null when the
	 * lookup fails, and then the compat methods use the fallback branch.
	 */
	private Method mStartForeground;
	private Method mStopForeground;
	private Object[] mStartForegroundArgs = new Object[2];
	private Object[] mStopForegroundArgs = new Object[1];
	private static final Class[] mStartForegroundSignature = new Class[] {
			int.class, Notification.class };
	private static final Class[] mStopForegroundSignature = new Class[] { boolean.class };
	public static final int GPS2GESERVICE_STATUS = 1;

	private boolean mAltitudeLog = false;
	private boolean mAutoMark = true;
	// positive: auto mark distance in meters, negative: auto mark interval in seconds
	private int mMarkDistanceTime = 100;

	/**
	 * Both lookups share one try block, so one missing method nulls both handles. This must run
	 * before either compat method, because it also sets mNM.
	 */
	public void PrepareCompat() {
		mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		try {
			mStartForeground = getClass().getMethod("startForeground",
					mStartForegroundSignature);
			mStopForeground = getClass().getMethod("stopForeground",
					mStopForegroundSignature);
		} catch (NoSuchMethodException e) {
			mStopForeground = mStartForeground = null;
		}
	}

	/**
	 * Reuses the shared argument array; any exception raised by the invoked method or by access
	 * checks is caught and dropped.
	 */
	void startForegroundCompat(int id, Notification notify) {
		if (mStartForeground != null) {
			mStartForegroundArgs[0] = Integer.valueOf(id);
			mStartForegroundArgs[1] = notify;
			try {
				mStartForeground.invoke(this, mStartForegroundArgs);
			} catch (InvocationTargetException e) {
			} catch (IllegalAccessException e) {
			}
		} else {
			setForeground(true);
			mNM.notify(id, notify);
		}
	}

	void stopForegroundCompat(int id) {
		if (mStopForeground != null) {
			// Passing true asks stopForeground to remove the ongoing notification as well.
			mStopForegroundArgs[0] = Boolean.TRUE;
			try {
				mStopForeground.invoke(this, mStopForegroundArgs);
			} catch (InvocationTargetException e) {
			} catch (IllegalAccessException e) {
			}
		} else {
			mNM.cancel(id);
			setForeground(false);
		}
	}

	public static boolean isSdPresent() {
		return android.os.Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		PrepareCompat();

		prepareListenGps();
	}

	/**
	 * Settings are stored as strings and parsed to ints, so a non-numeric value throws
	 * NumberFormatException. With the default "200", a mark is placed every 200 m; a value of
	 * "-30" means a mark every 30 seconds. It runs at each session start and on the remote
	 * loadPreferences call.
	 */
	void LoadPreferences() {
		SharedPreferences myPrefs = PreferenceManager
				.getDefaultSharedPreferences(getBaseContext());

		mAltitudeLog = myPrefs.getBoolean("pref_enable_altitude_log_key", false);
		mAutoMark = myPrefs.getBoolean("pref_auto_mark_location_key", false);
		String sMarkDistance = myPrefs.getString("pref_auto_mark_distance_key", "200");
		mMarkDistanceTime = new Integer(sMarkDistance);
		mPrefMinRequiredAccuracy = new Integer(myPrefs.getString(
				"pref_min_required_accuracy", "200"));
		mPrefMinTrackDistance = new Integer(myPrefs.getString(
				"pref_min_tracking_distance_key", "5"));

	}

	/**
	 * Writer and listeners are created only once, guarded by locationManager being null.
	 * Registration still repeats on every call, asking for updates with no minimum time or
	 * distance. gps_started is seeded from whether the provider is enabled, before any status
	 * event arrives.
	 */
	public void prepareListenGps() {
		if (locationManager == null) {
			geKmlWriter = new GeKmlWriter();
			geKmlWriter.SetContext(this);
			locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

			locationListener = new MyLocationListener();
			gpsListener = new MyGpsStatusListener();
		}
		locationManager.requestLocationUpdates(
				LocationManager.GPS_PROVIDER, 0, 0, locationListener);
		locationManager.addGpsStatusListener(gpsListener);

		if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
			gps_started = 1;
		else
			gps_started = 0;
	}

	public void stopGps() {
		if (locationManager != null) {
			locationManager.removeGpsStatusListener(gpsListener);
			locationManager.removeUpdates(locationListener);
		}
	}

	public int _getLogStatus() {
		return is_loging;
	}

	/**
	 * Always returns 0. Nothing happens without mounted external storage or while a session is
	 * already running. Clearing mLastLogLocation and mLastMarkLocation makes the first accurate
	 * fix be logged without a distance check and auto-marked.
	 */
	public int _StartTracking() {
		if (isSdPresent() == false)
			return 0;

		if (is_loging == 0) {
			LoadPreferences();

			is_loging = 1;
			mTotalDistance = 0.0;
			mStartTime = System.currentTimeMillis();
			mLastLogLocation = null;
			mLastMarkLocation = null;
			geKmlWriter.StartKmlLog(mAutoMark);

			final Intent viewIntent = new Intent();
			viewIntent.setClass(this, ValreVia.class);

			// The ongoing notification opens the ValreVia activity when tapped;
			// FLAG_CANCEL_CURRENT replaces any earlier pending intent.
			final Notification notification = new Notification();
			notification.flags |= Notification.FLAG_ONGOING_EVENT;
			notification.icon = R.drawable.icon;
			final PendingIntent pi = PendingIntent.getActivity(this, 0,
					viewIntent, PendingIntent.FLAG_CANCEL_CURRENT);
			notification.setLatestEventInfo(this, getString(R.string.app_name),
					getString(R.string.tracking), pi);

			startForegroundCompat(GPS2GESERVICE_STATUS, notification);
		}
		return 0;
	}

	public int _StopSaveTracking(String save_path) {
		// Returns -1 when the KML file could not be written, else 0.
		int result = 0;
		// A non-empty path stops the log and writes it, with altitude if enabled; an empty path
		// discards the log. Foreground state is dropped in both cases.
		if (save_path.length() > 0) {
			is_loging = 0;

			try {
				geKmlWriter.StopKmlLog();
				geKmlWriter.SaveKmlLog(save_path, mAltitudeLog);
			} catch (IOException e) {
				e.printStackTrace();
				result = -1;
			}
		} else {
			is_loging = 0;
			geKmlWriter.ResetKmlLog();
		}
		stopForegroundCompat(GPS2GESERVICE_STATUS);
		return result;
	}

	/**
	 * Unlike _StopSaveTracking, this also zeroes the total distance and start time that the
	 * getters report.
	 */
	public int _ResetTracking() {
		is_loging = 0;
		mTotalDistance = 0.0;
		mStartTime = 0;

		geKmlWriter.ResetKmlLog();
		stopForegroundCompat(GPS2GESERVICE_STATUS);
		return 0;
	}

	/**
	 * Writes a named mark at the last known fix. Nothing is written for an empty name or when no
	 * fix has arrived since GPS started; the result is 0 either way.
	 */
	public int _MarkLocation(String name) {
		if (name.length() > 0 && locationMarkPointStr != null) {
			try {
				geKmlWriter.SaveRawLocationMark(last_lat, last_lon, last_alt,
						last_time, name);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return 0;
	}

	public double _getLastLatitude() {
		return last_lat;
	}

	public double _getLastLongitude() {
		return last_lon;
	}

	public double _getLastAltitude() {
		return last_alt;
	}

	public long _getLastTime() {
		return last_time;
	}

	public int _getGpsStartStatus() {
		return gps_started;
	}

	public float _getLastSpeed() {
		return last_speed;
	}

	public double _getTotalDistance() {
		return mTotalDistance;
	}

	public long _getStartTime() {
		return mStartTime;
	}

	/**
	 * Each remote method only forwards to the matching local method, so the return codes are the
	 * ones documented there.
	 */
	private IGPS2GEService.Stub myRemoteServiceStub = new IGPS2GEService.Stub() {
		@Override
		public int MarkLocation(String name) throws RemoteException {
			return _MarkLocation(name);
		}

		@Override
		public int ResetTracking() throws RemoteException {
			return _ResetTracking();
		}

		@Override
		public int StartTracking() throws RemoteException {
			return _StartTracking();
		}

		@Override
		public int StopSaveTracking(String save_path) throws RemoteException {
			return _StopSaveTracking(save_path);
		}

		@Override
		public int getGpsStartStatus() throws RemoteException {
			return _getGpsStartStatus();
		}

		@Override
		public double getLastLatitude() throws RemoteException {
			return _getLastLatitude();
		}

		@Override
		public double getLastLongitude() throws RemoteException {
			return _getLastLongitude();
		}

		@Override
		public double getLastAltitude() throws RemoteException {
			return _getLastAltitude();
		}

		@Override
		public long getLastTime() throws RemoteException {
			return _getLastTime();
		}

		@Override
		public int getLogStatus() throws RemoteException {
			return _getLogStatus();

		}

		@Override
		public float getLastSpeed() throws RemoteException {
			return _getLastSpeed();
		}

		@Override
		public double getTotalDistance() throws RemoteException {
			return _getTotalDistance();
		}

		@Override
		public long getStartTime() throws RemoteException {
			return _getStartTime();
		}

		@Override
		public void loadPreferences() throws RemoteException {
			LoadPreferences();
		}
	};

	@Override
	public IBinder onBind(Intent arg0) {
		return myRemoteServiceStub;
	}

	/**
	 * Stops the service only when no session is recording, so tracking continues after clients
	 * unbind. Returning true requests onRebind on later binds.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		if (is_loging == 0)
			stopSelf(mServiceStartId);
		return true;
	}

	@Override
	public void onDestroy() {
		stopGps();
		super.onDestroy();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		// Remembered so that onUnbind's stopSelf(startId) stops only if no newer start request has
		// arrived.
		mServiceStartId = startId;
	}

	private int mServiceStartId = -1;

	private class MyLocationListener implements LocationListener {
		@Override
		public void onLocationChanged(Location location) {
			if (location != null) {
				last_lon = location.getLongitude();
				last_lat = location.getLatitude();
				last_alt = location.getAltitude();
				last_time = location.getTime();

				if (location.hasSpeed())
					last_speed = location.getSpeed();
				else
					last_speed = 0;

				// Builds a KML coordinate tuple of the form "lon,lat,alt ". Commas are replaced
				// because Location.convert formats with the locale's decimal separator. For
				// example, lon 12.5 and lat 48.1 with altitude logging off give "12.5,48.1,0 ".
				locationMarkPointStr = Location.convert(last_lon,
						Location.FORMAT_DEGREES).replace(',', '.')
						+ ","
						+ Location.convert(last_lat, Location.FORMAT_DEGREES)
								.replace(',', '.');

				if (mAltitudeLog == false)
					locationMarkPointStr += ",0 ";
				else {
					locationMarkPointStr += ",";
					locationMarkPointStr += new Double(last_alt).toString();
					locationMarkPointStr += " "; // space
				}

				if (gps_location_reported == 0) {
					gps_location_reported = 1;
				}

				// While recording, a fix must pass the accuracy check and then the spacing check
				// before it adds distance, becomes a path point and may become an auto-mark.
				if (is_loging == 1) // log on
				{
					try {
						boolean bValidLocation = true;
						// For example, an accuracy of 250 m against the default 200 marks the fix
						// as invalid.
						if (location.getAccuracy() > mPrefMinRequiredAccuracy)
							bValidLocation = false; // bad location

						// check distance if tracking
						if (bValidLocation == true) {
							// With a spacing of 5 m, a fix 3 m from the last logged point is
							// dropped. Total distance therefore sums only the legs between logged
							// points.
							if (mPrefMinTrackDistance > 0
									&& mLastLogLocation != null) {
								float distanceFromLast = location
										.distanceTo(mLastLogLocation);
								if (distanceFromLast < mPrefMinTrackDistance)
									bValidLocation = false;
							}
						}
						if (bValidLocation) {
							if (mLastLogLocation != null)
								mTotalDistance += location
										.distanceTo(mLastLogLocation);

							mLastLogLocation = location;
							geKmlWriter.SavePathPoint(locationMarkPointStr);
							// A positive setting compares straight-line distance from the last
							// mark. A negative setting compares fix times: for example, -30
							// requires 30000 ms. A setting of 0 marks only the first logged fix.
							if (mAutoMark == true) {
								boolean doAutoSave = false;
								if (mLastMarkLocation == null)
									doAutoSave = true;
								else if (mMarkDistanceTime > 0
										&& mLastMarkLocation.distanceTo(location) >= mMarkDistanceTime)
									doAutoSave = true;
								else if (mMarkDistanceTime < 0) {
									long deltaTime = location.getTime()
											- mLastMarkLocation.getTime();
									if (deltaTime >= (-mMarkDistanceTime * 1000))
										doAutoSave = true;
								}

								if (doAutoSave) {
									try {
										geKmlWriter.SaveRawAutoMark(
												last_lat,
												last_lon,
												last_alt,
												last_time);
										// Updated only after a successful write, so a failed write
										// is retried on the next accepted fix.
										mLastMarkLocation = location;
									} catch (IOException e) {
										e.printStackTrace();
									}
								}
							}
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}

		}

		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	}

	/**
	 * On GPS_EVENT_STOPPED the cached position is cleared, so the getters report zeros and
	 * _MarkLocation refuses to write until a new fix arrives.
	 */
	private class MyGpsStatusListener implements GpsStatus.Listener {
		public void onGpsStatusChanged(int event) {
			if (event == GpsStatus.GPS_EVENT_STARTED) {
				gps_started = 1;
			} else if (event == GpsStatus.GPS_EVENT_STOPPED) {
				gps_started = 0;
				gps_location_reported = 0;
				last_time = 0;
				locationMarkPointStr = null;
				last_lat = 0.0;
				last_lon = 0.0;
				last_alt = 0.0;
			}
		}
	}
}
