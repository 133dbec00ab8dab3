/*
 * Stand-in for the chip vendor's OTA library's device information (not served by any registry
 * here). The stand-in asks the device nothing, so the version stays unknown (0).
 */
package com.jieli.jl_bt_ota.model.response;

public class TargetInfoResponse {
    private int versionCode;

    public int getVersionCode() {
        return versionCode;
    }
}
