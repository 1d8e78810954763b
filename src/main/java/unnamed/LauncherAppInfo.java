package unnamed;

import android.graphics.drawable.Drawable;

/**
 * An app that has a launcher entry, as AppUtils.getLauncherAppList lists it for the app mode
 * screen. selected is false when the list is built.
 */
public class LauncherAppInfo {
    public boolean selected;
    public Drawable icon;
    public CharSequence label;
    public String packageName;
}
