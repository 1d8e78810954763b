package unnamed;

import com.drarobex.main.dataPickup.widget.DateScrollerDialog;

/**
 * Receives the range confirmed in a DateScrollerDialog, as epoch milliseconds.
 */
public interface OnDateSelectedListener {
    void onDateSelected(DateScrollerDialog dialog, long startTime, long endTime);
}
