/*
 * Connects a four-channel headband through the libmuse manager and turns its packets into Bci
 * fields and callbacks: raw EEG samples, relative band powers, accelerometer, battery and
 * connection status. Init must run first. It fetches the manager, creates the connection and data
 * listeners, and routes list changes to the fragment. StartDevice(iIndex) then picks a headband,
 * registers those listeners for the packet types wanted, sets the preset and sample rate, and
 * starts the connection asynchronously. Packets arrive in receiveMuseDataPacket and
 * receiveMuseConnectionPacket, which call the callback with a type code: 1 for raw EEG, 2 for band
 * powers, 3 for status.
 */
package de.brinerix.eegcenter;

import android.os.Handler;
import android.util.Log;
import android.widget.ArrayAdapter;

import com.choosemuse.libmuse.Accelerometer;
import com.choosemuse.libmuse.Battery;
import com.choosemuse.libmuse.ConnectionState;
import com.choosemuse.libmuse.Eeg;
import com.choosemuse.libmuse.LibmuseVersion;
import com.choosemuse.libmuse.Muse;
import com.choosemuse.libmuse.MuseArtifactPacket;
import com.choosemuse.libmuse.MuseConfiguration;
import com.choosemuse.libmuse.MuseConnectionListener;
import com.choosemuse.libmuse.MuseConnectionPacket;
import com.choosemuse.libmuse.MuseDataListener;
import com.choosemuse.libmuse.MuseDataPacket;
import com.choosemuse.libmuse.MuseDataPacketType;
import com.choosemuse.libmuse.MuseListener;
import com.choosemuse.libmuse.MuseManagerAndroid;
import com.choosemuse.libmuse.MusePreset;
import com.choosemuse.libmuse.NotchFrequency;

import de.brinerix.eegcenter.ui.muse.MuseFragment;

import java.lang.ref.WeakReference;
import java.util.List;

public class BciMuse   extends  Bci   //muse
{
    public  BciMuse(INewSample cCallbackNewsample) //ctor
    {
        super("Muse", cCallbackNewsample);
        // Sets the value range and delta maximum for non-relative mode.
        ToggleRealtive(false);
        // Stays 0 until StartDevice chooses a preset.
        m_iSampleRate = 0;
        m_iChannels = 4;
        m_iFftSize = 256;
        // In StartDevice, preset 1 selects the 500 Hz configuration and any other value the 220 Hz
        // one.
        m_iPreset = 1;
        m_bWaveData = true;
        m_bAccel = true;
        // Six slots, of which the EEG case fills the first four.
        m_afEeg = new double[6];
        // Channel by band, four rows of five, sent with each completed set of band packets.
        m_aaBands = new double[m_iChannels][];
        for (int i = 0; i < m_iChannels; i++)
            m_aaBands[i] = new double[5];
    }
    public   boolean ToggleRealtive(boolean bRelative) //toggle relative mode
    {
        super.ToggleRealtive(bRelative);
        // Both modes use ±250; only the delta maximum differs, 200 in relative mode and 150
        // otherwise.
        if (m_bRlative)
        {
            m_fEEGMax = 250.0f;
            m_fEEGMin = -250.0f;
            m_iDeltaMax = 200;
        }
        else
        {
            m_fEEGMax = 250.0f;
            m_fEEGMin = -250.0f;
            m_iDeltaMax = 150;
        }
        return m_bRlative;
    }
    public  boolean DoRelative(double [][] aaSamps)
    {
        // Outside relative mode it returns false and leaves the samples unchanged.
        if (m_bRlative == false)
            return false;
        // Each of the four rows must hold at least m_iFftSize samples.
        for (int i = 0; i < m_iFftSize; i++)
        {
            // The four values are copied before any row is overwritten, because later differences
            // need the original first and fourth values. Example: 10, 20, 30, 40 become 10, 10,
            // 30, -10.
            double[] arr = {aaSamps[0][i], aaSamps[1][i], aaSamps[2][i], aaSamps[3][i]};
            aaSamps[0][i] = arr[1] - arr[0];  //af7-tp9
            aaSamps[1][i] = arr[2] - arr[1];//af8-af7
            aaSamps[2][i] = arr[3] - arr[0];//tp10-tp9
            aaSamps[3][i] = arr[2] - arr[3]; //af8-tp10
        }
        return  true;
    }
    public  boolean  Init(MuseFragment rFragment)
    {
        m_rFragmentMuse = rFragment;

        manager = MuseManagerAndroid.getInstance();
        // The manager needs the application context before it can list headbands.
        manager.setContext(MainActivity.getAppContext());

        Log.i(TAG, "libmuse version=" + LibmuseVersion.instance().getString());

        // The listeners hold this object only through a weak reference.
        WeakReference<BciMuse> weakActivity =
                new WeakReference<BciMuse>(this);
        // Register a listener to receive connection state changes.
        connectionListener = new ConnectionListener(weakActivity);
        // Register a listener to receive data from a Muse.
        dataListener = new DataListener(weakActivity);
        // Register a listener to receive notifications of what Muse headbands
        // we can connect to.
        manager.setMuseListener(new MuseL(weakActivity));
        // Returns false in every case, even after all setup steps have run.
        return false;
    }


