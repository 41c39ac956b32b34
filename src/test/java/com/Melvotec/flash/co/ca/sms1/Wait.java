/*
 * Polls a condition while pumping the main looper, so work that other threads post back to the UI
 * thread gets to run.
 */
package com.Melvotec.flash.co.ca.sms1;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/**
 * Runs the main looper until what another thread does shows, or fails after ten seconds.
 */
public class Wait {
    public static void until(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            // Checked before each pass, so a condition already true returns without idling; past
            // ten seconds the test fails with "timed out".
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            // A short sleep lets other threads advance between passes.
            Thread.sleep(5);
        }
    }
}
