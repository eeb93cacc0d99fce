package com.syverel.loner;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: an example that does Unity's part, with Robolectric as the Android host. Android
 * creates MainActivity; then each line of the calls file (system property unity.calls, default
 * stubs/unity-calls.txt) is one static call that Unity's scripts make: the method's name, then
 * its string arguments, separated by "|". Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHost {
    @Test
    public void run() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("unity.calls", "stubs/unity-calls.txt")))) {
            if (line.isBlank()) {
                continue;
            }
            String[] call = line.split("\\|", -1);
            Class<?>[] types = new Class<?>[call.length - 1];
            Arrays.fill(types, String.class);
            System.out.println("Unity calls " + line);
            int toasts = ShadowToast.shownToastCount();
            Set<Thread> before = Thread.getAllStackTraces().keySet();
            MainActivity.class.getMethod(call[0], types).invoke(null, (Object[]) Arrays.copyOfRange(call, 1, call.length));
            // A purchase may post its result from a thread of its own: wait a bounded while for it.
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if (!before.contains(thread)) {
                    thread.join(5000);
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            if (ShadowToast.shownToastCount() > toasts) {
                System.out.println("Toast shows: " + ShadowToast.getTextOfLatestToast());
            }
        }
    }
}
