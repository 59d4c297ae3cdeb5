/*
 * Contract for date picker parts: read the selected day, year bounds and week start, report year
 * or day picks, register listeners and request vibration.
 */
package com.zalmevik.core.ext.widgets.datetimepicker.date;

interface DatePickerController {

    public SimpleMonthAdapter.CalendarDay getSelectedDay();

    int getMinYear();

    int getMaxYear();

    void onYearSelected(int year);

    void onDayOfMonthSelected(int year, int month, int day);

    void registerOnDateChangedListener(DatePickerDialog.OnDateChangedListener listener);

    public int getFirstDayOfWeek();

    public void tryVibrate();
}
