// Stand-in for the Melon SDK (melonplatformkit), which no registry serves: one simulated headband, no Bluetooth.
package com.axio.melonplatformkit;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

/** A scan finds the one simulated headband; once found it stays among the available devices. */
public class DeviceManager {
    private static final DeviceManager m_oManager = new DeviceManager();
    private final CopyOnWriteArrayList<IDeviceManagerListener> m_aoListeners = new CopyOnWriteArrayList<>();
    private final ArrayList<DeviceHandle> m_aoKnown = new ArrayList<>();

    public static DeviceManager getManager() {
        return m_oManager;
    }

    public ArrayList<DeviceHandle> getAvailableDevices() {
        return new ArrayList<>(m_aoKnown);
    }

    public void addListener(IDeviceManagerListener o) {
        m_aoListeners.addIfAbsent(o);
    }

    public void removeListener(IDeviceManagerListener o) {
        m_aoListeners.remove(o);
    }

    public void startScan() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                for (IDeviceManagerListener o : m_aoListeners) o.onDeviceScanStarted();
                if (m_aoKnown.isEmpty()) m_aoKnown.add(new DeviceHandle("Melon-Sim", DeviceManager.this));
                for (IDeviceManagerListener o : m_aoListeners) o.onDeviceFound(m_aoKnown.get(0));
            }
        });
    }

    public void stopScan() {
        for (IDeviceManagerListener o : m_aoListeners) o.onDeviceScanStopped();
    }

    public void disconnectDevice(DeviceHandle o) {
        o.disconnect();
    }

    void Connected(final DeviceHandle oHandle) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                for (IDeviceManagerListener o : m_aoListeners) o.onDeviceConnected(oHandle);
            }
        });
    }
}
