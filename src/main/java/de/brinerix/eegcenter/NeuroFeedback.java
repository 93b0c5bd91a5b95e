/*
 * Holds a neurofeedback plan for one device and channel count: timed sections, each with target
 * levels per channel and band, kept in a JSON file. During a session, Advance turns sample counts
 * into elapsed milliseconds and adds them to per-section progress records. When a section's
 * minutes run out it moves to the next planned section, wrapping round the list, and announces it
 * through the activity. The Average methods gather per-band values that AverageSave turns into
 * target levels. SectionNF also scores a live fingerprint against its targets and returns short
 * up/down feedback.
 */
package de.brinerix.eegcenter;

import android.os.Environment;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;

public class NeuroFeedback implements Cloneable {

	/**
	 * Progress for one pass through a planned section; times are in milliseconds, and m_fTimeBegin
	 * is the session time at which the pass began.
	 */
	public class SectionS {
		public float m_fX = 0;
		public boolean m_bAverage = false;
		public boolean m_bExculde = false;
		public boolean m_bAutoExclude = true;
		public int m_iErrors = 0;
		public double m_fTime = 0;
		public double m_fTimeBegin = 0;
		public SectionNF m_rSectionNF;

		public SectionS(SectionNF rSectionNF, double fTimeBegin) {
			m_rSectionNF = rSectionNF;
			m_fTimeBegin = fTimeBegin;
		}

		/**
		 * Each error stands for 1000/iRate ms, and the section is excluded once that time exceeds
		 * a thousandth of the elapsed time. At 250 Hz after 60000 ms, 15 errors give exactly 0.001
		 * and keep the section, while 16 exclude it.
		 */
		public void CheckError(boolean bError, int iRate) {
			if (bError)
				m_iErrors++;
			if (m_bAutoExclude)
				m_bExculde = (m_iErrors * (1000d / iRate)) / m_fTime > 1d / 1000;
		}
	}

	/**
	 * One record per section begun, in session order; Reset clears them.
	 */
	public ArrayList<SectionS> m_aoSectionS = new ArrayList<SectionS>();
	/**
	 * Last announced text, so the same announcement is not spoken twice.
	 */
	public String m_sSectionNow = "";
	private ArrayList<SectionNF> m_aSection = new ArrayList<SectionNF>();
	public String m_sBci;
	public int m_iChannels = -1;
	public String m_sNeuroFeedback;

	public NeuroFeedback(String sNeuroFeedback, Bci oBci) {
		m_sNeuroFeedback = sNeuroFeedback;
		m_sBci = oBci.GetName();
		m_iChannels = oBci.m_iChannels;
		// Without a saved file Load fails and the list stays empty, so the default below is added.
		Load();
		// The five band values sum to 100 and are copied to every channel.
		if (GetNumSections() == 0)
			AddSection(new SectionNF("5 minutes", 5), new int[] { 11, 10, 50,
					20, 9 });
	}

	public void Reset() {
		m_aoSectionS.clear();
		m_sSectionNow = "";
	}

	/**
	 * An index past the end is logged and clamped to the last record.
	 */
	public SectionS GetSectionS(int i) {
		if (i >= m_aoSectionS.size()) {
			Log.i("GetSectionS: " + i, "m_aoSectionS: " + m_aoSectionS.size());
			i = m_aoSectionS.size() - 1;
		}

		return m_aoSectionS.get(i);
	}

	/**
	 * Matches on the same name and channel count that also name this plan's file.
	 */
	public boolean BelongsTo(Bci oBci) {
		return (m_sBci.equals(oBci.GetName()) && m_iChannels == oBci.m_iChannels);
	}

