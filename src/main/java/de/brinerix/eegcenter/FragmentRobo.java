/*
 * Base fragment whose update and min/max-reset hooks do nothing until a subclass overrides them.
 */
package de.brinerix.eegcenter;

import androidx.fragment.app.Fragment;

public class FragmentRobo extends Fragment {

    public void UpdateUI() {}

    public void UpdateData() {}

    public void ResetMinMax() {
    }
}
