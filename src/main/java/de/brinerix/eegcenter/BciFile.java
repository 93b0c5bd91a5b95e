package de.brinerix.eegcenter;

import android.os.Environment;
import android.text.format.DateFormat;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class BciFile extends Bci {

    public static class ParsedName {
        public String m_sName = null;
        public String m_sBci;
        public int m_iChannels;
        public String m_sDate;
        public String m_sNeuroFeedback = "";
        public String m_sRest;
        public String[] m_aSection;
        public long m_iDate;

        public ParsedName(String sFilename) {
            String sPattern = "^(\\w+) (\\d+)ch\\s+([\\d-_]+)_*(\\w*)";

            Pattern pattern = Pattern.compile(sPattern);
            Matcher matcher = pattern.matcher(sFilename);
            if(matcher.find()) {
                m_sName			= matcher.group(0);
                m_sBci			= matcher.group(1);
                try { m_iChannels	= Integer.parseInt( matcher.group(2) ); } catch(NumberFormatException ignore) { }
                m_sDate			= matcher.group(3);
                m_sRest			= matcher.group(4);
            } else { // try again with neurofeedback
                String sPattern2 = "^(\\w+) (\\d+)ch\\s+\\[([^=]+)=([^\\]]+)\\]\\s+([\\d-_]+)_*(\\w*)";
                Matcher matcher2 = Pattern.compile(sPattern2).matcher(sFilename);
                if(matcher2.find()) {
                    m_sName			= matcher2.group(0);
                    m_sBci			= matcher2.group(1);
                    try { m_iChannels	= Integer.parseInt( matcher2.group(2) ); } catch(NumberFormatException ignore) { }
                    m_sNeuroFeedback= matcher2.group(3);
                    m_aSection		= matcher2.group(4).split(",");
                    m_sDate			= matcher2.group(5);
                    m_sRest			= matcher2.group(6);
                }
            }
            if(isValid()) {
                if(m_sDate.matches("^\\d++$")) try {
                    m_iDate     = Long.parseLong(m_sDate);		// milliseconds
                } catch(NumberFormatException ignore) { }
                else {
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HHmm");
                    try {
                        m_iDate = sdf.parse(m_sDate).getTime(); 	// yyyy-MM-dd_HHmm
                    } catch (ParseException e) {
                        Log.i("BciFile.ParsedName:"+sFilename, e.getMessage());
                        m_iDate = 0;
                    }
                }
            }
        }
        public boolean isValid() {
            return m_sName != null;
        }
    }

    long m_iTimeLast = 0;
    private MainActivity m_rMain;
    public ScheduledExecutorService m_oTimer = null;
    public RandomAccessFile m_fPlay = null;
    public RandomAccessFile m_fPlayBands = null;
    public long m_iPlayLength = 0;
    public long m_iPlayLengthBands = 0;
    public long m_iPlaySeek = -1;
    private long m_iPlay = 0;
    public long m_iSamples = 0;
    public long m_iSamplesBands = 0;
    public int m_iSampleRateBands = 0;
    public String m_sFile = "";
    public FileOutputStream m_osTemp = null;
    public FileOutputStream m_osTempBands = null;
    public boolean m_bUpload = false;
    public boolean m_bStopRecording = false;
    private static final int RECORDER_AUDIO_ENCODING = 2;
    private static final int RECORDER_BPP = 16;

    private volatile long m_iTimeRecordingStart = 0;

    private Bci m_rBciRecording = null;
    private Bci m_oBciPlaying   = null;
    private ParsedName m_oParsedName = null;

    public BciFile(MainActivity oMain, INewSample oCallback) {
        super("File", oCallback);
        m_rMain = oMain;

        m_fEEGMax 		= 1000;
        m_fEEGMin 		= 500;
        m_iDeltaMax 	= 150;
        m_iSampleRate 	= 500;
        m_iChannels     = 4;
        m_iFftSize      = 512;
    }

    @Override
    public String GetName() {
        return (m_oBciPlaying == null
                ? m_rBciRecording == null
                ? m_sName
                : m_rBciRecording.m_sName
                : m_oBciPlaying.m_sName);
    }
    @Override
    public boolean StopDevice() {
        if(m_oTimer == null && m_oThreadFastFwd == null) return false;
        if(m_bFastFwd && m_oThreadFastFwd != null) {
            m_bFastFwd = false;
            return false;
        }
        if(m_oTimer != null) {
            m_oTimer.shutdown();
            m_oTimer = null;
        }

        super.StopDevice();

        try {
            if(m_fPlay != null) m_fPlay.close();
            if(m_fPlayBands != null) m_fPlayBands.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        m_fPlayBands = m_fPlay = null;

        m_rMain.Speak("playback stopped",-1);
        m_rMain.SendMessage(MainActivity.MESS_Speak);
        return true;
    }

    private long FileReadLong(RandomAccessFile f) throws IOException {
        byte[] aBytes = new byte[4];
        f.read(aBytes);
        return UInt(aBytes[0]) + (UInt(aBytes[1]) << 8)  + ((long)UInt(aBytes[2]) << 16)  + ((long)UInt(aBytes[3]) << 24);
    }

    public long[] OpenFile(String s, boolean bEeg) {
        String sFilename = getFileBase().getAbsolutePath()+"/"+s ;
        long[] aInfo = null;
        try {
            File oFile = new File(sFilename+(bEeg?"":"_bands")+".wav");
            if(!oFile.exists()) return null;
            sFilename = oFile.getAbsolutePath();
            //=============================================================
            RandomAccessFile oFilePlay = new RandomAccessFile(sFilename, "r");

            oFilePlay.seek(22); 	long iChannels 	= oFilePlay.readByte();
            oFilePlay.seek(24); 	long iFrequency = FileReadLong(oFilePlay);
            long iSamples 		= (oFilePlay.length() - 44) / (2*iChannels);

            oFilePlay.seek(40);		long iSize = FileReadLong(oFilePlay);
            oFilePlay.seek(44 + iSize);

            String sBciName = "";
            long iDate = 0;
            if((m_oParsedName = new BciFile.ParsedName(s)).isValid()) {
                sBciName = m_oParsedName.m_sBci;
                iDate = m_oParsedName.m_iDate;
            } else {
                Map<String,String> aId3 = new HashMap<>();
                if(ID3v2Read(oFilePlay,aId3)) sBciName	= aId3.get("TPE1");
                try {
                    iDate       = Long.parseLong(s);			// milliseconds
                } catch(NumberFormatException e) {
                    Log.i("BciFile.OpenFile:"+s, e.getMessage());
                }
            }
            switch(sBciName) {
                case "Muse": 		m_oBciPlaying =  new BciMuse(null);		break;
                case "Melon": 		m_oBciPlaying =  new BciMelon(null);	break;
                case "BrainFlow": 	m_oBciPlaying =  new BciBrainFlow(null);break;
                case "Insight": 	m_oBciPlaying =  new BciInsight(null);	break;
                default: 			m_oBciPlaying =  new BciDummy(null);
            }
            m_rBciRecording		= null;

            aInfo = new long[]{iChannels, iFrequency, iSamples, iDate};
            if(bEeg) 	m_fPlay 		= oFilePlay;
            else	 	m_fPlayBands 	= oFilePlay;
            oFilePlay.seek(44);		// Header skip
            //=============================================================
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return aInfo;
    }

    public boolean Init(String s) {
        Settings oSettings = MainActivity.m_oSettings;

        if((m_oTimer == null)
                && (m_oThreadFastFwd == null)
                && (m_fPlay == null)
                && (m_fPlayBands == null)
        ) {
            if(s.substring(s.length()-6).equals("_bands")) s = s.substring(0,s.length()-6);
            m_bWaveData = m_bEegData = false;
            long[] aInfo 		= OpenFile(s,true);
            long[] aInfoBands 	= OpenFile(s,false);
            if(aInfo == null && aInfoBands == null) return false;
            m_asBand 		= m_oBciPlaying.m_asBand.clone();
            m_fEEGMax 		= m_oBciPlaying.m_fEEGMax;
            m_fEEGMin 		= m_oBciPlaying.m_fEEGMin;
            m_iDeltaMax 	= m_oBciPlaying.m_iDeltaMax;
            oSettings.ReloadBci(this);
            if(aInfo != null) {
                m_bEegData       = true;
                m_iChannels      = (int)aInfo[0];
                m_iSampleRate 	 = (int)aInfo[1];
                m_iPlayLength    = m_iSamples = aInfo[2];
                m_iDateRecorded  = aInfo[3];
                SetFftSize();
            }
            if(aInfoBands != null) {
                m_bWaveData 	    = true;
                m_iChannels         = (int)aInfoBands[0] / 5;
                m_iSampleRateBands  = (int)aInfoBands[1];
                m_iPlayLengthBands=m_iSamplesBands = aInfoBands[2];
                m_iDateRecorded     = aInfoBands[3];

                if(aInfo == null)  {
                    m_iSampleRate   = m_iSampleRateBands;
                    m_iPlayLength   = m_iSamples = m_iSamplesBands;
                    if(m_iChannels == 5) m_asBand = new String[]{"delta", "alpha", "beta0", "beta1", "gamma"};
                }
            }
            if(m_oParsedName.isValid()) {
                Settings.Bci oSettingsBci 	= oSettings.GetBci(m_oBciPlaying);
                oSettingsBci.m_sNeuroFeedback=m_oParsedName.m_sNeuroFeedback;
            }
            return true;
        }
        return false;
    }
    @Override
    public boolean StartDevice() {
        if((m_oTimer == null) && (m_oThreadFastFwd == null)) {
            m_iPlay         = 0;
            StartTimer();
            m_bStarted 		= true;
            m_iTimeStart    = m_iTimeStop = 0;
            return true;
        }
        return false;
    }

    // plays one sample per period of the sample rate
    private void StartTimer() {
        m_oTimer		= Executors.newSingleThreadScheduledExecutor();
        m_oTimer.scheduleAtFixedRate(new Runnable() { public void run() { TimerMethod(); } }, 0, 1000000 / m_iSampleRate, TimeUnit.MICROSECONDS);
    }

    private volatile Thread m_oThreadFastFwd = null, m_oThreadProcessing = null;
    private volatile boolean m_bFastFwd = false;

    public boolean IsFastFwd() {
        return m_bFastFwd;
    }
    public boolean ToggleFastFwd() {
        if(m_oThreadFastFwd != null) {
            m_bFastFwd = false;
            return false;
        }
        if(m_oTimer == null) return true;
        m_oTimer.shutdown();
        m_oTimer = null;
        m_bFastFwd = true;

        m_oThreadFastFwd = new Thread( new Runnable() { @Override public void run() {
            boolean bRet;
            do {
                bRet = TimerMethod();
            } while(m_bFastFwd);
            if(bRet) {
                StartTimer();
            } else StopDevice();
            m_oThreadFastFwd = null;
        }});
        m_oThreadFastFwd.start();
        return true;
    }

    private boolean TimerMethod() {
        NowSending();
        m_iPlay++;

        boolean bRet = true;
        if(m_fPlay != null) try {
            if(m_iPlaySeek >= 0) {
                m_fPlay.seek(m_iPlaySeek*2*(long)m_iChannels+44);
                m_iSamples = m_iPlayLength-m_iPlaySeek;
            }
            byte[] aSample = new byte[2*m_iChannels];
            if(m_fPlay.read(aSample) == 2*m_iChannels) {
                double[] aSamples 	= new double[m_iChannels];
                for(int iKanal=0 ; iKanal<m_iChannels; iKanal++) aSamples[iKanal] = UInt(aSample[2*iKanal]) + (aSample[2*iKanal+1] << 8);

                m_iSamples--;
                m_CallbackNewsample.callback(new double[][]{aSamples}, m_iSampleRate, 1);
                AddMillis(1);
            } else {
                StopDevice();
                m_CallbackNewsample.callback(null, m_iSampleRate, 3);
                bRet = false;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        if(m_fPlayBands != null) if(m_iPlay % ( m_iSampleRate / m_iSampleRateBands) == 0) try {
            if(m_iPlaySeek >= 0) {
                m_fPlayBands.seek(m_iPlaySeek*5*2*(long)m_iChannels+44);
                m_iSamplesBands = m_iPlayLengthBands-m_iPlaySeek;
            }
            byte[] aSample = new byte[5*2*m_iChannels];
            if(m_fPlayBands.read(aSample) == 5*2*m_iChannels) {
                double[][] aSamples 	= new double[m_iChannels][5];
                int iPos = 0;
                for(int iKanal=0; iKanal<m_iChannels; iKanal++) {
                    for(int iBand=0; iBand<5; iBand++) {
                        aSamples[iKanal][iBand] = (UInt(aSample[iPos]) + (aSample[iPos + 1] << 8)) * 0.01;
                        iPos += 2;
                    }
                }

                double fQ = 0; for(int i=0; i<5; i++) fQ += aSamples[0][i];
                if(fQ < 10) for(int iKanal=0; iKanal<m_iChannels; iKanal++) for(int iBand=0; iBand<5; iBand++) aSamples[iKanal][iBand] *= 100;

                m_iSamplesBands--;
                m_CallbackNewsample.callback(aSamples, m_iSampleRateBands, 2);
                if(!m_bEegData) AddMillis(1);
            } else {
                StopDevice();
                m_CallbackNewsample.callback(null, m_iSampleRateBands, 3);
                bRet = false;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        m_iPlaySeek = -1;
        return bRet;
    }

    private boolean RecordingStopped() {
        if(m_bStopRecording == false) return false;
        try {
            if(m_osTemp != null) 		m_osTemp.close();
            if(m_osTempBands != null) 	m_osTempBands.close();
        } catch (IOException e) {
            e.printStackTrace();
            return true;
        }
        m_osTempBands = m_osTemp = null;
        m_bStopRecording = false;
        m_CallbackNewsample.callback(null, m_iSampleRate, 3);

        m_oThreadProcessing = new Thread( new Runnable() {
            @Override public void run() {
                long iTime = m_iTimeRecordingStart > 0 ? m_iTimeRecordingStart : System.currentTimeMillis();
                String sDateTime = DateFormat.format("yyyy-MM-dd_HHmm", new Date(iTime) ).toString();
                String sBasis =
                        GetFilenameBase()+"["+ m_rMain.m_oNeuroFeedback.m_sNeuroFeedback
                                +"="+ m_rMain.m_oNeuroFeedback.toString() + "] "+sDateTime;

                String sZip = getFileBase().getAbsolutePath()+"/"+sBasis;

                makeZip oFile = new makeZip(sZip + ".zip");
                boolean bCopied = true;
                if (m_bEegData) {
                    String sWav = sZip + ".wav";
                    bCopied = copyWaveFile(getTempFilename(true), sWav, m_iSampleRate, m_iChannels);
                    oFile.addZipFile(sWav);
                }
                if (m_bWaveData) {
                    String sWav = sZip + "_bands.wav";
                    bCopied &= copyWaveFile(getTempFilename(false), sWav, m_iSampleRateBands, m_iChannels * 5);
                    oFile.addZipFile(sWav);
                }
                // the raw data stays when a wave file could not be written
                if (bCopied) deleteTempFiles();
                oFile.closeZip();

                m_iTimeRecordingStart = 0;
                m_CallbackNewsample.callback(null, m_iSampleRate, 3);
                m_oThreadProcessing = null;
            }});
        m_oThreadProcessing.start();
        return true;
    }

    public void WriteBands(double[][] aBands, int iSampleRateBands) {
        if(m_osTempBands == null) return;
        if(RecordingStopped()) return;
        m_iSampleRateBands = iSampleRateBands;

        try {
            for(int i=0; i<m_iChannels; i++) {
                for(int o=0; o<5; o++) {
                    int	iValue = (int)Math.round( aBands[i][o]*100 );
                    m_osTempBands.write((byte)(iValue & 0xff));
                    m_osTempBands.write((byte)((iValue >> 8) & 0xff));
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        m_iSamplesBands++;
    }

    public void WriteFile(double[] aSamples) {    	// 16-bit WAVE, 2 bytes per sample
        if(m_osTemp == null) return;
        if(RecordingStopped()) return;
        try {
            for(int i=0; i<m_iChannels; i++) {
                m_osTemp.write( (byte)((int)aSamples[i] & 0xff) );
                m_osTemp.write( (byte)(((int)aSamples[i] >> 8) & 0xff) );
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        m_iSamples++;
    }

    public boolean IsRecording() {
        return ((m_osTemp != null) || (m_osTempBands != null));
    }
    public boolean IsPlaying() {
        return ((m_fPlay != null) || (m_fPlayBands != null));
    }
    public boolean startRecording(Bci oBci) {
        m_oBciPlaying   = null;
        m_rBciRecording = oBci;
        m_iChannels     = oBci.m_iChannels;
        m_iSampleRate   = oBci.m_iSampleRate;
        m_bEegData      = oBci.m_bEegData;
        m_bWaveData     = oBci.m_bWaveData;

        m_osTempBands   = m_osTemp = null;
        try {
            if(m_bEegData) 		m_osTemp = new FileOutputStream(getTempFilename(true));
            if(m_bWaveData) 	m_osTempBands = new FileOutputStream(getTempFilename(false));
            m_iSamples = m_iSamplesBands  = 0;
            m_iTimeStart = GetMillis();
            oBci.m_iTimeStart		 = 0;
            m_iTimeRecordingStart    = System.currentTimeMillis();

            m_rMain.m_oNeuroFeedback.Reset();
            return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        m_osTempBands = null;
        m_osTemp = null;
        return false;
    }

    public static File getFileBase() {
        String fname= "EegCenter";
        File sd = new File(Environment.getExternalStorageDirectory().getPath(), fname);
        if (!sd.exists()) sd.mkdirs();
        return sd;
    }

    private String getTempFilename(boolean bEeg){
        String fpath= Environment.getExternalStorageDirectory().getPath();
        String fname= "EegCenter";
        File sd = new File(fpath, fname);
        if (!sd.exists()) sd.mkdirs();

        fname = "temp" + (bEeg ? "" : "_bands") + ".raw";
        File tempFile = new File(fpath,fname);
        if (tempFile.exists()) tempFile.delete();

        return sd.getAbsolutePath()+"/"+fname;
    }
    private void deleteTempFiles() {
        new File(getTempFilename(true)).delete();
        new File(getTempFilename(false)).delete();
    }

    public class makeZip {
        ZipOutputStream out = null;
        static final int BUFFER = 2048;
        byte[] data;

        public makeZip(String sZipfile) {
            FileOutputStream oDest = null;
            try {
                oDest = new FileOutputStream(sZipfile);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return;     // no archive: out stays null
            }
            out = new ZipOutputStream(new BufferedOutputStream(oDest));
            data = new byte[BUFFER];
        }

        public void addZipFile(String sWavefile) {
            if(out == null) return;
            Log.v("addFile","Adding: ");
            FileInputStream fi = null;
            try {
                fi = new FileInputStream(sWavefile);
                Log.v("addFile","Adding: ");
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                Log.v("atch","Adding: ");
                return;
            }

            BufferedInputStream origin = new BufferedInputStream(fi, BUFFER);
            File oFile = new File(sWavefile);
            ZipEntry e = new ZipEntry(oFile.getName());
            try {
                out.putNextEntry(e);
                Log.v("put","Adding: ");
            } catch (IOException ex) {
                ex.printStackTrace();
            }

            int count;
            try {
                while ((count = origin.read(data, 0, BUFFER)) != -1) {
                    out.write(data, 0, count);
                }
            } catch (IOException ex) {
                ex.printStackTrace();
                Log.v("catch","Adding: ");
            }
            try {
                origin.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }

        public void closeZip() {
            if(out == null) return;
            try {
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    private boolean GZipWav(String s) {
        GZIPOutputStream oGz;
        try {
            FileInputStream oFis 	= new FileInputStream(s+".wav");
            FileOutputStream fos 	= new FileOutputStream(s+".wav.gz");
            oGz 					= new GZIPOutputStream(new BufferedOutputStream(fos));

            int iBytes;
            byte[] aBuffer = new byte[4096];
            while( (iBytes = oFis.read(aBuffer)) != -1 ) oGz.write(aBuffer,0, iBytes );
            oGz.close();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    private boolean copyWaveFile(String inFilename,String outFilename, int iSampleRate, int iChannels){
        FileInputStream in;
        FileOutputStream out;
        long totalAudioLen;
        long totalDataLen;
        long longSampleRate     = iSampleRate;
        long iByteRate          = iSampleRate * iChannels * RECORDER_BPP / 8;

        try {
            in = new FileInputStream(inFilename);
            out = new FileOutputStream(outFilename);
            totalAudioLen = in.getChannel().size();

            byte[] aId3 = ID3v2Get(m_rBciRecording.GetName(), "preset "+m_rBciRecording.m_iPreset);
            totalDataLen = totalAudioLen + 36 + aId3.length;

            Log.w("MUSEAPP", "File size: " + totalDataLen);

            WriteWaveFileHeader(out, totalAudioLen, totalDataLen,
                    longSampleRate, iByteRate, iChannels);

            byte[] data = new byte[4096];
            int iBytesRead;

            while((iBytesRead = in.read(data)) != -1){
                out.write(data, 0, iBytesRead);
            }
            out.write(aId3, 0, aId3.length);

            in.close();
            out.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    private void WriteWaveFileHeader(
            FileOutputStream out, long totalAudioLen,
            long totalDataLen, long longSampleRate, long iByteRate, int iChannels)
            throws IOException {

        byte[] aHeader = new byte[44];

        aHeader[ 0] = 'R'; 			// RIFF/WAVE header
        aHeader[ 1] = 'I';
        aHeader[ 2] = 'F';
        aHeader[ 3] = 'F';
        aHeader[ 4] = (byte) (totalDataLen & 0xff);
        aHeader[ 5] = (byte) ((totalDataLen >> 8) & 0xff);
        aHeader[ 6] = (byte) ((totalDataLen >> 16) & 0xff);
        aHeader[ 7] = (byte) ((totalDataLen >> 24) & 0xff);
        aHeader[ 8] = 'W';
        aHeader[ 9] = 'A';
        aHeader[10] = 'V';
        aHeader[11] = 'E';
        aHeader[12] = 'f'; 			// 'fmt ' chunk
        aHeader[13] = 'm';
        aHeader[14] = 't';
        aHeader[15] = ' ';
        aHeader[16] = 16; 			// 4 bytes: size of 'fmt ' chunk
        aHeader[17] = 0;
        aHeader[18] = 0;
        aHeader[19] = 0;
        aHeader[20] = 1; 			// format = 1
        aHeader[21] = 0;
        aHeader[22] = (byte) iChannels;
        aHeader[23] = 0;
        aHeader[24] = (byte) (longSampleRate & 0xff);
        aHeader[25] = (byte) ((longSampleRate >> 8) & 0xff);
        aHeader[26] = (byte) ((longSampleRate >> 16) & 0xff);
        aHeader[27] = (byte) ((longSampleRate >> 24) & 0xff);
        aHeader[28] = (byte) (iByteRate & 0xff);
        aHeader[29] = (byte) ((iByteRate >> 8) & 0xff);
        aHeader[30] = (byte) ((iByteRate >> 16) & 0xff);
        aHeader[31] = (byte) ((iByteRate >> 24) & 0xff);
        aHeader[32] = (byte) (iChannels * RECORDER_BPP / 8); 	// block align
        aHeader[33] = 0;
        aHeader[34] = RECORDER_BPP; // bits per sample
        aHeader[35] = 0;
        aHeader[36] = 'd';
        aHeader[37] = 'a';
        aHeader[38] = 't';
        aHeader[39] = 'a';
        aHeader[40] = (byte) (totalAudioLen & 0xff);
        aHeader[41] = (byte) ((totalAudioLen >> 8) & 0xff);
        aHeader[42] = (byte) ((totalAudioLen >> 16) & 0xff);
        aHeader[43] = (byte) ((totalAudioLen >> 24) & 0xff);

        out.write(aHeader, 0, 44);
    }

    private String StringTrim(String s, int iLength) {
        if(s.length() > iLength) s = s.substring(0,iLength);
        while(s.length() < iLength) s = " "+s;
        return s;
    }

    private byte[] ID3v1Get(String sName, String sTitle) throws IOException {
        String s = "TAG";
        s += StringTrim(sTitle,30);
        s += StringTrim(sName,30);
        s += StringTrim("www.sample-lab.example eegcenter",30);
        s += StringTrim("year",4);
        s += StringTrim("(c) 2020 by Alex Sample",30);
        s += "*";		// Music style
        return s.getBytes();
    }

    private boolean ID3v2Read(RandomAccessFile oFilePlay, Map<String,String> aId3) {
        try {
            String sToken = FileReadString(oFilePlay, 3);
            if(sToken.equals("id3")) {
                int iUnsynch = oFilePlay.readByte();
                if(iUnsynch != 32)return false;
                //=============================================================
                FileReadLong(oFilePlay);
                sToken = FileReadString(oFilePlay, 3);
            }
            if(sToken.equals("ID3")) {
                int iVer = oFilePlay.readByte();
                if(iVer != 3)return false;

                int iVer2 = oFilePlay.readByte();
                if(iVer2 != 0)return false;

                int iUnsynch = oFilePlay.readByte();
                if(iUnsynch != 0)return false;

                Id3ReadLong(oFilePlay);
                while(oFilePlay.getFilePointer()+10 < oFilePlay.length()) {
                    sToken = FileReadString(oFilePlay, 4);
                    int iLength = (int)Id3ReadLong(oFilePlay);
                    oFilePlay.readUnsignedShort();		// frame flags

                    String sValue = FileReadString(oFilePlay, iLength);
                    if(sValue.charAt(0) == 0) sValue = sValue.substring(1);
                    aId3.put(sToken, sValue);
                }
                return true;
            }
        } catch(IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    private byte[] ID3v2Get(String sBci, String sName) throws IOException {
        String s = "";
        s += ID3v2GetTag("TPE1",sBci);		// Artist
        s += ID3v2GetTag("TIT2",sName );		// Title
        s += ID3v2GetTag("COMM","");	// Comment
        s += ID3v2GetTag("TALB","");	// Album
        s += ID3v2GetTag("TDRC","");	// Year
        s += ID3v2GetTag("TRCK","");	// Track number/Position in set
        s += ID3v2GetTag("TCON","");	// Genre
        //=============================================================
        String sName2 = "ID3\u0003"+'\0'+'\0'; 		// V2.3
        sName2 += ID3v2GetLength(s.length());		// returns length
        sName2 += s;

        sName2 = "id3 1234" + sName2 + '\0';
        byte[] aData = sName2.getBytes();
        int iLength = sName2.length() - 8;
        aData[4]= (byte) (iLength & 0xff);
        aData[5]= (byte) ((iLength >> 8 ) & 0xff);
        aData[6]= (byte) ((iLength >> 16) & 0xff);
        aData[7]= (byte) ((iLength >> 24) & 0xff);
        return aData;
    }
    private String ID3v2GetTag(String sName, String sValue) {
        if(sValue.length() == 0) sValue = sName;
        sName += ID3v2GetLength(sValue.length()+1);
        sName += "\0\0\0"+sValue; 		// Latin Flags
        return sName;
    }
    private String ID3v2GetLength(int iLength) {
        String s = "";
        s += (char)( ( iLength >> 21) & 0x7F );
        s += (char)( ( iLength >> 14) & 0x7F );
        s += (char)( ( iLength >> 7) & 0x7F );
        s += (char)( ( iLength) & 0x7F );
        return s;
    }
    private long Id3ReadLong(RandomAccessFile f) throws IOException {
        byte[] aBytes = new byte[4];
        f.read(aBytes);
        return UInt(aBytes[3]) + (aBytes[2] << 7)  + ((long)aBytes[1] << 14)  + ((long)aBytes[0] << 21);
    }
    private String FileReadString(RandomAccessFile f, int iLength) throws IOException {
        byte[] aBytes = new byte[iLength];
        //=============================================================
        f.readFully(aBytes);
        return new String(aBytes, StandardCharsets.UTF_8);
    }

    private byte[] GetWaveFileFooter(String sBands, String sDeviceSerial) throws IOException {
        String[] asToken   = new String[]{"INFOINAM","IRPD","IART","ICMT","ICRD","IGNR","ITRK"};
        String[] asContent = new String[]{sBands, sDeviceSerial, "3","4","5","6","7"};

        String sInfo 	= "LIST1234";
        for(int i=0; i<asToken.length; i++) {
            sInfo 		+= asToken[i];
            String s 	 = asContent[i];
            int iLength  = s.length();
            sInfo 		+= (char)((iLength) & 0xff);
            sInfo 		+= (char)((iLength >> 8) & 0xff);
            sInfo 		+= (char)((iLength >> 16) & 0xff);
            sInfo 		+= (char)((iLength >> 24) & 0xff);
            sInfo       += s;
        }
        byte[] aData = sInfo.getBytes();
        int iLength = aData.length-8;
        aData[4]= (byte) (iLength & 0xff);
        aData[5]= (byte) ((iLength >> 8 ) & 0xff);
        aData[6]= (byte) ((iLength >> 16) & 0xff);
        aData[7]= (byte) ((iLength >> 24) & 0xff);
        return aData;
    }
    public static int UInt(byte b) {
        return b & 0xFF;
    }

}
