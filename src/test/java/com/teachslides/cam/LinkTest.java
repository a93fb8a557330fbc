package com.teachslides.cam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pc.StandInPc;

@RunWith(RobolectricTestRunner.class)
public class LinkTest extends AppHarness {
    @Test
    public void pairsByCode() throws Exception {
        paired();
        JSONObject hello = new JSONObject(pc.await("hello", 1000));
        assertEquals("123456", hello.getString("pin"));
        assertTrue(hello.getBoolean("mic"));
        JSONArray cams = hello.getJSONArray("cams");
        assertEquals(cams.toString(), activity.control.cameraList.invoke().toString());
        assertEquals("back", cams.getJSONObject(0).getString("facing"));
        assertEquals("front", cams.getJSONObject(1).getString("facing"));
        assertEquals(1920, cams.getJSONObject(0).getJSONArray("modes").getJSONObject(0).getInt("w"));
        assertEquals("Connected to Desk via Wi-Fi", text(R.id.status));
        assertEquals(pc.lastKey, activity.prefs.loadTarget().key);
    }

    @Test
    public void wrongPinIsDeniedAndNotRetried() throws Exception {
        pc = new StandInPc(0, "654321", "Desk", null);
        launch();
        activity.control.listener.onText(pc.url().replace("654321", "123456"));
        waitUntil(() -> activity.state.phase == 1 && activity.state.message != null);
        assertEquals("Not connected", text(R.id.status));
        assertEquals("Wrong pairing code. Scan the code on the PC again.", text(R.id.message));
        assertNull(activity.prefs.loadTarget());
        activity.control.linkThread.join(2000);
        assertFalse(activity.control.linkThread.isAlive());
        assertNotNull(pc.received.poll());
        assertNull(pc.received.poll());
    }

    @Test
    public void connectsAgainWithTheSavedKey() throws Exception {
        paired();
        String key = pc.lastKey;
        activity.control.disconnect();
        waitUntil(() -> activity.state.phase == 1);
        pc.received.clear();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.connect).getVisibility());
        activity.findViewById(R.id.connect).performClick();
        waitUntil(() -> activity.state.phase == 3);
        JSONObject hello = new JSONObject(pc.await("hello", 1000));
        assertEquals(key, hello.getString("key"));
        assertFalse(hello.has("pin"));
    }

    @Test
    public void retriesUntilThePcIsReachable() throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        launch();
        activity.control.listener.onText("teachslides://pair?h=127.0.0.1&p=" + port + "&pin=123456&n=Desk");
        waitUntil(() -> activity.state.phase == 4);
        assertEquals("Looking for Desk…", text(R.id.status));
        pc = new StandInPc(port, "123456", "Desk", null);
        waitUntil(() -> activity.state.phase == 3);
    }

    @Test
    public void byeDropsTheLinkWithoutRetry() throws Exception {
        paired();
        pc.received.clear();
        pc.send("{\"t\":\"bye\"}");
        waitUntil(() -> activity.state.phase == 1);
        assertEquals("TeachSlides disconnected this phone. Tap Connect to use it again.", text(R.id.message));
        activity.control.linkThread.join(2000);
        assertNull(pc.await("hello", 500));
    }

    @Test
    public void routeChoicesAreSavedAndReconnect() throws Exception {
        paired();
        pc.received.clear();
        pc.send("{\"t\":\"route\",\"via\":\"wifi\"}");
        assertNotNull(pc.await("hello", 5000));
        assertEquals("wifi", activity.prefs.route());
        activity.findViewById(R.id.route_usb).performClick();
        assertEquals("usb", activity.prefs.route());
        String cable = "Plug in the USB cable and turn on USB tethering, or choose Wi-Fi.";
        waitUntil(() -> cable.equals(activity.state.message));
        assertEquals(cable, text(R.id.message));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.cable_hint).getVisibility());
    }

    @Test
    public void beaconWithTheKeysTokenAddsItsHostAndWakesTheLink() throws Exception {
        paired();
        String token = StandInPc.token(pc.lastKey);
        pc.close();
        waitUntil(() -> activity.state.phase == 4);
        activity.control.hosts = new ArrayList<>();
        StandInPc.sendBeacon("0badc0de");
        Thread.sleep(300);
        assertTrue(activity.control.hosts.isEmpty());
        StandInPc.sendBeacon(token);
        waitUntil(() -> activity.control.hosts.contains("127.0.0.1"));
        pc = new StandInPc(activity.control.target.port, "123456", "Desk", null);
        pc.issuedKeys.add(activity.control.target.key);
        waitUntil(() -> activity.state.phase == 3);
    }

    @Test
    public void badPairingUrlsAreIgnored() throws Exception {
        launch();
        List<String> bad = List.of("", "hello", "teachslides://pair?h=127.0.0.1&p=47900",
                "teachslides://pair?h=127.0.0.1&p=99999&pin=123456", "teachslides://pair?h=127.0.0.1&p=47900&pin=12345",
                "ftp://pair?h=127.0.0.1&p=47900&pin=123456", "teachslides://pair?h=pc.local&p=47900&pin=123456");
        for (String url : bad) activity.control.listener.onText(url);
        waitUntil(() -> true);
        assertNull(activity.control.target);
        assertNull(activity.control.linkThread);
        assertEquals("Not connected", text(R.id.status));
    }
}
