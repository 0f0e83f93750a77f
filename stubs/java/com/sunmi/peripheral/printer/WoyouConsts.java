/* Stand-in for a part of Sunmi's Android printer library, which is not served here. */
package com.sunmi.peripheral.printer;

/** Keys and values of SunmiPrinterService.setPrinterStyle. */
public class WoyouConsts {
    public static final int ENABLE = 1;
    public static final int DISABLE = 0;
    public static final int ENABLE_BOLD = 1002;
    public static final int ENABLE_ILALIC = 1006;
    public static final int SET_LINE_SPACING = 2002;
    public static final int SET_LEFT_SPACING = 2003;
}
