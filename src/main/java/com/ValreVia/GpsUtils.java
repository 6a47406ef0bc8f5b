/*
 * Static helpers for showing GPS data and thinning tracks. They turn speeds, distances and
 * durations into unit-labelled strings using app string resources. Latitude and longitude become
 * padded degree, minute or second text with a hemisphere letter. A point-to-segment distance
 * drives a stack-based recursive split that keeps only the points farther than a tolerance from
 * the chord between kept neighbours.
 */
package com.ValreVia;

import android.content.Context;
import android.location.Location;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Stack;

public class GpsUtils {

	/**
	 * Conversion factors; speeds in m/s pass through MPS_TO_KMH first and then one of the km/h
	 * factors.
	 */
	public static final double KM_TO_MI = 0.621371192;  
    public static final double MI_TO_FEET = 5280;
    public static final double MI_TO_M = 1609.344;
    public static final double KMH_TO_MPH = 0.6213711931818182;
    public static final double M_TO_FT = 3.2808399;
    public static final double MPS_TO_KMH = 3.6;
    public static final double KMH_TO_KNOT = 0.5399568034557235;
    /**
     * Multiplying degrees by this gives radians, e.g. 180 * TO_RADIANS = PI.
     */
    public static final double TO_RADIANS = Math.PI / 180;
	
	/**
	 * Format codes for covertLocationFormat; any value other than DEGREE or SECONDS takes the
	 * minutes branch.
	 */
	public static final int LOCATION_UNIT_DEGREE = 1;
	public static final int LOCATION_UNIT_MINUTES = 2;
	public static final int LOCATION_UNIT_SECONDS = 3;
	
	/**
	 * Unit codes for covertSpeedUnit; any other value yields an empty string.
	 */
	public static final int SPEED_UNIT_KMH = 1;
	public static final int SPEED_UNIT_MPH = 2;
	public static final int SPEED_UNIT_MPS = 3;
	public static final int SPEED_UNIT_KNOTS = 4;
	
	/**
	 * Unit codes for covertDistanceUnit; any other value yields an empty string.
	 */
	public static final int DISTANCE_UNIT_METERS = 1;
	public static final int DISTANCE_UNIT_FEET = 2;
	
    /**
     * Protected so the all-static class is not instantiated from outside its package or
     * subclasses.
     */
    protected GpsUtils() {}
	
    /**
     * 
     * @param metersps
     * @return string with speed translated to the given unit 
     */
	public static String covertSpeedUnit( double metersps, int speedUnit, Context my_context )
	{
		String speedStr = "";
        // Exactly one decimal is shown, so 10 m/s in km/h prints as "36.0".
        NumberFormat f = NumberFormat.getInstance();
        f.setMaximumFractionDigits(1);
        f.setMinimumFractionDigits(1);

        switch( speedUnit )
        {
        	case SPEED_UNIT_KMH:
                speedStr = f.format( metersps * MPS_TO_KMH );
                speedStr += " "+my_context.getString( R.string.kmh_unit );
                break;
                
        	case SPEED_UNIT_MPH:
                // Chains two factors: 10 m/s * 3.6 = 36 km/h, * 0.62137 = 22.37, shown as "22.4".
                speedStr = f.format(metersps * MPS_TO_KMH * KMH_TO_MPH);
                speedStr += " "+my_context.getString( R.string.mph_unit );
                break;

        	case SPEED_UNIT_MPS:
                speedStr = f.format( metersps );
                speedStr += " "+my_context.getString( R.string.mps_unit );
                break;
                
        	case SPEED_UNIT_KNOTS:
        		speedStr = f.format(metersps * MPS_TO_KMH * KMH_TO_KNOT);
        		speedStr += " "+my_context.getString( R.string.knot_unit );
        		break;
        }
        
        // Makes locales that use a comma decimal separator print a dot.
        speedStr = speedStr.replace( ',', '.' );
        return speedStr;
	}
	
