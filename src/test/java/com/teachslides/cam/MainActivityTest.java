package com.teachslides.cam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsOnTheIdleScreen() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Not connected", ((TextView) activity.findViewById(R.id.status)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.scan).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.route_picker).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.cancel).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.stream_controls).getVisibility());

        // Not connected, a route choice is only saved.
        activity.findViewById(R.id.route_usb).performClick();
        assertEquals("usb", activity.prefs.route());
        assertNull(activity.control.linkThread);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.cable_hint).getVisibility());
    }
}
