package app.camera;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

public abstract class NetworkUtils {
    // Names of USB tethering interfaces
    public static final kotlin.text.Regex ifaceNamePattern = new kotlin.text.Regex("^(rndis|usb|ncm)\\d*");

    // True when the host resolves to an IPv4 address in the subnet of an active tethering interface.
    public static boolean isOnLocalSubnet(String host) {
        Inet4Address address;
        try {
            InetAddress byName = InetAddress.getByName(host);
            address = byName instanceof Inet4Address ? (Inet4Address) byName : null;
        } catch (Throwable e) {
            address = null;
        }
        if (address == null) {
            return false;
        }
        List list = listLocalInterfaces();
        for (Object item : list) {
            kotlin.Pair pair = (kotlin.Pair) item;
            Inet4Address local = (Inet4Address) pair.getFirst();
            int prefixLength = ((Number) pair.getSecond()).intValue();
            int mask = prefixLength <= 0 ? 0 : -1 << (32 - prefixLength);
            if ((toInt(local) & mask) == (mask & toInt(address))) {
                return true;
            }
        }
        return false;
    }

    // IPv4 addresses with their prefix lengths of all up tethering interfaces; empty on any failure.
    public static List listLocalInterfaces() {
        try {
            Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
            List<NetworkInterface> interfaces = Collections.list(networkInterfaces);
            ArrayList<NetworkInterface> tethered = new ArrayList<>();
            for (NetworkInterface iface : interfaces) {
                if (iface.isUp()) {
                    String name = iface.getName();
                    if (name != null && ifaceNamePattern.toPattern().matcher(name).find()) {
                        tethered.add(iface);
                    }
                }
            }
            ArrayList result = new ArrayList<>();
            for (NetworkInterface networkInterface : tethered) {
                List<InterfaceAddress> interfaceAddresses = networkInterface.getInterfaceAddresses();
                ArrayList pairs = new ArrayList<>();
                for (InterfaceAddress interfaceAddress : interfaceAddresses) {
                    InetAddress address = interfaceAddress.getAddress();
                    Inet4Address inet4Address = address instanceof Inet4Address ? (Inet4Address) address : null;
                    if (inet4Address != null) {
                        Integer prefixLength = (int) interfaceAddress.getNetworkPrefixLength();
                        pairs.add(new kotlin.Pair(inet4Address, prefixLength));
                    }
                }
                result.addAll(pairs);
            }
            return result;
        } catch (Throwable th) {
            return Collections.emptyList();
        }
    }

    // Packs the address bytes big-endian into an int.
    public static int toInt(Inet4Address address) {
        byte[] bytes = address.getAddress();
        int length = bytes.length;
        int value = 0;
        for (int index = 0; index < length; index++) {
            value = value << 8 | bytes[index] & 0xff;
        }
        return value;
    }
}
