/*
 * Stand-in for the chip vendor's OTA library's device information (not served by any registry
 * here). The stand-in asks the device nothing, so every value stays unknown (0 or null).
 */
package com.jieli.jl_bt_ota.model.response;

public class TargetInfoResponse {
    private int versionCode;
    private String versionName;
    private int projectCode;
    private int uid;
    private int pid;

    public int getVersionCode() {
        return versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    public int getProjectCode() {
        return projectCode;
    }

    public int getUid() {
        return uid;
    }

    public int getPid() {
        return pid;
    }
}
