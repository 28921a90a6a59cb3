/*
 * Lets the user pick a date and then a time, starting from a given epoch-millisecond timestamp or
 * from the current moment in the system time zone, and reports the result once. onCreateDialog
 * fills the fields and returns a date dialog. Its onDateSet stores the date and opens a time
 * dialog, and onTimeSet stores the time and calls the listener. Cancelling either dialog reports
 * nothing.
 */
package com.bribevia.zlogbook.fragments.dialogs;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.DatePicker;
import android.widget.TimePicker;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;

public class DateTimePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener
{
	private OnDateTimeSetListener onDateTimeSetListener;
	
	private boolean isTimestampSet = false;
	private long timestamp;
	
	private int year, month, day, hour, minute;
	
	public interface OnDateTimeSetListener
	{
		void onDateTimeSet( int year, int month, int day, int hour, int minute );
	}
	
	@NonNull
	@Override
	public Dialog onCreateDialog( @Nullable Bundle savedInstanceState )
	{
		Instant now = Instant.now();
		ZonedDateTime time = ( isTimestampSet ? Instant.ofEpochMilli( timestamp ) : now ).atZone( ZoneId.systemDefault() );
		
		year = time.getYear();
		// ZonedDateTime numbers months 1-12 while DatePickerDialog expects 0-11, so March (3)
		// opens the picker at 2.
		month = time.getMonthValue() - 1;
		day = time.getDayOfMonth();
		hour = time.getHour();
		minute = time.getMinute();
		
		return new DatePickerDialog( requireContext(), this, year, month, day );
	}
	
	@Override
	public void onDateSet( DatePicker picker, int year, int month, int day )
	{
		// Calendar saves month as 0-11
		this.year = year;
		// Stored as 1-12 so the listener receives calendar month numbers, for example 2 becomes 3.
		this.month = month + 1;
		this.day = day;
		
		// The time dialog starts at the hour and minute read in onCreateDialog and follows the
		// device's 12/24-hour setting.
		TimePickerDialog timePicker = new TimePickerDialog( requireContext(), this, hour, minute, DateFormat.is24HourFormat( requireContext() ) );
		
		timePicker.show();
	}
	
	@Override
	public void onTimeSet( TimePicker timePicker, int hour, int minute )
	{
		this.hour = hour;
		this.minute = minute;
		
		if( onDateTimeSetListener != null )
		{
			onDateTimeSetListener.onDateTimeSet( year, month, day, hour, minute );
		}
	}
	
	public void setOnDateTimeSetListener( OnDateTimeSetListener onDateTimeSetListener )
	{
		this.onDateTimeSetListener = onDateTimeSetListener;
	}
	
	public void setTimestamp( long timestamp )
	{
		this.timestamp = timestamp;
		// Must be called before the dialog is created, since only onCreateDialog reads the
		// timestamp.
		isTimestampSet = true;
	}
}
