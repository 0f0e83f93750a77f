package com.tormelia.backoffice;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

/** Does the host's part for the tests: saved settings, the launcher's start, the main looper. */
class Launcher {
    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Starts the activity that the manifest names as the launcher entry. */
    @SuppressWarnings("unchecked")
    static ActivityController<MainActivity> launch() throws ClassNotFoundException {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Class<?> activity = Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity((Class<MainActivity>) activity, intent).setup();
    }

    /** Runs the main looper until done holds, for at most the given seconds. */
    static boolean idleUntil(BooleanSupplier done, int seconds) throws InterruptedException {
        for (int i = 0; i < seconds * 20 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return done.getAsBoolean();
    }
}
