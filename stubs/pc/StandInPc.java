/*
 * A stand-in for the TeachSlides PC program, which is not part of this project. It speaks the PC's
 * side of the phone link (shared/PROTOCOL.md) on loopback and nothing more: it pairs a phone by
 * pin or by a key that it issued, prints every line the phone sends and answers its pings, sends
 * the lines typed on its standard input, takes the video and audio connections, counts (and, when
 * asked, saves) their bytes, and can send a beacon. Plain JDK. Run it with:
 *   java stubs/pc/StandInPc.java [--port 47900] [--pin 123456] [--name Desk] [--save DIR]
 * Typed lines: a JSON line is sent as it is; "beacon" sends a beacon to 127.0.0.1:47821.
 */
package pc;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StandInPc implements AutoCloseable {
    public final int port;
    public final String pin;
    public final String name;
    public final Path saveDir;
    /** Every line the phone sent, in order: its control lines and its video and audio header lines. */
    public final BlockingQueue<String> received = new LinkedBlockingQueue<>();
    /** Bytes received after the header line, by "video:sid" or "audio:sid". */
    public final Map<String, AtomicLong> bytes = new ConcurrentHashMap<>();
    public final Set<String> issuedKeys = ConcurrentHashMap.newKeySet();
    public volatile String lastKey;
    private final ServerSocket server;
    private volatile Socket control;

    public StandInPc(int port, String pin, String name, Path saveDir) throws IOException {
        this.server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        this.port = server.getLocalPort();
        this.pin = pin;
        this.name = name;
        this.saveDir = saveDir;
        if (saveDir != null) Files.createDirectories(saveDir);
        Thread accept = new Thread(this::acceptLoop, "pc-accept");
        accept.setDaemon(true);
        accept.start();
    }

    /** The pairing URL that the PC shows as a QR code. */
    public String url() {
        return "teachslides://pair?h=127.0.0.1&p=" + port + "&pin=" + pin + "&n=" + name;
    }

    /** Sends one line to the paired phone; false when no phone is connected. */
    public synchronized boolean send(String line) {
        Socket s = control;
        if (s == null) return false;
        try {
            OutputStream out = s.getOutputStream();
            out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Takes the first line from the phone whose "t" is type, leaving the others; null after millis. */
    public String await(String type, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            for (String line : received) {
                if (type.equals(field(line, "t")) && received.remove(line)) return line;
            }
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
        return null;
    }

    public long bytes(String kind, String sid) {
        AtomicLong count = bytes.get(kind + ":" + sid);
        return count == null ? 0 : count.get();
    }

    /** The beacon token for a key: the first 8 hex digits of its SHA-256. */
    public static String token(String key) throws Exception {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (int i = 0; i < 4; i++) hex.append(String.format("%02x", hash[i]));
        return hex.toString();
    }

    public static void sendBeacon(String token) throws IOException {
        byte[] data = ("{\"t\":\"teachslides\",\"id\":\"" + token + "\"}").getBytes(StandardCharsets.UTF_8);
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), 47821));
        }
    }

    /** Reads a top-level string or number field of a flat JSON line; null when absent. */
    public static String field(String json, String key) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(key) + "\"\\s*:\\s*(\"((?:[^\"\\\\]|\\\\.)*)\"|-?[0-9.]+|true|false)")
                .matcher(json);
        if (!m.find()) return null;
        return m.group(2) != null ? m.group(2) : m.group(1);
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                Thread t = new Thread(() -> serve(socket), "pc-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        try (socket) {
            InputStream in = socket.getInputStream();
            String header = readLine(in);
            if (header == null) return;
            String type = field(header, "t");
            if ("hello".equals(type)) {
                log("phone: " + header);
                received.add(header);
                pair(socket, header);
            } else if ("video".equals(type) || "audio".equals(type)) {
                log("phone " + type + ": " + header);
                received.add(header);
                String key = field(header, "key");
                if (key == null || !issuedKeys.contains(key)) return;
                take(type + ":" + field(header, "sid"), in);
            }
        } catch (IOException e) {
            // the phone went away
        }
    }

    private void pair(Socket socket, String hello) throws IOException {
        String key = field(hello, "key");
        String givenPin = field(hello, "pin");
        OutputStream out = socket.getOutputStream();
        if ((key != null && issuedKeys.contains(key)) || (key == null && pin.equals(givenPin))) {
            if (key == null) {
                byte[] random = new byte[16];
                new SecureRandom().nextBytes(random);
                StringBuilder hex = new StringBuilder();
                for (byte b : random) hex.append(String.format("%02x", b));
                key = hex.toString();
                issuedKeys.add(key);
            }
            lastKey = key;
            control = socket;
            String host = socket.getLocalAddress().getHostAddress();
            send("{\"t\":\"welcome\",\"key\":\"" + key + "\",\"pc\":\"" + name + "\",\"hosts\":[\"" + host + "\"]}");
            log("paired: " + name + " with key " + key);
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            for (String line; (line = reader.readLine()) != null; ) {
                log("phone: " + line);
                received.add(line);
                // The phone drops a link that says nothing for 20 s, so each of its pings gets one back.
                if ("ping".equals(field(line, "t"))) send("{\"t\":\"ping\"}");
            }
            if (control == socket) control = null;
            log("phone disconnected");
        } else {
            out.write("{\"t\":\"denied\",\"msg\":\"Wrong pairing code. Scan the code on the PC again.\"}\n"
                    .getBytes(StandardCharsets.UTF_8));
            out.flush();
            log("denied a phone");
        }
    }

    private void take(String stream, InputStream in) throws IOException {
        AtomicLong count = bytes.computeIfAbsent(stream, k -> new AtomicLong());
        Path path = saveDir == null ? null : saveDir.resolve(stream.replace(':', '-') + (stream.startsWith("video") ? ".h264" : ".pcm"));
        OutputStream file = path == null ? null : Files.newOutputStream(path, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        try {
            byte[] buffer = new byte[65536];
            for (int n; (n = in.read(buffer)) > 0; ) {
                count.addAndGet(n);
                if (file != null) file.write(buffer, 0, n);
            }
        } finally {
            if (file != null) file.close();
            log(stream + ": " + count.get() + " bytes" + (path == null ? "" : ", saved in " + path));
        }
    }

    /** Reads one header line byte by byte, so that the stream's bytes after it stay unread. */
    private static String readLine(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream line = new java.io.ByteArrayOutputStream();
        for (int b; (b = in.read()) != '\n'; ) {
            if (b < 0) return null;
            line.write(b);
        }
        return line.toString(StandardCharsets.UTF_8);
    }

    private static void log(String text) {
        System.out.println("[pc] " + text);
    }

    /** Stops taking new connections; a paired phone stays connected. */
    public void stopListening() throws IOException {
        server.close();
    }

    @Override
    public void close() throws IOException {
        server.close();
        Socket s = control;
        if (s != null) s.close();
    }

    public static void main(String[] args) throws Exception {
        int port = 47900;
        String pin = "123456";
        String name = "Desk";
        Path save = null;
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--port" -> port = Integer.parseInt(args[i + 1]);
                case "--pin" -> pin = args[i + 1];
                case "--name" -> name = args[i + 1];
                case "--save" -> save = Path.of(args[i + 1]);
                default -> throw new IllegalArgumentException("unknown setting " + args[i]);
            }
        }
        StandInPc pc = new StandInPc(port, pin, name, save);
        System.out.println(pc.url());
        BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = stdin.readLine()) != null; ) {
            line = line.trim();
            if (line.equals("beacon")) {
                if (pc.lastKey == null) log("no phone is paired yet");
                else sendBeacon(token(pc.lastKey));
            } else if (!line.isEmpty() && !pc.send(line)) {
                log("no phone is connected");
            }
        }
        pc.close();
    }
}
