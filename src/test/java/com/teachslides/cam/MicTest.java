package com.teachslides.cam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.view.View;

import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;

@RunWith(RobolectricTestRunner.class)
public class MicTest extends AppHarness {
    static final String MIC = "android.permission.RECORD_AUDIO";
    AudioRecord recorder;

    /** A microphone that another app holds: the recorder never initialises. */
    @Implements(AudioRecord.class)
    public static class BusyMicrophone {
        @Implementation
        protected int getState() {
            return AudioRecord.STATE_UNINITIALIZED;
        }
    }

    /** Gives samples of 7 at about the microphone's real pace; a source that throws can't be read. */
    void microphone(boolean readable) {
        ShadowAudioRecord.setSourceProvider(record -> {
            recorder = record;
            return new ShadowAudioRecord.AudioRecordSource() {
                @Override
                public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                    if (!readable) throw new IllegalStateException("the recorder broke");
                    try {
                        Thread.sleep(size / 96);
                    } catch (InterruptedException e) {
                        return 0;
                    }
                    Arrays.fill(data, offset, offset + size, (byte) 7);
                    return size;
                }
            };
        });
    }

    @After
    public void clearSource() {
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void micStreamsRecordedSamplesUntilMicstop() throws Exception {
        microphone(true);
        paired(MIC);
        pc.send("{\"t\":\"mic\",\"sid\":\"m1\"}");
        JSONObject header = awaitLine("audio");
        assertEquals(48000, header.getInt("rate"));
        assertEquals(1, header.getInt("ch"));
        assertEquals("m1", header.getString("sid"));
        waitUntil(() -> pc.bytes("audio", "m1") >= 3840);
        assertEquals(5, recorder.getAudioSource());
        assertEquals(48000, recorder.getSampleRate());
        assertEquals(1, recorder.getChannelCount());
        assertEquals(AudioFormat.ENCODING_PCM_16BIT, recorder.getAudioFormat());
        assertEquals("Microphone on", text(R.id.live_info));
        byte[] saved = Files.readAllBytes(pc.saveDir.resolve("audio-m1.pcm"));
        assertEquals(7, saved[saved.length - 1]);

        pc.send("{\"t\":\"micstop\",\"sid\":\"other\"}");
        Thread.sleep(300);
        waitUntil(() -> true);
        assertEquals("m1", activity.audioSession.sid);
        Socket first = activity.audioSession.socket;
        pc.send("{\"t\":\"mic\",\"sid\":\"m2\"}");
        waitUntil(() -> activity.audioSession != null && activity.audioSession.sid.equals("m2")
                && activity.audioSession.socket != null && first.isClosed());
        waitUntil(() -> pc.bytes("audio", "m2") > 0);
        Thread thread = activity.mic.thread;
        Socket socket = activity.audioSession.socket;
        pc.send("{\"t\":\"micstop\",\"sid\":\"m2\"}");
        waitUntil(() -> activity.audioSession == null && socket.isClosed());
        thread.join(2000);
        assertFalse(thread.isAlive());
        assertEquals(View.GONE, activity.findViewById(R.id.live_info).getVisibility());
    }

    @Test
    public void micWithoutPermissionAsksForIt() throws Exception {
        paired();
        pc.send("{\"t\":\"mic\",\"sid\":\"m1\"}");
        assertEquals("Allow the microphone in LessonBoard Lens on the phone, then pick it again.",
                awaitLine("error").getString("msg"));
        assertEquals(MIC, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    @Test
    public void refusedAudioConnectionClearsTheMicrophone() throws Exception {
        paired(MIC);
        pc.stopListening();
        pc.send("{\"t\":\"mic\",\"sid\":\"m1\"}");
        JSONObject error = awaitLine("error");
        assertEquals("m1", error.getString("sid"));
        assertEquals("The phone couldn't send its sound to LessonBoard.", error.getString("msg"));
        waitUntil(() -> activity.audioSession == null);
    }

    @Test
    public void unreadableRecorderReportsAndStops() throws Exception {
        microphone(false);
        paired(MIC);
        pc.send("{\"t\":\"mic\",\"sid\":\"m1\"}");
        JSONObject error = awaitLine("error");
        assertEquals("m1", error.getString("sid"));
        assertEquals("The connection to TeachSlides dropped.", error.getString("msg"));
        waitUntil(() -> activity.audioSession == null);
    }

    @Test
    @Config(shadows = BusyMicrophone.class)
    public void busyRecorderReportsAndStops() throws Exception {
        paired(MIC);
        pc.send("{\"t\":\"mic\",\"sid\":\"m1\"}");
        JSONObject error = awaitLine("error");
        assertEquals("The phone's microphone is busy or not allowed.", error.getString("msg"));
        waitUntil(() -> activity.audioSession == null);
        assertFalse(activity.mic.running);
    }
}
