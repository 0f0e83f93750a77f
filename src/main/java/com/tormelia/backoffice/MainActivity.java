/*
 * Shows a web page chosen by stored preferences and, in the background, runs a timer that polls a
 * remote XML feed with stored printer credentials and prints what it returns. The shared
 * `SharedPreferences` object `sp` holds the page address parts, the printer settings and a rolling
 * HTML log that every step appends to. In `onCreate` the page is loaded, the web clients are
 * attached, `DoPrinterSetup` starts the polling timer and a connectivity receiver is registered.
 * Each timer tick fetches the XML, and `ParsePrintXml` walks it with a pull parser and sends
 * formatted text to the print helper singleton. `onDestroy` cancels the timers, releases the
 * printer and unregisters the receiver.
 */
package com.tormelia.backoffice;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class MainActivity extends Activity {
    private WebView webView;
    private Context mContext;

    /**
     * Recomputed from preferences in `onCreate` and on every resume; reloads, the refresh menu
     * item and the no-connection check all read it.
     */
    String mainURL;
    SharedPreferences sp;

    private Timer printDaemonTimer;
    private Timer pageRefresh;
    /**
     * The timer task skips `RunPrinterDaemon` while this is true; `RunPrinterDaemon` sets it back
     * to false when a cycle produces no receipt.
     */
    private boolean blnPrintTimer = false;
    /**
     * Set when the settings screen is opened and read in `onResume`, so a changed interval or
     * printer setting takes effect by rerunning `DoPrinterSetup`, which clears it again.
     */
    private boolean goneToSettings = false;

    private final static int DISCONNECT_INTERVAL = 500;

    private static String PrintDaemonTag = "Printer Daemon";
    ConnectivityStatusReceiver connectivityStatusReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before `setContentView`, or Android throws.
        this.requestWindowFeature(Window.FEATURE_PROGRESS);

        setContentView(R.layout.main);

        mContext = this;

        // `sp` must be assigned before `getMainURL`, which reads from it.
        sp = PreferenceManager.getDefaultSharedPreferences(this);
        mainURL = getMainURL();

        this.getActionBar().setDisplayShowHomeEnabled(false);
        webView = findViewById(R.id.webView);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        webView.loadUrl(mainURL);

        webView.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
                // Activities and WebViews measure progress with different scales.
                // The progress meter will automatically disappear when we reach 100%
                setProgress(progress * 100);
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                if (mainURL.toLowerCase().trim().equals(failingUrl.toLowerCase().trim())) ShowNoConnection();
            }

            @TargetApi(23)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError rerr) {
                // Redirect to deprecated method, so you can use it in all SDK versions
                onReceivedError(view, rerr.getErrorCode(), rerr.getDescription().toString(), req.getUrl().toString());
            }

        });

        // The polling timer starts here, before the receiver is registered.
        DoPrinterSetup();
        connectivityStatusReceiver = new ConnectivityStatusReceiver(this);
        registerReceiver(connectivityStatusReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public void onBackPressed() {
        // Back first walks the WebView history and only leaves the activity when there is none.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_activity_actions, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        // Cancelling stops future print cycles, and nulling the fields lets later null checks
        // treat the timers as gone.
        if (printDaemonTimer != null) {
            printDaemonTimer.cancel();
            printDaemonTimer = null;
        }

        if (pageRefresh != null) {
            pageRefresh.cancel();
            pageRefresh = null;
        }

        finalizePrinterObject();

        super.onDestroy();
        if (connectivityStatusReceiver != null)
            unregisterReceiver(connectivityStatusReceiver);
    }

    @Override
    @SuppressLint("NewApi")
    protected void onResume() {
        super.onResume();

        // The settings screen may have changed the domain or restaurant, so the address is
        // rebuilt. Because `onResume` also runs right after `onCreate`, the page is requested
        // again here on start.
        mainURL = getMainURL();
        if (goneToSettings) {
            DoPrinterSetup();
        }

        webView.loadUrl(mainURL);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_settings:
                // The flag is set before launching settings so the following `onResume` redoes the
                // printer setup.
                goneToSettings = true;
                Intent intent = new Intent(this, Settings.class);
                startActivity(intent);
                return true;
            case R.id.action_refresh:
                webView.loadUrl(mainURL);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Runs one poll-and-print cycle on the timer thread. Any exception is logged rather than
     * thrown, since an exception escaping a `TimerTask` ends the `Timer` thread and with it all
     * later cycles.
     */
    public void RunPrinterDaemon() {
        try {
            // create a receipt
            if (!createPrinterReceiptData()) { // cannot create receipt then exit
                blnPrintTimer = false;
                return;
            }

        } catch (Exception e) {
            AddToPrinterLog(PrintDaemonTag, "<font color=\"#7f002d\"><b>Error: Exception thrown in RunPrinterDaemon() -></b></font>" + e.getMessage());
        }
    }


    /**
     * Returns true when the helper's init call did not throw; the outcome is also written to the
     * printer log.
     */
    private boolean initializePrinterObject() {
        try {
            SunmiPrintHelper.getInstance().initSunmiPrinterService(this);
            Log.d("Printer","initializePrinterObject: Done");

            AddToPrinterLog(PrintDaemonTag, "Printer initialised...");
            return true;
        } catch (Exception ex) {
            AddToPrinterLog(PrintDaemonTag, "<font color=\"#7f002d\"><b>Error: Exception raised during initializePrinterObject() -> </b></font>" + ex.getMessage());
            return false;
        }
    }

    private boolean createPrinterReceiptData() {
        // When the helper reports an error, the printer is released and reinitialised and the
        // cycle prints nothing; the next tick tries again. The toast goes through `runOnUiThread`
        // because the timer thread has no looper for showing one.
        if (SunmiPrintHelper.getInstance().hasError()){
            final String printerStatus = SunmiPrintHelper.getInstance().showPrinterStatus();
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(), printerStatus, Toast.LENGTH_LONG).show();
                    AddToPrinterLog(PrintDaemonTag, printerStatus);
                }
            });
            finalizePrinterObject();
            initializePrinterObject();
            return false;
        } else {
            Log.d("Print", "createPrinterReceiptData: started");

            String printerUsername = sp.getString("printerUsername", "");
            String printerPassword = sp.getString("printerPassword", "");

            // Both credentials are needed; if either is empty the cycle is logged as aborted and
            // returns false.
            if (printerUsername.isEmpty() || printerPassword.isEmpty()) {
                AddToPrinterLog(PrintDaemonTag, "<font color=\"#7f002d\"><b>Error: printServiceIP, printerUsername and printerPassword must all contain values.</b></font>");
                AddToPrinterLog(PrintDaemonTag, "<font color=\"#7f002d\"><b>Error: Print Daemon cycle had been aborted.</b></font>");
                return false;
            }



            StringBuilder sb = new StringBuilder(); // holds the url response

            // execute the operation and produce a response

            try {
                // The credentials are URL-encoded as UTF-8 so characters such as `&` or spaces
                // cannot break the query; for example "a&b" becomes "a%26b".
                String feedUrl = String.format("http://%s:8080/AndroidXmlFeed?u=%s&p=%s&delete=true", "ordering-service.example",
                        URLEncoder.encode(printerUsername, "UTF-8"), URLEncoder.encode(printerPassword, "UTF-8"));
                URL url = new URL(feedUrl);
                URLConnection conn = url.openConnection();
                // If the connect or the read takes longer than 5 seconds, the call throws; the
                // catch below logs it and the cycle returns false.
                conn.setReadTimeout(5 * 1000);  //5 seconds for read timeout
                conn.setConnectTimeout(5 * 1000);  // 5 seconds for connection timeout

                // `readLine` strips line endings, so the lines are joined with no newlines between
                // them. Line breaks meant for printing must therefore arrive as `&#10;`, which
                // `ParsePrintXml` turns back into newlines.
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        sb.append(line);
                    }
                }


            } catch (Exception e) {
                AddToPrinterLog(PrintDaemonTag, "<font color=\"#7f002d\"><b>Error: Exception raised during createReceiptData() Opening XML URL -> </b></font>" + e.getMessage());
                return false;
            }

            // if we get a blank response prepare an error
            if (sb.toString().isEmpty()) {
                AddToPrinterLog(PrintDaemonTag, "No XML available, nothing to print ... will check again soon");
                return false;
            }

            // finally process the entire xml line the order is created within the epostxml
            AddToPrinterLog(PrintDaemonTag, "<font color=\"#007f52\"><b>Print XML obtained... preparing to print...</b></font>");
            Log.d(PrintDaemonTag, sb.toString());
            try {
                // Printing happens while parsing, so if the XML fails partway through, the text
                // before the failure has already been sent to the printer.
                ParsePrintXml(sb.toString());

                AddToPrinterLog(PrintDaemonTag, "<font color=\"#007f52\"><b>Print XML has been converted to Epson API - ready for printing...</b></font>");

                return true;
            } catch (Exception e) {
                AddToPrinterLog(PrintDaemonTag, "<font color=\"#7f002d\"><b>Error: Exception raised from createReciptData() whilst trying to parse XML -> </b></font>" + e.getMessage());
                return false;
            }
        }
    }

    /**
     * Formatting is kept in local variables set by each `<text>` start tag and applied to the text
     * events that follow it. A closing `epos-print` tag feeds and cuts the paper. Any failure is
     * rethrown as a checked `Exception` so the caller logs it and returns false.
     */
    private void ParsePrintXml(String printXml) throws Exception
    {

        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser parser = factory.newPullParser();

            // The entity is replaced with a real newline before parsing, so the line break reaches
            // the text content as a character.
            printXml = printXml.replace("&#10;", "\n");

            parser.setInput(new StringReader(printXml));

            int eventType = parser.getEventType();

            // var declarations for print statements (alignment: 0 = left, 1 = center, 2 = right)
            boolean blnBold = false;
            boolean blnItalic = false;
            int intAlign = 0;
            int intLineSpc = 0;
            int intXPosFromMargin = 0;
            // `fontsize` and `intLineSpc` are never reset by a later `<text>` tag, so a value set
            // once carries over to all later text until another tag changes it.
            int fontsize = 24;

            while (eventType != XmlPullParser.END_DOCUMENT) {
                if(eventType == XmlPullParser.START_DOCUMENT) {
                    System.out.println("Start document");
                } else if(eventType == XmlPullParser.END_DOCUMENT) {
                    System.out.println("End document");
                } else if(eventType == XmlPullParser.START_TAG) {
                    System.out.println("Start tag:: " + parser.getName());
                    if (parser.getName().equalsIgnoreCase("text")) {
                        if (parser.getAttributeCount() > 0 && parser.getName().equalsIgnoreCase("text")) { // get any associated attributes and required state changes
                            System.out.println("<text> Attribute Count: " + parser.getAttributeCount());

                            // reset default attributes
                            blnBold = false;
                            blnItalic = false;
                            intAlign = 0;
                            intXPosFromMargin = 0;

                            // read and comprehend all attributes
                            for (int i = 0; i < parser.getAttributeCount(); i++) {

                                System.out.println("AttrName: " + parser.getAttributeName(i) + "     AttrValue: " + parser.getAttributeValue(i));

                                // set alignment
                                if (parser.getAttributeName(i).equalsIgnoreCase("align")) {
                                    // Values are matched in lower case: "Center" gives 1, "RIGHT"
                                    // gives 2 and "left" gives 0. An unknown value keeps the 0 set
                                    // by the reset above, so such text prints left-aligned.
                                    switch (parser.getAttributeValue(i).toLowerCase()) {
                                        case "center":
                                            intAlign = 1;
                                            break;
                                        case "right":
                                            intAlign = 2;
                                            break;
                                        case "left":
                                            intAlign = 0;
                                            break;
                                        default:
                                            Log.d("AlignAttribute","no matching case found - no output generated for this tag.");
                                            break;
                                    }
                                }

                                // line spacing
                                if (parser.getAttributeName(i).equalsIgnoreCase("linespc")) {
                                    // A non-numeric value makes `parseInt` throw, which is wrapped
                                    // below and ends the whole parse.
                                    intLineSpc = Integer.parseInt(parser.getAttributeValue(i));
                                }

                                // absolute position
                                if (parser.getAttributeName(i).equalsIgnoreCase("x")) {
                                    intXPosFromMargin = Integer.parseInt(parser.getAttributeValue(i));
                                }

                                //set font size
                                if (parser.getAttributeName(i).equalsIgnoreCase("fontsize")) {
                                    fontsize = Integer.parseInt(parser.getAttributeValue(i));
                                }

                                // blnItalic
                                if (parser.getAttributeName(i).equalsIgnoreCase("italic")) {
                                    // Only "true", in any case, turns italic on; any other value
                                    // turns it off.
                                    blnItalic = parser.getAttributeValue(i).equalsIgnoreCase("true");
                                }

                                // set bold attribute
                                if (parser.getAttributeName(i).equalsIgnoreCase("bold") || parser.getAttributeName(i).equalsIgnoreCase("em")) {
                                    blnBold = parser.getAttributeValue(i).equalsIgnoreCase("true");
                                }

                            }
                        } else {
                            // text tag contains no attributes so blat defaults
                            blnBold = false;
                            blnItalic = false;
                            intAlign = 0;
                            intXPosFromMargin = 0;
                        }
                    }
                } else if(eventType == XmlPullParser.TEXT) {
                    // Every non-empty text event is printed with the current formatting, including
                    // whitespace between elements.
                    if (!parser.getText().isEmpty()) {
                        System.out.println("[text]" + parser.getText() + "[/text]");

                        SunmiPrintHelper.getInstance().printText(parser.getText().replace("&#10;","\n"),fontsize,blnBold,blnItalic,intAlign,intLineSpc,intXPosFromMargin);


                    }
                } else if (eventType == XmlPullParser.END_TAG) {

                    System.out.println("End tag:: " + parser.getName());
                    System.out.println("======= end of element scrape ======");

                    // Each closing `epos-print` feeds and cuts, so a feed holding several of these
                    // gives one cut per element.
                    if (parser.getName().equalsIgnoreCase("epos-print")) {
                        SunmiPrintHelper.getInstance().feedPaper();
                        SunmiPrintHelper.getInstance().cutpaper();
                    }
                }
                eventType = parser.next();

            }

        } catch (Throwable t) {
            Log.d(PrintDaemonTag, "An exception was raised in ParseXml() -> " + t.getMessage());
            throw new Exception(t);
        }
    }

    /**
     * Used before each init in `DoPrinterSetup`, after a helper error and in `onDestroy`; it also
     * logs the release.
     */
    private void finalizePrinterObject() {
        SunmiPrintHelper.getInstance().deInitSunmiPrinterService(this);
        AddToPrinterLog(PrintDaemonTag, "Printer object released from memory...");
    }

    /**
     * Keeps a rolling log of at most 20 entries in the "printerLog" preference, joined by `<br>`.
     * It is synchronized because both the timer thread and the UI thread call it, and the
     * read-modify-write of the preference must not interleave. `split` drops the trailing empty
     * piece left by each entry's closing `<br>`, so entries stay single-separated. The default
     * value has no `<br>` and so splits into one entry.
     */
    public synchronized void AddToPrinterLog(String sender, String log) {
        Log.d("#" + sender + "# ", log);

        // prepare a local variable to hold the assembled string
        List<String> log_entries;
        String strCompiledLog = "";

        // add the entry
        String current_entries = sp.getString("printerLog", "err1\nerr2\nerr3\nerr4\nerr5\nerr6\nerr7\nerr8\nerr9\nerr10");

        //convert to string[]
        String[] log_array = current_entries.split("<br>");

        // size check
        log_entries = new LinkedList<>(Arrays.asList(log_array));
        // With 20 entries the oldest is removed before the new one is added, so the count stays at
        // 20.
        if (log_entries.size() >= 20) {
            log_entries.remove(0);
        }

        log_entries.add("<b>" + GetCurrentTime() + "</b> >>  " + log + "<br>");
        strCompiledLog = TextUtils.join("<br>", log_entries);

        // store the updates
        @SuppressLint("CommitPrefEdits") SharedPreferences.Editor editor = sp.edit();
        editor.putString("printerLog", strCompiledLog);
        // `commit` writes synchronously, so the next call reads this update.
        editor.commit();
    }

    /**
     * Gives a 24-hour time in the default time zone, for example "14:05:09".
     */
    private String GetCurrentTime(){
        Calendar currTimeCal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
        return sdf.format(currTimeCal.getTime());
    }

    /**
     * Posts the load to the UI thread because the WebView must only be touched there, so this can
     * be called from other threads.
     */
    public void RefreshWeb() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl(mainURL);
            }
        });
    }

    /**
     * Replaces the page with an inline message; `onReceivedError` shows it when the main page
     * fails, and `HideNoConnection` restores the page by reloading `mainURL`.
     */
    public void ShowNoConnection() {
        String styles = "<html></html><head></head><body><div style=\"height:100%;display:flex;align-items:center;justify-content:center;flex-direction:column\">";
        String errorMessage = "<div style=\"width:100%;text-align:center;font-weight:900;font-size:2em;color:red;\">No internet connection detected!</div>" +
                "<div style=\"width:100%;text-align:center;margin-top:50px;font-size:1.5em;\">Please check your wifi or restart your router</div>" +
                "<div style=\"width:100%;text-align:center;margin-top:50px;font-size:1.5em;\">Please note this is an issue with your internet and not OrderDesk</div>";
        String errorMessage2 = "<div style=\"width:100%;text-align:center;margin-top:50px;font-size:1.5em;\">The app will resume once an internet connection is available</div>";

        webView.loadData(styles + errorMessage + errorMessage2 + "</div></body>", "text/html; charset=utf-8", "UTF-8");
    }

    public void HideNoConnection() {
        webView.loadUrl(mainURL);
    }

    /**
     * Rebuilds the print daemon in order: clear the settings flag, cancel any old timer, release
     * the printer, read the interval, initialise the printer, then start a new timer.
     */
    public void DoPrinterSetup() {
        goneToSettings = false;
        if (printDaemonTimer != null) {
            printDaemonTimer.cancel();
            printDaemonTimer = null;
        }

        finalizePrinterObject();
        int timerInterval = 14;

        String printTimer = sp.getString("printTimer", "14");

        try{
            // "printTimer" holds seconds as text; a non-numeric value keeps 14. Zero or a negative
            // value makes `Timer.schedule` throw, because the period must be positive.
            timerInterval = Integer.parseInt(printTimer);
        } catch (NumberFormatException ignored) {};

        initializePrinterObject();

        printDaemonTimer = new Timer();

        printDaemonTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                boolean timerEnabled;
                // The enabled switch is read on each tick, so turning it on or off in settings
                // takes effect without restarting the timer. Only "true", in any case, enables it.
                timerEnabled = Boolean.parseBoolean(sp.getString("printDaemonEnabled","false"));
                if (timerEnabled) {
                    AddToPrinterLog(PrintDaemonTag, "<font color=\"#00004d\"><b>Printer Daemon Cycle Starting</b></font>");
                    if (!blnPrintTimer) {
                        RunPrinterDaemon();
                    }
                    AddToPrinterLog(PrintDaemonTag, "<font color=\"#00004d\"><b>Printer Daemon Cycle Finished... awaiting next cycle</b></font>");
                }
            }
        }, 10 * 1000, timerInterval * 1000);
    }

    private String getMainURL() {
        String domain = sp.getString("domain", "");
        String restaurantID = sp.getString("restaurantID", "");
        if (domain.isEmpty() || restaurantID.isEmpty()) {
            return sp.getString("takeawaysUrl", "");
        } else {
            return "https://" + domain + ".ordering-service.example/takeaway?restaurantId=" + restaurantID;
        }
    }


}
