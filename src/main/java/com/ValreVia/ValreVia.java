/*
 * Shows the live GPS position, altitude, speed, distance and elapsed time that a bound tracking
 * service reports, and lets the user start tracking, mark places, save or discard the track as a
 * KML file, and share saved files. onResume starts and binds the service and registers GPS
 * listeners. Each location event, each GPS status event and the service connection call RefreshUI,
 * which reads the service's state and redraws. Address lookups and track saving run on worker
 * threads and post their results back through Handlers bound to the UI thread. mLastAddress is
 * shared by the lookup thread, the mark buttons and the mark dialog.
 */
package com.ValreVia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Editable;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class ValreVia extends Activity {
	/**
	 * Dialog ids passed to showDialog and matched in onCreateDialog and onPrepareDialog; the two
	 * *_EDIT_ID values are view ids set on each dialog's EditText so onPrepareDialog can find it
	 * again with findViewById.
	 */
	static final int DIALOG_MARK_LOCATION_ID = 0;
	static final int DIALOG_MARK_LOCATION_EDIT_ID = 1;
	static final int DIALOG_SAVE_PATH_ID = 1;
	static final int DIALOG_SAVE_PATH_EDIT_ID = 1;
	static String TAG = "GPS2GoogleEarth";
	/**
	 * Item ids offset from Menu.FIRST and matched in onOptionsItemSelected.
	 */
	private static final int MENU_SETTING_ID = Menu.FIRST;
	private static final int MENU_SHARE_ID = Menu.FIRST + 1;
	private static final int MENU_USAGE_ID = Menu.FIRST + 2;	
	/**
	 * Request code for the preferences screen; onActivityResult reloads settings when this code
	 * comes back.
	 */
	private static final int REQ_EDIT_PREFERENCE_ITEM = 1;
	
	/**
	 * Compared with the value stored under "pref_first_run_key_new" in InitUI; any mismatch,
	 * including the empty string on a first run, shows the greeting dialog once and then stores
	 * this value.
	 */
	private final String CURRENT_VERSION = "1.2.4.1";

	private LocationManager locationManager = null;
	private LocationListener locationListener = null;
	private MyGpsStatusListener gpsListener = null;
	private Context parent_context = null;
	/**
	 * Null until onServiceConnected and again after onServiceDisconnected; some handlers test it
	 * before use and others call it directly.
	 */
	private IGPS2GEService mService = null;
	/**
	 * Log status read from the service in cleanupGps, where 1 means a track is being recorded; it
	 * defaults to 0 when no service is bound.
	 */
	private int is_loging = 0;

	/**
	 * Icons drawn on the start/stop button, loaded once in onCreate and swapped by RefreshUI.
	 */
	Drawable startDrawable;
	Drawable stopDrawable;
	/**
	 * Save directory; after loadPreferences it ends with "/", so file names can be appended
	 * directly.
	 */
	String mDefaultPath;
	/**
	 * Fix time copied when the mark dialog is opened, used by onPrepareDialog to name a mark when
	 * no address is known, and reset to 0 when the dialog closes.
	 */
	private long mLastGpsTime;
	private boolean mShowGpsPower;

	private GPS2GEServiceConnection conn = new GPS2GEServiceConnection();

	/**
	 * Defaults used until loadPreferences replaces them with stored choices.
	 */
	private int mLocationUnit = GpsUtils.LOCATION_UNIT_SECONDS;
	private int mSpeedUnit = GpsUtils.SPEED_UNIT_MPS;
	private int mDistanceUnit = GpsUtils.DISTANCE_UNIT_METERS;

	/**
	 * Distance in metres, compared with Location.distanceTo, that the user must move before
	 * RefreshUI starts a new address lookup.
	 */
	private int mRefreshAddrDistance = 500;
	/**
	 * A new Location has latitude and longitude 0, so the first fix far from 0,0 triggers a
	 * lookup.
	 */
	private Location mLastAddressLocation = new Location("gps");
	private String mLastAddress = null;

	/**
	 * Path that mSendTrackFileRunnable shares; set by the save dialog or the share menu and
	 * cleared when a save fails.
	 */
	private String mToSendKmlFile = null;

	/**
	 * Reads settings into fields. List preferences are parsed with new Integer, so a stored value
	 * that is not a number throws NumberFormatException.
	 */
	void loadPreferences() {
		SharedPreferences myPrefs = PreferenceManager
				.getDefaultSharedPreferences(getBaseContext());
		mDefaultPath = myPrefs.getString("pref_default_save_path_key", "");
		mShowGpsPower = myPrefs.getBoolean("pref_tip_gps_power_key", true);
		// List preferences are stored as strings
		mLocationUnit = new Integer(myPrefs.getString(
				"pref_location_unit_format_key", "2"));
		mSpeedUnit = new Integer(myPrefs.getString("pref_speed_unit_key", "1"));
		mDistanceUnit = new Integer(myPrefs
				.getString("pref_distance_unit_key", "1"));
		mRefreshAddrDistance = new Integer(myPrefs.getString(
				"pref_refresh_address_distance_key", "500"));

		// An empty path becomes the default folder under external storage and is written back. A
		// stored "/sdcard/tracks" becomes "/sdcard/tracks/" in memory only.
		if (mDefaultPath.length() == 0) {
			mDefaultPath = Environment.getExternalStorageDirectory()
					+ "/Gps2GoogleEarth/";
			SharedPreferences.Editor editor = myPrefs.edit();
			editor.putString("pref_default_save_path_key", mDefaultPath);
			editor.commit();
		} else if (!mDefaultPath.endsWith("/")) {
			mDefaultPath = mDefaultPath + "/";
		}
	}

	/**
	 * True only for MEDIA_MOUNTED; a read-only mount reports a different state, so it counts as
	 * absent.
	 */
	public static boolean isSdPresent() {

		return android.os.Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED);

	}

	/**
	 * Created during construction on the UI thread, so runnables posted from the lookup thread may
	 * touch views.
	 */
	private Handler mUpdateAddrHandler = new Handler();

	// Create runnable for posting
	private final Runnable mUpdateAddressRunnable = new Runnable() {
		public void run() {
			// Runs on the UI thread and shows whatever the last finished lookup stored.
			TextView myAddressText = (TextView) findViewById(R.id.gps_map_address_id);
			myAddressText.setText(mLastAddress);
		}
	};

	/**
	 * Exactly 0,0 is treated as no position and ignored. Otherwise the placeholder text is shown
	 * at once and a new thread geocodes the point. Each call starts its own thread, and nothing
	 * cancels an earlier one.
	 */
	void refreshAddress(final double latitude, final double longitude) {
		if (latitude == 0 && longitude == 0)
			return;

		final TextView myAddressText = (TextView) findViewById(R.id.gps_map_address_id);
		myAddressText.setText(R.string.resolving_address);
		// Resolve the address off the UI thread
		Thread getAddressThread = new Thread() {
			@Override
			public void run() {
				Geocoder geoCoder = new Geocoder(parent_context);
				// The address lines are joined with commas, then the trailing comma is cut off, so
				// lines "A" and "B" give "A,B". With no result, or on IOException, the address
				// stays "". It is built locally, so overlapping lookups do not mix their lines.
				mLastAddress = "";
				String address = "";
				try {
					// Asks for at most one result; the Geocoder may throw IOException when no
					// lookup backend is reachable.
					List<Address> al = geoCoder
							.getFromLocation(latitude, longitude, 1);
					if (!al.isEmpty()) {
						// getMaxAddressLineIndex is the last valid index, hence the inclusive loop
						// bound.
						int nAddr = al.get(0).getMaxAddressLineIndex();
						for (int i = 0; i <= nAddr; i++)
							address += al.get(0).getAddressLine(i) + ",";

						if (address.length() > 1)
							address = address.substring(0,
									address.length() - 1);
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				// Publishing before posting lets the runnable read the finished text.
				mLastAddress = address;

				mUpdateAddrHandler.post(mUpdateAddressRunnable);
			}
		};

		getAddressThread.start();

	}

	/**
	 * UI-thread handler through which the save thread and the share menu post redraw, failure and
	 * share work.
	 */
	final Handler mHandler = new Handler();

	// Create runnable for posting
	final Runnable mUpdateResults = new Runnable() {
		// Posted after a save finishes, so the buttons and status reflect the service's reset
		// state.
		public void run() {
			RefreshUI();

			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(getBaseContext());
			boolean checkGps = prefs.getBoolean("pref_tip_gps_power_key", true);
			if (checkGps) {
				try {
					mService.getGpsStartStatus();
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}

		}
	};

	/**
	 * Does nothing until the service is bound. The log-status and GPS sections sit in separate try
	 * blocks, so a RemoteException in the first still lets the second redraw. The start/stop
	 * button is enabled here because InitUI leaves it disabled.
	 */
	void RefreshUI() {
		if (mService != null) {
			TextView myStatusText = (TextView) findViewById(R.id.my_status);
			TextView myLocationText = (TextView) findViewById(R.id.gps_location_id);
			TextView myAltSpeedText = (TextView) findViewById(R.id.gps_altitude_speed_id);
			TextView myAddressText = (TextView) findViewById(R.id.gps_map_address_id);
			TextView myDistanceTimeText = (TextView) findViewById(R.id.gps_disance_time_id);
			Button startStopButton = (Button) findViewById(R.id.start_stop);
			Button markLocationButton = (Button) findViewById(R.id.mark_location);
			Button quickMarkLocationButton = (Button) findViewById(R.id.quick_mark_location);

			startStopButton.setEnabled(true);
			try {
				// Status 1 means the service is recording, so the button offers stop; any other
				// value offers start.
				if (mService.getLogStatus() == 1) {
					startStopButton.setText(R.string.stop_tracking);
					startStopButton.setCompoundDrawablesWithIntrinsicBounds(
							stopDrawable, null, null, null);

				} else {
					startStopButton.setText(R.string.start_tracking);
					startStopButton.setCompoundDrawablesWithIntrinsicBounds(
							startDrawable, null, null, null);
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			try {
				// GPS must be started and have produced a fix (last time non-zero); a started GPS
				// without a fix shows the waiting state.
				if (mService.getGpsStartStatus() == 1) {
					if (mService.getLastTime() != 0) {
						myStatusText.setText(R.string.gps_ready);
						double latitude = mService.getLastLatitude();
						double longitude = mService.getLastLongitude();
						double altitude = mService.getLastAltitude();
						float speed = mService.getLastSpeed();
						double distance = mService.getTotalDistance();
						long startTime = mService.getStartTime();
						// Latitude and longitude go through the same formatter with the flag false
						// for latitude and true for longitude, joined by a tab.
						String locationStr = GpsUtils.covertLocationFormat(
								latitude, mLocationUnit, false)
								+ "\t"
								+ GpsUtils.covertLocationFormat(longitude,
										mLocationUnit, true);
						myLocationText.setText(locationStr);
						String altitudeSpeedStr = GpsUtils.covertDistanceUnit(
								altitude, mDistanceUnit, this);
						// Speed is appended only when positive, so a standing receiver shows
						// altitude alone.
						if (speed > 0.0f)
							altitudeSpeedStr += "\t\t"
									+ GpsUtils.covertSpeedUnit(speed,
											mSpeedUnit, this);
						myAltSpeedText.setText(altitudeSpeedStr);

						Location loc = new Location("gps");
						loc.setLatitude(latitude);
						loc.setLongitude(longitude);
						loc.setAltitude(altitude);
						// With the default 500 m, a fix 300 m from the last lookup point keeps the
						// old address and one 600 m away starts a lookup. The reference point
						// moves before the lookup starts, so the next events do not start
						// duplicates.
						if (loc.distanceTo(mLastAddressLocation) >= mRefreshAddrDistance) {
							mLastAddressLocation = loc;
							refreshAddress(latitude, longitude);
						}

						// Marking is possible only while recording with a fix. Elapsed time is
						// measured from the service's start time to the device clock.
						if (mService.getLogStatus() == 1) {
							markLocationButton.setEnabled(true);
							quickMarkLocationButton.setEnabled(true);

							String distanceTimeStr = GpsUtils
									.covertDistanceUnit(distance, mDistanceUnit,
											this);
							distanceTimeStr += "\t\t"
									+ GpsUtils.covertTimeSpan(
											System.currentTimeMillis()
													- startTime, this);
							myDistanceTimeText.setText(distanceTimeStr);
						} else {
							markLocationButton.setEnabled(false);
							quickMarkLocationButton.setEnabled(false);
							myDistanceTimeText.setText("");
						}
					} else {
						myStatusText.setText(R.string.waiting_gps);
						myLocationText.setText("N/A");
						myAltSpeedText.setText("N/A");
						myDistanceTimeText.setText("");
						// The address is cleared but mLastAddressLocation is not, so when a fix
						// returns within the refresh distance no new lookup runs until the user
						// moves or taps refresh.
						mLastAddress = "";
						myAddressText.setText(mLastAddress);
						markLocationButton.setEnabled(false);
						quickMarkLocationButton.setEnabled(false);
					}
				} else {
					myStatusText.setText(R.string.gps_not_started);
					myLocationText.setText("N/A");
					myAltSpeedText.setText("N/A");
					myDistanceTimeText.setText("");
					mLastAddress = "";
					myAddressText.setText(mLastAddress);
					markLocationButton.setEnabled(false);
					quickMarkLocationButton.setEnabled(false);
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Sets the not-started texts and disables all three buttons. bindService returns before its
	 * connection callback runs, so this state shows until RefreshUI runs after the connection.
	 */
	void InitUI() {
		// Get the app's preferences
		SharedPreferences myPrefs = PreferenceManager
				.getDefaultSharedPreferences(getBaseContext());

		String verHistory = myPrefs.getString("pref_first_run_key_new", "");
		if (verHistory.compareTo(CURRENT_VERSION) != 0) {
			SharedPreferences.Editor editor = myPrefs.edit();
			editor.putString("pref_first_run_key_new", CURRENT_VERSION);
			// Stored before showing, so the greeting appears once per stored value even if the
			// user leaves without tapping OK.
			editor.commit();

			// Show Greetings Message
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle(getString(R.string.usage));
			String sThanksTo = "Special thanks to: \nAlex Rowan\nMika Lindqvist\nJordan Vale\nSam Ortiz\nRobin";
			alert.setMessage(sThanksTo + "\n\n" + getString(R.string.whatsnew)
					+ "\n\n" + getString(R.string.usage) + "\n"
					+ getString(R.string.howto));
			alert.setPositiveButton(getString(R.string.ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
						}
					});
			alert.show();
		}

		TextView myStatusText = (TextView) findViewById(R.id.my_status);
		TextView myLocationText = (TextView) findViewById(R.id.gps_location_id);
		TextView myAltSpeedText = (TextView) findViewById(R.id.gps_altitude_speed_id);

		myStatusText.setText(R.string.gps_not_started);
		myLocationText.setText("N/A");
		myAltSpeedText.setText("N/A");

		Button startStopButton = (Button) findViewById(R.id.start_stop);
		Button markLocationButton = (Button) findViewById(R.id.mark_location);
		Button quickMarkLocationButton = (Button) findViewById(R.id.quick_mark_location);

		markLocationButton.setText(R.string.mark_location);
		quickMarkLocationButton.setText(R.string.quick_mark_location);
		startStopButton.setText(R.string.start_tracking);

		startStopButton.setEnabled(false);
		markLocationButton.setEnabled(false);
		quickMarkLocationButton.setEnabled(false);
	}

	/**
	 * startService before bindService keeps the service alive after the activity unbinds, so
	 * recording can continue in the background. Runs on each resume, so the listeners and UI are
	 * reset every time.
	 */
	@Override
	public void onResume() {
		super.onResume();

		// Start and bind the tracking service
		Intent myIntent = new Intent();
		myIntent.setClassName("com.ValreVia",
				"com.ValreVia.GPS2GEService");
		startService(myIntent);
		bindService(myIntent, conn, Context.BIND_AUTO_CREATE);

		// Start listening to GPS
		prepareListenGps();

		// Initialize the UI
		InitUI();
	}

	@Override
	public void onStart() {
		super.onStart();

	}

	@Override
	public void onPause() {
		cleanupGps();
		super.onPause();
	}

	/**
	 * Reads the log status while still bound, then unbinds. The service is stopped only when it is
	 * not recording, and the GPS listeners are removed in every case.
	 */
	private void cleanupGps() {
		is_loging = 0;
		try {
			if (mService != null)
				is_loging = mService.getLogStatus();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		unbindService(conn);
		// Keep the service running only while tracking
		if (is_loging != 1) {
			Intent myIntent = new Intent();
			myIntent.setClassName("com.ValreVia",
					"com.ValreVia.GPS2GEService");
			stopService(myIntent);
		}
		stopGps();

	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Loads the icons and settings and wires the buttons; binding to the service and GPS listening
	 * happen later in onResume.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		startDrawable = getResources().getDrawable(R.drawable.start);
		stopDrawable = getResources().getDrawable(R.drawable.stop);

		// Kept so that inner classes and worker threads can build Toasts and the Geocoder with the
		// activity context.
		parent_context = this;

		// Get the app's preferences
		loadPreferences();

		Button markLocationButton = (Button) findViewById(R.id.mark_location);
		markLocationButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				int logStatus = 0;
				long lastTime = 0;
				try {
					logStatus = mService.getLogStatus();
					lastTime = mService.getLastTime();
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				// The dialog opens only while recording with a fix; the fix time is saved first
				// because onPrepareDialog reads it to build the default name.
				if (logStatus == 1 && lastTime != 0) {
					mLastGpsTime = lastTime;
					showDialog(DIALOG_MARK_LOCATION_ID);
				} else // When have not got gps locus, set as 0
					mLastGpsTime = 0;
			}
		});

		Button startButton = (Button) findViewById(R.id.start_stop);
		startButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Needs mounted storage. Log status 0 starts recording; any other status opens the
				// save dialog, where the track is saved, discarded or left running.
				if (isSdPresent()) {
					try {
						if (mService.getLogStatus() == 0) {
							mService.StartTracking();
							RefreshUI();

							// Tip to turn on gps when start logging
							SharedPreferences prefs = PreferenceManager
									.getDefaultSharedPreferences(getBaseContext());
							boolean checkGps = prefs.getBoolean(
									"pref_tip_gps_power_key", true);
							// When the tip setting is on and GPS is not started, a Toast is shown
							// and the system location settings screen is opened.
							if (checkGps) {
								int hasStartedGps = mService.getGpsStartStatus();
								if (hasStartedGps != 1) {
									Toast.makeText(parent_context,
											getString(R.string.turn_on_gps),
											Toast.LENGTH_LONG).show();
									startActivity(new Intent(
											Settings.ACTION_LOCATION_SOURCE_SETTINGS));
								}
							}

						} else
							showDialog(DIALOG_SAVE_PATH_ID);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				} else {
					Toast.makeText(parent_context,
							getString(R.string.sd_card_not_ready),
							Toast.LENGTH_SHORT).show();
				}
			}
		});

		Button quickMarkLocationButton = (Button) findViewById(R.id.quick_mark_location);
		quickMarkLocationButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					if (mService != null) {
						// Without a fix the tap does nothing. The mark is named after the last
						// address, or else after the fix time as year, month, day, 24-hour hour,
						// minute and second joined by underscores.
						if (mService.getLastTime() != 0) {
							String locationAddr;
							if (mLastAddress != null
									&& mLastAddress.length() > 0)
								locationAddr = mLastAddress;
							else {
								SimpleDateFormat dateFormat = new SimpleDateFormat(
										"yyyy_MM_dd_HH_mm_ss");
								Date lastGpsDate = new Date(mService.getLastTime());
								locationAddr = dateFormat.format(lastGpsDate);
							}

							mService.MarkLocation(locationAddr);
							Toast.makeText(
									parent_context,
									getString(R.string.location_marked)
											+ locationAddr, Toast.LENGTH_SHORT)
									.show();
						}

					} else {
						Toast.makeText(parent_context,
								getString(R.string.operation_failure),
								Toast.LENGTH_LONG).show();
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		});

		ImageButton refreshAddrButton = (ImageButton) findViewById(R.id.img_lookup_map_address);
		// Forces a lookup at the service's last position whatever the distance moved;
		// refreshAddress ignores a 0,0 position.
		refreshAddrButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mService != null) {
					try {
						refreshAddress(mService.getLastLatitude(),
								mService.getLastLongitude());
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			}
		});

	}

	/**
	 * Manager and listeners are created only when the manager is null, which stopGps restores, so
	 * each resume makes new listener objects. A minimum time of 0 and distance of 0 deliver every
	 * GPS update.
	 */
	public void prepareListenGps() {
		if (locationManager == null) {
			locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			locationListener = new MyLocationListener();
			gpsListener = new MyGpsStatusListener();
		}

		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0,
				0.0f, locationListener);
		locationManager.addGpsStatusListener(gpsListener);
	}

	/**
	 * Removes both listeners and drops the manager so the next prepareListenGps rebuilds it.
	 */
	public void stopGps() {
		if (locationManager != null) {
			locationManager.removeGpsStatusListener(gpsListener);
			locationManager.removeUpdates(locationListener);
		}
		locationManager = null;
	}

	/**
	 * The delivered Location is only a trigger; RefreshUI reads the position from the service.
	 */
	private class MyLocationListener implements LocationListener {
		public void onLocationChanged(Location loc) {
			if (loc == null)
				return;
			RefreshUI();
		}

		public void onProviderDisabled(String provider) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {

		}
	}

	private class MyGpsStatusListener implements GpsStatus.Listener {
		/**
		 * Every GPS status event, including repeated satellite updates, causes a full redraw.
		 */
		public void onGpsStatusChanged(int event) {
			RefreshUI();
		}
	}

	/**
	 * The activity builds each dialog once per id and keeps it; onPrepareDialog refills the text
	 * field before every show.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
		case DIALOG_MARK_LOCATION_ID: {
			AlertDialog.Builder builder;
			builder = new AlertDialog.Builder(this);
			final EditText locationEdit = new EditText(this);
			locationEdit.setId(DIALOG_MARK_LOCATION_EDIT_ID);

			builder.setIcon(R.drawable.icon);
			builder.setTitle(R.string.mark_location);
			builder.setMessage(R.string.name_ocation);
			builder.setView(locationEdit);

			builder.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							Editable v = locationEdit.getText();
							String locationMark = v.toString();
							// An empty name marks nothing, but the fix time is still reset and the
							// dialog closed.
							if (locationMark.length() > 0) {
								try {
									if (mService != null)
										mService.MarkLocation(locationMark);
									else {
										Toast.makeText(
												parent_context,
												getString(R.string.operation_failure),
												Toast.LENGTH_LONG).show();
									}
								} catch (RemoteException e) {
									e.printStackTrace();
								}
							}
							mLastGpsTime = 0;
							dialog.dismiss();
						}
					});
			builder.setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							mLastGpsTime = 0;
							dialog.cancel();
						}
					});
			dialog = builder.create();
			break;
		}
		// Save flow: an empty file name does nothing. Otherwise the directory is checked or
		// created, then the service writes the track on a worker thread while a progress dialog is
		// shown.
		case DIALOG_SAVE_PATH_ID: {
			AlertDialog.Builder builder;
			builder = new AlertDialog.Builder(this);
			final EditText savePathEdit = new EditText(this);
			savePathEdit.setId(DIALOG_SAVE_PATH_EDIT_ID);

			builder.setIcon(R.drawable.icon);
			builder.setTitle(R.string.save);
			String sMessage = getString(R.string.pref_default_save_path_title)
					+ ":" + mDefaultPath + "\n("
					+ getString(R.string.change_default_by_setting) + ")";
			builder.setMessage(sMessage);
			builder.setView(savePathEdit);

			builder.setPositiveButton(R.string.save,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							Editable v = savePathEdit.getText();
							if (v.toString().length() > 0) {
								// An existing non-directory or a directory that mkdirs cannot
								// create aborts with a Toast before anything is written.
								File file = new File(mDefaultPath);
								if (file.exists()) {
									if (!file.isDirectory()) {
										Toast.makeText(
												parent_context,
												getString(R.string.path_not_valid),
												Toast.LENGTH_LONG).show();
										return;
									}
								} else {
									if (!file.mkdirs()) {
										Toast.makeText(
												parent_context,
												getString(R.string.path_not_valid),
												Toast.LENGTH_LONG).show();
										return;
									}
								}
								// The directory ends in "/", so "/sdcard/tracks/" plus "walk.kml"
								// gives "/sdcard/tracks/walk.kml".
								final String savePath = mDefaultPath
										+ v.toString();
								// Set before the save starts so the share runnable can offer this
								// file once the save succeeds.
								mToSendKmlFile = savePath;
								final ProgressDialog savingDlg = ProgressDialog
										.show(parent_context,
												getString(R.string.app_name),
												getString(R.string.saving),
												true);

								// Referenced through mWorkingThread while it runs and cleared when
								// it finishes.
								mWorkingThread = new Thread("Saving") {
									public void run() {
										try {
											if (mService != null) {
												// A file that could not be written is reported
												// and not shared.
												if (mService.StopSaveTracking(savePath) != 0) {
													mToSendKmlFile = null;
													mHandler.post(mSaveFailedRunnable);
												}
											} else {
												Toast.makeText(
														parent_context,
														getString(R.string.operation_failure),
														Toast.LENGTH_LONG)
														.show();
											}

											savingDlg.dismiss();
											// Posts run in order, so after a failure the failure
											// Toast comes first and the share runnable finds a
											// null path and sends nothing.
											mHandler.post(mUpdateResults);
											mHandler.post(mSendTrackFileRunnable);
										} catch (RemoteException e) {
										}
										mWorkingThread = null;
									}
								};
								mWorkingThread.start();

							}
							dialog.dismiss();
						}
					});
			// Discard asks the service to drop the recorded track, then redraws so the button
			// returns to start.
			builder.setNeutralButton(R.string.discard,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							try {
								if (mService != null)
									mService.ResetTracking();
								else {
									Toast.makeText(
											parent_context,
											getString(R.string.operation_failure),
											Toast.LENGTH_LONG).show();
								}
							} catch (RemoteException e) {
								e.printStackTrace();
							}
							RefreshUI();
							dialog.dismiss();
						}
					});
			builder.setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							dialog.cancel();
						}
					});
			dialog = builder.create();
			break;
		}
		}
		return dialog;
	}

	/**
	 * Before each show, the mark dialog gets the last address or the saved fix time formatted with
	 * underscores, and the save dialog gets the current time plus ".kml", so each show offers a
	 * fresh default name.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dlg) {
		switch (id) {
		case DIALOG_MARK_LOCATION_ID: {
			EditText locationEdit = (EditText) dlg
					.findViewById(DIALOG_MARK_LOCATION_EDIT_ID);
			String locationAddr;
			if (mLastAddress == null || mLastAddress.length() <= 0) {
				SimpleDateFormat dateFormat = new SimpleDateFormat(
						"yyyy_MM_dd_HH_mm_ss");
				Date lastGpsDate = new Date(mLastGpsTime);
				locationAddr = dateFormat.format(lastGpsDate);
			} else
				locationAddr = mLastAddress;
			locationEdit.setText(locationAddr);
			break;
		}
		case DIALOG_SAVE_PATH_ID: {
			EditText savePathEdit = (EditText) dlg
					.findViewById(DIALOG_SAVE_PATH_EDIT_ID);
			SimpleDateFormat dateFormat = new SimpleDateFormat(
					"yyyy_MM_dd_HH_mm_ss");
			String currentDateTimeString = dateFormat.format(new Date());

			savePathEdit.setText(currentDateTimeString + ".kml");
			break;
		}
		}
	}

	/**
	 * Settings changed in the preferences screen are reloaded both here and in the service, so
	 * both use the same units and save path.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case REQ_EDIT_PREFERENCE_ITEM:
			loadPreferences();
			if (mService != null)
				try {
					mService.loadPreferences();
				} catch (RemoteException e) {
				}
			break;
		}
	}

	private Thread mWorkingThread;

	/**
	 * Returns the absolute path of the entry at position index in a fresh listing of the save
	 * directory; null when the directory is missing or empty, or index is out of range.
	 */
	private String getKmlFileToSend(int index) {
		File fileDir = new File(mDefaultPath);
		if (!fileDir.exists() || !fileDir.isDirectory())
			return null;

		File[] fileList = fileDir.listFiles();
		if (fileList.length <= 0)
			return null;
		for (int i = 0; i < fileList.length; ++i) {
			if (index == i)
				return fileList[i].getAbsolutePath();
		}
		return null;
	}

	/**
	 * Shares the chosen file through an ACTION_SEND chooser with the file URI as the stream. A
	 * null or empty path does nothing, and any exception while starting the chooser is logged and
	 * shown as a Toast.
	 */
	private final Runnable mSendTrackFileRunnable = new Runnable() {
		public void run() {
			if (mToSendKmlFile != null && mToSendKmlFile.length() != 0) {
				try {
					Intent intentmail = new Intent(Intent.ACTION_SEND);
					intentmail.setType("text/plain");
					intentmail.putExtra(Intent.EXTRA_SUBJECT,
							getString(R.string.share_track_title));
					intentmail.putExtra(Intent.EXTRA_TEXT,
							getString(R.string.share_track_body));
					intentmail.putExtra(Intent.EXTRA_STREAM,
							Uri.fromFile(new File(mToSendKmlFile)));
					startActivity(Intent.createChooser(intentmail, getResources()
							.getString(R.string.share_track)));
				} catch (Exception e) {
					Log.e(TAG,
							"sendPictureMessage() failed to start activity.", e);
					Toast.makeText(parent_context, "No handler",
							Toast.LENGTH_LONG).show();
				}
			}
		}
	};

	private final Runnable mSaveFailedRunnable = new Runnable() {
		public void run() {
			Toast.makeText(parent_context, getString(R.string.operation_failure),
					Toast.LENGTH_LONG).show();
		}
	};

	/**
	 * Lists every entry in the save directory by name, without filtering by extension. A tap on an
	 * entry shares it immediately. A missing directory returns silently, while an empty one shows
	 * a Toast.
	 */
	public void SelectKmlToShare() {
		File fileDir = new File(mDefaultPath);
		if (!fileDir.exists() || !fileDir.isDirectory())
			return;

		File[] fileList = fileDir.listFiles();
		if (fileList.length <= 0) {
			Toast.makeText(this, getString(R.string.no_kml_file),
					Toast.LENGTH_LONG).show();
			return;
		}
		String[] msgList = new String[fileList.length];
		for (int i = 0; i < fileList.length; ++i) {
			msgList[i] = fileList[i].getName();
		}

		AlertDialog.Builder selDlg = new AlertDialog.Builder(this);
		selDlg.setIcon(R.drawable.icon);
		selDlg.setTitle(getString(R.string.select_share_kml));
		selDlg.setSingleChoiceItems(msgList, 0,
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int whichButton) {
						mToSendKmlFile = getKmlFileToSend(whichButton);
						mHandler.post(mSendTrackFileRunnable);
						dialog.dismiss();
					}
				});
		selDlg.setNegativeButton(getString(R.string.cancel),
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				});
		selDlg.show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_SETTING_ID, 0, getString(R.string.setting))
				.setIcon(R.drawable.settings);
		menu.add(0, MENU_SHARE_ID, 0, getString(R.string.share)).setIcon(
				R.drawable.menu_share);
		menu.add(0, MENU_USAGE_ID, 0, getString(R.string.usage)).setIcon(
				R.drawable.help);
		return true;
	}

	/**
	 * Returns false for ids it does not handle so the framework can process them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_SETTING_ID:
			Intent prefIntent = new Intent();
			prefIntent.setClass(this, PrefActivity.class);
			startActivityForResult(prefIntent, REQ_EDIT_PREFERENCE_ITEM);
			return true;
		case MENU_SHARE_ID:
			SelectKmlToShare();
			return true;
		case MENU_USAGE_ID:
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle(getString(R.string.usage));
			alert.setMessage(getString(R.string.howto));
			alert.setPositiveButton(getString(R.string.ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							dialog.dismiss();
						}
					});
			alert.show();
			return true;
		}
		return false;
	}

	/**
	 * Back finishes the activity; onPause then unbinds and stops the service unless it is
	 * recording.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Turns the binder into the service interface and redraws at once. On a disconnect the
	 * reference is cleared so null checks elsewhere treat the service as absent.
	 */
	class GPS2GEServiceConnection implements ServiceConnection {
		public void onServiceConnected(ComponentName className,
				IBinder serviceBinder) {
			mService = IGPS2GEService.Stub.asInterface(serviceBinder);
			RefreshUI();
		}

		public void onServiceDisconnected(ComponentName className) {
			mService = null;
		}
	}
}
