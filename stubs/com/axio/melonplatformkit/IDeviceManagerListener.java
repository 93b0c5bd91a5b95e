// Stand-in for the Melon SDK (melonplatformkit), which no registry serves: one simulated headband, no Bluetooth.
package com.axio.melonplatformkit;

public interface IDeviceManagerListener {
    void onDeviceScanStarted();

    void onDeviceScanStopped();

    void onDeviceFound(DeviceHandle deviceHandle);

    void onDeviceConnected(DeviceHandle deviceHandle);

    void onDeviceReady(DeviceHandle deviceHandle);

    void onDeviceUnknowStatus(DeviceHandle deviceHandle);

    void onDeviceDisconnected(DeviceHandle deviceHandle);

    void onDeviceConnecting(DeviceHandle deviceHandle);
}
