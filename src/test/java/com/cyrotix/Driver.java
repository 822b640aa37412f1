/*
 * Helpers for the activity tests. launch points the services base at a freshly started
 * ServicesStub and builds MainActivity from the package's launcher intent, and start also takes
 * the activity through setup. idle runs only the main-looper tasks already due, while waitUntil
 * also moves the looper's clock forward.
 */
package com.cyrotix;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import app.api.VolleyClient;
import stub.ServicesStub;

/**
 * Starts the app as the launcher does, against the web services stand-in, and runs its main
 * looper, its clock going on a frame at a time, until a condition holds.
 */
final class Driver {
    private Driver() {
    }

    static MainActivity start() throws Exception {
        return launch().setup().get();
    }

    /** The launcher's activity, not yet created. */
    static ActivityController<MainActivity> launch() throws Exception {
        System.setProperty(VolleyClient.SERVICES_BASE, ServicesStub.start());
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.cyrotix");
        // Fails unless the launcher intent exists and names MainActivity. The null check comes
        // first, so getComponent is never called on null.
        if (launch == null || !MainActivity.class.getName().equals(launch.getComponent().getClassName())) {
            fail("MainActivity is not the launcher activity");
        }
        return Robolectric.buildActivity(MainActivity.class, launch);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitUntil(BooleanSupplier done) throws InterruptedException {
        // Sets a 15 s wall-clock limit. Each round moves the looper clock 16 ms, about one 60 Hz
        // frame, then sleeps 10 ms of real time so network threads can answer.
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            Thread.sleep(10);
        }
    }
}
