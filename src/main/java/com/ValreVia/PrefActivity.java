/*
 * Settings screen built from the preferences XML resource, where two preferences share one change
 * listener that sets their summaries. The auto-mark distance value is shown with an " M" suffix. A
 * new default save path is accepted only if it is an existing directory or can be created;
 * otherwise a toast is shown and the change is rejected.
 */
package com.ValreVia;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.Toast;

import java.io.File;

public class PrefActivity extends PreferenceActivity {
	private static String TAG = "PrefActivity";
	private ListPreference mDistancePref;
	private EditTextPreference mDefaultPathPref;
	/**
	 * Lets the anonymous listener below pass this activity as the Toast context.
	 */
	PrefActivity mThis;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mThis = this;
        addPreferencesFromResource(R.xml.preferences);
        
        SharedPreferences prefs = 
        	PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        
        // The summary is set here from the stored value because the listener only runs on later
        // edits; an unset path gives an empty summary.
        String mDefaultPath = prefs.getString("pref_default_save_path_key", "");
        
        mDistancePref = (ListPreference)findPreference("pref_auto_mark_distance_key");
        mDefaultPathPref = (EditTextPreference)findPreference("pref_default_save_path_key");
        
        // One listener serves both preferences and tells them apart by key.
        mDistancePref.setOnPreferenceChangeListener(mOnPrefChangeListener);
        mDefaultPathPref.setOnPreferenceChangeListener(mOnPrefChangeListener);
        
        mDefaultPathPref.setSummary(mDefaultPath);
    }
    
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
    protected void onStop() {
        super.onStop();
    }

	@Override
    protected void onDestroy() {
        super.onDestroy();
    }
	
	//The following code is for displaying summary effectively
		private Preference.OnPreferenceChangeListener mOnPrefChangeListener = new Preference.OnPreferenceChangeListener() {

			  @Override
			  public boolean onPreferenceChange(Preference preference, Object newValue) 
		      {
				  // Returning false makes the framework discard the new value instead of saving
				  // it.
				  boolean bRet = true;
				  String value;
				  String prefKey = preference.getKey();
				  if(prefKey.compareTo("pref_auto_mark_distance_key") == 0)
				  {
					  
					  int nVal;
					  // The list entry value must parse as an integer, otherwise this throws; for
					  // example "50" gives the summary "50 M".
					  nVal = new Integer(newValue.toString()).intValue();
					  
					  value = nVal + " M";
					  preference.setSummary(value);
				  }
				  else if(prefKey.compareTo("pref_default_save_path_key") == 0)
				  { 
					  
					  String sPath = newValue.toString();
					  
						  //if not exist, create directory
						  File file = new File(sPath);
						  // An existing path is accepted only when it is a directory.
						  if(file.exists())
						  {
							  //check if it is a file, if yes,not valid
							  if(!file.isDirectory())
							  {
								  bRet = false;
								  Toast.makeText(mThis, getString(R.string.path_not_valid), Toast.LENGTH_LONG).show();
							  }
							  
						  }
						  else
						  {
							  // For example "/sdcard/x" becomes "/sdcard/x/" before mkdirs, which
							  // returns false if the folders cannot be created.
							  if(sPath.endsWith("/") == false)
								  sPath = sPath + "/";
							  
							  file = new File(sPath);
							  //create folder
					    	 if(file.mkdirs() == false)
					    	 {
					    		//failed to create
					    		bRet = false;
					    		Toast.makeText(mThis, getString(R.string.path_not_valid), Toast.LENGTH_LONG).show();
					    	 }
						  }
						  
					  
					  // The summary shows the path as entered, without the added slash.
					  if(bRet == true)
					  	preference.setSummary(newValue.toString());
				  }

			        
			          return bRet;
			          
			      }

			  };
}
