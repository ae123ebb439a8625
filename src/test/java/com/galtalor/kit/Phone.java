/*
 * Launches MainActivity under Robolectric after installing the keystore provider and granting the
 * overlay-hiding permission. It also gives tests two ways to drive the main looper: until polls a
 * condition in wall time, while idle advances the looper's own clock. start records the launched
 * activity so a timeout in until can print the texts on its screen, so until must not run before
 * some start.
 */
package com.galtalor.kit;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;

import androidkeystore.AndroidKeyStoreProvider;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/** The phone as the app finds it once installed: its keystore, and the permissions granted at install. */
public final class Phone {
    /**
     * Only the timeout message in until reads this, so it must hold an activity by the time a wait
     * can fail.
     */
    private static MainActivity last;

    private Phone() {
    }

    public static MainActivity start(Intent intent) {
        AndroidKeyStoreProvider.install();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.HIDE_OVERLAY_WINDOWS);
        return last = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    public static Intent intent() {
        return new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
    }

    /** Runs the main looper until the condition holds, while the app's other threads work; fails after ten seconds. */
    public static void until(java.util.function.BooleanSupplier condition) {
        // The ten-second limit is wall time, not looper time, because the app's background threads
        // run in real time.
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            // Pending main-looper tasks run before each check, so results that background threads
            // post to the main thread become visible.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out; the screen shows:\n" + Views.texts(last.getWindow().getDecorView()));
            try {
                // The 20 ms sleep gives other threads time to work between polls.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets the main looper run for the given milliseconds of its clock. */
    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
