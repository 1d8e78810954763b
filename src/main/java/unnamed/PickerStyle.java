package unnamed;

/**
 * Which wheels a WheelPickerView shows.
 */
public enum PickerStyle {
    YEAR_MONTH_DAY
}
