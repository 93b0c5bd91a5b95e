/*
 * Holds one fixed label string in LiveData, set once in the constructor and handed to observers as
 * read-only LiveData through getText.
 */
package de.brinerix.eegcenter.ui.brainflow;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class BrainFlowViewModel extends ViewModel
{

  private MutableLiveData<String> mText;

  public BrainFlowViewModel()
  {
    mText = new MutableLiveData<>();
    mText.setValue("This is BrainFlow fragment");
  }

  public LiveData<String> getText() { return mText; }
}
