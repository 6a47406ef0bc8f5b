/*
 * Records a GPS session into three private app files and later turns them into one KML document.
 * SetContext must run first, since every method opens or deletes files through that context.
 * StartKmlLog opens binary logs for named marks, auto marks and the route text, and the Save
 * methods append to them while those streams are open. StopKmlLog closes the logs. SaveKmlLog then
 * reads all three back into a KML file with a shared pin style, a timestamped point folder, a
 * named mark folder and a red route line, and deletes the temporary files.
 */
package com.ValreVia;

import android.content.Context;
import android.location.Location;
import android.util.Xml;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.xmlpull.v1.XmlSerializer;

public class GeKmlWriter {

	private static String TAG = "GeKmlWriter"; 
	/**
	 * Each log is a FileOutputStream wrapped in a DataOutputStream; both members of a pair are set
	 * together in StartKmlLog and nulled together in StopKmlLog, and a null DataOutputStream is
	 * what tells the Save methods to do nothing.
	 */
	private FileOutputStream routeFileStream = null;
	private DataOutputStream routeDataOut = null;
	private FileOutputStream markFileStream = null;
	private DataOutputStream markDataOut = null;
	private FileOutputStream autoMarkFileStream = null;
	private DataOutputStream autoMarkDataOut = null;
	/**
	 * Used for every openFileOutput, openFileInput, deleteFile and getString call, so it must be
	 * set before any other method runs.
	 */
	private Context parent_context = null;
	
	/**
	 * Must be called before StartKmlLog, ResetKmlLog or SaveKmlLog, which all dereference
	 * parent_context.
	 */
	void SetContext( Context context ){	parent_context = context; }
	
