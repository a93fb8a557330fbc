package app.settings;

import android.content.Context;
import android.content.SharedPreferences;

import app.camera.CaptureUtils;
import app.camera.PcTarget;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/** The phone's saved settings: its device id, the chosen route and the paired PC. */
public final class SettingsStore {
    public final SharedPreferences prefs;
    /** A random id made on first use and kept. */
    public final String deviceId;

    public SettingsStore(Context context) {
        prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        String id = prefs.getString("deviceId", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("deviceId", id).apply();
        }
        deviceId = id;
    }

    /** "auto", "wifi" or "usb". */
    public String route() {
        return prefs.getString("route", "auto");
    }

    public void saveRoute(String route) {
        prefs.edit().putString("route", route).apply();
    }

    /** The paired PC, or null when there is none or it can't be read. */
    public PcTarget loadTarget() {
        String json = prefs.getString("target", null);
        if (json == null) return null;
        try {
            return CaptureUtils.parseConfig(new JSONObject(json));
        } catch (Exception e) {
            return null;
        }
    }

    /** Saves the paired PC's name, hosts, port and key; null forgets the pairing. */
    public void saveTarget(PcTarget target) {
        if (target == null) {
            prefs.edit().remove("target").apply();
            return;
        }
        try {
            JSONObject json = new JSONObject().put("name", target.name).put("hosts", new JSONArray(target.hosts))
                    .put("port", target.port).put("key", target.key == null ? "" : target.key);
            prefs.edit().putString("target", json.toString()).apply();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
