/* Stand-in for a part of the Epson ePOS2 library, which is not served here. */
package com.epson.epos2.discovery;

public interface DiscoveryListener {
    void onDiscovery(DeviceInfo deviceInfo);
}