    /**
     * 
     * @param meters
     * @param unit	unit to converse to
     * @return string with distance translated to the given unit
     */
	public static String covertDistanceUnit( double meters, int unit, Context my_context )
	{
		String distanceStr = "";
		
        NumberFormat nf = NumberFormat.getInstance();
        // Whole numbers only; NumberFormat rounds half to even, so 1500 m prints as "2" km.
        nf.setMaximumFractionDigits(0);
        nf.setMinimumFractionDigits(0);
        
        switch( unit )
        {
        case DISTANCE_UNIT_METERS:
        	// Below 1000 m the value stays in meters, from 1000 m upward it switches to
        	// kilometers.
        	if( meters < 1000 )
        	{
        		distanceStr = nf.format(meters);
        		distanceStr += " "+my_context.getString( R.string.m_unit );
        	}
        	else
        	{
        		distanceStr = nf.format(meters / 1000.0 );
        		distanceStr += " "+my_context.getString( R.string.km_unit );
        	}
        	break;
        	
        case DISTANCE_UNIT_FEET:
        	// Feet switch to miles at 5280 ft, about 1609 m; 2000 m is 6562 ft, which prints as
        	// "1" mile.
        	double feet = meters * M_TO_FT;
        	
        	if( feet < MI_TO_FEET )
        	{
        		distanceStr = nf.format(feet);
        		distanceStr += " "+my_context.getString( R.string.feet_unit );
        	}
        	else
        	{
        		distanceStr = nf.format( feet / MI_TO_FEET );
        		distanceStr += " "+my_context.getString( R.string.mile_unit );
        	}
        	
        	break;
        }
        
        return distanceStr;
	}
	
    /**
     * calculate the distance between point pt and the line p0 - p1
     * @param pt the point
     * @param p0 start of the line
     * @param p1 end of the line
     */
    public static double distance(Location pt, Location p0, Location p1) {
        double dist = 0;

        // When both ends coincide the segment is a point, which also avoids dividing by a zero
        // length below.
        if (p0.getLatitude() == p1.getLatitude() && p0.getLongitude() == p1.getLongitude()) {
            dist = p1.distanceTo(pt);
        } 
        else {
        	double pt_lat_radians = pt.getLatitude() * TO_RADIANS;
        	double pt_lng_radians = pt.getLongitude() * TO_RADIANS;
        	double p0_lat_radians = p0.getLatitude() * TO_RADIANS;
        	double p0_lng_radians = p0.getLongitude() * TO_RADIANS;
        	double p1_lat_radians = p1.getLatitude() * TO_RADIANS;
        	double p1_lng_radians = p1.getLongitude()* TO_RADIANS;
        	
            // u is the dot product of (pt - p0) and (p1 - p0); dividing by the squared length i
            // gives the projection position along the segment, 0 at p0 and 1 at p1.
            double u = (pt_lat_radians - p0_lat_radians) * (p1_lat_radians - p0_lat_radians) +
                        (pt_lng_radians - p0_lng_radians) * (p1_lng_radians - p0_lng_radians);

            double i = (p1_lat_radians - p0_lat_radians) * (p1_lat_radians - p0_lat_radians) + 
            (p1_lng_radians - p0_lng_radians) * (p1_lng_radians - p0_lng_radians);
            
            // For p0 (0,0), p1 (0,2), pt (1,1): u = (1*0 + 1*2) / (0 + 4) = 0.5, so the projection
            // lies mid-segment.
            u = u / i;

            // A projection outside the segment means the nearest end point gives the distance.
            if (u <= 0) {
                dist = pt.distanceTo(p0);
            } else if (u >= 1) {
                dist = pt.distanceTo(p1);
            } else {
            	// Both offsets from p0 are stored as Locations so distanceTo measures between pt -
            	// p0 and u * (p1 - p0); in the example that is between (1,1) and (0,1).
            	Location away_from_p0, towards_p1;
            	
            	away_from_p0 = new Location(""); 
            	away_from_p0.setLatitude(pt.getLatitude() - p0.getLatitude());
            	away_from_p0.setLongitude(pt.getLongitude() - p0.getLongitude());

            	towards_p1 = new Location(""); 
            	towards_p1.setLatitude(u* (p1.getLatitude() - p0.getLatitude()) );
            	towards_p1.setLongitude(u* (p1.getLongitude() - p0.getLongitude()));

            	dist = away_from_p0.distanceTo(towards_p1);
            }
        }
        
        return dist;
    }
   
