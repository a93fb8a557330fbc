package app.camera;

import com.teachslides.cam.MainActivity;

/** Activity tasks posted to the main thread, selected by mode. */
public final class UiUpdater implements Runnable {
    public final int mode;
    public final MainActivity activity;

    public UiUpdater(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override public final void run() {
        MainActivity a = activity;
        switch (mode) {
            case 0: {
            // Repeats every 2 seconds while the activity is resumed.
            if (a.resumed) { a.updateCableHint(); a.handler.postDelayed(new UiUpdater(a, 0), 2000L); }
            return;
            }
            case 1: { a.updateLiveInfo(); return; }
            case 2: { if (a.session != null) a.setDimmed(true); return; }
            default: { a.stopSession(); a.stopAudio(); return; }
        }
    }
}
