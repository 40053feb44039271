/*
 * Clickable row that shows a date in its text child and lets the user pick it in a
 * DatePickerDialog bounded by a year range. The chosen MyDate is kept both in selected and as a
 * tag on the text view, and the tag seeds the dialog's initial date. The Listener hears when the
 * dialog opens and when a date is set.
 */
package com.ralnorel.bet;

import android.app.DatePickerDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.DatePicker;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateItem extends RelativeLayout {
	static final String LOG_TAG = DateItem.class.getSimpleName();

	public String yearFieldName = "birth_year";
	public String monthFieldName = "birth_month";
	public String dayFieldName = "birth_day";

	/**
	 * Month is zero-based, as DatePicker reports it; getMonth converts it to 1-based, so January
	 * is stored as 0 and returned as 1, while toString prints the raw zero-based value.
	 */
	public static class MyDate {
		final int year;
		final int month;
		final int day;

		MyDate(int year, int month, int day) {
			this.year = year;
			this.month = month;
			this.day = day;
		}

		public int getMonth() {
			return month + 1;
		}

		Date getDate() {
			// The deprecated Date constructor takes years since 1900, hence the subtraction.
			return new Date(year - 1900, month, day);
		}

		@Override
		public String toString() {
			return String.format("%d %d %d", year, month, day);
		}
	}

	interface Listener {
		void onShowDialog(DateItem item);
		void onSelected(MyDate date);
	}

	private Listener listener;
	private MyDate selected;
	private int minYear;
	private int maxYear;

	public DateItem(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize();
	}

	public DateItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}

	public DateItem(Context context) {
		super(context);
		initialize();
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	public MyDate getSelected() {
		return selected;
	}

	void initialize() {

	}

	/**
	 * Both bounds are years since 1900: showDialog passes them to the Date constructor directly
	 * and adds 1900 for the default date. Call this before the dialog opens.
	 */
	public void setYearsRange(int min, int max) {
		minYear = min;
		maxYear = max;
	}

	void updateDate(MyDate date) {
		if (date == null)
			date = new MyDate(1900 + maxYear, 0, 0);
		SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd");
		getText().setText(df.format(new Date(date.year - 1900, date.month, date.day)));
		getText().setTag(R.string.VALUE_TAG, date);
		selected = date;
	}

	void showDialog() {
		if (listener != null)
			listener.onShowDialog(this);
		MyDate def = new MyDate(1900 + maxYear, 0, 0);
		if (getText().getTag(R.string.VALUE_TAG) != null)
			def = (MyDate)getText().getTag(R.string.VALUE_TAG);

		DatePickerDialog dlg = new DatePickerDialog(getContext(), android.R.style.Theme_Holo_Light_Dialog_NoActionBar, new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker datePicker, int year, int month, int day) {
				MyDate date = new MyDate(year, month, day);
				updateDate(date);
				selected = date;
				if (listener != null)
					listener.onSelected(selected);
			}
		}, def.year, def.month, def.day);
		DatePicker picker = dlg.getDatePicker();
		picker.setMinDate((new Date(minYear, 0, 0)).getTime());
		// For maxYear 100, the latest pickable date is 31 December 2000.
		picker.setMaxDate((new Date(maxYear, 11, 31)).getTime());
		picker.updateDate(def.year, def.month, def.day);
		dlg.setCanceledOnTouchOutside(true);
		dlg.show();
	}

	TextView getText() {
		return (TextView)findViewById(R.id.text);
	}

	@Override
	protected void onFinishInflate() {
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog();
			}
		});
		super.onFinishInflate();
	}
}
