/*
 * Keeps a newline-delimited JSON control link to a PC app. connect stores the shared volatile
 * target, closes any live socket and either interrupts the running link thread or starts a new
 * daemon one with a RetryTask. runSession chooses hosts by the saved route, sends a hello, waits
 * for a welcome, saves the PC's key and then hands each command line to the activity's handler.
 * disconnect and a bye clear target, and runSession stops trying hosts once target no longer
 * refers to the object it started with. handleAnnounce adds announced hosts and may interrupt the
 * link thread or drop a Wi-Fi link. send can be called from any thread.
 */
package app.camera;

import com.teachslides.cam.MainActivity;

import app.settings.SettingsStore;

import kotlin.Result.Failure;
import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptyList;
import kotlin.collections.IntIterator;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.IntRange;
import kotlin.text.Charsets;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Control link to the TeachSlides PC app: picks a host, says hello, then hands the PC's commands to the activity. */
public final class ControlChannel {
  public final SettingsStore prefs;
  public final String model;
  public final CameraCommands cameraList;
  public final ControlMessageHandler listener;

  /**
   * Hosts learned from announcements and from the PC's messages. It is only ever replaced with a
   * new list, never changed in place, so other threads always read a whole list.
   */
  public volatile List hosts = EmptyList.INSTANCE;
  /**
   * The PC this channel should reach; null means stay disconnected. runSession compares it by
   * identity to notice that connect, disconnect or a bye replaced it.
   */
  public volatile PcTarget target;
  /**
   * Socket of the latest session. It is set once a host accepts, and connect, disconnect,
   * handleAnnounce, bye, route and runSession's finally block close it.
   */
  public volatile Socket socket;
  /**
   * Serialises send so that lines written by different threads never interleave.
   */
  public final Object writeLock = new Object();
  /**
   * Worker started by connect. It is reused while alive and replaced once it has died.
   */
  public Thread linkThread;
  public Thread pingThread;
  /** Whether the live link runs over the USB interface. */
  public volatile boolean viaUsb;
  /** Message left after the PC ended the session. */
  public volatile String statusMessage;

  /**
   * prefs, model and listener must be non-null. cameraList is called on every session to fill the
   * hello's camera list.
   */
  public ControlChannel(SettingsStore prefs, String model, CameraCommands cameraList,
                         ControlMessageHandler listener) {
    Intrinsics.checkNotNullParameter(prefs, "prefs");
    Intrinsics.checkNotNullParameter(model, "model");
    Intrinsics.checkNotNullParameter(listener, "listener");
    this.prefs = prefs;
    this.model = model;
    this.cameraList = cameraList;
    this.listener = listener;
  }