	/**
	 * Samples become milliseconds and count against the returned record. For example, 256 samples
	 * at 256 Hz add 1000 ms. If a 5 minute section (300000 ms) reaches 300500 ms, it is clamped to
	 * 300000, and a record for the next section starts at the old start plus 300000 with 500 ms
	 * already elapsed.
	 */
	public SectionS Advance(int iSamples, boolean bError, int iRate,
			MainActivity a) {
		SectionS oSectionS;
		SectionNF oSectionNF;
		boolean bNew = false;
		double fT = (iSamples * 1000d) / iRate;
		double fTotal;

		// The first call only creates the record for section 0; its samples add no time.
		if (m_aoSectionS.size() == 0) {
			bNew = true;
			oSectionS = new SectionS(GetSection(0), 0);
			m_aoSectionS.add(oSectionS);
		} else {
			int ix = m_aoSectionS.size() - 1;
			oSectionS = m_aoSectionS.get(ix);

			if (GetNumSections() == 0)
				return null;
			else
				oSectionNF = GetSection(ix);

			oSectionS.m_fTime += fT;
			fTotal = oSectionNF.m_iMinutes * 1000d * 60d;
			if (oSectionS.m_fTime > fTotal) {
				bNew = true;
				double fDelta = oSectionS.m_fTime - fTotal;
				oSectionS.m_fTime = fTotal;
				oSectionS = new SectionS(GetSection(ix + 1), oSectionS.m_fTimeBegin + fTotal);
				oSectionS.m_fTime = fDelta;
				m_aoSectionS.add(oSectionS);
			}
		}

		oSectionS.CheckError(bError, iRate);

		// Total minutes are summed over all records and rounded, then followed by the new
		// section's name.
		if (bNew) {
			fTotal = 0;
			for (int i = 0; i < m_aoSectionS.size(); i++)
				fTotal += m_aoSectionS.get(i).m_fTime;
			String sMinutesNow = String
					.format("%.0f minutes now %s",
							fTotal / 1000d / 60d,
							oSectionS.m_rSectionNF.m_sSection
							);
			if (!sMinutesNow.equals(m_sSectionNow)) {
				// m_sSectionNow keeps whatever Speak returns.
				m_sSectionNow = a.Speak(sMinutesNow, a.m_oFile.IsFastFwd() ? 2 : 0);
			}
		}

		return oSectionS;
	}

	@Override
	public NeuroFeedback clone() {
		NeuroFeedback c = null;
		try {
			c = (NeuroFeedback) super.clone();
			c.m_aSection = (ArrayList<SectionNF>) m_aSection.clone();
			for (int i = 0; i < m_aSection.size(); i++)
				c.m_aSection.set(i, GetSection(i).clone());
		} catch (CloneNotSupportedException e) {
			return null;
		}

		return c;
	}

	/**
	 * Each name is directly followed by its minutes, e.g. "a5,b10".
	 */
	public String toString() {
		String sResult = "";
		for (int i = 0; i < m_aSection.size(); i++) {
			SectionNF o = m_aSection.get(i);
			sResult += "," + o.m_sSection + o.m_iMinutes;
		}
		return sResult.substring(1);
	}

	public File getFileBase() {
		String sPath = Environment.getExternalStorageDirectory().getPath()
				+ File.separator + "EegCenter";
		File oFile = new File(sPath, "neuro");
		if (!oFile.exists())
			oFile.mkdirs();
		return oFile;
	}

	public String GetFilenameBase() {
		return m_sBci + " " + m_iChannels + "ch ";
	}

	/**
	 * Combines device name, channel count and plan name, e.g. "<device> 4ch <plan>.json".
	 */
	public String GetFileName(String sNeuroFeedback) {
		return getFileBase().getAbsolutePath() + File.separator
				+ GetFilenameBase() + sNeuroFeedback + ".json";
	}

