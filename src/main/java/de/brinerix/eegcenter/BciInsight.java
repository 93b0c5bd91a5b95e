/*
 * Drives a five-channel headset through the IEdk engine on a 5 ms java.util.Timer and forwards
 * per-channel band powers to the shared sample callback. StartDevice connects the engine and
 * schedules Run. On each tick Run polls one engine event, connects the first listed device once,
 * and while a user is present reads five band powers for each channel in Channel_list. StopDevice
 * signals the timer task through m_iExit and waits for it to answer before cancelling the timer
 * and disconnecting the engine. The flags lock and isEnablGetData are read and written only on the
 * timer thread.
 */
package de.brinerix.eegcenter;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.util.Log;

import com.zennelor.insight.IEdk;
import com.zennelor.insight.IEdkErrorCode;

import java.util.Timer;
import java.util.TimerTask;

public class BciInsight extends Bci
{
    public Timer myTimer = null;
    /**
     * Stop handshake: 0 while running, set to 1 by StopDevice, raised past 1 by the next Run tick.
     * It is volatile so the waiting loop sees the timer thread's write.
     */
    private volatile long m_iExit = 0;
    /**
     * True once IEE_ConnectInsightDevice(0) has been called for the current appearance of a
     * device. It is cleared when the device count drops to 0, so a device that returns is
     * connected again.
     */
    private boolean lock = false;
    private boolean isEnablGetData = false;
    private static final int REQUEST_ENABLE_BT = 1;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Row order of each array Run sends; five channels, matching m_iChannels.
     */
    IEdk.IEE_DataChannel_t[] Channel_list = {IEdk.IEE_DataChannel_t.IED_AF3,
            IEdk.IEE_DataChannel_t.IED_T7, IEdk.IEE_DataChannel_t.IED_Pz,
            IEdk.IEE_DataChannel_t.IED_T8, IEdk.IEE_DataChannel_t.IED_AF4};
    public BciInsight(INewSample cCallbackNewsample) //ctor
    {
        super("Insight",cCallbackNewsample);
        m_fEEGMax = 40.0f;
        m_fEEGMin = -40.0f;
        m_iDeltaMax = 50;
        m_iSampleRate = 200;
        m_iChannels = 5;
        m_iFftSize = 256;
        m_bEegData = false;
        m_bWaveData = true;
        // One name per column of each row Run sends.
        m_asBand = new String[]{"delta", "alpha", "beta0", "beta1", "gamma"};
    }

    @Override
    public boolean Init()
    {
        // The adapter is looked up once and kept. Init fails if there is none or Bluetooth is off.
        if(mBluetoothAdapter == null)
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if(mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled())
        {
            return false;
        }
        return true;
    }
    @Override
    public boolean StopDevice()
    {
        Log.i("StopDevice : "+m_iTimeStart,"time: "+System.currentTimeMillis());
        if(myTimer!=null) {
            Log.i("StopDevice", "canncel timer");
            // signal the timer task to exit and wait until it has seen the signal
            m_iExit = 1;
            // Spins until Run raises m_iExit to 2, so the task has returned early at least once
            // before the timer is cancelled.
            while (m_iExit == 1)
                Log.i("StopDevice", "wait: " + System.currentTimeMillis());
            myTimer.cancel();
            myTimer = null;
            // Reset so the task of a later StartDevice does not return early.
            m_iExit = 0;
        }
        // The timer is cleared even when m_bStarted is already false; only the engine disconnect
        // is skipped.
        if(!m_bStarted)
        {
            Log.i("already stopped","time: "+System.currentTimeMillis());
            return false;
        }
        IEdk.IEE_EngineDisconnect();
        Log.i("IEE_EngineDisconnect","time: "+System.currentTimeMillis());
        return super.StopDevice();
    }

    public boolean StartDevice(Activity activity)
    {
        Log.i("StartDevice","time: "+System.currentTimeMillis());

        // A live timer means the device is already running, so a second start is refused.
        if(myTimer!=null)
            return false;

        IEdk.IEE_EngineConnect(activity, "");
        myTimer = new Timer();
        // Run starts at once and repeats every 5 ms.
        myTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                Run();
            }
        }, 0, 5);

        return super.StartDevice();
    }

    private void Run()
    {
        if(m_iExit>0)
        {
            // Answers the stop request StopDevice is spinning on; no engine calls are made once
            // stopping.
            m_iExit++;
            return;
        }
        // At most one engine event is handled per tick.
        int state = IEdk.IEE_EngineGetNextEvent();
        Log.i("thread 0","state: "+ state);
        if (state == IEdkErrorCode.EDK_OK.ToInt()) {
            int eventType = IEdk.IEE_EmoEngineEventGetType();
            userId = IEdk.IEE_EmoEngineEventGetUserId();
            Log.i("eventType:"+eventType,"userId:"+userId);
            if (eventType == IEdk.IEE_Event_t.IEE_UserAdded.ToInt()) {
                Log.e("SDK", "User added");
                // Band powers are read only after a user appears, and Blackman windowing is set
                // for that user first.
                IEdk.IEE_FFTSetWindowingType(userId, IEdk.IEE_WindowsType_t.IEE_BLACKMAN);
                isEnablGetData = true;
            }

            if (eventType == IEdk.IEE_Event_t.IEE_UserRemoved.ToInt()) {
                Log.e("SDK", "User removed");
                isEnablGetData = false;
            }
        }

        int number = IEdk.IEE_GetInsightDeviceCount();
        if (0 != number) {
            Log.i("number:"+number,"lock:"+lock);
            // Connects once per device appearance, not on every 5 ms tick.
            if (!lock) {
                lock = true;
                IEdk.IEE_ConnectInsightDevice(0);
            }
        } else {
            lock = false;
        }

        if (isEnablGetData) {
            Log.i("now sending","number: "+number);
            double[][] arr = new double[Channel_list.length][5];
            int i;
            for (i = 0; i < Channel_list.length; i++) {
                double []d = IEdk.IEE_GetAverageBandPowers(Channel_list[i]);
                // A null or wrong-length result ends the loop. That row and all later rows keep
                // the zeros from allocation, and the array is still sent.
                if(d==null||d.length!=5)
                    break;
                arr[i]=d;
            }
            // Type code 2 marks per-channel band data, the same code BciMuse uses for its band
            // arrays.
            m_CallbackNewsample.callback(arr,m_iSampleRate,2);
            // One tick counts as one sample, 5 ms at 200 Hz, the timer's period.
            AddMillis(1);
            NowSending();
            LogTime("callback");
        }
    }

    int userId;
}