    @Override
    public boolean StopDevice()
    {
        // Only a headband chosen by StartDevice is disconnected, and the reference to it is kept.
        if(m_rMuse!=null) {
            m_rMuse.unregisterAllListeners();
            m_rMuse.disconnect();
        }
        return super.StopDevice();
    }
    public  boolean StartDevice(int iIndex)
    {
        // Only a negative index is rejected here; the index must also be below the size of the
        // manager's list.
        if(iIndex<0)
            return false;
        // Stops watching for list changes once a headband is picked.
        manager.stopListening();
        List<Muse> available = manager.getMuses();
        // Needs at least one headband from the manager and at least one entry in spinnerAdapter,
        // which is assigned from outside this class.
        if (available.size() >= 1 && spinnerAdapter.getCount() >= 1)
        {
            // The base start runs before the headband is configured.
            super.StartDevice();
            m_rMuse = available.get(iIndex);

            // Unregister all prior listeners and register our data listener to
            // receive the MuseDataPacketTypes we are interested in.  If you do
            // not register a listener for a particular data type, you will not
            // receive data packets of that type.
            m_rMuse.unregisterAllListeners();
            m_rMuse.registerConnectionListener(connectionListener);
            m_rMuse.registerDataListener(dataListener, MuseDataPacketType.EEG);
            m_rMuse.registerDataListener(dataListener, MuseDataPacketType.THETA_RELATIVE);
            m_rMuse.registerDataListener(dataListener, MuseDataPacketType.DELTA_RELATIVE);
            m_rMuse.registerDataListener(dataListener, MuseDataPacketType.ALPHA_RELATIVE);
            m_rMuse.registerDataListener(dataListener, MuseDataPacketType.BETA_RELATIVE);
            m_rMuse.registerDataListener(dataListener, MuseDataPacketType.GAMMA_RELATIVE);
            m_rMuse.registerDataListener(dataListener, MuseDataPacketType.ACCELEROMETER);
            m_rMuse.registerDataListener(dataListener, MuseDataPacketType.BATTERY);
            // Preset 1 uses the 500 Hz preset with wave data off. Any other preset uses 220 Hz
            // with wave data on and a notch chosen from m_fBandStopCenter: 60, 50, or none
            // otherwise.
            if(m_iPreset==1)
            {
                m_rMuse.setPreset(MusePreset.PRESET_AD);
                m_bNotch = true;
                m_iSampleRate = 500;
                m_bWaveData = false;
            }else{
                m_rMuse.setPreset(MusePreset.PRESET_14);
                if(m_fBandStopCenter==60)
                    m_rMuse.setNotchFrequency(NotchFrequency.NOTCH_60HZ);
                else if(m_fBandStopCenter==50)
                    m_rMuse.setNotchFrequency(NotchFrequency.NOTCH_50HZ);
                else
                    m_rMuse.setNotchFrequency(NotchFrequency.NOTCH_NONE);
                m_bNotch = false;
                m_iSampleRate = 220;
                m_bWaveData = true;
            }
            // Called after m_iSampleRate is set, so it sees the chosen preset's rate.
            SetFftSize();
            // Initiate a connection to the headband and stream the data asynchronously.
            m_rMuse.runAsynchronously();
            Log.i("Muse.StartDevice","m_bStarted:"+m_bStarted);
            return  true;
        }
        Log.w("MUSEAPP", "There is nothing to connect to");
        return  false;
    }
    static {
        // A missing native library is ignored, so the class still loads.
        try {
            System.loadLibrary("TestLibMuseAndroid");
        } catch (UnsatisfiedLinkError e) {
        }
    }
    // Manager that lists the available Muses.
    public MuseManagerAndroid manager = null;
    // The muse we are connecting to
    public Muse m_rMuse = null;
    // Listener for connection state changes
    public ConnectionListener connectionListener = null;
    // Listener for data packets
    public DataListener dataListener = null;
    private final String TAG ="TestLibMuseAndroid";
    // A handler to run tasks on the UI thread
    private final Handler handler = new Handler();
    /**
     * Band by channel buffer; its rows are filled in order delta, theta, alpha, beta, gamma by
     * their packet types.
     */
    private final double [][]m_aaBandsTemp = new double[5][4];
    // An adapter to add all of our muse devices to
    public ArrayAdapter<String> spinnerAdapter;
    private MuseFragment m_rFragmentMuse = null;

