package unnamed;

/**
 * Settings of one DateScrollerDialog, filled by its Builder: the selectable bounds, the range shown
 * first, the wheel style and the listener told of the choice.
 */
public class PickerConfig {
    public PickerStyle style = PickerStyle.YEAR_MONTH_DAY;
    public DateBound minTime;
    public DateBound maxTime;
    public DateBound rangeStart;
    public DateBound rangeEnd;
    public OnDateSelectedListener listener;
}
