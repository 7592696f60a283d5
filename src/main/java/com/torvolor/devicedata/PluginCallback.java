/*
 * Receives results of device-info, additional device-info and permission requests as string
 * messages, with separate success and failure methods.
 */
package com.torvolor.devicedata;

public interface PluginCallback {
    void onSuccessDeviceInfo(String message);
    void onErrorDeviceInfo(String message);
    void onSuccessAdditionalDeviceInfo(String message);
    void onErrorAdditionalDeviceInfo(String error);
    void onPermissionGranted(String message);
    void onPermissionError(String error);
    void onPermissionDenied(String error);
}
