/* Stand-in for a part of Sunmi's Android printer library, which is not served here. */
package com.sunmi.peripheral.printer;

/** Reports the result of a print command; the stand-in printer reports none. */
public interface ICallback {
}
