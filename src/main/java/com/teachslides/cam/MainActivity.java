package com.teachslides.cam;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.view.TextureView;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import app.camera.ActionTask;
import app.camera.CameraCaps;
import app.camera.CameraCommands;
import app.camera.CameraRig;
import app.camera.CameraSession;
import app.camera.ClickHandler;
import app.camera.ConnectionState;
import app.camera.ControlChannel;
import app.camera.ControlClick;
import app.camera.ControlMessageHandler;
import app.camera.ControlValues;
import app.camera.DisplayChangeListener;
import app.camera.MicLink;
import app.camera.MicThreadHolder;
import app.camera.NetworkUtils;
import app.camera.PcTarget;
import app.camera.PreviewSurfaceListener;
import app.camera.QualityListener;
import app.camera.ReleaseTask;
import app.camera.RetryTask;
import app.camera.StartCommand;
import app.camera.Stream;
import app.camera.SystemBars;
import app.camera.UiUpdater;
import app.camera.VideoSpec;
import app.camera.WorkerTask;
import app.camera.ExposureSeekListener;
import app.settings.SettingsStore;

import java.net.Socket;
import java.util.LinkedHashSet;
import java.util.Set;

import kotlin.jvm.functions.Function1;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The app's one screen: it creates the link, camera rig and microphone, and draws their state. */
public class MainActivity extends Activity {
    /** Request code of the camera permission. */
    public static final int CAMERA_REQUEST_CODE = 1;
    /** Request code of the microphone permission. */
    public static final int MIC_REQUEST_CODE = 2;
    private static final float[] ZOOM_RATIOS = {1f, 2f, 4f};
    private static final String[] ROUTES = {"auto", "wifi", "usb"};

    public Handler handler;
    public SettingsStore prefs;
    public ControlChannel control;
    public CameraSession cameras;
    public CameraRig rig;
    public MicThreadHolder mic;
    public ConnectionState state = new ConnectionState(1, null, null, false);
    /** The running video stream, its camera's caps once known, and the running microphone link. */
    public Stream session;
    public CameraCaps cameraCaps;
    public MicLink audioSession;
    public boolean scanning;
    public boolean resumed;
    /** What to do once the asked permission is granted ("scan" or "mic"). */
    public String pendingPermissionAction;
    /** Dims the screen 30 s after a start while the session runs. */
    public Runnable startTimeout;
    public View qualityCard;
    public DisplayChangeListener displayListener;
    public TextView statusView;
    public TextView messageView;
    public TextView liveInfoView;
    public View cableHint;
    public View scanButton;
    public View connectButton;
    public View cancelButton;
    public View routePicker;
    public View streamControls;
    public Button torchButton;
    public Button lockButton;
    public final Button[] routeButtons = new Button[3];
    public final Button[] zoomButtons = new Button[3];
    public SeekBar exposureBar;
    public LinearLayout qualitySizes;
    public LinearLayout qualityRates;
    public View dimOverlay;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        SystemBars.enableEdgeToEdge(getWindow());
        if (getWindow().getInsetsController() != null) {
            SystemBars.setTransientBarsBehavior(getWindow().getInsetsController());
        }
        handler = new Handler(Looper.getMainLooper());
        prefs = new SettingsStore(this);
        cameras = new CameraSession(this);
        rig = new CameraRig(cameras);
        mic = new MicThreadHolder(new CameraCommands(this, 8));
        control = new ControlChannel(prefs, Build.MODEL, new CameraCommands(this, 8), new ControlMessageHandler(this));
        startTimeout = new UiUpdater(this, 2);

