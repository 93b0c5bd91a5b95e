package de.brinerix.eegcenter.ui.neuro;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

/**
 * Holds a fixed placeholder text for the Neuro screen; nothing here changes it after construction.
 */
public class NeuroViewModel extends ViewModel {

    private MutableLiveData<String> mText;

    public NeuroViewModel() {
        mText = new MutableLiveData<>();
        mText.setValue("This is neuro fragment");
    }

    /**
     * This is handed out as read-only LiveData, so observers cannot change the text.
     */
    public LiveData<String> getText() {
        return mText;
    }
}
