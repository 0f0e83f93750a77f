/*
 * Android settings screen that loads connection and printer-daemon values from the default
 * SharedPreferences into input fields, and writes each one back as a string when the save button
 * is pressed, then closes. On load, an empty domain or restaurant ID is derived from a stored
 * takeaways URL and persisted at once. The daemon switch saves its state as soon as it is toggled,
 * separately from the save button. A Handler started in onCreate keeps rereading the printer log
 * preference on a repeating timer until onDestroy clears it.
 */
package com.tormelia.backoffice;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

public class Settings extends Activity implements View.OnClickListener {

    EditText edtDomain;
    EditText edtRestaurantID;
    Switch switchPrinterDaemon;
    EditText edtPrinterUsername;
    EditText edtPrinterPassword;
    EditText edtPrintTimer;
    Button btnSaveSettings;
    Context mContext;
    Handler PrintLogHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings);

        mContext = getApplicationContext();

        edtDomain = findViewById(R.id.edtDomain);
        edtRestaurantID = findViewById(R.id.edtRestaurantID);
        switchPrinterDaemon = findViewById(R.id.switchPrintDaemon);
        // The listener is attached before loadPrefs calls setChecked, so restoring a stored value
        // that differs from the switch's current state fires it and re-saves that same value.
        switchPrinterDaemon.setOnCheckedChangeListener(printerDaemonCheckedListener);
        edtPrinterUsername = findViewById(R.id.edtPrinterUsername);
        edtPrinterPassword = findViewById(R.id.edtPrinterPassword);
        edtPrintTimer = findViewById(R.id.edtPrintTimer);

        edtPrintTimer.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    // Clamping on focus loss corrects out-of-range or non-numeric text before the
                    // user reaches the save button.
                    CheckNumberInput(edtPrintTimer, 5, 20);
                }
            }
        });

        btnSaveSettings = findViewById(R.id.btnSaveSettings);
        btnSaveSettings.setOnClickListener(this);

        loadPrefs();

        // Periodically refresh the printer log view
        PrintLogHandler = new Handler();
        // The first run comes after 5 seconds, and each run reschedules itself: every 5 seconds
        // while the daemon is enabled, every 15 seconds otherwise.
        PrintLogHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
                // Flags are stored as strings, and parseBoolean yields false for a missing key or
                // any text other than "true" in any case.
                boolean printDaemonEnabled = Boolean.parseBoolean(pref.getString("printDaemonEnabled", "false"));
                String printerLog = pref.getString("printerLog", "");
                TextView PrinterLogText = findViewById(R.id.txtPrinterLog);
                if (printDaemonEnabled) {
                    PrinterLogText.setText(Html.fromHtml(printerLog));
                    PrintLogHandler.postDelayed(this, 5000);
                } else {
                    PrinterLogText.setText(Html.fromHtml("Printer Daemon Service is offline."));
                    PrintLogHandler.postDelayed(this, 15000);
                }
            }
        }, 5000);
    }

    @Override
    protected void onDestroy() {
        // Removing every pending callback stops the self-rescheduling runnable, which would
        // otherwise keep firing and touching this activity's views after it is destroyed.
        PrintLogHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void loadPrefs() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        getActionBar().setDisplayShowHomeEnabled(false);

        String takeawaysUrl = pref.getString("takeawaysUrl", "");
        String domain = pref.getString("domain", "");
        String restaurantID = pref.getString("restaurantID", "");

        String printDaemonEnabled = pref.getString("printDaemonEnabled", "false");
        String printerUsername = pref.getString("printerUsername", "");
        String printerPassword = pref.getString("printerPassword", "");
        // The default of 14 lies inside the 5 to 20 range that CheckNumberInput enforces.
        String printTimer = pref.getString("printTimer", "14");

        // Derive domain and restaurant ID from the takeaways URL when they are not set
        if ((domain.isEmpty() || restaurantID.isEmpty()) && (!takeawaysUrl.isEmpty())) {
            int start = takeawaysUrl.indexOf("https://");
            int end = takeawaysUrl.indexOf("ordering-service");
            int last = takeawaysUrl.indexOf("=");
            if (start > -1 && end > -1 && last > -1) {
                domain = takeawaysUrl.substring(start + 8, end - 1);
                restaurantID = takeawaysUrl.substring((last + 1));
                // Persisting the derived values means later loads find them set and skip this
                // derivation.
                savePrefs("domain", domain);
                savePrefs("restaurantID", restaurantID);
            }
        }

        edtRestaurantID.setText(restaurantID);
        edtDomain.setText(domain);
        switchPrinterDaemon.setChecked(Boolean.parseBoolean(printDaemonEnabled));
        edtPrintTimer.setText(printTimer);
        edtPrinterUsername.setText(printerUsername);
        edtPrinterPassword.setText(printerPassword);
    }

    private void savePrefs(String key, String value) {
        // In onClick the printTimer argument is read before this call clamps, so the saved timer
        // relies on the earlier savePrefs calls having already clamped the field.
        CheckNumberInput(edtPrintTimer, 5, 20);
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor edit = pref.edit();
        edit.putString(key, value);
        // commit writes synchronously, and its boolean success result is ignored.
        edit.commit();
    }

    /**
     * Text already within min and max is left alone, "25" becomes "20", and empty or non-numeric
     * text parses as 0 and becomes "5".
     */
    private void CheckNumberInput(EditText number, Integer min, Integer max) {
        int value = 0;

        try {
            value = Integer.parseInt(number.getText().toString());
        } catch (NumberFormatException e) {
            // non-numeric input is treated as 0
        }
        if (value > max) {
            number.setText(max.toString());
        } else if (value < min) {
            number.setText(min.toString());
        }
    }

    @Override
    public void onClick(View v) {
        savePrefs("domain", edtDomain.getText().toString());
        savePrefs("restaurantID", edtRestaurantID.getText().toString());
        savePrefs("printDaemonEnabled", String.valueOf(switchPrinterDaemon.isChecked()));
        savePrefs("printerUsername", edtPrinterUsername.getText().toString());
        savePrefs("printerPassword", edtPrinterPassword.getText().toString());
        savePrefs("printTimer", edtPrintTimer.getText().toString());
        // Closes only after all six values have been written.
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.settings_actions, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_close:
                // Closes like the back key without saving edited fields, though a switch toggle
                // has already been saved by its listener.
                super.onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Returns the first position whose model constant matches myString ignoring case, or 0 when
     * nothing matches, so a miss looks the same as a match on the first item.
     */
    private int getIndex(Spinner spinner, String myString) {

        int index = 0;

        for (int i = 0; i < spinner.getCount(); i++) {
            if (String.valueOf(((SpnModelsItem) spinner.getItemAtPosition(i)).getModelConstant()).equalsIgnoreCase(myString)) {
                index = i;
                break;
            }
        }
        return index;
    }

    CompoundButton.OnCheckedChangeListener printerDaemonCheckedListener = new CompoundButton.OnCheckedChangeListener() {
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            Log.d("UI", "Printer Daemon Switch changed to " + (isChecked ? "ON" : "OFF"));
            // Writing on every toggle lets the daemon state change without pressing save.
            savePrefs("printDaemonEnabled", String.valueOf(isChecked));
        }
    };
}