    /**
     * 
     * @param sigma tolerance
     * @param pointList location list, for input
     * @param decimatedList location list, for output
     */
    public static void decimate(double sigma, ArrayList<Location> pointList, ArrayList<Location> decimatedList) {
        // An empty input returns without touching decimatedList.
        int n = pointList.size();
        if (n < 1)
                return;

        int idx = 0;
        int index = 0;
        double maxDist;
        double dist = 0;
        Stack<int[]> stack = new Stack<int[]>();
        // A nonzero entry marks a point to keep; both end points are always kept, and a list of
        // one or two points is copied unchanged.
        double[] dists = new double[n];
        dists[0] = 1;
        dists[n - 1] = 1;

        // Ranges [start, end] are processed with an explicit stack instead of recursion, so long
        // tracks add no call depth.
        if (n > 2) {
                int[] stackVal = new int[2];
                stackVal[0] = 0;
                stackVal[1] = n - 1;
                stack.push(stackVal);

                while (stack.size() > 0) {
                        stackVal = stack.pop();

                        maxDist = 0;

                        // Finds the interior point farthest from the chord between the range's end
                        // points.
                        for (idx = stackVal[0] + 1; idx < stackVal[1]; idx++) {
                                dist  = distance(pointList.get(idx), pointList.get(stackVal[0]), pointList.get(stackVal[1]));

                                if (dist > maxDist) {
                                        index = idx;
                                        maxDist = dist;
                                }
                        }
                        // Only a point farther than sigma is kept, and its two sub-ranges are
                        // queued; otherwise every interior point of the range is dropped.
                        if (maxDist > sigma) {
                                dists[index] = maxDist;
                                int[] stackValCurMax = { stackVal[0], index };
                                stack.push(stackValCurMax);
                                int[] stackValMaxCur = { index, stackVal[1] };
                                stack.push(stackValMaxCur);
                        }
                }
        }

        idx = 0;
        index = 0;
        
        // The output list is cleared first, so it holds only the kept points, in their original
        // order.
        decimatedList.clear();
        
        for (Location point : pointList) {
                if (dists[index] != 0) {
                        decimatedList.add(point);
                        idx++;
                }
                index++;
        }
}

