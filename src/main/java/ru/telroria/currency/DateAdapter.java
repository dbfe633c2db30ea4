/*
 * Converts epoch-millisecond times to day boundaries, whole-day offsets and formatted strings,
 * using the default time zone through Calendar.getInstance and the default locale for
 * SimpleDateFormat.
 */
package ru.telroria.currency;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateAdapter {

	/**
	 * Keeps the local year, month and day and sets the clock to midnight. set leaves the input's
	 * millisecond field untouched, so it is cleared separately. For example, 14:30:15.250 becomes
	 * 00:00:00.000 of the same day.
	 */
	public static long GetBeginningOfTheDate(long date_long){
		Calendar date = Calendar.getInstance();
		date.setTimeInMillis(date_long);
		int day = date.get(Calendar.DAY_OF_MONTH);
		int month = date.get(Calendar.MONTH);
		int year = date.get(Calendar.YEAR);
		date.set(year, month, day, 0, 0, 0);
		date.clear(Calendar.MILLISECOND);
		return date.getTimeInMillis();
	}

	/**
	 * Returns the last millisecond of the local day, 23:59:59.999, so together with
	 * GetBeginningOfTheDate it brackets one day inclusively.
	 */
	public static long GetEndingOfTheDate(long date_long){
		Calendar date = Calendar.getInstance();
		date.setTimeInMillis(date_long);
		int day = date.get(Calendar.DAY_OF_MONTH);
		int month = date.get(Calendar.MONTH);
		int year = date.get(Calendar.YEAR);
		date.set(year, month, day, 23, 59, 59);
		date.set(Calendar.MILLISECOND, 999);
		return date.getTimeInMillis();
	}
	
	public static long GetDate(long currentDate, long days){
		Calendar date = Calendar.getInstance();
		// Adds whole 86,400,000 ms periods, not calendar days. Across a daylight-saving change the
		// result lands an hour off local time. The int product fits, and multiplying by the long
		// days keeps it long.
		date.setTimeInMillis(currentDate + (days*(1000*60*60*24)));
		return date.getTimeInMillis();
	}
	
	public static String GetCurrentDateInFormat(String format){
		SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.getDefault());
		long currentDate = System.currentTimeMillis();
		return sdf.format(currentDate);
	}
	
	/**
	 * Formats the instant exactly 24 hours before now, through GetDate, rather than one calendar
	 * day back.
	 */
	public static String GetYesterdayDateInFormat(String format){
		SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.getDefault());
		long yesterdayDate = GetDate(System.currentTimeMillis(), -1);
		return sdf.format(yesterdayDate);
	}
	
	public static String GetTomorrowDateInFormat(String format){
		SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.getDefault());
		long tomorrowDate = GetDate(System.currentTimeMillis(), 1);
		return sdf.format(tomorrowDate);
	}

	public static String GetDateInFormat(long currentDate, String format){
		SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.getDefault());
		return sdf.format(currentDate);
	}
	
	/**
	 * Parses in the same default time zone the format methods use. A string whose start does not
	 * match the pattern throws ParseException.
	 */
	public static long ParsDateFromFormat(String dateString, String format) throws ParseException{
		SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.getDefault());
		Date date = sdf.parse(dateString);
		return date.getTime();
	}
}
