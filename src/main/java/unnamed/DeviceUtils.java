package unnamed;

import android.content.Context;
import android.os.Build;
import android.os.UserManager;

/**
 * Direct-boot facts of this device.
 */
public final class DeviceUtils {
    private DeviceUtils() {
    }

    /**
     * Device-protected storage exists from Android 7.0 (API 24).
     */
    public static boolean isDirectBootSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    /**
     * Whether credential-protected storage can be read: always before direct boot existed.
     */
    public static boolean isUserUnlocked(Context context) {
        if (!isDirectBootSupported()) {
            return true;
        }
        UserManager userManager = context.getSystemService(UserManager.class);
        return userManager == null || userManager.isUserUnlocked();
    }
}
