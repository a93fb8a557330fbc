/*
 * Static helpers for the capture code that share no state. One picks an H.264 encoder from the
 * platform codec list. Two turn either a JSON config or a scanned http or teachslides URL into a
 * PcTarget. The rest cover small int, list and range conversions.
 */
package app.camera;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.net.Uri;
import android.os.Build;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;

import kotlin.ranges.IntRange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Small static helpers shared across the capture classes. */
public abstract class CaptureUtils {

    /**
     * Returns the first H.264 encoder that is not software-only, else the first H.264 encoder found,
     * else null.
     */
    public static MediaCodecInfo findAvcEncoder() {
        List<MediaCodecInfo> encoders = new ArrayList<>();
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            // Decoders are skipped; the break keeps a codec from being added twice if it lists the
            // AVC type more than once, matched case-insensitively.
            if (!info.isEncoder()) continue;
            for (String type : info.getSupportedTypes()) {
                if (type != null && type.equalsIgnoreCase("video/avc")) {
                    encoders.add(info);
                    break;
                }
            }
        }
        for (MediaCodecInfo c : encoders) {
            boolean softwareOnly;
            // isSoftwareOnly exists only from Android Q, so older versions judge software codecs
            // by their name prefix.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                softwareOnly = c.isSoftwareOnly();
            } else {
                String n = c.getName();
                softwareOnly = n.startsWith("OMX.google.") || n.startsWith("c2.android.");
            }
            if (!softwareOnly) return c;
        }
        // Reached when every candidate is software-only: the first one in codec-list order is
        // returned, or null if there was none.
        return encoders.isEmpty() ? null : encoders.get(0);
    }

    public static int clamp(int v, int lo, int hi) {
        // Examples: clamp(5, 0, 3) gives 3, clamp(-2, 0, 3) gives 0, and clamp(1, 4, 2) throws
        // because the range is empty.
        if (lo > hi) {
            throw new IllegalArgumentException("Cannot coerce value to an empty range: maximum " + hi
                    + " is less than minimum " + lo + ".");
        }
        return Math.max(lo, Math.min(hi, v));
    }

    /** Builds a {@link PcTarget} from a JSON config; an empty "key" becomes null. */
    public static PcTarget parseConfig(JSONObject obj) throws JSONException {
        // "hosts" and "port" are required and throw JSONException when absent; a missing "key"
        // reads as an empty string and so also becomes null, and the pin is always null here.
        JSONArray arr = obj.getJSONArray("hosts");
        String name = obj.optString("name", "TeachSlides");
        List<String> hosts = new ArrayList<>(arr.length());
        for (int i = 0; i < arr.length(); i++) hosts.add(arr.getString(i));
        int port = obj.getInt("port");
        String key = obj.optString("key");
        return new PcTarget(name, hosts, port, key.length() == 0 ? null : key, null);
    }

    /** Parse a {@code http} or {@code teachslides} URL's query into a {@link PcTarget}, or null. */
    public static PcTarget parseUrl(String text) {
        // Trims both whitespace and space characters before parsing.
        int start = 0;
        // For example, a no-break space is a space character but not whitespace, so both tests are
        // needed; empty or all-blank text leaves an empty substring to parse.
        int end = text.length() - 1;
        while (start <= end && (Character.isWhitespace(text.charAt(start)) || Character.isSpaceChar(text.charAt(start)))) start++;
        while (end >= start && (Character.isWhitespace(text.charAt(end)) || Character.isSpaceChar(text.charAt(end)))) end--;
        Uri u;
        try {
            u = Uri.parse(text.substring(start, end + 1));
        } catch (Throwable e) {
            u = null;
        }
        if (u == null) return null;
        // The scheme is compared case-sensitively, and anything other than these two returns null.
        if (!Objects.equals(u.getScheme(), "http") && !Objects.equals(u.getScheme(), "teachslides")) return null;

        String hosts = u.getQueryParameter("h");
        if (hosts == null) hosts = "";
        // The -1 limit keeps empty entries such as a trailing comma's, which then fail the address
        // pattern; matching hosts keep their order.
        var hostList = hosts.split(",", -1);
        var addressesRegex = PcTarget.ipv4Pattern;
        var addresses = new ArrayList<String>();
        for (var host : hostList) {
            if (addressesRegex.matches(host)) {
                addresses.add(host);
            }
        }

        String portText = u.getQueryParameter("p");
        // A missing or non-numeric p returns null; for example, "8080" parses to 8080.
        if (portText == null) return null;
        Integer port;
        try {
            port = Integer.parseInt(portText);
        } catch (NumberFormatException e) {
            port = null;
        }
        if (port == null) return null;

        var pin = u.getQueryParameter("pin");
        if (pin == null) return null;
        // Needs at least one matching host and a port in 1..65535.
        if (addresses.isEmpty() || !(port >= 1 && port < 0x10000)) return null;
        // The pin must be exactly six digits: "123456" passes, "12345" and "1234567" fail.
        var pinRegex = Pattern.compile("^\\d{6}$");
        if (!pinRegex.matcher(pin).matches()) return null;

        String name = u.getQueryParameter("n");
        if (name == null) name = "TeachSlides";
        // The result carries the pin and a null key, the reverse of parseConfig.
        return new PcTarget(name, addresses, port, null, pin);
    }

    /** Returns an immutable list holding only {@code item}. */
    public static <T> List<T> singletonList(T item) {
        return Collections.singletonList(item);
    }

    /** Returns the range from {@code start} up to, but not including, {@code end}. */
    public static IntRange toRange(int start, int end) {
        // end is exclusive, and end - 1 would overflow for Integer.MIN_VALUE, so that case returns
        // the empty range instead. For example, toRange(2, 5) is 2..4, and toRange(3, 3) is 3..2,
        // which is empty.
        if (end <= Integer.MIN_VALUE) return IntRange.Companion.getEMPTY();
        return new IntRange(start, end - 1);
    }
}
