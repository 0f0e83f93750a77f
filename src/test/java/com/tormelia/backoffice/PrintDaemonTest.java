/*
 * Robolectric tests of the print daemon against a local HTTP feed on port 8080, with user "shop"
 * and password "secret", serving job files from a temporary folder. Each test clears
 * StandInPrinter's record before it runs and resets its state afterwards, because both are static
 * and would leak between tests. The tests check what is printed, in what order, and that printed
 * jobs leave the folder. They also check what the daemon writes to the printerLog preference when
 * it cannot get a job or the printer is in error.
 */
package com.tormelia.backoffice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.sunmi.peripheral.printer.StandInPrinter;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import orderingservice.PrintFeedServer;

@RunWith(RobolectricTestRunner.class)
public class PrintDaemonTest {
    /**
     * Opening tag of an ePOS-Print document; each job appends its text elements and the closing
     * tag.
     */
    private static final String EPOS = "<epos-print xmlns=\"http://www.epson-pos.com/schemas/2011/03/epos-print\">";

    @Rule
    public TemporaryFolder jobs = new TemporaryFolder();
    private HttpServer feed;

    @Before
    public void startFeed() throws Exception {
        StandInPrinter.PRINTED.clear();
        feed = PrintFeedServer.start(8080, "shop", "secret", jobs.getRoot());
        Launcher.prefs().edit().putString("printerUsername", "shop").putString("printerPassword", "secret").commit();
    }

    @After
    public void stopFeed() {
        feed.stop(0);
        StandInPrinter.state = 1;
    }

    /**
     * The modification time sets the order: daemonPrintsEachJobOfTheFeedInTurn writes b first but
     * expects a, which has the older time, to print first.
     */
    private File job(String name, String xml, long modified) throws Exception {
        File job = jobs.newFile(name);
        Files.writeString(job.toPath(), xml);
        job.setLastModified(modified);
        return job;
    }

    private static String lastLogEntry() {
        // The log is HTML with entries joined by <br>, so the last piece is the newest entry; an
        // empty log gives a single empty entry.
        String[] log = Launcher.prefs().getString("printerLog", "").split("<br>");
        return log[log.length - 1];
    }

    @Test
    public void daemonPrintsEachJobOfTheFeedInTurn() throws Exception {
        job("b.xml", EPOS + "<text align=\"right\">Total 8.50&#10;</text></epos-print>", 2000_000L);
        job("a.xml", EPOS + "<text align=\"center\" em=\"true\">PIZZA PLACE&#10;</text>"
                + "<text fontsize=\"30\">1 x Margherita&#10;</text></epos-print>", 1000_000L);
        // Turns the daemon on with a timer of 5, the smallest value the settings screen keeps, so
        // the launched activity polls the feed by itself.
        Launcher.prefs().edit().putString("printDaemonEnabled", "true").putString("printTimer", "5").commit();

        ActivityController<MainActivity> main = Launcher.launch();
        try {
            // Waits up to 25 seconds for two cuts, one per job; the activity is destroyed in
            // finally whether or not the wait succeeds.
            assertTrue(Launcher.idleUntil(() -> StandInPrinter.PRINTED.stream().filter("cut"::equals).count() == 2, 25));
        } finally {
            main.destroy();
        }
        // Each piece shows alignment, bold where em is true, size 24 unless fontsize is given, and
        // the text with &#10; decoded as a newline.
        assertEquals(Arrays.asList(
                "center bold size=24 linespc=0 x=0: PIZZA PLACE\n",
                "left size=30 linespc=0 x=0: 1 x Margherita\n",
                "feed 3 lines", "cut",
                "right size=24 linespc=0 x=0: Total 8.50\n",
                "feed 3 lines", "cut"), StandInPrinter.PRINTED);
        assertEquals(0, jobs.getRoot().list().length);
        assertTrue(Launcher.prefs().getString("printerLog", "").contains("ready for printing"));
    }

    @Test
    public void aCycleThatCannotGetAJobLogsWhyAndPrintsNothing() throws Exception {
        MainActivity main = Launcher.launch().get();

        // With the password cleared the cycle is expected to abort; deleting the waiting job by
        // hand succeeds only if the aborted cycle left it in place.
        Launcher.prefs().edit().putString("printerPassword", "").commit();
        File waiting = job("a.xml", EPOS + "<text>Order 1</text></epos-print>", 1000_000L);
        main.RunPrinterDaemon();
        assertTrue(lastLogEntry().contains("Print Daemon cycle had been aborted."));
        assertTrue(waiting.delete());

        Launcher.prefs().edit().putString("printerPassword", "secret").commit();
        main.RunPrinterDaemon();
        assertTrue(lastLogEntry().contains("No XML available"));

        // Unquoted attribute values make this XML malformed, so parsing fails.
        job("bad.xml", "<epos-print><text align=center>Order 1</text></epos-print>", 1000_000L);
        main.RunPrinterDaemon();
        assertTrue(lastLogEntry(), lastLogEntry().contains("whilst trying to parse XML"));

        // With the feed stopped, opening the URL itself fails; across all four cycles nothing is
        // printed.
        feed.stop(0);
        main.RunPrinterDaemon();
        assertTrue(lastLogEntry().contains("Opening XML URL"));
        assertEquals(0, StandInPrinter.PRINTED.size());
    }

    @Test
    public void aPrinterInErrorIsReportedAndSetUpAgain() throws Exception {
        MainActivity main = Launcher.launch().get();
        File waiting = job("a.xml", EPOS + "<text>Order 1</text></epos-print>", 1000_000L);
        // State 6 is the cover-open code; the daemon is expected to toast and log it, release the
        // printer and set it up again, and leave the job waiting.
        StandInPrinter.state = 6;

        main.RunPrinterDaemon();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Printer cover is open", ShadowToast.getTextOfLatestToast());
        String log = Launcher.prefs().getString("printerLog", "");
        assertTrue(log.matches("(?s).*Printer cover is open.*Printer object released.*Printer initialised.*"));
        assertTrue(waiting.exists());
        assertEquals(0, StandInPrinter.PRINTED.size());
    }
}
