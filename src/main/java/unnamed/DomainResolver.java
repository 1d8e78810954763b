package unnamed;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

public class DomainResolver {
    /**
     * The device's own public IPv4 address when one of its interfaces has one (no NAT between it
     * and the internet); null otherwise, and then the address the API server saw is used.
     */
    public static String getClientIp() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!networkInterface.isUp() || networkInterface.isLoopback()) {
                    continue;
                }
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (address instanceof Inet4Address && !address.isSiteLocalAddress()
                            && !address.isLinkLocalAddress() && !address.isLoopbackAddress()
                            && !address.isAnyLocalAddress()) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            Logger.error(e);
        }
        return null;
    }
}
