/*
 * Lists the printers that the ePOS2 Discovery library finds on the network and copies a chosen
 * printer's target address to the clipboard. onCreate builds a list view backed by mPrinterList
 * through a SimpleAdapter and starts discovery; the listener appends each reported device on the
 * UI thread and refreshes the count label. The restart button stops the running discovery, clears
 * the list and starts again. onDestroy stops discovery, retrying while it reports status 6, and
 * tapping an entry shows a dialog whose OK button closes the activity.
 */
package com.tormelia.backoffice;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.epson.epos2.Epos2Exception;
import com.epson.epos2.discovery.DeviceInfo;
import com.epson.epos2.discovery.Discovery;
import com.epson.epos2.discovery.DiscoveryListener;
import com.epson.epos2.discovery.FilterOption;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Responsible for listing all available EPSON printers in a contiguous network
 */
public class PrinterDiscoveryActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {

    private Context mContext = null;
    /**
     * Each map holds a "PrinterName" and a "Target" key; the adapter reads this same list, so
     * every change must be followed by notifyDataSetChanged to reach the screen.
     */
    private ArrayList<HashMap<String, String>> mPrinterList = null;
    private SimpleAdapter mPrinterListAdapter = null;
    private FilterOption mFilterOption = null;
    private TextView lblDiscoveredPrinterCount = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.printerdiscovery);

        // Function Code
        mContext = getApplicationContext();
        findViewById(R.id.btnRestartPrinterDiscovery).setOnClickListener(this);

        mPrinterList = new ArrayList<HashMap<String, String>>();
        // The key array and the view ID array pair up by position, so "PrinterName" fills
        // R.id.PrinterName and "Target" fills R.id.Target.
        mPrinterListAdapter = new SimpleAdapter(
                this,
                mPrinterList,
                R.layout.printer_list_item_template,
                new String[]{"PrinterName", "Target"},
                new int[]{R.id.PrinterName, R.id.Target}
        );

        ListView lstView = findViewById(R.id.lstReceiveData);
        lstView.setAdapter(mPrinterListAdapter);
        lstView.setOnItemClickListener(this);

        lblDiscoveredPrinterCount = findViewById(R.id.lblDiscoveredPrinterCount);

        // The filter is built once here and reused by restartDiscovery, so later runs search with
        // the same settings.
        mFilterOption = new FilterOption();
        mFilterOption.setDeviceType(1);
        mFilterOption.setEpsonFilter(0);

        try {
            Discovery.start(this, mFilterOption, mDiscoveryListener);
        }
        catch (Exception e) {
            // A failed start is only logged; the list stays empty until the user presses the
            // restart button.
            Log.d("PRINTER-DISCOVERY", "Start of printer discovery failed... " + e.getMessage());
        }
    }

    @Override
    public void onClick(View view) {
        // Restart printer discovery
        if(view.getId() == R.id.btnRestartPrinterDiscovery)
            restartDiscovery();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Declarations
        Dialog dlg;
        Button btn_Ok;
        TextView txt_Title;
        TextView txt_Body;

        // The tapped position indexes mPrinterList directly because the adapter shows the list in
        // the same order.
        HashMap<String, String> selectedPrinterDetail = mPrinterList.get(position);
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);

        // Copy the printer address to the clip-board
        clipboard.setPrimaryClip(ClipData.newPlainText("printerAddress", selectedPrinterDetail.get("Target")));

        // Prepare to present a message about the selected printer
        dlg = new Dialog(PrinterDiscoveryActivity.this);
        // The title feature has to be requested before setContentView, or the window request
        // fails.
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dlg.setContentView(R.layout.view_dialog_box);

        txt_Title = dlg.findViewById(R.id.txtDiaTitle);
        txt_Body = dlg.findViewById(R.id.txtDiaMsg);

        txt_Title.setText("Printer: " + selectedPrinterDetail.get("PrinterName"));
        txt_Body.setText("The printer address has been copied to the clipboard.");

        btn_Ok = dlg.findViewById(R.id.btnOk);
        btn_Ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Ok, dismiss the dialog and exit the activity
                dlg.dismiss();
                // Finishing the activity leads to onDestroy, which stops any discovery still
                // running.
                PrinterDiscoveryActivity.this.finish();
            }
        });

        dlg.show();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Keep trying to stop the discovery while it is still processing (status 6)
        while (true) {
            try {
                // Stop is retried at once, with no delay, for as long as it throws status 6;
                // success or any other error status falls through to the break.
                Discovery.stop();
            }
            catch (Epos2Exception e) {
                if (e.getErrorStatus() == 6) {
                    continue;
                }
            }
            break;
        }

        mFilterOption = null;
    }

    /**
     * If stopping throws, the method returns without clearing or restarting, so the press is
     * ignored; only non-6 statuses are logged.
     */
    private void restartDiscovery() {
        try {
            Discovery.stop();
        } catch (Epos2Exception e) {
            if (e.getErrorStatus() != 6) {
                Log.d("Restart Discovery", "Exception while stopping current discovery -> " + e.getMessage());
            }
            return;
        }

        // The old results are cleared before the new run starts so the two runs are not mixed in
        // the list.
        lblDiscoveredPrinterCount.setText("");
        mPrinterList.clear();
        mPrinterListAdapter.notifyDataSetChanged();

        try {
            Discovery.start(this, mFilterOption, mDiscoveryListener);
        } catch (Exception e) {
            Log.d("Restart Discovery", "Exception while starting new discovery -> " + e.getMessage());
        }
    }

    private DiscoveryListener mDiscoveryListener = new DiscoveryListener() {
        @Override
        public void onDiscovery(final DeviceInfo deviceInfo) {
            // Each report is applied through runOnUiThread so the shared list, the adapter and the
            // label change on the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public synchronized void run() {
                    // Declarations
                    HashMap<String, String> item = null;

                    // Function Code
                    // Add the printer entry to the list
                    item = new HashMap<String, String>();
                    item.put("PrinterName", deviceInfo.getDeviceName());
                    item.put("Target", deviceInfo.getTarget());

                    // Every callback adds an entry, with no check for an existing Target, so a
                    // device reported twice is listed twice.
                    mPrinterList.add(item);
                    mPrinterListAdapter.notifyDataSetChanged();

                    // The label counts list entries, so after the third report it reads "3
                    // printer(s) found".
                    lblDiscoveredPrinterCount.setText(mPrinterList.size() + " printer(s) found");
                }
            });
        }
    };

    // ### Menu Handlers ###

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.printerdiscovery_actions, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Flag if the item exists in the listed menu item IDs
        Intent homeActivity;
        boolean blnValidMenuItemID = false;

        // Declarations
        homeActivity = new Intent(this, MainActivity.class);

        // Which menu item has been selected
        switch (item.getItemId()) {
            case R.id.action_close:
                blnValidMenuItemID = true;
                // onBackPressed closes this activity, and the next call then opens MainActivity.
                super.onBackPressed();

                // Back to the main activity
                startActivity(homeActivity);
                break;
        }

        // Return the default if the item selected is unknown
        return blnValidMenuItemID ? true : super.onOptionsItemSelected(item);
    }

}