    class MuseL extends   MuseListener
    {
        final WeakReference<BciMuse> activityRef;

        MuseL(final WeakReference<BciMuse> activityRef) {
            this.activityRef = activityRef;
        }

        // Listens to changes of the Muse list
        @Override
        public void museListChanged() {
            // Uses the outer fragment field, not activityRef, so nothing happens until Init has
            // stored a fragment.
            if(m_rFragmentMuse!=null)
                m_rFragmentMuse.museListChanged();
        }
    }
    class DataListener extends MuseDataListener {
        final WeakReference<BciMuse> activityRef;

        DataListener(final WeakReference<BciMuse> activityRef) {
            this.activityRef = activityRef;
        }

        @Override
        // Listens to the Muse data packets.
        public void receiveMuseDataPacket(final MuseDataPacket p, final Muse muse) {
            // Forwards on the listener's thread to the BciMuse held by the weak reference.
            activityRef.get().receiveMuseDataPacket(p);
        }

        @Override
        // Listens to the Muse artifact packets.
        public void receiveMuseArtifactPacket(final MuseArtifactPacket p, final Muse muse) {
            activityRef.get().receiveMuseArtifactPacket(p);
        }
    }

    class ConnectionListener extends MuseConnectionListener {

        final WeakReference<BciMuse> activityRef;

        ConnectionListener(final WeakReference<BciMuse> activityRef) {
            this.activityRef = activityRef;
        }

        @Override
        // Listens to the MuseConnectionPackets.
        public void receiveMuseConnectionPacket(final MuseConnectionPacket p, final Muse muse) {
            activityRef.get().receiveMuseConnectionPacket(p);
        }
    }

