/*
 * Stand-in for the Epson ePOS2 library's printer search, which finds devices on the network. It
 * "finds" the printers that the run gives it in the system property epos2.printers, as
 * name=target pairs separated by ';', and reports them off the main thread as a real search does.
 */
package com.epson.epos2.discovery;

import android.content.Context;

import com.epson.epos2.Epos2Exception;

public class Discovery {
    private static Thread search;

    public static synchronized void start(Context context, FilterOption filter, DiscoveryListener listener) throws Epos2Exception {
        String printers = System.getProperty("epos2.printers", "");
        search = new Thread(() -> {
            for (String printer : printers.split(";")) {
                String[] nameAndTarget = printer.split("=", 2);
                if (Thread.currentThread().isInterrupted()) return;
                if (nameAndTarget.length == 2) listener.onDiscovery(new DeviceInfo(nameAndTarget[0], nameAndTarget[1]));
            }
        });
        search.start();
    }

    public static synchronized void stop() throws Epos2Exception {
        if (search == null) return;
        search.interrupt();
        try {
            search.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        search = null;
    }
}
