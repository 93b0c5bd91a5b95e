/*
 * Keeps app-wide options and one record per device name in settings.json under the BciFile folder.
 * Load parses the file and installs it as MainActivity.m_oSettings, or installs this instance when
 * nothing usable loads. On a missing file or version change it shows a what's-new dialog and saves
 * under the current version. ReloadBci copies a device's stored filter and FFT options onto the
 * live device.
 */
package de.brinerix.eegcenter;

import android.app.AlertDialog;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

public class Settings implements Cloneable {

	private ArrayList<Bci> m_aoBci = new ArrayList<Bci>();
	public String m_sVersion;
	public boolean m_bSectionsAverage = false; 
	public double m_fAmplify = 1;
	public boolean m_bSum = true;
	public boolean m_bMuse = false;
	public int m_iAverage = 1;
	public int m_iWindow = 0;
	public boolean m_bSpeakNF = false;

	public class Bci {
		public String m_sBci;
		public double m_fFftSeconds = 1;
		public boolean m_bRlative = false;
		public int m_iPreset = 0;
		public boolean m_bBandPass = false;
		public int m_fBandPassFrom = 4;
		public int m_fBandPassTo = 60;
		public int m_fBandStopCenter = 0;
		public int m_fBandStopWidth = 4;
		public String m_sNeuroFeedback = "";

		public Bci(String sBci) {
			m_sBci = sBci;
		}

		/**
		 * Copies one way into the live device; m_sNeuroFeedback is not copied.
		 */
		public void Reload(de.brinerix.eegcenter.Bci oBci) {
			oBci.m_fFftSeconds = m_fFftSeconds;
			oBci.m_bRlative = m_bRlative;
			oBci.m_iPreset = m_iPreset;
			oBci.m_bBandPass = m_bBandPass;
			oBci.m_fBandPassFrom = m_fBandPassFrom;
			oBci.m_fBandPassTo = m_fBandPassTo;
			oBci.m_fBandStopCenter = m_fBandStopCenter;
			oBci.m_fBandStopWidth = m_fBandStopWidth;
		}
	}

	/**
	 * Load compares this version with the saved one; "0.0" is used when it cannot be read.
	 */
	public Settings(MainActivity a) {
		try {
			m_sVersion = a.getPackageManager()
					.getPackageInfo(a.getPackageName(), 0).versionName;
		} catch (Exception e) {
			Log.i("Settings", "could not fetch versionName from manifest :-(");
			m_sVersion = "0.0";
		}
	}

	/**
	 * An unknown name gets a default record appended, so the next Save stores it.
	 */
	public Bci GetBci(de.brinerix.eegcenter.Bci oBci) {
		String sBci = oBci.GetName();
		for (int i = 0; i < m_aoBci.size(); i++) {
			if (m_aoBci.get(i).m_sBci.equals(sBci))
				return m_aoBci.get(i);
		}

		Bci oSetting = new Bci(sBci);
		m_aoBci.add(oSetting);

		return oSetting;
	}

	public void ReloadBci(de.brinerix.eegcenter.Bci oBci) {
		Bci o = GetBci(oBci);
		o.Reload(oBci);
	}

	private String GetFileName() {
		return BciFile.getFileBase().getAbsolutePath() + "/settings.json";
	}

	public boolean Save() {
		String sFileName = GetFileName();

		final GsonBuilder builder = new GsonBuilder();
		builder.serializeSpecialFloatingPointValues();
		Gson gson = builder.create();
		String sFile = gson.toJson(this);

		try {
			FileOutputStream oFileOutputStream = new FileOutputStream(
					sFileName);
			OutputStreamWriter oOutputStreamWriter = new OutputStreamWriter(
					oFileOutputStream);
			oOutputStreamWriter.write(sFile);
			oOutputStreamWriter.close();
			oFileOutputStream.close();
		} catch (IOException e) {
			Log.e("Exception", "File write failed: " + e.toString());
			return false;
		}
		return true;
	}

	public boolean Load(MainActivity a) {
		File oFile = new File(GetFileName());
		Settings o = null;

		// File.length is 0 for a missing file, so no read happens and o stays null.
		int iFileSize = (int)oFile.length();
		if (iFileSize > 0) {
			byte[] aData = new byte[iFileSize];

			try {
				FileInputStream oFileInputStream = new FileInputStream(oFile);
				try {
					oFileInputStream.read(aData);
				} finally {
					oFileInputStream.close();
				}
			} catch (IOException e) {
				Log.e("Exception", "File read failed: " + e.toString());
				return false;
			}

			String s = new String(aData);

			Gson gson = new Gson();
			try {
				o = gson.fromJson(s, Settings.class);
			} catch (JsonSyntaxException e) {
				// a broken file counts as absent, so the defaults are used and saved
				Log.e("Exception", "File parse failed: " + e.toString());
			}
		}
		
		// With no usable file this instance is saved; with a different saved version the loaded
		// settings are kept and only their version changes.
		if (o == null || !m_sVersion.equals(o.m_sVersion)) {
			if (o == null)
				o = this;
			String sInfo;
			// Versions are equal here only when nothing was loaded.
			if (o.m_sVersion.equals(m_sVersion))
				sInfo = "please send feedback !";
			else
				sInfo = "version " + o.m_sVersion + " -> " + m_sVersion;

			WhatsNew(a, sInfo);
			o.m_sVersion = m_sVersion;
			o.Save();
		}
		MainActivity.m_oSettings = o;
		return true;
	}

	/**
	 * 2.0 prints as "2", 2.5 as "2.5".
	 */
	private static String VersionString(double d) {
		long l = (long) d;
		if (d == l)
			return String.format("%d", l);

		return String.format("%s", d);
	}

	/**
	 * sLetter becomes the dialog title; the body is the whatsNew string resource.
	 */
	public void WhatsNew(MainActivity a, String sLetter) {
		new AlertDialog.Builder(a)
				.setTitle(sLetter)
				.setMessage(R.string.whatsNew)
				.setIcon(android.R.drawable.ic_dialog_alert).show();
	}
}
