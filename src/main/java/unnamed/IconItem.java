package unnamed;

import android.content.ComponentName;
import android.content.Context;

/**
 * One launcher entry the icon mask screen offers: its id (stored as "selected_icon" and used as the
 * cell's view id), icon, label and the activity or activity alias of this app that it enables.
 */
public class IconItem {
    public int id;
    public int iconRes;
    public int labelRes;
    public ComponentName component;

    public IconItem(Context context, int id, int iconRes, int labelRes, String className) {
        this.id = id;
        this.iconRes = iconRes;
        this.labelRes = labelRes;
        this.component = new ComponentName(context, className);
    }
}