	public boolean Save() {
		String sFileName = GetFileName(m_sNeuroFeedback);
		final GsonBuilder builder = new GsonBuilder();
		// Lets Gson write NaN and infinite doubles instead of throwing on them.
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

	/**
	 * Only the section list is taken from the parsed object; a missing file fails the read and
	 * leaves the sections untouched.
	 */
	public boolean Load() {
		String s;
		File oFile = new File(GetFileName(m_sNeuroFeedback));
		byte[] aData = new byte[(int) oFile.length()];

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

		s = new String(aData);

		Gson gson = new Gson();
		NeuroFeedback o = gson.fromJson(s, NeuroFeedback.class);
		// an empty file gives no object
		if (o == null)
			return false;

		m_aSection = o.m_aSection;
		for (int i = 0; i < m_aSection.size(); i++) {
			SectionNF oS = m_aSection.get(i);
			// A level table that is missing or sized for another channel count is reset to 20 in
			// every band.
			if (oS.m_aafLevel == null || oS.m_aafLevel.length != m_iChannels) {
				oS.m_aafLevel = new double[m_iChannels][5];
				for (int j = 0; j < m_iChannels; j++)
					Arrays.fill(oS.m_aafLevel[j], 20d);
			}
		}
		m_iChannels = o.m_iChannels;
		return true;
	}

	public void AverageReset() {
		for (int j = 0; j < m_aSection.size(); j++) {
			SectionNF oSection = m_aSection.get(j);

			Arrays.fill(oSection.m_afSum, 0d);
			Arrays.fill(oSection.m_aiSum, 0);
		}
	}

	// to add an average, call this
	public void AverageAdd(int s, int b, double fAverage) {
		SectionNF oSection = m_aSection.get(s);

		oSection.m_afSum[b] += fAverage;
		oSection.m_aiSum[b]++;
	}

	/**
	 * Mean of the values added for band b; with none added this is 0/0, which is NaN.
	 */
	public double AverageGet(int s, int b) {
		SectionNF oSection = m_aSection.get(s);

		return oSection.m_afSum[b] / oSection.m_aiSum[b];
	}

	/**
	 * Replaces the sum with one value, so AverageGet then returns fAverage exactly.
	 */
	public void AverageSet(int s, int b, double fAverage) {
		SectionNF oSection = m_aSection.get(s);

		oSection.m_afSum[b] = fAverage;
		oSection.m_aiSum[b] = 1;
	}

	// to save averaged sections, call this
	public NeuroFeedback AverageSave(boolean[] abSelect) {
		// Sums are kept per band, not per channel, so every selected channel gets the same levels,
		// and bands with no samples keep theirs. For example, three adds totalling 1.2 give 0.4,
		// stored as 40. Returns this for chaining.
		for (int j = 0; j < m_aSection.size(); j++) {
			SectionNF oSection = m_aSection.get(j);

			for (int ch = 0; ch < m_iChannels; ch++) {
				if (abSelect[ch]) {
					for (int b = 0; b < 5; b++) {
						if (oSection.m_aiSum[b] > 0) {
							// level of band b from the averaged sum
							oSection.m_aafLevel[ch][b] = oSection.m_afSum[b] * 100d
									/ oSection.m_aiSum[b];
						}
					}
				}
			}
		}

		return this;
	}

	/**
	 * Length of one cycle through the plan.
	 */
	public int GetMinutes() {
		int iMinutes = 0;

		for (int i = 0; i < m_aSection.size(); i++)
			iMinutes += m_aSection.get(i).m_iMinutes;

		return iMinutes;
	}

	/**
	 * Names each channel's highest band; on ties the lower band wins. asBand needs five entries.
	 */
	public String SectionToString(int i, String[] asBand) {
		SectionNF o = GetSection(i);
		String sText = "";
		for (int ch = 0; ch < m_iChannels; ch++) {
			double dHeight = 0;
			int iBand = 0;

			for (int b = 0; b < 5; b++)
				if (dHeight < o.m_aafLevel[ch][b]) {
					dHeight = o.m_aafLevel[ch][b];
					iBand = b;
				}

			sText += " " + asBand[iBand];
		}

		return String.format("%s %dm %s", o.m_sSection, o.m_iMinutes, sText);
	}

	private static String myJoin(int[] aList, String sSeparator) {
		if (aList == null || aList.length == 0)
			return "";

		StringBuilder sb = new StringBuilder(256);
		sb.append(aList[0]);

		for (int i = 1; i < aList.length; i++) {
			sb.append(sSeparator);
			sb.append(aList[i]);
		}

		return sb.toString();
	}

	/**
	 * A null aiLevel keeps the table; otherwise the five values go to every channel.
	 */
	public void AddSection(SectionNF oSection, int[] aiLevel) {
		if (oSection.m_aafLevel == null)
			oSection.m_aafLevel = new double[m_iChannels][5];
		if (aiLevel != null) {
			for (int i = 0; i < m_iChannels; i++) {
				for (int j = 0; j < 5; j++) {
					oSection.m_aafLevel[i][j] = aiLevel[j];
				}
			}
		}
		m_aSection.add(oSection);
	}

	public void InsertSection(int i, SectionNF oSection) {
		m_aSection.add(i, oSection);
	}

	public void SetSection(int i, SectionNF oSection) {
		m_aSection.set(i, oSection);
	}

	/**
	 * Index 4 with three sections returns section 1.
	 */
	public SectionNF GetSection(int i) {
		return m_aSection.get(i % m_aSection.size());
	}

	public void RemoveSection(int i) {
		if (i < m_aSection.size())
			m_aSection.remove(i);
	}

	public int GetNumSections() {
		return m_aSection.size();
	}

	/**
	 * Picks the last section starting at or before lMinute modulo the cycle, and flags it new when
	 * it starts exactly there. With sections of 5, 10 and 5 minutes (starts 0, 5, 15), minute 27
	 * maps to 7 and gives the second section, not new. Minute 25 maps to 5 and gives it as new.
	 */
	public SectionNF GetActiveSection(long lMinute) {
		int iMinutesTotal = GetMinutes();
		int iMinutes = 0;
		SectionNF oSectionNF = null;
		for (int i = 0; i < m_aSection.size(); i++) {
			long lMinutes = lMinute % iMinutesTotal;
			if (iMinutes <= lMinutes) {
				oSectionNF = m_aSection.get(i);
				oSectionNF.m_bNew = iMinutes == lMinutes;
			}
			iMinutes += m_aSection.get(i).m_iMinutes;
		}

		return oSectionNF;
	}

	public static class SectionNF implements Cloneable {
		public int m_iMinutes = 5;
		public String m_sSection;
		/**
		 * Indexed [channel][band] over five bands, in parts out of 100.
		 */
		public double[][] m_aafLevel;
		public boolean m_bNew = false;
		public double[] m_afSum = { 0d, 0d, 0d, 0d, 0d };
		public int[] m_aiSum = { 0, 0, 0, 0, 0 };
		/**
		 * The first GetFeedback compares against 99.
		 */
		private double m_fScoreLast = 99;

		public SectionNF(String sSection, int iMinutes) {
			m_sSection = sSection;
			m_iMinutes = iMinutes;
		}

		@Override
		public SectionNF clone() {
			SectionNF c = null;
			try {
				c = (SectionNF) super.clone();
				c.m_aafLevel = m_aafLevel.clone();
				for (int i = 0; i < m_aafLevel.length; i++)
					c.m_aafLevel[i] = m_aafLevel[i].clone();
				c.m_aiSum = m_aiSum.clone();
				c.m_afSum = m_afSum.clone();
			} catch (CloneNotSupportedException e) {
				return null;
			}

			return c;
		}

		public void SetLevel(boolean[] abSelect, int iBand, int iLevel) {
			// set level for a selected group of channels with the selected band
			// decrease / increase automatically distributed over the other bands

			int[] aiPartsPerm = new int[5];
			// Averages over selected channels with integer division; at least one must be
			// selected.
			for (int i = 0; i < 5; i++) {
				int iParts = 0;
				int iChannels = 0;
				for (int j = 0; j < abSelect.length; j++) {
					if (abSelect[j]) {
						iParts += (int) m_aafLevel[j][i];
						iChannels++;
					}
				}
				aiPartsPerm[i] = iParts / iChannels;
			}

			int iPartsToChange = iLevel - aiPartsPerm[iBand];
			if (iPartsToChange == 0)
				return; // no change

			// set level of this band, the difference goes to the other bands
			aiPartsPerm[iBand] = iLevel;

			// Each pass moves one part per other band, staying within 0 to 100, until the
			// difference is gone or a pass moves nothing. With all bands at 20 and band 0 set to
			// 40, the other four bands give up 4 parts per pass over five passes, ending at
			// 40,15,15,15,15.
			while (true) {
				int iEnd = iPartsToChange; // difference left before this pass

				for (int i = 0; i < 5; i++) {
					if (i == iBand)
						continue;

					if (iPartsToChange > 0) {
						// decrease
						if (aiPartsPerm[i] > 0) {
							aiPartsPerm[i]--;
							iPartsToChange--;
						}
					} else {
						// increase
						if (aiPartsPerm[i] < 100) {
							aiPartsPerm[i]++;
							iPartsToChange++;
						}
					}

					if (iPartsToChange == 0)
						break;
				}

				if (iPartsToChange == 0 || iEnd == iPartsToChange) {
					// done, or nothing more could be moved
					for (int j = 0; j < 5; j++) {
						// Every selected channel receives the same adjusted levels.
						for (int i = 0; i < abSelect.length; i++) {
							if (abSelect[i]) {
								m_aafLevel[i][j] = aiPartsPerm[j];
							}
						}
					}
					return;
				}

				// we have some left but could not finish in one loop, so loop
				// again until finished
			}

		}

		public void SetLevel(int iChannel, int iBand, double fLevel) {
			// set a level for a selected channel and band
			// decrease / increase automatically distributed for the other bands of that channel
			boolean[] abSelectChannel = new boolean[m_aafLevel.length];
			abSelectChannel[iChannel] = true;

			SetLevel(abSelectChannel, iBand, (int)Math.round(fLevel));
		}

		/**
		 * The score is the mean absolute gap between fingerprint×100 and the targets. A drop gives
		 * "d" and a rise "u"; under 1 point returns "". For example, going from 12.0 to 8.6 is a
		 * delta of 3.4, which returns "d 3".
		 */
		public String GetFeedback(double[][] aafFingerprint) {
			double fDelta = 0;
			double fScore;
			
			for (int i = 0; i < m_aafLevel.length; i++) {
				for (int b = 0; b < 5; b++) {
					fDelta += Math.abs(aafFingerprint[i][b] * 100d - m_aafLevel[i][b]);
				}
			}
			fScore = fDelta / (m_aafLevel.length * 5);
			
			fDelta = m_fScoreLast - fScore;
			m_fScoreLast = fScore;
			
			Log.i("fDelta", String.format("%s %.1f", (fDelta > 0 ? "down" : "up"), Math.abs(fDelta)));

			if (Math.abs(fDelta) < 1)
				return "";
			
			String sD = (fDelta > 0 ? "d" : "u");
			int iTimes = (int)Math.round(Math.abs(fDelta));
			
			if (iTimes == 1)
				return sD;
			
			if (iTimes == 2)
				return sD + " " + sD;
			
			return sD + " " + iTimes;
		}

	}
}
