/*
 * Generic one-method callback that hands a single value of type T to a listener.
 */
package com.example.ota_plugin.ble;

/**
 * 回调接口
 */
public interface CallbackImpl<T> {
    void onCallback(T callback);
}
