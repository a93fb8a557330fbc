package com.teachslides.cam;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

/**
 * Runs the app in its host, Robolectric, and hands it a pairing URL the way its scanner does
 * (ControlMessageHandler.onText), then idles the main looper and prints the status line whenever
 * it changes, until the link ends (the PC says bye or denies the phone). Not part of the default
 * test run: see the README's "Run" section.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {
    @Test
    public void run() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.RECORD_AUDIO");
        // The microphone gives silence at its real pace: 48 kHz, 16-bit mono is 96 bytes a millisecond.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                try {
                    Thread.sleep(size / 96);
                } catch (InterruptedException e) {
                    return 0;
                }
                return size;
            }
        });
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.control.listener.onText(System.getProperty("pairing.url", ""));
        String shown = null;
        boolean linked = false;
        while (!(linked && activity.state.phase == 1)) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            linked |= activity.state.phase != 1;
            TextView message = activity.findViewById(R.id.message);
            TextView live = activity.findViewById(R.id.live_info);
            String now = ((TextView) activity.findViewById(R.id.status)).getText() + " | " + message.getText()
                    + " | " + live.getText();
            if (!now.equals(shown)) System.out.println("[phone] " + (shown = now));
            if (!linked && activity.control.linkThread == null) {
                System.out.println("[phone] the pairing URL was not accepted");
                return;
            }
        }
    }
}