        statusView = findViewById(R.id.status);
        messageView = findViewById(R.id.message);
        liveInfoView = findViewById(R.id.live_info);
        cableHint = findViewById(R.id.cable_hint);
        scanButton = findViewById(R.id.scan);
        connectButton = findViewById(R.id.connect);
        cancelButton = findViewById(R.id.cancel);
        routePicker = findViewById(R.id.route_picker);
        streamControls = findViewById(R.id.stream_controls);
        torchButton = findViewById(R.id.torch);
        lockButton = findViewById(R.id.lock);
        exposureBar = findViewById(R.id.exposure);
        qualityCard = findViewById(R.id.quality_card);
        qualitySizes = findViewById(R.id.quality_sizes);
        qualityRates = findViewById(R.id.quality_rates);
        dimOverlay = findViewById(R.id.dim_overlay);
        int[] routeIds = {R.id.route_auto, R.id.route_wifi, R.id.route_usb};
        CameraCommands routeChoice = new CameraCommands(this, 7);
        for (int i = 0; i < 3; i++) {
            routeButtons[i] = findViewById(routeIds[i]);
            routeButtons[i].setOnClickListener(new ClickHandler(routeChoice, ROUTES[i]));
        }
        int[] zoomIds = {R.id.zoom_1, R.id.zoom_2, R.id.zoom_4};
        CameraCommands zoomChoice = new CameraCommands(this, 0);
        for (int i = 0; i < 3; i++) {
            zoomButtons[i] = findViewById(zoomIds[i]);
            zoomButtons[i].setOnClickListener(new ClickHandler(zoomChoice, ZOOM_RATIOS[i]));
        }
        cancelButton.setOnClickListener(new ControlClick(0, this));
        findViewById(R.id.usb_settings).setOnClickListener(new ControlClick(1, this));
        findViewById(R.id.switch_camera).setOnClickListener(new ControlClick(2, this));
        torchButton.setOnClickListener(new ControlClick(3, this));
        lockButton.setOnClickListener(new ControlClick(4, this));
        findViewById(R.id.quality).setOnClickListener(new ControlClick(5, this));
        findViewById(R.id.quality_close).setOnClickListener(new ControlClick(6, this));
        findViewById(R.id.dim).setOnClickListener(new ControlClick(7, this));
        dimOverlay.setOnClickListener(new ControlClick(8, this));
        scanButton.setOnClickListener(new ControlClick(9, new CameraCommands(this, 1)));
        connectButton.setOnClickListener(new ControlClick(9, new CameraCommands(this, 3)));
        exposureBar.setOnSeekBarChangeListener(new ExposureSeekListener(this));
        ((TextureView) findViewById(R.id.preview)).setSurfaceTextureListener(new PreviewSurfaceListener(this));
        displayListener = new DisplayChangeListener(this);
        getSystemService(DisplayManager.class).registerDisplayListener(displayListener, handler);
        rig.displayRotation = getDisplayRotation();

