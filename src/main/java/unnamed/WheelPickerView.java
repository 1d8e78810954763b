package unnamed;

import android.view.View;
import android.widget.NumberPicker;

import com.abglvcha.main.R;

import java.util.Calendar;

/**
 * The wheels of a date range picker, bound inside a timepicker_layout view: year, month and day
 * for the start and for the end. Each wheel is a NumberPicker that scrolls through its values and
 * holds the selected one. Years run from config.minTime to config.maxTime; the day wheel follows
 * the length of the chosen month. The style YEAR_MONTH_DAY has no hour or minute wheels, so the
 * start is the first minute of its day.
 */
public class WheelPickerView {

    private final NumberPicker startYear;
    private final NumberPicker startMonth;
    private final NumberPicker startDay;
    private final NumberPicker endYear;
    private final NumberPicker endMonth;
    private final NumberPicker endDay;

    public WheelPickerView(View view, PickerConfig config) {
        startYear = view.findViewById(R.id.picker_start_year);
        startMonth = view.findViewById(R.id.picker_start_month);
        startDay = view.findViewById(R.id.picker_start_day);
        endYear = view.findViewById(R.id.picker_end_year);
        endMonth = view.findViewById(R.id.picker_end_month);
        endDay = view.findViewById(R.id.picker_end_day);
        bind(startYear, startMonth, startDay, config, config.rangeStart);
        bind(endYear, endMonth, endDay, config, config.rangeEnd);
    }

    private static void bind(NumberPicker year, NumberPicker month, final NumberPicker day,
                             PickerConfig config, DateBound selected) {
        year.setMinValue(config.minTime.year);
        year.setMaxValue(config.maxTime.year);
        year.setWrapSelectorWheel(false);
        month.setMinValue(1);
        month.setMaxValue(12);
        year.setValue(selected.year);
        month.setValue(selected.month);
        day.setMinValue(1);
        fitDays(year, month, day);
        day.setValue(selected.day);
        NumberPicker.OnValueChangeListener listener = (picker, oldVal, newVal) -> fitDays(year, month, day);
        year.setOnValueChangedListener(listener);
        month.setOnValueChangedListener(listener);
    }

    /**
     * Sets the day wheel's last value to the length of the chosen month; a day past it moves to
     * the month's last day.
     */
    private static void fitDays(NumberPicker year, NumberPicker month, NumberPicker day) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year.getValue(), month.getValue() - 1, 1);
        day.setMaxValue(calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
    }

    public int getStartYear() {
        return startYear.getValue();
    }

    public int getStartMonth() {
        return startMonth.getValue();
    }

    public int getStartDay() {
        return startDay.getValue();
    }

    public int getStartHour() {
        return 0;
    }

    public int getStartMinute() {
        return 0;
    }

    public int getEndYear() {
        return endYear.getValue();
    }

    public int getEndMonth() {
        return endMonth.getValue();
    }

    public int getEndDay() {
        return endDay.getValue();
    }
}
