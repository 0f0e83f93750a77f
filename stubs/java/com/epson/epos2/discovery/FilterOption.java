/* Stand-in for a part of the Epson ePOS2 library, which is not served here. */
package com.epson.epos2.discovery;

/** The stand-in finds only the printers the run gives it, so every filter lets them all through. */
public class FilterOption {
    public void setDeviceType(int deviceType) {
    }

    public void setEpsonFilter(int epsonFilter) {
    }
}
