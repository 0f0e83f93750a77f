package com.tormelia.backoffice;

import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.text.Html;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;
import com.sunmi.peripheral.printer.StandInPrinter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import orderingservice.PrintFeedServer;

/**
 * Starts the app with Robolectric as its host, the way the launcher would (see README.md).
 * Each -Dpref.<key>=<value> is stored as one of the app's preferences; -Djobs names print job files
 * (comma-separated) that the print feed stand-in serves; -Dseconds is how long the app runs.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        SharedPreferences.Editor prefs = Launcher.prefs().edit();
        for (String key : System.getProperties().stringPropertyNames()) {
            if (key.startsWith("pref.")) prefs.putString(key.substring(5), System.getProperty(key));
        }
        prefs.commit();

        Path jobs = Files.createTempDirectory("print-jobs");
        for (String job : System.getProperty("jobs", "").split(",")) {
            if (!job.isEmpty()) Files.copy(new File(job).toPath(), jobs.resolve(new File(job).getName()));
        }
        HttpServer feed = PrintFeedServer.start(8080, System.getProperty("pref.printerUsername", ""),
                System.getProperty("pref.printerPassword", ""), jobs.toFile());

        MainActivity main = Launcher.launch().get();
        Launcher.idleUntil(() -> false, Integer.parseInt(System.getProperty("seconds", "15")));
        feed.stop(0);

        System.out.println("== page loaded: " + shadowOf((WebView) main.findViewById(R.id.webView)).getLastLoadedUrl());
        System.out.println("== printer log:\n" + Html.fromHtml(Launcher.prefs().getString("printerLog", "")));
        System.out.println("== printed:");
        for (String piece : StandInPrinter.PRINTED) System.out.println(piece);
    }
}
