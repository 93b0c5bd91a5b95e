// Stand-in for the Muse SDK (libmuse), which no registry serves: a simulated headband, no native library.
package com.choosemuse.libmuse;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

/** Finds one simulated headband when listening starts and tells the listener on the main thread. */
public class MuseManagerAndroid {
    private static final MuseManagerAndroid m_oInstance = new MuseManagerAndroid();
    private final ArrayList<Muse> m_aoMuses = new ArrayList<>();
    private MuseListener m_oListener;

    public static MuseManagerAndroid getInstance() {
        return m_oInstance;
    }

    /**
     * The context is ignored in this stub, unlike libmuse, which needs it for Bluetooth.
     */
    public void setContext(Context oContext) {
    }

    public void setMuseListener(MuseListener oListener) {
        m_oListener = oListener;
    }

    public void startListening() {
        m_aoMuses.clear();
        m_aoMuses.add(new Muse("Muse-Sim", "00:55:DA:B0:00:01"));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (m_oListener != null) m_oListener.museListChanged();
            }
        });
    }

    public void stopListening() {
    }

    public ArrayList<Muse> getMuses() {
        return new ArrayList<>(m_aoMuses);
    }
}
