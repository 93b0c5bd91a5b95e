/*
 * Drives an Insight headset screen whose single connect button toggles a BciInsight, creating and
 * installing one in the activity when none is present. UpdateUI relabels the button from the
 * activity's started flag. UpdateData formats the newest band frame from the activity's band ring,
 * while UpdateBands formats a table passed in, both into tvInsightBands. onViewCreated registers
 * the fragment in the activity and refreshes the button once the view exists.
 */
package de.brinerix.eegcenter.ui.insight;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProviders;

import de.brinerix.eegcenter.BciInsight;
import de.brinerix.eegcenter.FragmentRobo;
import de.brinerix.eegcenter.MainActivity;
import de.brinerix.eegcenter.R;

public class InsightFragment extends FragmentRobo implements View.OnClickListener
{
  private InsightViewModel insightViewModel;
  private View m_rRoot = null;
  private MainActivity m_rMain = null;
  private ArrayAdapter <String> spinnerAdapter;
  private BciInsight m_rInsight = null;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    insightViewModel = ViewModelProviders.of(this).get(InsightViewModel.class);
    m_rRoot = inflater.inflate(R.layout.fragment_insight, container, false);
    m_rMain = (MainActivity) inflater.getContext();
    // The cast requires the object returned for "Insight" to be a BciInsight or null.
    m_rInsight = (BciInsight) m_rMain.GetBci().GetIfName("Insight");
    setRetainInstance(true);
    GetB(R.id.btInsightConnect).setOnClickListener(this);
    spinnerAdapter = new ArrayAdapter <String>(m_rMain, android.R.layout.simple_spinner_item);
    ((Spinner) m_rRoot.findViewById(R.id.insights_spinner)).setAdapter(spinnerAdapter);
    return m_rRoot;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState)
  {
    super.onViewCreated(view, savedInstanceState);
    // Registration happens here rather than in onCreateView, so the view hierarchy already exists
    // when UpdateUI runs next.
    m_rMain.m_rFragment = this;
    UpdateUI();
  }

  private TextView GetTV (int Id) { return m_rRoot.findViewById(Id); }
  private EditText GetET (int Id) { return m_rRoot.findViewById(Id); }
  private SeekBar GetSB (int Id) { return m_rRoot.findViewById(Id); }
  private CheckBox GetCB (int Id) { return m_rRoot.findViewById(Id); }
  private RadioButton GetRB (int Id) { return m_rRoot.findViewById(Id); }
  private Button GetB (int Id) { return m_rRoot.findViewById(Id); }

  @Override
  public void onDestroyView()
  {
    super.onDestroyView();
  }

  @Override
  public void UpdateUI()
  {
    // Does nothing unless the activity currently contains FragmentInsight.
    if(m_rMain.findViewById(R.id.FragmentInsight) == null) return;
    // Shows "Disconnect" only when an Insight object exists and the activity's BCI reports it has
    // started.
    GetB(R.id.btInsightConnect).setText((m_rInsight == null || !m_rMain.GetBci().m_bStarted) ? "Connect" : "Disconnect");
  }

  @Override
  public void UpdateData()
  {
    // Takes the slot before m_iMuseBandPos; adding MUSE_BAND_SIZE keeps the sum non-negative, so
    // with a size of 10 and position 0 the index is 9.
    double [][] aBands = m_rMain.m_aMuseBand[(m_rMain.m_iMuseBandPos+MainActivity.MUSE_BAND_SIZE-1) % MainActivity.MUSE_BAND_SIZE];
    String s = "AF3 = forehead left\nT7  = ear left\nPz  = top\nT8  = ear right\nAF4 = forehad right\nband  AF3   T7   Pz   T8   AF4";
    String aBandName [] = { "delta", "alpha", "beta0", "beta1", "gamma"};
    int i,j;
    for(i = 0; i < 5; i++)
    {
      s += "\n" + aBandName[i];
      // Each band value is scaled by 100 and printed with one decimal, so 0.25 appears as " 25.0".
      for(j = 0; j < m_rMain.Channels(); j++) s += String.format(" %4.1f", aBands[i][j]*100.0);
    }
    GetTV(R.id.tvInsightBands).setText(s);
  }

  public void UpdateBands(double [][] aBands)
  {
    String s = "AF3 = forehead left\nT7  = ear left\nPz  = top\nT8  = ear right\nAF4 = forehad right\nband  AF3   T7   Pz   T8   AF4";
    String aBandName [] = { "delta", "alpha", "beta0", "beta1", "gamma"};
    int i,j;
    for(i = 0; i < 5; i++)
    {
      s += "\n" + aBandName[i];
      for(j = 0; j < m_rMain.Channels(); j++) s += String.format(" %4.1f", aBands[i][j]*100.0);
    }
    GetTV(R.id.tvInsightBands).setText(s);
  }

  @Override
  public void onClick(View v)
  {
    int id = v.getId();
    switch (id)
    {
    case R.id.btInsightConnect:
      // When no Insight interface is active, a new BciInsight is stored in m_rInsight and
      // installed with SetBci before the toggle below.
      if(m_rMain.GetBci().GetIfName("Insight") == null) m_rMain.SetBci((m_rInsight = new BciInsight(m_rMain)));
      if(m_rMain.GetBci().m_bStarted) m_rInsight.StopDevice();
      else m_rInsight.StartDevice(m_rMain);
      // Refreshes the label after the toggle so it matches the new started state.
      UpdateUI();
      break;
    }
  }
}
