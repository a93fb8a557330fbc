package app.camera;

import android.widget.SeekBar;

import com.teachslides.cam.MainActivity;

public final class ExposureSeekListener implements SeekBar.OnSeekBarChangeListener {
    public final MainActivity activity;

    public ExposureSeekListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override // android.widget.SeekBar.OnSeekBarChangeListener
    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
        MainActivity mainActivity = this.activity;
        CameraCaps cameraCaps = mainActivity.cameraCaps;
        if (cameraCaps == null) {
            return;
        }
        if (fromUser) {
            mainActivity.applyControls(new ProgressMapper(cameraCaps, progress));
        }
    }

    @Override // android.widget.SeekBar.OnSeekBarChangeListener
    public final void onStartTrackingTouch(SeekBar bar) {
    }

    @Override // android.widget.SeekBar.OnSeekBarChangeListener
    public final void onStopTrackingTouch(SeekBar bar) {
    }
}
