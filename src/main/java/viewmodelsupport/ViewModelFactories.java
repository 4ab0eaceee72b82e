package viewmodelsupport;

import androidx.activity.ComponentActivity;
import androidx.lifecycle.SavedStateHandle;
import androidx.lifecycle.SavedStateHandleSupport;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.viewmodel.CreationExtras;

import java.util.Map;

import componentsupport.ComponentOwner;

/**
 * The default view-model factory of an injected activity: view models the component knows are
 * built by the component (constructor injection); any other goes to the activity's own factory.
 */
public final class ViewModelFactories {
  private ViewModelFactories() {}

  /**
   * Implemented by the component: one provider per injected view-model class, keyed by that
   * class, each building its view model with the given saved state.
   */
  public interface Provider {
    Map<Class<?>, javax.inject.Provider<ViewModel>> viewModelProviders(SavedStateHandle savedStateHandle);
  }

  public static ViewModelProvider.Factory getActivityFactory(
      ComponentActivity activity, ViewModelProvider.Factory delegateFactory) {
    return getComponentFactory(((ComponentOwner) activity).generatedComponent(), delegateFactory);
  }

  /** The same, with the component given (a screen whose activity is not injected uses the application's). */
  public static ViewModelProvider.Factory getComponentFactory(
      Object component, ViewModelProvider.Factory delegateFactory) {
    if (!(component instanceof Provider)) {
      return delegateFactory;
    }
    return new InjectingFactory((Provider) component, delegateFactory);
  }

  private static final class InjectingFactory implements ViewModelProvider.Factory {
    private final Provider component;

    private final ViewModelProvider.Factory delegateFactory;

    InjectingFactory(Provider component, ViewModelProvider.Factory delegateFactory) {
      this.component = component;
      this.delegateFactory = delegateFactory;
    }

    @Override
    public <T extends ViewModel> T create(Class<T> modelClass) {
      javax.inject.Provider<ViewModel> provider =
          component.viewModelProviders(new SavedStateHandle()).get(modelClass);
      return provider != null ? modelClass.cast(provider.get()) : delegateFactory.create(modelClass);
    }

    @Override
    public <T extends ViewModel> T create(Class<T> modelClass, CreationExtras extras) {
      javax.inject.Provider<ViewModel> provider =
          component.viewModelProviders(SavedStateHandleSupport.createSavedStateHandle(extras)).get(modelClass);
      return provider != null
          ? modelClass.cast(provider.get())
          : delegateFactory.create(modelClass, extras);
    }
  }
}
