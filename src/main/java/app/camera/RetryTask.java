/*
 * Runs on a worker thread and either closes a socket, ignoring errors, in modes 0 and 1, or runs
 * the control channel's connection loop in mode 2. Each pass of the loop reads channel.target
 * afresh, reports status through the listener and runs a session. After each session it clears the
 * socket and posts UiUpdater mode 3 to stop the video and audio sessions. The loop ends only when
 * the target is cleared or a ConnectionException hits the target that was being tried.
 */
package app.camera;

import com.teachslides.cam.MainActivity;

import java.net.Socket;

import kotlin.Result;
import kotlin.Unit;

/** Closes a socket, or runs the control channel's connect-and-retry loop. */
public final class RetryTask implements Runnable {
    public final int mode;
    public final Object target;

    public RetryTask(MainActivity activity, Socket socket, int mode) {
        this.mode = mode;
        this.target = socket;
    }

    public RetryTask(ControlChannel channel) {
        this.mode = 2;
        this.target = channel;
    }

    @Override public final void run() {
        switch (mode) {
            case 0: {
                Socket socket = (Socket) target;
                try { socket.close(); } catch (Throwable t) {}
                return;
            }
            case 1: {
                Socket socket = (Socket) target;
                try { socket.close(); } catch (Throwable t) {}
                return;
            }
            default: {
                ControlChannel channel = (ControlChannel) target;
                // An interrupted sleep starts over with a fresh attempt count.
                for (;;) {
                    int attempt = 0;
                    for (;;) {
                        // Clears any pending interrupt before each attempt, so only an interrupt
                        // after this point cuts the next backoff short.
                        Thread.interrupted();
                        PcTarget current = channel.target;
                        String detail = null;
                        if (current != null) {
                            ControlMessageHandler listener = channel.listener;
                            // Status 2 marks a first attempt and 4 a retry.
                            listener.onStatus(new ConnectionState(attempt == 0 ? 2 : 4, current.name, null, false));
                            Object result;
                            try { channel.runSession(current); result = Unit.INSTANCE; } catch (Throwable t) { result = new Result.Failure(t); }
                            // The socket is cleared after every session, whether it failed or not.
                            channel.socket = null;
                            MainActivity a = channel.listener.activity;
                            a.handler.post(new UiUpdater(a, 3));
                            // If the target was cleared during the session, control drops to the
                            // final status report and the task ends.
                            if (channel.target != null) {
                                boolean failed = result instanceof Result.Failure;
                                Throwable failure = failed ? ((Result.Failure) result).exception : null;
                                // A ConnectionException forgets the saved target. If the target is
                                // unchanged, it is cleared and the loop ends with the error text;
                                // if it was replaced meanwhile, the loop retries at once with the
                                // new one and keeps the attempt count.
                                if (failure instanceof ConnectionException) {
                                    channel.prefs.saveTarget(null);
                                    if (channel.target == current) {
                                        channel.target = null;
                                        channel.listener.onStatus(new ConnectionState(1, current.name, ((ConnectionException) failure).getMessage(), false));
                                        return;
                                    }
                                    continue;
                                }
                                // A session that ended without an exception resets the count, so
                                // the next status shows a first attempt.
                                attempt = failed ? attempt + 1 : 0;
                                if (failure instanceof StreamException) {
                                    detail = "Plug in the USB cable and turn on USB tethering, or choose Wi-Fi.";
                                }
                                channel.listener.onStatus(new ConnectionState(attempt == 0 ? 2 : 4, current.name, detail, false));
                                // Example: attempt 0 waits 200 ms, attempts 1 to 4 wait 1500 ms,
                                // and attempt 5 or more waits 3000 ms, so the third failure in a
                                // row waits 1500 ms.
                                long backoff = attempt == 0 ? 200L : attempt < 5 ? 1500L : 3000L;
                                try {
                                    Thread.sleep(backoff);
                                    continue;
                                } catch (InterruptedException ignored) {
                                    // Leaving the inner loop restarts the outer one with attempt
                                    // 0, so an interrupt forces an immediate fresh attempt.
                                    break;
                                }
                            }
                        }
                        channel.listener.onStatus(new ConnectionState(1, null, channel.statusMessage, false));
                        // The status text is shown once and then cleared.
                        channel.statusMessage = null;
                        return;
                    }
                }
            }
        }
    }
}
