// Part of the stand-in for the device: Robolectric hosts the app here. Starts the fm_manager
// replacement and points the app's HTTP at it, and runs the main looper the way a device would
// while replies and pictures arrive.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import fmmanager.FmManagerServer;

import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

public class Host {

    /** Starts the replacement with the state of dataFile; every request of the app goes there. */
    public static FmManagerServer startBackend(File dataFile) throws IOException {
        FmManagerServer server = FmManagerServer.start(0, dataFile);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        return server;
    }

    /**
     * Runs the main looper's tasks one at a time, its clock going on at least 1 ms a task as on a
     * device (views that animate post themselves again until their time is up), until done holds
     * and no task is due; false when 10 s pass first. With no task queued it waits for replies
     * from other threads.
     */
    public static boolean runUntil(BooleanSupplier done) {
        return runUntil(done, true);
    }

    /** As above; with idle false it returns as soon as done holds, running no task after that. */
    public static boolean runUntil(BooleanSupplier done, boolean idle) {
        long deadline = System.currentTimeMillis() + 10000;
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        while (System.currentTimeMillis() < deadline) {
            boolean finished = done.getAsBoolean();
            if (finished && (!idle || looper.isIdle())) {
                return true;
            }
            if (finished || !looper.getNextScheduledTaskTime().isZero()) {
                ShadowSystemClock.advanceBy(Duration.ofMillis(1));
                looper.runOneTask();
            } else {
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    return false;
                }
            }
        }
        return false;
    }
}
