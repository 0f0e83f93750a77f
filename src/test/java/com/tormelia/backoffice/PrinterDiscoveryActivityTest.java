/*
 * Robolectric tests of the printer search screen, fed two printers through the epos2.printers
 * property, which the discovery library reads as name=target pairs split by ';'. Results arrive
 * off the main thread, so setup waits until the list holds both. The tests then cover copying a
 * printer's target, searching again and closing the screen.
 */
package com.tormelia.backoffice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PrinterDiscoveryActivityTest {
    private PrinterDiscoveryActivity screen;
    private ListView printers;

    @Before
    public void openWithTwoPrinters() throws Exception {
        // Set before the activity starts, because the search reads the property when it begins.
        System.setProperty("epos2.printers", "TM-T88VI=TCP:00:11:62:1A:2B:3C;TM-m30=BT:00:01:90:AA:BB:CC");
        Intent intent = new Intent().setClassName("com.tormelia.backoffice", PrinterDiscoveryActivity.class.getName());
        // Resolving the intent checks that the manifest declares the screen.
        assertNotNull("declared in the manifest", RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0));
        screen = Robolectric.buildActivity(PrinterDiscoveryActivity.class, intent).setup().get();
        printers = screen.findViewById(R.id.lstReceiveData);
        assertTrue(Launcher.idleUntil(() -> printers.getCount() == 2, 5));
    }

    @Test
    public void tappingAFoundPrinterCopiesItsAddress() {
        assertEquals("2 printer(s) found", ((TextView) screen.findViewById(R.id.lblDiscoveredPrinterCount)).getText().toString());
        // populateItems creates the list's child views, which getChildAt needs because no layout
        // pass runs here.
        shadowOf(printers).populateItems();
        assertEquals("TM-m30", ((TextView) printers.getChildAt(1).findViewById(R.id.PrinterName)).getText().toString());

        shadowOf(printers).performItemClick(1);
        ClipboardManager clipboard = (ClipboardManager) screen.getSystemService(Context.CLIPBOARD_SERVICE);
        // The target, not the device name, goes to the clipboard.
        assertEquals("BT:00:01:90:AA:BB:CC", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Printer: TM-m30", ((TextView) dialog.findViewById(R.id.txtDiaTitle)).getText().toString());

        dialog.findViewById(R.id.btnOk).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void searchingAgainReplacesTheList() throws Exception {
        screen.findViewById(R.id.btnRestartPrinterDiscovery).performClick();
        // Searching again empties the list at once, before the new search refills it with the same
        // two printers.
        assertEquals(0, printers.getCount());
        assertTrue(Launcher.idleUntil(() -> printers.getCount() == 2, 5));
    }

    @Test
    public void closeGoesBackToTheMainScreen() {
        shadowOf(screen).clickMenuItem(R.id.action_close);
        assertTrue(screen.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }
}
