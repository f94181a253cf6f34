/*
 * Drives a date and time picker built from up to five wheel views found in a supplied layout. The
 * initPicker overloads bind numeric adapters to the wheels, hide any date wheel whose initial
 * value is 0, and record in mIsDate whether the picker is date-only. Getters turn wheel positions
 * back into values by fixed offsets, and getDateTime and getTime format those values. Scrolling
 * the year or month wheel rebuilds the day wheel for that month's length.
 */
package com.valnerio.sdk.widget;

import android.content.Context;
import android.view.View;

import com.valnerio.sdk.R;
import com.valnerio.sdk.widget.datetimeview.NumericWheelAdapter;
import com.valnerio.sdk.widget.datetimeview.OnWheelScrollListener;
import com.valnerio.sdk.widget.datetimeview.WheelView;

public class DateTimePicker {

	private WheelView mWvYear;
	private WheelView mWvMonth;
	private WheelView mWvDay;
	private WheelView mWvHour;
	private WheelView mWvMinute;

	private NumericWheelAdapter nwAdapterYear;
	private NumericWheelAdapter nwAdapterMonth;
	private NumericWheelAdapter nwAdapterDay;

	private NumericWheelAdapter nwAdapterHour;
	private NumericWheelAdapter nwAdapterMinute;

	/**
	 * True only after the date-only initPicker; the full date-time overload sets it back to false.
	 */
	private boolean mIsDate = false;

	public boolean IsDate() {
		return mIsDate;
	}

	public String getDateTime() {
		String str = "";
		if (mIsDate) {
			// Example: 2024, 3, 5 gives 2024/03/05; in the other branch, with 9:07, it gives
			// 2024/03/05 09:07.
			str = String.format("%1$d/%2$02d/%3$02d", getYear(), getMonth(), getDay());
		} else {
			str = String.format("%1$d/%2$02d/%3$02d %4$02d:%5$02d", getYear(), getMonth(), getDay(), getHour(),
					getMinute());
		}
		return str;
	}

	public String getTime() {
		// Formats the same values with dashes and zero seconds, e.g. 2024-03-05 09:07:00, whatever
		// mIsDate says.
		return String.format("%1$d-%2$02d-%3$02d %4$02d:%5$02d:00", getYear(), getMonth(), getDay(), getHour(),
				getMinute());
	}

	public int getYear() {
		// Item 0 is 1950, the lower bound passed at init, so item 74 reads as 2024.
		return mWvYear.getCurrentItem() + 1950;
	}

	public int getMonth() {
		return mWvMonth.getCurrentItem() + 1;
	}

	public int getDay() {
		return mWvDay.getCurrentItem() + 1;
	}

	public int getHour() {
		// Hour and minute wheels start at 0, so the item index is the value itself.
		return mWvHour.getCurrentItem();
	}

	public int getMinute() {
		return mWvMinute.getCurrentItem();
	}

	public DateTimePicker(View view) {
		mWvYear = view.findViewById(R.id.year);
		mWvMonth = view.findViewById(R.id.month);
		mWvDay = view.findViewById(R.id.day);

		mWvHour = view.findViewById(R.id.hour);
		mWvMinute = view.findViewById(R.id.min);
	}

	/**
	 * Sets up only the hour and minute wheels and leaves mIsDate and the date wheels as they are.
	 */
	public void initPicker(Context context, int hour, int minute) {
		if (nwAdapterHour == null) {
			nwAdapterHour = new NumericWheelAdapter(context);
		}

		if (nwAdapterMinute == null) {
			nwAdapterMinute = new NumericWheelAdapter(context);
		}

		mWvHour.setVisibility(View.VISIBLE);

		mWvMinute.setVisibility(View.VISIBLE);

		nwAdapterHour.setData(0, 23, "%02d");
		nwAdapterHour.setLabel("时");
		mWvHour.setViewAdapter(nwAdapterHour);
		mWvHour.setCurrentItem(hour);
		
		nwAdapterMinute.setData(0, 59, "%02d");
		nwAdapterMinute.setLabel("分");
		mWvMinute.setViewAdapter(nwAdapterMinute);
		mWvMinute.setCurrentItem(minute);
	}
	
	public void setEnabled(boolean enabled) {
		if (mWvYear != null) {
			mWvYear.setEnabled(enabled);
		}
		if (mWvMonth != null) {
			mWvMonth.setEnabled(enabled);
		}
		if (mWvDay != null) {
			mWvDay.setEnabled(enabled);
		}
		if (mWvHour != null) {
			mWvHour.setEnabled(enabled);
		}
		if (mWvMinute != null) {
			mWvMinute.setEnabled(enabled);
		}
	}

