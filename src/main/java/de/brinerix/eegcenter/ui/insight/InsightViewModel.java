/*
 * Wraps one fixed label string in LiveData, assigned in the constructor and offered to observers
 * as read-only LiveData by getText.
 */
package de.brinerix.eegcenter.ui.insight;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class InsightViewModel extends ViewModel
{

  private MutableLiveData<String> mText;

  public InsightViewModel()
  {
    mText = new MutableLiveData<>();
    mText.setValue("This is Insight fragment");
  }

  public LiveData<String> getText() { return mText; }
}
