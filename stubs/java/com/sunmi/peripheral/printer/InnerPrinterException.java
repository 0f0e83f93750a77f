/* Stand-in for a part of Sunmi's Android printer library, which is not served here. */
package com.sunmi.peripheral.printer;

public class InnerPrinterException extends Exception {
}
