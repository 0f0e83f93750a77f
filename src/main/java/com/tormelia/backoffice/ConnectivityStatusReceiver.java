/*
 * Handles each broadcast it is registered for by asking the connectivity service for the active
 * network, then tells the activity it was built with to hide or show its no-connection state.
 */
package com.tormelia.backoffice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Shows the no-connection page while the network is lost and reloads the page once it is back.
 */
public class ConnectivityStatusReceiver extends BroadcastReceiver {
    private final MainActivity mainActivity;

    public ConnectivityStatusReceiver(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // A null active network means none is up, so it counts as lost, the same as a network that
        // exists but is not connected.
        if (activeNetwork != null && activeNetwork.isConnected()) {
            mainActivity.HideNoConnection();
        } else {
            mainActivity.ShowNoConnection();
        }
    }
}