  /** Reads the non-blank entries of the "hosts" array, or null when the message has none. */
  public static ArrayList parseHosts(JSONObject json) throws JSONException {
    // Returning null here, rather than an empty list, lets callers tell a message with no hosts
    // array from one whose entries were all blank.
    JSONArray array = json.optJSONArray("hosts");
    if (array == null) {
      return null;
    }
    IntRange range = CaptureUtils.toRange(0, array.length());
    ArrayList values = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(range, 10));
    Iterator iterator = range.iterator();
    while (((IntIterator) iterator).hasNext()) {
      values.add(array.getString(((IntIterator) iterator).nextInt()));
    }
    ArrayList result = new ArrayList<>();
    for (Object item : values) {
      String host = (String) item;
      for (int i = 0; i < host.length(); i++) {
        char c = host.charAt(i);
        if (!Character.isWhitespace(c) && !Character.isSpaceChar(c)) {
          result.add(item);
          break;
        }
      }
    }
    return result;
  }

  /**
   * Points the channel at startingPoint. Closing the old socket makes a read blocked in runSession
   * fail, which ends that session.
   */
  public final void connect(PcTarget startingPoint) {
    target = startingPoint;
    Socket old = socket;
    if (old != null) {
      try { old.close(); } catch (Throwable ignored) {}
    }
    Thread t = linkThread;
    // A live worker is only interrupted, so connect never starts a second worker while the first
    // is alive; a missing or finished worker is replaced by a new daemon thread.
    if (t != null && t.isAlive()) {
      t.interrupt();
    } else {
      Thread worker = new Thread(new RetryTask(this), "link");
      worker.setDaemon(true);
      worker.start();
      linkThread = worker;
    }
  }

  /** Connects again to the current target, else to the saved one; nothing when there is none. */
  public final void reconnect() {
    PcTarget t = target;
    if (t == null) {
      t = prefs.loadTarget();
    }
    if (t != null) {
      connect(t);
    }
  }

  /**
   * target is cleared before the socket is closed, so runSession stops at its next identity check
   * instead of moving on to other hosts.
   */
  public final void disconnect() {
    target = null;
    Socket old = socket;
    if (old != null) {
      try { old.close(); } catch (Throwable ignored) {}
    }
    Thread t = linkThread;
    if (t != null) {
      t.interrupt();
    }
  }

  /** A PC announced itself. Only a token equal to the first 8 hex digits of the key's SHA-256 counts; then the
   *  host joins the known ones, and the link is woken or reset as needed. */
  public final void handleAnnounce(String ip, String token) throws IOException, NoSuchAlgorithmException {
    // Announcements are ignored when there is no target or the target has no key yet.
    PcTarget candidate = this.target;
    if (candidate == null) {
      return;
    }
    String key = candidate.key;
    if (key == null) {
      return;
    }
    // The key's UTF-8 bytes are hashed with SHA-256, turned into lowercase hex and cut to 8
    // characters to form the token that is compared.
    MessageDigest digest = MessageDigest.getInstance("SHA-256");
    byte[] bytes = key.getBytes(Charsets.UTF_8);
    Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");
    byte[] hashed = digest.digest(bytes);
    Intrinsics.checkNotNullExpressionValue(hashed, "digest(...)");
    StringBuilder appendable = new StringBuilder();
    Appendable appendable2 = appendable;
    appendable2.append((CharSequence) "");
    int index = 0;
    for (byte b : hashed) {
      index += 1;
      if (index > 1) {
        appendable2.append((CharSequence) "");
      }
      // Each byte becomes two hex digits, for example 10 gives "0a" and -1 gives "ff", so the
      // 32-byte digest yields 64 characters.
      String format = String.format("%02x", Arrays.copyOf(new Object[]{Byte.valueOf(b)}, 1));
      appendable2.append((CharSequence) format);
    }
    appendable2.append((CharSequence) "");
    String matchToken = appendable.toString();
    Intrinsics.checkNotNullExpressionValue(matchToken, "toString(...)");
    // min guards the substring call, although a SHA-256 hex string always has 64 characters.
    int min = Math.min(8, matchToken.length());
    String expected = matchToken.substring(0, min);
    Intrinsics.checkNotNullExpressionValue(expected, "substring(...)");
    if (!token.equals(expected)) {
      return;
    }
    // A new host goes to the front of hosts, and a host already known is not added twice.
    if (!hosts.contains(ip)) {
      hosts = CollectionsKt.plus(CaptureUtils.singletonList(ip), hosts);
    }
    // A host on the local subnet counts as the USB host here and in runSession.
    boolean local = NetworkUtils.isOnLocalSubnet(ip);
    if (this.socket == null) {
      // No live link: wake the link thread, unless only USB is allowed and this host isn't a USB one.
      if (!prefs.route().equals("usb") || local) {
        Thread running = this.linkThread;
        if (running != null) {
          running.interrupt();
        }
      }
    } else if (local && !viaUsb && !prefs.route().equals("wifi") &&
        System.currentTimeMillis() - usbFailedAt > 30_000L) {
      // The PC is announcing on the wired address while we're on Wi-Fi: tear the link down so it rebuilds on USB.
      try {
        // The 30 000 ms check above keeps a link on Wi-Fi when a USB connect failed recently. A
        // failure 10 s ago blocks the teardown, while one 31 s ago allows it.
        Socket s = this.socket;
        if (s != null) {
          s.close();
        }
      } catch (Throwable ignored) {
      }
    }
  }
  /** When a USB host last failed to connect; 0 again once a USB host connects. */
  public volatile long usbFailedAt = 0L;

  /**
   * Does nothing when there is no socket. Write errors are swallowed, and a broken link surfaces
   * instead through the session's reads.
   */
  public final void send(JSONObject json) {
    Socket s = this.socket;
    if (s == null) {
      return;
    }
    synchronized (this.writeLock) {
      try {
        OutputStream output = s.getOutputStream();
        // One JSON text per line; the trailing newline is what lets the receiver split messages.
        String string = json + "\n";
        Charset charset = Charsets.UTF_8;
        byte[] bytes = string.getBytes(charset);
        Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");
        output.write(bytes);
        output.flush();
      } catch (Throwable ignored) {}
    }
  }

  /**
   * Runs one whole session on the link thread and returns only when it ends. Failing to connect
   * throws, and a denied hello throws ConnectionException. Once connected, it returns when the PC
   * closes the stream; a read error or timeout throws. In every connected case the finally block
   * closes the socket.
   */
  public final void runSession(PcTarget t) throws IOException, JSONException {
    PcTarget target = t;
    // The target's own hosts come first, then learned ones. LinkedHashSet drops duplicates while
    // keeping the first position, and FieldComparator(1) then sets the order in which hosts are
    // tried.
    List sorted = CollectionsKt.plus(t.hosts, this.hosts);
    LinkedHashSet deduped = new LinkedHashSet(sorted);
    Iterable iterable = CollectionsKt.toList(deduped);
    FieldComparator compareBy = new FieldComparator(1);
    List candidates = CollectionsKt.sortedWith(iterable, compareBy);
    List destination;
    String identifier = this.prefs.route();
    // With route "usb" only local-subnet hosts are tried, and none at all is an error. With "wifi"
    // only the others are tried, and any other route tries every host.
    if (identifier.equals("usb")) {
      ArrayList usbHosts = new ArrayList();
      for (Object item : candidates) {
        if (NetworkUtils.isOnLocalSubnet((String) item)) {
          usbHosts.add(item);
        }
      }
      if (usbHosts.isEmpty()) {
        throw new StreamException("USB cable not ready");
      }
      destination = usbHosts;
    } else if (identifier.equals("wifi")) {
      ArrayList wifiHosts = new ArrayList();
      for (Object item : candidates) {
        if (!NetworkUtils.isOnLocalSubnet((String) item)) {
          wifiHosts.add(item);
        }
      }
      destination = wifiHosts;
    } else {
      destination = candidates;
    }
    Socket socket = null;
    String host = "";
    Iterator iterator = destination.iterator();
    while (iterator.hasNext()) {
      String host2 = (String) iterator.next();
      // Stops silently when connect or disconnect has replaced the target since this session
      // started.
      if (this.target != target) {
        return;
      }
      Socket socket2 = new Socket();
      host = host2;
      try {
        socket2.setTcpNoDelay(true);
        InetSocketAddress inetSocketAddress = new InetSocketAddress(host2, t.port);
        // Each host gets 1500 ms. The first one that accepts wins, and a failing host's socket is
        // closed before the next one is tried.
        socket2.connect(inetSocketAddress, 1500);
        socket = socket2;
        break;
      } catch (IOException ignored) {
        try {
          socket2.close();
        } catch (Throwable ignored2) {}
        // A failed USB host stamps usbFailedAt, which holds off handleAnnounce's switch to USB for
        // 30 s.
        if (NetworkUtils.isOnLocalSubnet(host2)) {
          usbFailedAt = System.currentTimeMillis();
        }
      }
    }
    if (socket != null && NetworkUtils.isOnLocalSubnet(host)) {
      usbFailedAt = 0L;
    }
    Socket socket3 = socket;
    if (socket3 == null) {
      throw new IOException("TeachSlides isn't reachable");
    } else {
      this.socket = socket3;
      try {
        // The link counts as USB when the name of the local interface matches ifaceNamePattern. A
        // missing interface, a missing name or any exception gives false.
        InetAddress localAddress = socket3.getLocalAddress();
        Object fail;
        try {
          NetworkInterface networkInterface = NetworkInterface.getByInetAddress(localAddress);
          String interfaceName;
          if (networkInterface != null) {
            interfaceName = networkInterface.getName();
          } else {
            interfaceName = null;
          }
          boolean usbInterface;
          if (interfaceName != null) {
            usbInterface = NetworkUtils.ifaceNamePattern.toPattern().matcher(interfaceName).find();
          } else {
            usbInterface = false;
          }
          fail = usbInterface;
        } catch (Throwable e) {
          fail = new Failure(e);
        }
        Boolean bool = Boolean.FALSE;
        boolean onUsb = (Boolean) (fail instanceof Failure ? bool : fail);
        this.viaUsb = onUsb;
        // The hello carries the device id, model, detected route, camera list and microphone
        // support.
        JSONObject jSONObject = (new JSONObject())
                .put("t", "hello")
                .put("v", 1)
                .put("id", this.prefs.deviceId)
                .put("model", this.model)
                .put("via", onUsb ? "usb" : "wifi")
                .put("cams", this.cameraList.invoke())
                .put("mic", true);
        JSONObject put;
        String key = t.key;
        // A target that already has a key sends it; otherwise its pin is sent.
        if (key != null) {
          put = jSONObject.put("key", key);
        } else {
          put = jSONObject.put("pin", t.pin);
        }
        Intrinsics.checkNotNull(put);
        this.send(put);
        // The welcome must arrive within 8000 ms, or the read throws and the finally block closes
        // the socket.
        socket3.setSoTimeout(8000);
        InputStream input = socket3.getInputStream();
        Charset charset = Charsets.UTF_8;
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(input, charset));
        String readLine = bufferedReader.readLine();
        if (readLine == null) {
          throw new IOException("closed");
        } else {
          JSONObject json = new JSONObject(readLine);
          String via = json.optString("t");
          if (Intrinsics.areEqual(via, "welcome")) {
            // The welcome must contain a key; getString throws JSONException without one.
            String pcKey = json.getString("key");
            List hosts = parseHosts(json);
            List hostsToUse;
            // Hosts in the welcome replace the learned ones, and without them the target's hosts
            // are used. An empty list falls back to the target's hosts again when saving.
            if (hosts != null) {
              hostsToUse = hosts;
            } else {
              hostsToUse = t.hosts;
            }
            this.hosts = hostsToUse;
            String optString = json.optString("pc", t.name);
            Intrinsics.checkNotNull(optString);
            List pcHosts = this.hosts;
            if (pcHosts.isEmpty()) {
              pcHosts = t.hosts;
            }
            PcTarget pcTarget = new PcTarget(optString, pcHosts, t.port, pcKey, null);
            this.prefs.saveTarget(pcTarget);
            // The saved target, now holding the PC's key, replaces target only if nothing else has
            // changed it meanwhile.
            if (this.target == t) {
              this.target = pcTarget;
            }
            this.listener.onStatus(new ConnectionState(3, optString, null, onUsb));
            // From here a read that waits more than 20 s throws a timeout and ends the session.
            // The ConnectionWatcher thread receives this socket and the route.
            socket3.setSoTimeout(20000);
            Thread pingWorker = new Thread(new ConnectionWatcher(this, socket3, onUsb), "ping");
            pingWorker.setDaemon(true);
            pingWorker.start();
            while (true) {
              String line = bufferedReader.readLine();
              // End of stream is a normal end, and the finally block still closes the socket.
              if (line == null) {
                return;
              }
              // A line that isn't valid JSON is skipped without ending the session.
              Object json2 = null;
              try {
                json2 = new JSONObject(line);
              } catch (Throwable t2) {
                json2 = new Failure(t2);
              }
              if (json2 instanceof Failure) {
                json2 = null;
              }
              JSONObject jSONObject1 = (JSONObject) json2;
              if (jSONObject1 != null) {
                JSONObject json3 = jSONObject1;
                List announcedHosts = parseHosts(json3);
                // Any command may carry a new hosts array. An empty one leaves the known hosts
                // alone.
                if (announcedHosts != null && !announcedHosts.isEmpty()) {
                  this.hosts = announcedHosts;
                }
                String msg = json3.optString("t");
                if (msg != null) {
                  // Dispatch uses the string's hashCode, and each case checks equals again before
                  // acting.
                  switch (msg.hashCode()) {
                    case 98030:  // "bye"
                      if (msg.equals("bye")) {
                        this.statusMessage = "TeachSlides disconnected this phone. Tap Connect to use it again.";
                        // Clearing target here means a later reconnect falls back to the saved
                        // target.
                        this.target = null;
                        try { socket3.close(); } catch (Throwable ignored) {}
                      }
                      break;
                    case 106079: // "key"
                      if (msg.equals("key")) {
                        ControlMessageHandler msgListener = listener;
                        String sid = json3.optString("sid");
                        Intrinsics.checkNotNullExpressionValue(sid, "optString(...)");
                        MainActivity activity = msgListener.activity;
                        // Commands are posted to the activity's handler so the activity does the
                        // work there, off this reading thread.
                        activity.handler.post(new ErrorNotifier(activity, sid, 3));
                      }
                      break;
                    case 108103: {
                      if (msg.equals("mic")) {
                        ControlMessageHandler msgListener = listener;
                        String sid = json3.getString("sid");
                        Intrinsics.checkNotNullExpressionValue(sid, "getString(...)");
                        Intrinsics.checkNotNull(pcKey);
                        MainActivity activity = msgListener.activity;
                        // The microphone stream targets the same host and port the control link
                        // uses, along with the PC's key.
                        activity.handler.post(new MicStarter(activity, sid, host, t.port, pcKey));
                      }
                      break;
                    }
                    case 3540994:
                      if (msg.equals("stop")) {
                        ControlMessageHandler msgListener = listener;
                        String sid = json3.getString("sid");
                        Intrinsics.checkNotNullExpressionValue(sid, "getString(...)");
                        MainActivity activity = msgListener.activity;
                        activity.handler.post(new ErrorNotifier(activity, sid, 2));
                      }
                      break;
                    case 108704329:
                      if (msg.equals("route")) {
                        SettingsStore prefs = this.prefs;
                        // A missing or unknown value is saved as "auto", so "via":"lte" saves
                        // "auto". Closing the socket then ends this session.
                        String route = json3.optString("via", "auto");
                        List allowed = CollectionsKt.listOf(new String[]{"auto", "wifi", "usb"});
                        if (!allowed.contains(route)) {
                          route = null;
                        }
                        if (route == null) {
                          route = "auto";
                        }
                        prefs.saveRoute(route);
                        try { socket3.close(); } catch (Throwable ignored) {}
                      }
                      break;
                    case 109757538:
                      if (msg.equals("start")) {
                        ControlMessageHandler msgListener = listener;
                        String sid = json3.getString("sid");
                        Intrinsics.checkNotNullExpressionValue(sid, "getString(...)");
                        // Missing fields default to facing "back", 30 fps and 12 000 000 bit/s,
                        // while w, h and sid are required.
                        String facing = json3.optString("facing", "back");
                        Intrinsics.checkNotNullExpressionValue(facing, "optString(...)");
                        int w = json3.getInt("w");
                        int h = json3.getInt("h");
                        int fps = json3.optInt("fps", 30);
                        int bitrate = json3.optInt("bitrate", 12000000);
                        Intrinsics.checkNotNull(pcKey);
                        JSONObject q = json3.optJSONObject("q");
                        // The q object's size and fps are passed on as strings, and either one
                        // becomes "best" when missing.
                        Object size = (q != null) ? q.opt("size") : null;
                        String sizeValue = (size != null) ? size.toString() : null;
                        if (sizeValue == null) { sizeValue = "best"; }

                        JSONObject q2 = json3.optJSONObject("q");
                        Object fpsValue = (q2 != null) ? q2.opt("fps") : null;
                        String fpsStr = (fpsValue != null) ? fpsValue.toString() : null;
                        if (fpsStr == null) { fpsStr = "best"; }

                        StartCommand start = new StartCommand(sid, facing, w, h, fps, bitrate, host, t.port, pcKey, sizeValue, fpsStr);
                        MainActivity activity = msgListener.activity;
                        activity.handler.post(new WorkerTask(activity, start, 3));
                      }
                      break;
                    case 1054683849:
                      if (msg.equals("micstop")) {
                        ControlMessageHandler msgListener = listener;
                        String sid = json3.getString("sid");
                        Intrinsics.checkNotNullExpressionValue(sid, "getString(...)");
                        MainActivity activity = msgListener.activity;
                        activity.handler.post(new ErrorNotifier(activity, sid, 1));
                      }
                      break;
                    default:
                      break;
                  }
                }
              }
            }
          } else if (Intrinsics.areEqual(via, "denied")) {
            // A denied hello throws ConnectionException with the PC's message, or with a default
            // text when the reply has none.
            String reason = json.optString("msg", "TeachSlides didn't accept this phone. Scan its code again.");
            Intrinsics.checkNotNullExpressionValue(reason, "optString(...)");
            throw new ConnectionException(reason);
          } else {
            throw new IOException("unexpected answer");
          }
        }
      } finally {
        // Runs on every exit after a socket was taken: viaUsb is reset and the socket is closed.
        this.viaUsb = false;
        try { socket3.close(); } catch (Throwable ignored) {}
      }
    }
  }
}