    public void receiveMuseConnectionPacket(MuseConnectionPacket packet)  {

        final ConnectionState current = packet.getCurrentConnectionState();
        Log.i(TAG,packet.getPreviousConnectionState().toString().
                concat(" -> ").
                concat(current.toString()));
        // The name of the latest state is kept as the status text.
        m_sStatus = current.toString();
        // Only DISCONNECTED clears m_bStarted; other states leave it as it is.
        if(packet.getCurrentConnectionState() == ConnectionState.DISCONNECTED) {
            m_bStarted = false;
            Log.i("Muse-disconnected","m_bStarted:"+m_bStarted);
        }
        Log.i("Muse","m_bStarted:"+m_bStarted);
        // Type 3 with no data tells the receiver that the status changed.
        m_CallbackNewsample.callback(null,m_iSampleRate,3);

    }
    /**
     * Copies the four channel values into the first four slots of afWaves.
     */
    private void getEegChannelWaves(double[] afWaves, MuseDataPacket packet)
    {
        afWaves[0] = packet.getEegChannelValue(Eeg.EEG1);
        afWaves[1] = packet.getEegChannelValue(Eeg.EEG2);
        afWaves[2] = packet.getEegChannelValue(Eeg.EEG3);
        afWaves[3] = packet.getEegChannelValue(Eeg.EEG4);
    }
    /**
     * Runs once for each packet of a registered type. m_rMuse must already be set, which
     * StartDevice does before registering.
     */
    public void receiveMuseDataPacket(MuseDataPacket packet) {

        MuseConfiguration config = m_rMuse.getMuseConfiguration();
        config.getAdcFrequency();
        config.getDownsampleRate();
        config.getOutputFrequency();
        packet.valuesSize();
        switch (packet.packetType()) {
            case EEG:
                // The same m_afEeg array is sent each time and overwritten by the next EEG packet,
                // so a receiver that keeps it must copy it. Its single row has six entries, and
                // only the first four come from the packet.
                m_afEeg[0] = packet.getEegChannelValue(Eeg.EEG1);
                m_afEeg[1] = packet.getEegChannelValue(Eeg.EEG2);
                m_afEeg[2] = packet.getEegChannelValue(Eeg.EEG3);
                m_afEeg[3] = packet.getEegChannelValue(Eeg.EEG4);
                for(int i = 0;i<4;i++)
                    m_afEeg[i]-=850.0;
                // One raw sample per packet; each advances the time by one sample.
                m_CallbackNewsample.callback(new double[][]{m_afEeg},m_iSampleRate,1);
                AddMillis(1);
                NowSending();
                break;
            case ACCELEROMETER:
                // The three axes are stored in m_afAccel; nothing is sent for them here.
                m_afAccel[0] = packet.getAccelerometerValue(Accelerometer.FORWARD_BACKWARD);
                m_afAccel[1] = packet.getAccelerometerValue(Accelerometer.UP_DOWN);
                m_afAccel[2] = packet.getAccelerometerValue(Accelerometer.LEFT_RIGHT);
                break;
            case BATTERY:
                // Of the battery values read, only the charge percentage is kept.
                m_fBattery = packet.getBatteryValue(Battery.CHARGE_PERCENTAGE_REMAINING);
                packet.getBatteryValue(Battery.TEMPERATURE_CELSIUS);
                packet.getBatteryValue(Battery.TEMPERATURE_CELSIUS);
                break;

            case DELTA_RELATIVE:
                // Each band packet fills one row of m_aaBandsTemp; nothing is sent until gamma
                // arrives.
                getEegChannelWaves(m_aaBandsTemp[0],packet);
                break;
            case THETA_RELATIVE:
                getEegChannelWaves(m_aaBandsTemp[1],packet);
                break;
            case ALPHA_RELATIVE:
                getEegChannelWaves(m_aaBandsTemp[2],packet);
                break;
            case BETA_RELATIVE:
                getEegChannelWaves(m_aaBandsTemp[3],packet);
                break;
            case GAMMA_RELATIVE:
                // Gamma completes a set: whatever the other four rows hold at that moment is
                // transposed and sent, at a nominal rate of 10 with type 2. Example: the alpha
                // value of the second channel, m_aaBandsTemp[2][1], lands in m_aaBands[1][2].
                getEegChannelWaves(m_aaBandsTemp[4],packet);
                // transpose band x channel into channel x band
                for(int i = 0 ; i < m_iChannels ;i ++)
                    for(int j =0;j<5;j++)
                    {
                        m_aaBands[i][j] = m_aaBandsTemp[j][i];
                    }
                m_CallbackNewsample.callback(m_aaBands,10,2);
                break;
            default:
                break;
        }
    }


    public void receiveMuseArtifactPacket(MuseArtifactPacket p) {
    }
}
