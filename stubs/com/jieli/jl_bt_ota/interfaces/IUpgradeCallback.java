/*
 * Stand-in for the chip vendor's OTA library's upgrade callback (not served by any registry here).
 */
package com.jieli.jl_bt_ota.interfaces;

import com.jieli.jl_bt_ota.model.base.BaseError;

public interface IUpgradeCallback {
    void onStartOTA();

    void onNeedReconnect(String address, boolean reconnect);

    /** type 0 checking, 1 upgrading; rate in percent. */
    void onProgress(int type, float rate);

    void onStopOTA();

    void onCancelOTA();

    void onError(BaseError error);
}
