package componentmanagers;

import androidx.lifecycle.SavedStateHandle;
import androidx.lifecycle.SavedStateHandleSupport;
import androidx.lifecycle.viewmodel.CreationExtras;

/**
 * The activity's saved-state handle holder: it keeps the activity's view-model creation extras
 * from onCreate until onDestroy, so a SavedStateHandle for the activity can be made from them.
 */
public final class ComponentHandle {
  private CreationExtras extras;

  private SavedStateHandle savedStateHandle;

  /** True until the activity has handed over its extras (and again after release). */
  public boolean shouldInitialize() {
    return extras == null;
  }

  public void initialize(CreationExtras extras) {
    this.extras = extras;
  }

  /** Created on first use from the extras; fails before initialize or after release. */
  public SavedStateHandle getSavedStateHandle() {
    if (extras == null) {
      throw new IllegalStateException("The saved-state handle is only available between onCreate and onDestroy");
    }
    if (savedStateHandle == null) {
      savedStateHandle = SavedStateHandleSupport.createSavedStateHandle(extras);
    }
    return savedStateHandle;
  }

  public void release() {
    extras = null;
    savedStateHandle = null;
  }
}
