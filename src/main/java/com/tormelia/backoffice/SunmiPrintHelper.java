/*
 * Keeps one shared instance that binds to the built-in printer's service and holds the connected
 * service its callback receives. initSunmiPrinterService must run before any print call, because
 * those calls use the field directly. The status methods instead fall back to the no-printer code
 * when the field is empty. A job is one or more printText calls, then feedPaper and cutpaper.
 * Remote failures are logged and swallowed, so callers learn of trouble only through hasError or
 * showPrinterStatus.
 */
package com.tormelia.backoffice;

import android.content.Context;
import android.os.RemoteException;
import android.util.Log;

import com.sunmi.peripheral.printer.InnerPrinterCallback;
import com.sunmi.peripheral.printer.InnerPrinterException;
import com.sunmi.peripheral.printer.InnerPrinterManager;
import com.sunmi.peripheral.printer.SunmiPrinterService;
import com.sunmi.peripheral.printer.WoyouConsts;

/**
 * Prints on the Sunmi built-in printer through Sunmi's printer library.
 */
public class SunmiPrintHelper {
    private static final String TAG = "SunmiPrintHelper";
    private static final int STATE_NORMAL = 1;
    /**
     * 505 is kept apart from the service codes 1 to 9 that showPrinterStatus names, and it marks
     * both an unbound service and a failed remote call.
     */
    private static final int STATE_NO_PRINTER = 505;

    private static final SunmiPrintHelper helper = new SunmiPrintHelper();

    private SunmiPrinterService sunmiPrinterService;

    /**
     * The library calls this back when binding completes or the link drops; the field it sets is
     * the only thing getPrinterState checks before calling out.
     */
    private final InnerPrinterCallback innerPrinterCallback = new InnerPrinterCallback() {
        @Override
        protected void onConnected(SunmiPrinterService service) {
            sunmiPrinterService = service;
        }

        @Override
        protected void onDisconnected() {
            sunmiPrinterService = null;
        }
    };

    public static SunmiPrintHelper getInstance() {
        return helper;
    }

    public void initSunmiPrinterService(Context context) throws InnerPrinterException {
        InnerPrinterManager.getInstance().bindService(context, innerPrinterCallback);
    }

    /**
     * Returns early when nothing is bound; otherwise it clears the field even if unbinding throws,
     * so later status checks report no printer.
     */
    public void deInitSunmiPrinterService(Context context) {
        if (sunmiPrinterService == null) return;
        try {
            InnerPrinterManager.getInstance().unBindService(context, innerPrinterCallback);
        } catch (InnerPrinterException e) {
            Log.e(TAG, "Unbinding the printer service failed -> " + e.getMessage());
        }
        sunmiPrinterService = null;
    }

    public boolean hasError() {
        // Any code other than 1 counts as an error, including 505 when there is no printer or the
        // state query failed.
        return getPrinterState() != STATE_NORMAL;
    }

    public String showPrinterStatus() {
        // For example, a service reporting 6 yields "Printer cover is open", the text the daemon
        // test expects in its toast.
        switch (getPrinterState()) {
            case STATE_NORMAL: return "Printer is working normally";
            case 2: return "Printer is preparing";
            case 3: return "Printer communication is abnormal";
            case 4: return "Printer is out of paper";
            case 5: return "Printer is overheated";
            case 6: return "Printer cover is open";
            case 7: return "Printer cutter is abnormal";
            case 8: return "Printer cutter is recovering";
            case 9: return "Printer found no black mark";
            case STATE_NO_PRINTER: return "No Sunmi printer found";
            default: return "Printer is in an unknown state";
        }
    }

    private int getPrinterState() {
        if (sunmiPrinterService == null) return STATE_NO_PRINTER;
        try {
            // Asks for a fresh state on every call, so hasError and showPrinterStatus each make
            // their own remote call.
            return sunmiPrinterService.updatePrinterState();
        } catch (RemoteException e) {
            return STATE_NO_PRINTER;
        }
    }

    /** align: 0 left, 1 centre, 2 right; x: dots from the left margin. */
    public void printText(String content, float fontsize, boolean isBold, boolean isItalic, int align, int lineSpc, int x) {
        // Bold and italic are set explicitly on every call, either on or off, so a style from the
        // previous line does not carry into this one; line spacing and the left offset x are
        // likewise set each time.
        try {
            sunmiPrinterService.setPrinterStyle(WoyouConsts.ENABLE_BOLD, isBold ? WoyouConsts.ENABLE : WoyouConsts.DISABLE);
            sunmiPrinterService.setPrinterStyle(WoyouConsts.ENABLE_ILALIC, isItalic ? WoyouConsts.ENABLE : WoyouConsts.DISABLE);
            sunmiPrinterService.setPrinterStyle(WoyouConsts.SET_LINE_SPACING, lineSpc);
            sunmiPrinterService.setPrinterStyle(WoyouConsts.SET_LEFT_SPACING, x);
            sunmiPrinterService.setAlignment(align, null);
            sunmiPrinterService.printTextWithFont(content, null, fontsize, null);
        } catch (RemoteException e) {
            Log.e(TAG, "Printing text failed -> " + e.getMessage());
        }
    }

    public void feedPaper() {
        try {
            // Advances the paper by three lines; the daemon test expects "feed 3 lines" right
            // before each "cut".
            sunmiPrinterService.lineWrap(3, null);
        } catch (RemoteException e) {
            Log.e(TAG, "Feeding paper failed -> " + e.getMessage());
        }
    }

    public void cutpaper() {
        try {
            sunmiPrinterService.cutPaper(null);
        } catch (RemoteException e) {
            Log.e(TAG, "Cutting paper failed -> " + e.getMessage());
        }
    }
}
