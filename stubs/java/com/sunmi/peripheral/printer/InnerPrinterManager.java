/* Stand-in for a part of Sunmi's Android printer library, which is not served here. */
package com.sunmi.peripheral.printer;

import android.content.Context;

public class InnerPrinterManager {
    private static final InnerPrinterManager instance = new InnerPrinterManager();

    public static InnerPrinterManager getInstance() {
        return instance;
    }

    /** Connects the stand-in printer at once, where the library binds the printer's service. */
    public boolean bindService(Context context, InnerPrinterCallback callback) throws InnerPrinterException {
        callback.onConnected(StandInPrinter.DEVICE);
        return true;
    }

    public void unBindService(Context context, InnerPrinterCallback callback) throws InnerPrinterException {
        callback.onDisconnected();
    }
}