	void StartKmlLog( boolean bAutoMark )
	{
		try {
			// Opened without append mode, so each start replaces whatever an earlier session left
			// in the temporary files.
			routeFileStream = parent_context.openFileOutput( "gps2ge_route.tmp", Context.MODE_PRIVATE);
			routeDataOut = new DataOutputStream(routeFileStream);
			
			markFileStream = parent_context.openFileOutput( "gps2ge_marks.tmp", Context.MODE_PRIVATE);
			markDataOut = new DataOutputStream(markFileStream);
			
			autoMarkFileStream = parent_context.openFileOutput( "gps2ge_auto_marks.tmp", Context.MODE_PRIVATE);
			autoMarkDataOut = new DataOutputStream(autoMarkFileStream);
			
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Appends one fixed-order record: three doubles and a long (32 bytes), then an int byte count
	 * and the name bytes, the layout SaveKmlLog reads back.
	 */
	void SaveRawLocationMark( double lat, double lng, double alt, long currTime, String name ) throws IOException
	{
		if( markDataOut != null )
		{
			// Longitude is written before latitude because KML coordinates are ordered longitude,
			// latitude, altitude.
			markDataOut.writeDouble(lng);
			markDataOut.writeDouble(lat);
			markDataOut.writeDouble(alt);
			markDataOut.writeLong(currTime);
			// The length prefix lets the reader size its buffer, since names vary in length;
			// "Home" costs 4 bytes here, so that record is 32 + 4 + 4 = 40 bytes.
			int len = name.getBytes().length;
			markDataOut.writeInt( len );
			markDataOut.write( name.getBytes(), 0, len );
		}
	}
	
	/**
	 * Appends a 32-byte record (lng, lat, alt, time) with no name, which SaveKmlLog relies on to
	 * step through the auto-mark file.
	 */
	void SaveRawAutoMark( double lat, double lng, double alt, long currTime ) throws IOException
	{
		if( autoMarkDataOut != null )
		{
			autoMarkDataOut.writeDouble(lng);
			autoMarkDataOut.writeDouble(lat);
			autoMarkDataOut.writeDouble(alt);
			autoMarkDataOut.writeLong(currTime);
		}
	}
	
	
	/**
	 * writeBytes keeps only the low byte of each char, so pointStr is stored as one byte per
	 * character; the text is later emitted as KML coordinates verbatim, so callers supply
	 * coordinate text already in that form.
	 */
	void SavePathPoint( String pointStr ) throws IOException
	{
		if( routeDataOut != null )
		{
			routeDataOut.writeBytes(pointStr);
		}
	}

	
	/**
	 * Closes every open log and nulls both fields of each pair, so later Save calls become no-ops
	 * and calling this twice does nothing the second time.
	 */
	void StopKmlLog()
	{
		try {
			if( routeDataOut != null )
			{
				routeDataOut.flush();
				routeDataOut.close();
				routeFileStream.flush();
				routeFileStream.close();
				routeFileStream = null;
				routeDataOut = null;
			}
			
			if( markDataOut != null )
			{
				markDataOut.flush();
				markDataOut.close();
				markFileStream.flush();
				markFileStream.close();
				markFileStream = null;
				markDataOut = null;
			}
			
			if( autoMarkDataOut != null )
			{
				autoMarkDataOut.flush();
				autoMarkDataOut.close();
				autoMarkFileStream.flush();
				autoMarkFileStream.close();
				autoMarkFileStream = null;
				autoMarkDataOut = null;
		}
			
		} catch (IOException e) {
			e.printStackTrace();
		}		
	}
	
	/**
	 * Stops first so no stream is still writing to a file when it is deleted.
	 */
	void ResetKmlLog()
	{
		StopKmlLog();
		parent_context.deleteFile( "gps2ge_route.tmp" );
		parent_context.deleteFile( "gps2ge_marks.tmp" );
		parent_context.deleteFile( "gps2ge_auto_marks.tmp" );
	}

	/**
	 * Needs all three temporary files to exist (openFileInput throws otherwise), so StartKmlLog
	 * must have run; StopKmlLog should run first so buffered records are on disk.
	 */
	void SaveKmlLog( String fileName, boolean logAltitude ) throws IOException
	{
		FileInputStream fi_route = null;
		FileInputStream fi_mark = null;
		FileInputStream auto_fi_mark = null;
		DataInputStream route_input = null;
		DataInputStream mark_input = null;
		DataInputStream auto_input_mark = null;

		fi_route = parent_context.openFileInput( "gps2ge_route.tmp" );
		fi_mark = parent_context.openFileInput( "gps2ge_marks.tmp" );
		auto_fi_mark = parent_context.openFileInput( "gps2ge_auto_marks.tmp" );
		route_input = new DataInputStream(fi_route);
		mark_input = new DataInputStream(fi_mark);
		auto_input_mark = new DataInputStream(auto_fi_mark);
		
		// The document name uses the current local time, for example "2020_01_31_14_05_09".
		SimpleDateFormat titleDateFormat = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
		String trackTitleDate = titleDateFormat.format(new Date());

		File newxmlfile = new File(fileName);
		// createNewFile does nothing if the file exists; the FileOutputStream below then truncates
		// it.
		newxmlfile.createNewFile();

		FileOutputStream fileos = new FileOutputStream(newxmlfile);
		XmlSerializer serializer = Xml.newSerializer();
		serializer.setOutput(fileos, "UTF-8");
		serializer.startDocument(null, Boolean.valueOf(true));
		serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
		serializer.startTag(null, "kml");
		serializer.attribute(null, "xmlns", "http://earth.google.com/kml/2.2");

		serializer.startTag(null, "Document");
		serializer.startTag(null, "name");
		serializer.text(trackTitleDate);
		serializer.endTag(null, "name");
		
		// Defines the yellow pushpin style once; every Placemark below refers to it as
		// "#msn_ylw-pushpin0".
		serializer.startTag( null, "Style" );
		serializer.attribute( null, "id", "msn_ylw-pushpin0" );
		serializer.startTag( null, "IconStyle" );
		serializer.startTag( null, "Icon" );
		serializer.startTag( null, "href" );
		serializer.text( "http://maps.google.com/mapfiles/kml/pushpin/ylw-pushpin.png" );
		serializer.endTag( null, "href" );
		serializer.endTag( null, "Icon" );
		serializer.startTag( null, "hotSpot" );
		serializer.attribute( null, "x", "32" );
		serializer.attribute( null, "y", "1" );
		serializer.attribute( null, "xunits", "pixels" );
		serializer.attribute( null, "yunits", "pixels" );
		serializer.endTag( null, "hotSpot" );
		serializer.endTag( null, "IconStyle" );
		serializer.endTag( null, "Style" );

		// The auto-mark folder is written only when more than 3 bytes remain, so an empty file
		// produces no folder at all.
		if( auto_input_mark != null && auto_input_mark.available() > 3 )
		{
			serializer.startTag(null, "Folder");
			serializer.startTag(null, "name");
			serializer.text( parent_context.getString( R.string.my_path_with_timestamp ) );
			serializer.endTag(null, "name");
			serializer.startTag( null, "Style" );
			serializer.startTag( null, "ListStyle" );
			serializer.startTag( null, "listItemType" );
			serializer.text( "checkHideChildren" );
			serializer.endTag( null, "listItemType" );
			serializer.endTag( null, "ListStyle" );
			serializer.endTag( null, "Style" );
			
			// Reads 32-byte records until the file is exhausted, in the same field order
			// SaveRawAutoMark wrote them.
			while( auto_input_mark.available() > 0 )
			{
				double mark_lng = auto_input_mark.readDouble();
				double mark_lat = auto_input_mark.readDouble();
				double mark_alt = auto_input_mark.readDouble();
				long mark_time = auto_input_mark.readLong();
				
				// With altitude logging off each point is clamped to 0.0 so the stored altitude is
				// ignored.
				if( logAltitude != true )
					mark_alt = 0.0;
				
				String mark_time_str;
				// Builds a string of the form yyyy-MM-ddTHH:mm:ssZ in UTC for the KML when element.
				SimpleDateFormat mark_time_dmt_gmt = new SimpleDateFormat("yyyy-MM-dd");
				mark_time_dmt_gmt.setTimeZone( TimeZone.getTimeZone( "UTC" ) );
				// A time of 0 ms gives "1970-01-01" here and "1970-01-01T00:00:00Z" after the time
				// part is added.
				mark_time_str = mark_time_dmt_gmt.format(new Date(mark_time) );
				mark_time_str += "T";
				mark_time_dmt_gmt = new SimpleDateFormat("HH:mm:ss");
				mark_time_dmt_gmt.setTimeZone( TimeZone.getTimeZone( "UTC" ) );
				mark_time_str += mark_time_dmt_gmt.format(new Date(mark_time) );
				mark_time_str += "Z";
				
			    // Location.convert formats with the default locale, so a comma decimal separator
			    // is turned into a dot; lng 34.5, lat 31.25, alt 12.0 give "34.5,31.25,12.0".
			    String pointStr = Location.convert(mark_lng, Location.FORMAT_DEGREES).replace( ',', '.' );
			    pointStr += ","+Location.convert(mark_lat, Location.FORMAT_DEGREES).replace( ',', '.' );
			    pointStr += ","+(new Double(mark_alt)).toString();
				
		       	serializer.startTag(null, "Placemark");

		       	serializer.startTag( null, "TimeStamp" );
		       	serializer.startTag( null, "when" );
		       	serializer.text(mark_time_str);
		       	serializer.endTag(null, "when");
		       	serializer.endTag(null, "TimeStamp");
		       	serializer.startTag( null, "styleUrl" );
		       	serializer.text( "#msn_ylw-pushpin0" );
		       	serializer.endTag( null, "styleUrl" );

		       	serializer.startTag(null, "Point");
		       	serializer.startTag(null, "coordinates");
		       	serializer.text( pointStr );
		       	serializer.endTag(null, "coordinates");
		       	serializer.endTag(null, "Point");
		       	serializer.endTag(null, "Placemark");
			}
			
			serializer.endTag(null, "Folder");
			
		}
		
		// mark_input was assigned above and is never null here, so this folder is written even
		// when no named marks were saved.
		if( mark_input != null )
		{
			serializer.startTag(null, "Folder");
			serializer.startTag(null, "name");
			serializer.text( parent_context.getString( R.string.my_marks ));
			serializer.endTag(null, "name");
			
			while( mark_input.available() > 0 )
			{
				double mark_lng = mark_input.readDouble();
				double mark_lat = mark_input.readDouble();
				double mark_alt = mark_input.readDouble();
				
				if( logAltitude != true )
					mark_alt = 0.0;
				
				long mark_time = mark_input.readLong();
				
				// Reads the length prefix and then that many bytes, decoding them as UTF-8 for the
				// Placemark name.
				int nameBufferLen = mark_input.readInt();
				byte nameBuffer[] = new byte[nameBufferLen]; 
				mark_input.read( nameBuffer, 0, nameBufferLen );
				String markName = new String( nameBuffer, "UTF8" );
				
				String mark_time_str;
				SimpleDateFormat mark_time_dmt_gmt = new SimpleDateFormat("yyyy-MM-dd");
				mark_time_dmt_gmt.setTimeZone( TimeZone.getTimeZone( "UTC" ) );
				mark_time_str = mark_time_dmt_gmt.format(new Date(mark_time) );
				mark_time_str += "T";
				mark_time_dmt_gmt = new SimpleDateFormat("HH:mm:ss");
				mark_time_dmt_gmt.setTimeZone( TimeZone.getTimeZone( "UTC" ) );
				mark_time_str += mark_time_dmt_gmt.format(new Date(mark_time) );
				mark_time_str += "Z";
				
			    String pointStr = Location.convert(mark_lng, Location.FORMAT_DEGREES).replace( ',', '.' );
			    pointStr += ","+Location.convert(mark_lat, Location.FORMAT_DEGREES).replace( ',', '.' );
			    pointStr += ","+(new Double(mark_alt)).toString();
				
		       	serializer.startTag(null, "Placemark");

		       	serializer.startTag(null, "name");
		       	serializer.text(markName);
		       	serializer.endTag(null, "name");
		       	
		       serializer.startTag( null, "LookAt" );
		       	serializer.startTag( null, "TimeStamp" );
		       	serializer.startTag( null, "when" );
		       	serializer.text(mark_time_str);
		       	serializer.endTag(null, "when");
		       	serializer.endTag(null, "TimeStamp");
		       	serializer.startTag( null, "longitude" );
		       	serializer.text( Location.convert( mark_lng, Location.FORMAT_DEGREES ).replace( ',', '.' ) );
		       	serializer.endTag(null, "longitude");
		       	serializer.startTag( null, "latitude" );
		       	serializer.text( Location.convert( mark_lat, Location.FORMAT_DEGREES ).replace( ',', '.' ) );
		       	serializer.endTag(null, "latitude");
		       	// Altitude goes into LookAt only when altitude logging is on; otherwise the view
		       	// has just longitude, latitude and range.
		       	if( logAltitude )
		       	{
			       	serializer.startTag( null, "altitude" );
			       	serializer.text( (new Double(mark_alt)).toString() );
			       	serializer.endTag(null, "altitude");
		       	}
		       	// The camera is set 200 units (meters in KML) from the mark.
		       	serializer.startTag( null, "range" );
		       	serializer.text( "200" );
		       	serializer.endTag(null, "range");
		       serializer.endTag( null, "LookAt" );		       	
		       	serializer.startTag( null, "styleUrl" );
		       	serializer.text( "#msn_ylw-pushpin0" );
		       	serializer.endTag( null, "styleUrl" );

		       	serializer.startTag(null, "Point");
		       	serializer.startTag(null, "coordinates");
		       	serializer.text( pointStr );
		       	serializer.endTag(null, "coordinates");
		       	serializer.endTag(null, "Point");
		       	serializer.endTag(null, "Placemark");
			}
			
			serializer.endTag(null, "Folder");
		}
		
		// The route Placemark is written only when the route file holds at least one byte.
		if( route_input != null && route_input.available() > 0 )
		{
	       	serializer.startTag(null, "Placemark");
	       	serializer.startTag(null, "name");
	       	serializer.text( parent_context.getString( R.string.my_path ) );
	       	serializer.endTag(null, "name");
	       	serializer.startTag(null, "Style");
	       	serializer.startTag(null, "LineStyle");
	       	serializer.startTag(null, "color");
	       	// KML colors are aabbggrr, so this is fully opaque red.
	       	serializer.text( "ff0000ff" );
	       	serializer.endTag(null, "color");
	       	serializer.startTag(null, "width");
	       	serializer.text( "2" );
	       	serializer.endTag(null, "width");
	       	serializer.endTag(null, "LineStyle");	
	       	serializer.endTag(null, "Style");	
	       	serializer.startTag(null, "LineString");
	       	serializer.startTag(null, "coordinates");
	       	// readLine stops at the first line terminator, so only the route text up to that point
	       	// becomes the LineString coordinates.
	       	serializer.text(route_input.readLine());
	       	serializer.endTag(null, "coordinates");
	       	serializer.endTag(null, "LineString");
	       	serializer.endTag(null, "Placemark");
		}
		
		
		serializer.endTag(null, "Document");
		serializer.endTag(null, "kml");
		// The tags must close in reverse order (Document, then kml) before endDocument; flushing
		// the serializer before closing fileos pushes its buffered text into the file.
		serializer.endDocument();
		serializer.flush();
		fileos.flush();
		fileos.close();
		
		route_input.close();
		mark_input.close();
		auto_input_mark.close();
		
		// Deleting the temporary files after a successful export means the next StartKmlLog begins
		// from empty logs.
		parent_context.deleteFile( "gps2ge_route.tmp" );
		parent_context.deleteFile( "gps2ge_marks.tmp" );
		parent_context.deleteFile( "gps2ge_auto_marks.tmp" );
	}
	
}