        Thread beacon = new Thread(new WorkerTask(this, control, 0), "beacon");
        beacon.setDaemon(true);
        beacon.start();
        render();
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        handler.post(new UiUpdater(this, 0));
    }

    @Override
    protected void onPause() {
        resumed = false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        getSystemService(DisplayManager.class).unregisterDisplayListener(displayListener);
        control.disconnect();
        stopSession();
        stopAudio();
        rig.rigHandler.post(new ReleaseTask(0, rig));
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        String action = pendingPermissionAction;
        pendingPermissionAction = null;
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && "scan".equals(action)) {
            startScan();
        }
    }

    /** Connects to a PC, ending a running scan first. */
    public void connect(PcTarget target) {
        if (scanning) stopScan();
        control.connect(target);
        render();
    }

    /** Starts the camera in scan mode, asking for the camera first when it isn't allowed. */
    public void startScan() {
        if (checkSelfPermission("android.permission.CAMERA") != PackageManager.PERMISSION_GRANTED) {
            pendingPermissionAction = "scan";
            requestPermissions(new String[]{"android.permission.CAMERA"}, CAMERA_REQUEST_CODE);
            return;
        }
        scanning = true;
        String facing = cameras.idToFacing.containsKey("back") ? "back" : "front";
        rig.rigHandler.post(new ActionTask(rig, new VideoSpec(facing, 1280, 720, 30, 0, true),
                control.listener, null, 1));
        render();
    }

    public void stopScan() {
        scanning = false;
        rig.rigHandler.post(new ReleaseTask(1, rig));
        render();
    }

    /** Cancels a scan and shows the idle screen. */
    public void stopPreview() {
        if (scanning) stopScan();
        render();
    }

    /** Ends the video stream: camera and encoder stop, its socket closes. */
    public void stopSession() {
        handler.removeCallbacks(startTimeout);
        Stream stream = session;
        if (stream == null) return;
        session = null;
        cameraCaps = null;
        rig.rigHandler.post(new ReleaseTask(1, rig));
        closeSocket(stream.socket, 0);
        setDimmed(false);
        render();
    }

    /** Ends the microphone link. */
    public void stopAudio() {
        mic.running = false;
        MicLink link = audioSession;
        if (link == null) return;
        audioSession = null;
        closeSocket(link.socket, 1);
        render();
    }

    private void closeSocket(Socket socket, int mode) {
        if (socket != null) new Thread(new RetryTask(this, socket, mode), "close").start();
    }

    /** Applies a change of the camera controls to the rig and its running request. */
    public void applyControls(Function1 change) {
        new WorkerTask(change.invoke(rig.controls), rig, 6).run();
        render();
    }

    /** Redraws the screen from the link's state, the scan, the stream and the microphone. */
    public void render() {
        ConnectionState s = state;
        String pc = s.pc == null ? "the PC" : s.pc;
        String status;
        if (scanning) {
            status = "Scanning: point the camera at the code on the PC";
        } else if (s.phase == 2) {
            status = "Connecting to " + pc + "…";
        } else if (s.phase == 3) {
            status = "Connected to " + pc + (s.viaCable ? " via USB cable" : " via Wi-Fi");
        } else if (s.phase == 4) {
            status = "Looking for " + pc + "…";
        } else {
            status = "Not connected";
        }
        statusView.setText(status);
        showMessage(s.message);
        boolean idle = !scanning && s.phase == 1;
        scanButton.setVisibility(idle ? View.VISIBLE : View.GONE);
        connectButton.setVisibility(idle && prefs.loadTarget() != null ? View.VISIBLE : View.GONE);
        cancelButton.setVisibility(scanning ? View.VISIBLE : View.GONE);
        routePicker.setVisibility(scanning ? View.GONE : View.VISIBLE);
        String route = prefs.route();
        for (int i = 0; i < 3; i++) routeButtons[i].setEnabled(!ROUTES[i].equals(route));
        streamControls.setVisibility(session != null ? View.VISIBLE : View.GONE);
        if (session == null) qualityCard.setVisibility(View.GONE);
        CameraCaps caps = cameraCaps;
        ControlValues values = rig.controls;
        torchButton.setVisibility(caps != null && caps.torch ? View.VISIBLE : View.GONE);
        torchButton.setText(values.torch ? "Torch: on" : "Torch: off");
        lockButton.setText(values.locked ? "Locked" : "Lock");
        for (int i = 0; i < 3; i++) {
            zoomButtons[i].setVisibility(caps != null && ZOOM_RATIOS[i] <= caps.maxZoom ? View.VISIBLE : View.GONE);
            zoomButtons[i].setEnabled(ZOOM_RATIOS[i] != values.zoom);
        }
        exposureBar.setVisibility(caps != null && caps.evMax > caps.evMin ? View.VISIBLE : View.GONE);
        if (caps != null) {
            exposureBar.setMax(caps.evMax - caps.evMin);
            exposureBar.setProgress(values.ev - caps.evMin);
        }
        updateLiveInfo();
        updateCableHint();
    }

    /** Clears what a scan showed, back to the state's screen. */
    public void resetViews() {
        scanning = false;
        qualityCard.setVisibility(View.GONE);
        render();
    }

    /** Shows a message line; null hides it. */
    public void showMessage(String text) {
        messageView.setText(text);
        messageView.setVisibility(text == null ? View.GONE : View.VISIBLE);
    }

    public void showToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    /** Fills the quality card with the sizes and frame rates of the running camera's modes. */
    public void showQualityOptions() {
        Stream stream = session;
        if (stream == null) return;
        StartCommand request = stream.request;
        CameraCommands commands = control.cameraList;
        Set<String> sizes = new LinkedHashSet<>();
        Set<String> rates = new LinkedHashSet<>();
        sizes.add("best");
        rates.add("best");
        try {
            JSONArray cams = (JSONArray) commands.invoke();
            for (int i = 0; i < cams.length(); i++) {
                JSONObject cam = cams.getJSONObject(i);
                if (!cam.getString("facing").equals(request.facing)) continue;
                JSONArray modes = cam.getJSONArray("modes");
                for (int j = 0; j < modes.length(); j++) {
                    JSONObject mode = modes.getJSONObject(j);
                    sizes.add(mode.getInt("w") + "x" + mode.getInt("h"));
                    rates.add(String.valueOf(mode.getInt("fps")));
                }
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        fillChoices(qualitySizes, sizes, new QualityListener(commands, request, 0), request.size);
        fillChoices(qualityRates, rates, new QualityListener(commands, request, 1), request.rate);
    }

    private void fillChoices(LinearLayout row, Set<String> values, QualityListener listener, String current) {
        row.removeAllViews();
        for (String value : values) {
            Button button = new Button(this);
            button.setText(value);
            button.setEnabled(!value.equals(current));
            button.setOnClickListener(new ClickHandler(listener, value));
            row.addView(button);
        }
    }

    /** Darkens the screen (and stops drawing the preview) while the stream goes on, or undoes it. */
    public void setDimmed(boolean dim) {
        rig.showPreview = !dim;
        dimOverlay.setVisibility(dim ? View.VISIBLE : View.GONE);
        WindowManager.LayoutParams attributes = getWindow().getAttributes();
        attributes.screenBrightness = dim ? 0.01f : WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
        getWindow().setAttributes(attributes);
        WindowInsetsController bars = getWindow().getInsetsController();
        if (bars != null) {
            if (dim) {
                bars.hide(WindowInsets.Type.systemBars());
            } else {
                bars.show(WindowInsets.Type.systemBars());
            }
        }
    }

    /** Shows the USB cable hint while the route is USB and no tethering interface is up. */
    public void updateCableHint() {
        boolean show = prefs.route().equals("usb") && NetworkUtils.listLocalInterfaces().isEmpty();
        cableHint.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /** Shows what is being sent: the video's size and rate, and the microphone. */
    public void updateLiveInfo() {
        StringBuilder info = new StringBuilder();
        Stream stream = session;
        if (stream != null) {
            StartCommand r = stream.request;
            info.append("Video ").append(stream.portrait ? r.h : r.w).append("x").append(stream.portrait ? r.w : r.h)
                    .append(" at ").append(r.fps).append(" fps");
        }
        if (audioSession != null) {
            info.append(info.length() > 0 ? " · " : "").append("Microphone on");
        }
        liveInfoView.setText(info);
        liveInfoView.setVisibility(info.length() > 0 ? View.VISIBLE : View.GONE);
    }

    public boolean isLandscape() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /** The display's rotation in degrees. */
    public int getDisplayRotation() {
        Display display = getWindowManager().getDefaultDisplay();
        return display == null ? 0 : display.getRotation() * 90;
    }

    /** After a display change, asks the PC once to restart the running stream in the same facing. */
    public void requestCameraSwitch() {
        Stream stream = session;
        if (stream == null || stream.reshaping) return;
        stream.reshaping = true;
        try {
            control.send(new JSONObject().put("t", "switch").put("facing", stream.request.facing));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
