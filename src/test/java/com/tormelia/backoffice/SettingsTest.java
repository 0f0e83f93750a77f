/*
 * Robolectric tests of the settings screen: saving, closing, the bounds on the print timer,
 * reading the domain and restaurant id out of an old takeawaysUrl, and the printer log view.
 * Values are typed into the fields and checked in the default shared preferences. Every setting is
 * stored there as a string, including the daemon switch as "true". The first test opens settings
 * from the main screen's menu, then brings the main screen back to see the saved values take
 * effect.
 */
package com.tormelia.backoffice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private static Settings openSettings() {
        return Robolectric.buildActivity(Settings.class).setup().get();
    }

    private static void type(Settings settings, int id, String text) {
        ((EditText) settings.findViewById(id)).setText(text);
    }

    @Test
    public void savedSettingsReloadThePageAndRestartThePrinter() throws Exception {
        ActivityController<MainActivity> main = Launcher.launch();
        shadowOf(main.get()).clickMenuItem(R.id.action_settings);
        // Reusing the intent the menu started opens settings the way the app does; the main screen
        // is paused and stopped as it would be behind it.
        Intent opened = shadowOf(main.get()).getNextStartedActivity();
        main.pause().stop();

        Settings settings = Robolectric.buildActivity(Settings.class, opened).setup().get();
        type(settings, R.id.edtDomain, "pizza");
        type(settings, R.id.edtRestaurantID, "42");
        ((Switch) settings.findViewById(R.id.switchPrintDaemon)).setChecked(true);
        type(settings, R.id.edtPrinterUsername, "shop");
        type(settings, R.id.edtPrinterPassword, "secret");
        // 30 is typed but "20" is expected in the saved settings, so saving clamps the timer to
        // its upper bound.
        type(settings, R.id.edtPrintTimer, "30");
        settings.findViewById(R.id.btnSaveSettings).performClick();

        assertTrue(settings.isFinishing());
        assertEquals("pizza", Launcher.prefs().getString("domain", ""));
        assertEquals("42", Launcher.prefs().getString("restaurantID", ""));
        assertEquals("true", Launcher.prefs().getString("printDaemonEnabled", ""));
        assertEquals("shop", Launcher.prefs().getString("printerUsername", ""));
        assertEquals("secret", Launcher.prefs().getString("printerPassword", ""));
        assertEquals("20", Launcher.prefs().getString("printTimer", ""));

        // Only log text written after the restart is searched, so an earlier "Printer
        // initialised..." cannot satisfy the check.
        String logBefore = Launcher.prefs().getString("printerLog", "");
        // Restarting and resuming the main screen is expected to reload the page and set up the
        // printer again with the new settings.
        main.restart().resume();
        WebView webView = main.get().findViewById(R.id.webView);
        assertEquals("https://pizza.ordering-service.example/takeaway?restaurantId=42", shadowOf(webView).getLastLoadedUrl());
        assertTrue(Launcher.prefs().getString("printerLog", "").substring(logBefore.length()).contains("Printer initialised..."));
        main.destroy();
    }

    @Test
    public void printTimerIsHeldBetween5And20WhenItLosesFocus() {
        Settings settings = openSettings();
        EditText timer = settings.findViewById(R.id.edtPrintTimer);
        // Each pair is the typed text and the text expected after losing focus: 3 rises to 5, 25
        // falls to 20, empty becomes 5, and 12 stays.
        String[][] typedAndHeld = {{"3", "5"}, {"25", "20"}, {"", "5"}, {"12", "12"}};
        for (String[] pair : typedAndHeld) {
            timer.setText(pair[0]);
            // Calls the listener directly with hasFocus false, which is enough to run the check.
            timer.getOnFocusChangeListener().onFocusChange(timer, false);
            assertEquals(pair[0], pair[1], timer.getText().toString());
        }
    }

    @Test
    public void closeStoresOnlyTheDaemonSwitchAndStopsTheLogRefresh() {
        ActivityController<Settings> controller = Robolectric.buildActivity(Settings.class).setup();
        Settings settings = controller.get();
        type(settings, R.id.edtDomain, "typed");
        ((Switch) settings.findViewById(R.id.switchPrintDaemon)).setChecked(true);
        shadowOf(settings).clickMenuItem(R.id.action_close);

        assertTrue(settings.isFinishing());
        // Closing discards typed fields such as the domain but still stores the daemon switch.
        assertFalse(Launcher.prefs().contains("domain"));
        assertEquals("true", Launcher.prefs().getString("printDaemonEnabled", ""));
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        // A zero next task time means nothing is left scheduled on the main looper, so the
        // periodic log refresh ended with the activity.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void domainAndRestaurantIdComeFromAnOldTakeawaysUrl() {
        // Only the old URL is saved; opening the screen is expected to split it into domain and
        // restaurant id, fill both fields and store both.
        Launcher.prefs().edit().putString("takeawaysUrl", "https://pizza.ordering-service.example/takeaway?restaurantId=42").commit();
        Settings settings = openSettings();

        assertEquals("pizza", ((EditText) settings.findViewById(R.id.edtDomain)).getText().toString());
        assertEquals("42", ((EditText) settings.findViewById(R.id.edtRestaurantID)).getText().toString());
        assertEquals("pizza", Launcher.prefs().getString("domain", ""));
        assertEquals("42", Launcher.prefs().getString("restaurantID", ""));
    }

    @Test
    public void printerLogShowsWhileTheDaemonIsOn() {
        Launcher.prefs().edit().putString("printerLog", "<b>12:00:00</b> >> Printer initialised...").commit();
        Settings settings = openSettings();
        TextView log = settings.findViewById(R.id.txtPrinterLog);

        // After five seconds with the switch off, the view shows the offline message instead of
        // the saved log.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("Printer Daemon Service is offline.", log.getText().toString());

        ((Switch) settings.findViewById(R.id.switchPrintDaemon)).setChecked(true);
        // After switching on, 15 more seconds let the refresh run; the bold tags are rendered
        // away, leaving plain text.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertEquals("12:00:00 >> Printer initialised...", log.getText().toString());
    }
}
