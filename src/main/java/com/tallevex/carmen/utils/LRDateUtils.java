/*
 * Converts ISO 8601 date-time strings to epoch milliseconds, and turns the gap between two
 * millisecond timestamps into localized text built from string resources. Both elapsed-time
 * methods split the gap into whole days, hours and minutes by division and remainder. They report
 * only the largest unit that is not zero, or the just-now string when all are zero. The strings
 * come from the resources of CarmenApp.getContext(), so that context must be available when these
 * methods run.
 */
package com.tallevex.carmen.utils;

import com.tallevex.carmen.CarmenApp;
import com.tallevex.carmen.R;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

public class LRDateUtils {
	
	/**
	 * ISODateTimeFormat.dateTime() expects the full date and time with milliseconds and a zone
	 * offset, and parseDateTime throws IllegalArgumentException for any other input.
	 */
	public static Long getMillisFromDateString(String dateString) {
		DateTimeFormatter dateStringFormat = ISODateTimeFormat.dateTime();
	    DateTime dateTime = dateStringFormat.parseDateTime(dateString);
	    return dateTime.getMillis();
	}
	
	/**
	 * Works like getElapsedTimeString, except that a zero lastOnline or any gap of a day or more
	 * gives an empty string. lastOnline is unboxed for the zero test, so a null value throws
	 * NullPointerException.
	 */
	public static String getElapsedTimeStringForLastOnline(Long lastOnline, Long currentTimeStamp) {
		long secondsInMilli = 1000;
	    long minutesInMilli = secondsInMilli * 60;
	    long hoursInMilli = minutesInMilli * 60;
	    long daysInMilli = hoursInMilli * 24;
	    
	    if (lastOnline == 0) {
	    	return "";
	    }
	    
		long different = currentTimeStamp - lastOnline;
		 
		System.out.println("different : " + different);
		 
		// Example: a gap of 5,400,000 ms gives 0 days, 1 hour and a remainder of 1,800,000 ms,
		// which is 30 minutes, so the result is "1 " plus the hour_ago string.
		long elapsedDays = different / daysInMilli;
		different = different % daysInMilli;
		 
		long elapsedHours = different / hoursInMilli;
		different = different % hoursInMilli;
		 
		long elapsedMinutes = different / minutesInMilli;
		different = different % minutesInMilli;
		 
		long elapsedSeconds = different / secondsInMilli;
		
		if (elapsedDays > 0) {
			return "";
		}
		if (elapsedHours > 0) {
			if (elapsedHours > 1) {
				return elapsedHours + " " + CarmenApp.getContext().getResources().getString(R.string.hours_ago);
			} else {
				return elapsedHours + " " + CarmenApp.getContext().getResources().getString(R.string.hour_ago);
			}
		}
		if (elapsedMinutes > 0) {
			if (elapsedMinutes > 1) {
				return elapsedMinutes + " " + CarmenApp.getContext().getResources().getString(R.string.minutes_ago);
			} else {
				return elapsedMinutes + " " + CarmenApp.getContext().getResources().getString(R.string.minute_ago);
			}
		}		
		return CarmenApp.getContext().getResources().getString(R.string.just_now);		 		
	}
	
	public static String getElapsedTimeString(Long lastOnLine, Long currentTimeStamp) {
		 
	    long secondsInMilli = 1000;
	    long minutesInMilli = secondsInMilli * 60;
	    long hoursInMilli = minutesInMilli * 60;
	    long daysInMilli = hoursInMilli * 24;
	    

	    // null is tested before 0 because comparing a null Long with 0 unboxes it and throws; 0
	    // gives the long_time_ago string.
	    if (lastOnLine == null) {
	    	return "";
	    } else if (lastOnLine == 0) {
	    	return CarmenApp.getContext().getResources().getString(R.string.long_time_ago);
	    }

	    long different = currentTimeStamp - lastOnLine;
		 
		System.out.println("different : " + different);
		 
		long elapsedDays = different / daysInMilli;
		different = different % daysInMilli;
		 
		long elapsedHours = different / hoursInMilli;
		different = different % hoursInMilli;
		 
		long elapsedMinutes = different / minutesInMilli;
		different = different % minutesInMilli;
		 
		long elapsedSeconds = different / secondsInMilli;
		 
		// A negative gap, when currentTimeStamp is the earlier time, makes every unit zero or
		// negative and falls through to just_now.
		if (elapsedDays > 0) {
			
			if (elapsedDays > 1) {
				return elapsedDays + " " + CarmenApp.getContext().getResources().getString(R.string.days_ago);
			} else {
				return elapsedDays + " " + CarmenApp.getContext().getResources().getString(R.string.day_ago);
			}
		}
		if (elapsedHours > 0) {
			if (elapsedHours > 1) {
				return elapsedHours + " " + CarmenApp.getContext().getResources().getString(R.string.hours_ago);
			} else {
				return elapsedHours + " " + CarmenApp.getContext().getResources().getString(R.string.hour_ago);
			}
		}
		if (elapsedMinutes > 0) {
			if (elapsedMinutes > 1) {
				return elapsedMinutes + " " + CarmenApp.getContext().getResources().getString(R.string.minutes_ago);
			} else {
				return elapsedMinutes + " " + CarmenApp.getContext().getResources().getString(R.string.minute_ago);
			}
		}		
		return CarmenApp.getContext().getResources().getString(R.string.just_now);		 
	}

}
