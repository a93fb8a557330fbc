package app.camera;

import java.net.Socket;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/**
 * Watches a control socket for as long as it is the phone link's current one, pinging the phone every four seconds.
 */
public final class ConnectionWatcher implements Runnable {
    public final ControlChannel controller;
    public final Socket socket;
    public final boolean cable;

    public ConnectionWatcher(ControlChannel controller, Socket socket, boolean cable) {
        this.controller = controller;
        this.socket = socket;
        this.cable = cable;
    }

    @Override
    public void run() {
        try {
        ControlChannel phone = controller;
        Socket watched = socket;
        boolean onUsb = cable;
        int ticks = 0;
        while (phone.socket == watched) { // runs only while this socket is the current one
            try { Thread.sleep(1000); } catch (InterruptedException e) { return; }
            ticks++;

            if (ticks % 4 == 0) {
                phone.send(new JSONObject().put("t", "ping"));
            }

            /* Off cable, unless Wi-Fi is the chosen transport, and more than 30 s after usbFailedAt:
             * closes the socket once a listed host is on the local subnet. */
            if (!onUsb && !phone.prefs.route().equals("wifi")
                    && System.currentTimeMillis() - phone.usbFailedAt > 30000L) {
                List hosts = phone.hosts;
                if (hosts != null && !hosts.isEmpty()) {
                    Iterator it = hosts.iterator();
                    while (it.hasNext()) {
                        String ip = (String) it.next();
                        if (NetworkUtils.isOnLocalSubnet(ip)) {
                            try { watched.close(); } catch (Throwable ignored) {}
                            break;
                        }
                    }
                }
            }
        }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /** Rethrows any throwable, checked or not, without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
