package com.ValreVia;

interface IGPS2GEService {
	int StartTracking();
	int StopSaveTracking(String save_path);
	int ResetTracking();
	int MarkLocation(String name);
	int getLogStatus();
	int getGpsStartStatus();
	double getLastLatitude();
	double getLastLongitude();
	double getLastAltitude();
	long getLastTime();
	float getLastSpeed();
	double getTotalDistance();
	long getStartTime();
	void loadPreferences();
}
