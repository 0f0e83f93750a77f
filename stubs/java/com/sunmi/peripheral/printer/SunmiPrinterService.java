/* Stand-in for a part of Sunmi's Android printer library, which is not served here. */
package com.sunmi.peripheral.printer;

import android.os.RemoteException;

public interface SunmiPrinterService {
    /** 1 normal, 2 preparing, 3 communication error, 4 out of paper, 5 overheated, 6 cover open, 7 cutter error. */
    int updatePrinterState() throws RemoteException;

    void setPrinterStyle(int key, int value) throws RemoteException;

    /** 0 left, 1 centre, 2 right. */
    void setAlignment(int alignment, ICallback callback) throws RemoteException;

    void printTextWithFont(String text, String typeface, float fontsize, ICallback callback) throws RemoteException;

    void lineWrap(int n, ICallback callback) throws RemoteException;

    void cutPaper(ICallback callback) throws RemoteException;
}
