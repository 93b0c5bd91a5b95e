/*
 * Holds a single LiveData string, set to a fixed text when constructed and exposed read-only
 * through getText.
 */
package de.brinerix.eegcenter.ui.melon;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class MelonViewModel extends ViewModel {

    private MutableLiveData<String> mText;

    public MelonViewModel() {
        mText = new MutableLiveData<>();
        mText.setValue("This is Melon fragment");
    }

    public LiveData<String> getText() {
        // Typed as LiveData so callers can observe the text but not set it.
        return mText;
    }
}
