/*
 * Connects a two-channel headband through the DeviceManager, streams it through a SignalAnalyzer
 * and forwards each analyzed batch to the sample callback. StartDevice has two paths. If the
 * manager already lists a device, it reconnects that device and checks one second later whether it
 * is connected. Otherwise it starts a scan, and onDeviceFound and onDeviceConnected connect the
 * first device found. Once connected, the handle gets the shared static analyzer and starts
 * streaming, and onAnalyzedSamples scales, converts and sends both channels. StopDevice reverses
 * these steps and resets the index and flags so the next start begins from scratch.
 */
package de.brinerix.eegcenter;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.axio.melonplatformkit.AnalysisResult;
import com.axio.melonplatformkit.DeviceHandle;
import com.axio.melonplatformkit.DeviceManager;
import com.axio.melonplatformkit.IDeviceManagerListener;
import com.axio.melonplatformkit.ISignalAnalyzerListener;
import com.axio.melonplatformkit.SignalAnalyzer;

import java.util.ArrayList;
import java.util.Arrays;

public class BciMelon extends Bci implements IDeviceManagerListener, ISignalAnalyzerListener //melon
{
    /**
     * Request code onActivityResult expects before restarting the device after Bluetooth is
     * enabled.
     */
    public static final int REQUEST_ENABLE_BT = 1111;
    public BciMelon(INewSample cCallbackNewsample) //ctor
    {
        super("Melon",cCallbackNewsample);
        m_fEEGMax = 10000.0f;
        m_fEEGMin = -10000.0f;
        m_iDeltaMax = 12500;
        m_iSampleRate = 250;
        m_iChannels = 2;
        m_iFftSize = 256;
    }
    @Override
    public boolean Init()
    {
        BluetoothAdapter bluetoothAdapter;
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null)
        {
            return false;
        }
        return true;
    }
    private DeviceManager mDeviceManager;
    private ArrayList<DeviceHandle> mDeviceHandleArray;
    private int currentHandleIndex;
    /**
     * Set once a connect has been issued, so later scan results do not start another connect.
     */
    private boolean isConnectedBeofore;
    /**
     * Static, so every instance shares one analyzer. StartDevice adds this object as a listener
     * and StopDevice removes it.
     */
    public  static SignalAnalyzer mSignalAnalyzer = new SignalAnalyzer();

    public interface SkinContact
    {
        public void callback(boolean m_bSkinContact);
    }
    /**
     * When set, receives channel 0's headband alert with each analyzed batch.
     */
    private SkinContact mSkinContact = null;
    @Override
    public boolean StopDevice()
    {
        // A null manager means StartDevice never ran or StopDevice already did, so there is
        // nothing to stop.
        if(mDeviceManager == null) {
            return false;
        }
        // a connect check still waiting for its second must not run after the stop
        handler.removeCallbacksAndMessages(null);
        if(mConnectedHandle!=null)
        {
            // The analyzer is detached and streaming stopped before the device is disconnected,
            // first through the manager and then through the handle.
            mConnectedHandle.removeAnalyzer(mSignalAnalyzer);
            mConnectedHandle.stopStreaming();
            mDeviceManager.disconnectDevice(mDeviceHandleArray.get(currentHandleIndex));
            mConnectedHandle.disconnect();
            mConnectedHandle = null;
        }
        mDeviceManager.stopScan();
        mSignalAnalyzer.removeListener(this);
        mDeviceManager.removeListener(this);
        // Clearing the manager makes a repeated StopDevice return false early.
        mDeviceManager = null;
        mDeviceHandleArray.clear();
        currentHandleIndex = 0;
        isConnectedBeofore = false;
        mSkinContact = null;
        // Zeroed, so the first interval logged in onAnalyzedSamples after a restart is the full
        // clock value.
        m_iTimeLast = 0;
        return super.StopDevice();
    }

    @Override
    public boolean StartDevice()
    {
        mDeviceManager = DeviceManager.getManager();
        if (mDeviceManager == null) {
            return false;
        }
        // A non-empty list means the manager still knows a device from an earlier session.
        mDeviceHandleArray = mDeviceManager.getAvailableDevices();
        if (mDeviceHandleArray.size() > 0) {
            //re-connect
            currentHandleIndex = 0;
            DeviceHandle deviceHandle = mDeviceHandleArray.get(0);
            Log.d("Basic Sample", "onDeviceFound Try to re-Connect = " + deviceHandle.getName() + "status = " + deviceHandle.getState());
            isConnectedBeofore = true;
            // This branch does not add the manager listener, so the delayed check below is what
            // starts streaming.
            mSignalAnalyzer.addListener(this);
            deviceHandle.connect();
            // After one second the handle at currentHandleIndex, 0 here, is checked. If it is not
            // yet CONNECTED, this check does not start streaming.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    DeviceHandle deviceHandle = mDeviceHandleArray.get(currentHandleIndex);
                    DeviceHandle.DeviceState state = deviceHandle.getState();
                    if(state == DeviceHandle.DeviceState.CONNECTED)
                    {
                        mConnectedHandle = deviceHandle;
                        mConnectedHandle.addAnalyzer(mSignalAnalyzer);
                        mConnectedHandle.startStreaming();
                    }
                }
            }, 1000);

        } else {
            //init
            mDeviceManager.addListener(this);
            // A fresh list, filled by onDeviceFound as the scan reports devices.
            mDeviceHandleArray = new ArrayList<DeviceHandle>();
            mSignalAnalyzer.addListener(this);
            mDeviceManager.startScan();
        }
        return super.StartDevice();
    }
    private final Handler handler = new Handler();
    /**
     * Called from onDeviceConnected; an index outside the list is ignored.
     */
    private void checkConnectedDeviceAndUpdateUI() {
        DeviceHandle deviceHandle;
        DeviceHandle.DeviceState state;
        if (currentHandleIndex >= 0 && currentHandleIndex < mDeviceHandleArray.size()) {
            deviceHandle = mDeviceHandleArray.get(currentHandleIndex);
            Log.d("Basic Sample", "device name = " + deviceHandle.getName() + "device status = " + deviceHandle.getState());
            state = deviceHandle.getState();
            if(state == DeviceHandle.DeviceState.CONNECTED)
            {
                mConnectedHandle = deviceHandle;
                Log.d("Basic Sample", "start analyze");
                // The analyzer and streaming are started one second after the connect report.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mConnectedHandle.addAnalyzer(mSignalAnalyzer);
                        mConnectedHandle.startStreaming();
                    }
                }, 1000);
            }
        }
    }
    private DeviceHandle mConnectedHandle;
    @Override
    public void onDeviceScanStarted() {

    }

    @Override
    public void onDeviceScanStopped() {

    }

    @Override
    public void onDeviceFound(DeviceHandle deviceHandle) {
        Log.d("Basic Sample", "onDeviceFound name = " + deviceHandle.getName() + "status = " + deviceHandle.getState());
        mDeviceHandleArray.add(deviceHandle);
        // Reads the handle at currentHandleIndex. With the index at 0 this is the first device
        // found, so the first scan result is the one connected.
        DeviceHandle deviceHandle1 = mDeviceHandleArray.get(currentHandleIndex);
        if(isConnectedBeofore) {
            return;
        }
        Log.d("Basic Sample", "onDeviceFound Try to Connect = " + deviceHandle.getName() + "status = " + deviceHandle.getState());
        isConnectedBeofore = true;
        deviceHandle1.connect();
    }

    @Override
    public void onDeviceConnected(DeviceHandle deviceHandle) {
        Log.d("Basic Sample", "onDeviceConnected name = " + deviceHandle.getName() + "status = " + deviceHandle.getState());
        checkConnectedDeviceAndUpdateUI();
    }

    @Override
    public void onDeviceReady(DeviceHandle deviceHandle) {

    }

    @Override
    public void onDeviceUnknowStatus(DeviceHandle deviceHandle) {

    }

    @Override
    public void onDeviceDisconnected(DeviceHandle deviceHandle) {
    }

    @Override
    public void onDeviceConnecting(DeviceHandle deviceHandle) {

    }

    @Override
    public void onAnalyzedSamples(SignalAnalyzer signalAnalyzer, AnalysisResult analysisResultCh0, AnalysisResult analysisResultCh1) {
        if(mSkinContact!=null)
            mSkinContact.callback(analysisResultCh0.getHeadbandAlert());
        float[] samplesCh0 = analysisResultCh0.getAnalysisSample();
        float[] samplesCh1 = analysisResultCh1.getAnalysisSample();
        // Both channels are scaled by 250 in place, in the arrays the analysis results returned.
        for(int i = samplesCh0.length-1;i>=0;i--)
            samplesCh0[i] = (float) (samplesCh0[i]*250.0);
        for(int i = samplesCh1.length-1;i>=0;i--)
            samplesCh1[i] = (float) (samplesCh1[i]*250.0);
        // Rows are channel 0 then channel 1; callback type 0 marks raw samples.
        double [][] aaEeg = new double[][]{ArrayF2D(samplesCh0),
                ArrayF2D(samplesCh1)};
        int iSize = analysisResultCh0.getSampleSize();
        m_CallbackNewsample.callback(aaEeg,m_iSampleRate,0);
        // Time advances by the reported sample size, not the array length.
        AddMillis(iSize);
        NowSending();
        long time = System.currentTimeMillis();
        // Logs the milliseconds since the previous batch, the reported sample size and the array
        // length.
        Log.d(""+(time-m_iTimeLast),""+iSize+": "+samplesCh0.length+" = "+Arrays.toString(samplesCh0));
        m_iTimeLast = time;
    }

    public static double [] ArrayF2D(float [] arr)
    {
        // Null gives null; otherwise each float is widened into a new array of the same length.
        if(arr == null)
            return  null;
        double [] arrRet = new double[arr.length];
        for(int i = 0;i<arr.length;i++)
            arrRet[i] = arr[i];
        return arrRet;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only the enable-Bluetooth request with RESULT_OK restarts; any other result is ignored.
        if(requestCode == REQUEST_ENABLE_BT && resultCode ==  Activity.RESULT_OK)
        {
            StartDevice();
        }
    }
}