    public static String covertLocationFormat( double location, int format, boolean isLng )
    {
        // Set when the converted text starts with '-', so the sign is shown as S or W rather than
        // a minus.
        boolean need_invert_sign = false;
        String locationStr;
        
        if( format == LOCATION_UNIT_DEGREE )
        {
            locationStr = Location.convert(location, Location.FORMAT_DEGREES).replace( ',', '.' );

            // The minus is removed before padding so the width checks below count digits only.
            if( locationStr.length() > 1 && locationStr.charAt( 0 ) == '-' )
            {
            	locationStr = locationStr.substring(1);
            	need_invert_sign = true;
            }

            /* print degree as 3 char wide: 100 or 10. or 1.  */
            NumberFormat f = NumberFormat.getInstance();
            // Five decimals give fixed widths: "1.50000" is 7 chars, "12.50000" 8, "123.50000" 9.
            f.setMaximumFractionDigits(5);
            f.setMinimumFractionDigits(5);
            locationStr = f.format(new Double(locationStr));
            
            // Pads to 9 chars so values line up, e.g. -12.5 latitude becomes " 12.50000°S".
            if( locationStr.length() == 7 )
            {
            	locationStr = "  "+locationStr;
            }
            else if( locationStr.length() == 8 )
            {
            	locationStr = " "+locationStr;
            }
            
            locationStr += "\u00B0";
        }
        else if( format == LOCATION_UNIT_SECONDS )
        {
            // Location.convert gives "deg:min:sec" here; a leading '-' is handled as in the degree
            // branch.
            locationStr = Location.convert( location, Location.FORMAT_SECONDS ).replace( ',', '.' );

            if( locationStr.length() > 2 && locationStr.charAt( 0 ) == '-' )
            {
            	locationStr = locationStr.substring(1);
            	need_invert_sign = true;
            }

            String splitLocation[] = locationStr.split(":");

            // Padding applies only when the text splits into exactly three parts; otherwise the
            // converted text is used as it stands.
            if( splitLocation.length == 3 )
            {
            	/* print degree as 3 char wide: 100 or 10. or 1.  */               
                if( splitLocation[0].length() == 1 )
                {
                	splitLocation[0] = "  "+splitLocation[0];
                } 
                else
                {
                    if( splitLocation[0].length() == 2 )
                    {
                        splitLocation[0] = " "+splitLocation[0];
                    }
                }

               /* print minute as 2 char wide: 10 or 1. */
                if( splitLocation[1].length() == 1 )
                {
                	splitLocation[1] = " "+splitLocation[1];
                }
                
                NumberFormat f = NumberFormat.getInstance();
                f.setMaximumFractionDigits(1);
                f.setMinimumFractionDigits(1);
                // Seconds are reduced to one decimal and padded to 4 chars, so "5.3" becomes "
                // 5.3".
                splitLocation[2] = f.format(new Double(splitLocation[2]));
                
                if( splitLocation[2].length() == 3 )
                {
                	splitLocation[2] = " "+splitLocation[2];
                }
                
                locationStr = splitLocation[0]+"\u00B0"+splitLocation[1]+"\u2032"+splitLocation[2]+"\u2033";
            }
        }
        else
        {
            // Minutes format, reached by LOCATION_UNIT_MINUTES and by any unrecognised format
            // code.
            locationStr = Location.convert( location, Location.FORMAT_MINUTES ).replace( ',', '.' );

            if( locationStr.length() > 2 && locationStr.charAt( 0 ) == '-' )
            {
            	locationStr = locationStr.substring(1);
            	need_invert_sign = true;
            }

            String splitLocation[] = locationStr.split(":");

            if( splitLocation.length == 2 )
            {
            	/* print degree as 3 char wide: 100 or 10. or 1.  */               
                if( splitLocation[0].length() == 1 )
                {
                	splitLocation[0] = "  "+splitLocation[0];
                } 
                else
                {
                    if( splitLocation[0].length() == 2 )
                    {
                        splitLocation[0] = " "+splitLocation[0];
                    }
                }

               /* print minute as 2 char wide: 10 or 1. */
                
                NumberFormat f = NumberFormat.getInstance();
                f.setMaximumFractionDigits(3);
                f.setMinimumFractionDigits(3);
                // Minutes get three decimals and are padded to 6 chars, so "5.250" becomes "
                // 5.250".
                splitLocation[1] = f.format(new Double(splitLocation[1]));
                
                if( splitLocation[1].length() == 5 )
                {
                	splitLocation[1] = " "+splitLocation[1];
                }
                
                locationStr = splitLocation[0]+"\u00B0"+splitLocation[1]+"\u2032";
            }
        }
        
        // The hemisphere letter is chosen from the stripped sign and isLng: negative gives W or S,
        // otherwise E or N.
        if( locationStr.length() >= 2 )
        {
            if( need_invert_sign )
            {
                if( isLng )
                {
                    locationStr += "W";
                }
                else
                {
                    locationStr += "S";
                }
            }
            else
            {
                if( isLng )
                {
                    locationStr += "E";
                }
                else
                {
                    locationStr += "N";
                }
            }
        }

        // NumberFormat may have used a comma decimal separator, so the whole result is switched to
        // dots.
        locationStr = locationStr.replace( ',', '.' );
        
        return locationStr;
    }
    
    /**
     * Accepts a non-null location whose latitude lies in [-90, 90] and longitude in [-180, 180],
     * bounds included; NaN fails both comparisons and is rejected.
     */
    public static boolean isValidLocation(Location location) {
		if (location == null) {
			return false;
		}
		double lat = location.getLatitude();
		double lng = location.getLongitude();

		return Math.abs(lat) <= 90 && Math.abs(lng) <= 180;
	}
    
    /**
     * @param timespan duration in milliseconds
     * @return readable timespan string
     */
    public static String covertTimeSpan( long timespan, Context context )
    {
    	String retStr = "";
    	
    	long hours = 0;
    	long minutes = 0;
    	long seconds = 0;
    	
    	// Milliseconds are truncated to whole seconds, so 999 ms counts as 0.
    	long diff = timespan / 1000;
    	
    	// Hours are not wrapped into days, so 90000 s gives 25 hours.
    	if( diff >= 60*60 )
    	{
    		hours = diff / 60 / 60;
    		diff = diff - hours*60*60;
    	}
    	
    	if( diff >= 60 )
    	{
    		minutes = diff / 60;
    	}
    	// For 3,725,000 ms: 3725 s gives 1 hour with 125 s left, then 2 minutes and 5 seconds.
    	seconds = diff - minutes*60;
    	
    	// Each number is followed by its resource label except seconds, which ends the string with
    	// no unit.
    	retStr = retStr+hours+context.getString( R.string.hours );
    	retStr = retStr+minutes+context.getString( R.string.minutes );
    	retStr = retStr+seconds;
    	
    	return retStr;
    }
}
