/*
 * Stand-in for the chip vendor's OTA library's options (not served by any registry here).
 */
package com.jieli.jl_bt_ota.model;

public class BluetoothOTAConfigure {
    private int priority;
    private boolean useReconnect;
    private boolean useAuthDevice;
    private int timeoutMs;
    private int mtu = 23;
    private boolean needChangeMtu;
    private boolean useJLServer;
    private String firmwareFilePath;

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setUseReconnect(boolean useReconnect) {
        this.useReconnect = useReconnect;
    }

    public void setUseAuthDevice(boolean useAuthDevice) {
        this.useAuthDevice = useAuthDevice;
    }

    public void setTimeoutMs(int timeoutMs) {
        this.timeoutMs = timeoutMs;
    }

    public int getMtu() {
        return mtu;
    }

    public void setMtu(int mtu) {
        this.mtu = mtu;
    }

    public boolean isNeedChangeMtu() {
        return needChangeMtu;
    }

    public void setNeedChangeMtu(boolean needChangeMtu) {
        this.needChangeMtu = needChangeMtu;
    }

    public void setUseJLServer(boolean useJLServer) {
        this.useJLServer = useJLServer;
    }

    public String getFirmwareFilePath() {
        return firmwareFilePath;
    }

    public void setFirmwareFilePath(String firmwareFilePath) {
        this.firmwareFilePath = firmwareFilePath;
    }
}
