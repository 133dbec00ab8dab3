/*
 * Stand-in for the chip vendor's OTA library's action callback (not served by any registry here).
 */
package com.jieli.jl_bt_ota.interfaces;

import com.jieli.jl_bt_ota.model.base.BaseError;

public interface IActionCallback<T> {
    void onSuccess(T message);

    void onError(BaseError error);
}