	// init as date
	public void initPicker(Context context, int year, int month, int day) {
		if (nwAdapterYear == null) {
			nwAdapterYear = new NumericWheelAdapter(context);
		}
		if (nwAdapterMonth == null) {
			nwAdapterMonth = new NumericWheelAdapter(context);
		}

		if (nwAdapterDay == null) {
			nwAdapterDay = new NumericWheelAdapter(context);
		}
		mWvYear.setVisibility(View.VISIBLE);
		mWvMonth.setVisibility(View.VISIBLE);
		mWvDay.setVisibility(View.VISIBLE);

		if (year != 0) {
			nwAdapterYear.setValue(1950, 2050);
			nwAdapterYear.setLabel("年");
			mWvYear.setViewAdapter(nwAdapterYear);
			mWvYear.addScrollingListener(scrollListener);
			// Converts the year to a wheel index, e.g. 2024 becomes item 74.
			mWvYear.setCurrentItem(year - 1950);
		} else {
			mWvYear.setVisibility(View.GONE);
		}

		if (month != 0) {
			nwAdapterMonth.setData(1, 12, "%02d");
			nwAdapterMonth.setLabel("月");
			mWvMonth.setViewAdapter(nwAdapterMonth);
			mWvMonth.addScrollingListener(scrollListener);
			mWvMonth.setCurrentItem(month - 1);
		} else {
			mWvMonth.setVisibility(View.GONE);
		}

		if (day != 0) {
			// initDay resets the day wheel to item 0, so the requested day must be set after it.
			// With year 0 the length is still computed from 0, which counts as divisible by 4, so
			// February offers 29 days.
			initDay(year, month);
			mWvDay.setCurrentItem(day - 1);
		} else {
			mWvDay.setVisibility(View.GONE);
		}
		mIsDate = true;
		mWvHour.setVisibility(View.GONE);
		mWvMinute.setVisibility(View.GONE);

	}

	public void initPicker(Context context, int year, int month, int day, int hour, int minute) {
		if (nwAdapterYear == null) {
			nwAdapterYear = new NumericWheelAdapter(context);
		}
		if (nwAdapterMonth == null) {
			nwAdapterMonth = new NumericWheelAdapter(context);
		}

		if (nwAdapterDay == null) {
			nwAdapterDay = new NumericWheelAdapter(context);
		}

		if (nwAdapterHour == null) {
			nwAdapterHour = new NumericWheelAdapter(context);
		}

		if (nwAdapterMinute == null) {
			nwAdapterMinute = new NumericWheelAdapter(context);
		}

		mWvYear.setVisibility(View.VISIBLE);
		mWvMonth.setVisibility(View.VISIBLE);
		mWvDay.setVisibility(View.VISIBLE);
		mWvHour.setVisibility(View.VISIBLE);
		mWvMinute.setVisibility(View.VISIBLE);

		if (year != 0) {
			nwAdapterYear.setValue(1950, 2050);
			nwAdapterYear.setLabel("年");
			mWvYear.setViewAdapter(nwAdapterYear);
			mWvYear.addScrollingListener(scrollListener);
			mWvYear.setCurrentItem(year - 1950);
		} else {
			mWvYear.setVisibility(View.GONE);
		}

		if (month != 0) {
			nwAdapterMonth.setData(1, 12, "%02d");
			nwAdapterMonth.setLabel("月");
			mWvMonth.setViewAdapter(nwAdapterMonth);
			mWvMonth.addScrollingListener(scrollListener);
			mWvMonth.setCurrentItem(month - 1);
		} else {
			mWvMonth.setVisibility(View.GONE);
		}

		if (day != 0) {
			initDay(year, month);
			mWvDay.setCurrentItem(day - 1);
		} else {
			mWvDay.setVisibility(View.GONE);
		}
		
		nwAdapterHour.setData(0, 23, "%02d");
		nwAdapterHour.setLabel("时");
		mWvHour.setViewAdapter(nwAdapterHour);
		mWvHour.setCurrentItem(hour);
		mWvHour.setVisibility(View.VISIBLE);
		
		nwAdapterMinute.setData(0, 59, "%02d");
		nwAdapterMinute.setLabel("分");
		mWvMinute.setViewAdapter(nwAdapterMinute);
		mWvMinute.setCurrentItem(minute);
		mWvMinute.setVisibility(View.VISIBLE);

		// The time wheels show, so getDateTime gives the time too, also after a date-only init.
		mIsDate = false;

	}

	/**
	 * Shared by the year and month wheels: once either settles, the day wheel is rebuilt for the
	 * chosen year and month and jumps back to day 1, even if the old day still exists.
	 */
	private OnWheelScrollListener scrollListener = new OnWheelScrollListener() {

		@Override
		public void onScrollingStarted(WheelView wheel) {
		}

		@Override
		public void onScrollingFinished(WheelView wheel) {
			int year = mWvYear.getCurrentItem() + 1950;// 年
			int month = mWvMonth.getCurrentItem() + 1;// 月
			initDay(year, month);
		}
	};

	private void initDay(int year, int month) {
		// Rebuilds the day range from 1 to the month's length, e.g. 1 to 30 for April.
		nwAdapterDay.setData(1, getDay(year, month), "%02d");
		nwAdapterDay.setLabel("日");
		mWvDay.setViewAdapter(nwAdapterDay);
		mWvDay.setCurrentItem(0);
	}

	private int getDay(int year, int month) {
		int day = 30;
		boolean leapYear = false;
		// Any year divisible by 4 counts as a leap year; within the 1950 to 2050 wheel range this
		// matches the calendar, since 2000 is a leap year.
		switch (year % 4) {
			case 0:
				leapYear = true;
				break;
			default:
				leapYear = false;
				break;
		}
		switch (month) {
			case 1:
			case 3:
			case 5:
			case 7:
			case 8:
			case 10:
			case 12:
				day = 31;
				break;
			case 2:
				day = leapYear ? 29 : 28;
				break;
			// Covers months 4, 6, 9 and 11, and also any other value such as month 0, which yields
			// 30.
			default:
				day = 30;
				break;
		}
		return day;
	}

}
