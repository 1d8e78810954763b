package unnamed;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.net.InetAddress;
import java.util.Locale;

/**
 * Country of the client's address. The only address asked about is the device's own (as
 * DomainResolver or the API server saw it), so the answer is the country of the mobile network the
 * device is attached to, else that of its SIM, as an upper-case ISO code. Null for a loopback or
 * private address, for anything that is not an IP literal, and when neither country is known.
 */
public class IpLocator {
    private static final IpLocator instance = new IpLocator();

    public static IpLocator getInstance() {
        return instance;
    }

    public String getCountryCode(String ip) {
        if (ip == null || !ip.matches("[0-9a-fA-F:.]+")) {
            return null;
        }
        try {
            InetAddress address = InetAddress.getByName(ip);
            if (address.isLoopbackAddress() || address.isSiteLocalAddress() || address.isLinkLocalAddress()
                    || address.isAnyLocalAddress()) {
                return null;
            }
        } catch (Exception e) {
            return null;
        }
        TelephonyManager telephony = (TelephonyManager) AppHelper.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony == null) {
            return null;
        }
        String country = telephony.getNetworkCountryIso();
        if (TextUtils.isEmpty(country)) {
            country = telephony.getSimCountryIso();
        }
        return TextUtils.isEmpty(country) ? null : country.toUpperCase(Locale.ROOT);
    }
}
