/* Stand-in for a part of the Epson ePOS2 library, which is not served here. */
package com.epson.epos2;

public class Epos2Exception extends Exception {
    private final int errorStatus;

    public Epos2Exception(int errorStatus) {
        super("ePOS2 error " + errorStatus);
        this.errorStatus = errorStatus;
    }

    public int getErrorStatus() {
        return errorStatus;
    }
}
