/* Stand-in for a part of Sunmi's Android printer library, which is not served here. */
package com.sunmi.peripheral.printer;

public abstract class InnerPrinterCallback {
    protected abstract void onConnected(SunmiPrinterService service);

    protected abstract void onDisconnected();
}
