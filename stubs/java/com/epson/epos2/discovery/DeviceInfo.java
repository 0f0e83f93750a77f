/* Stand-in for a part of the Epson ePOS2 library, which is not served here. */
package com.epson.epos2.discovery;

public class DeviceInfo {
    private final String deviceName;
    private final String target;

    public DeviceInfo(String deviceName, String target) {
        this.deviceName = deviceName;
        this.target = target;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getTarget() {
        return target;
    }
}
