package componentmanagers;

import android.app.Activity;
import android.app.Application;

import componentsupport.ComponentOwner;

/**
 * An activity's component manager. The app has one component, which the application owns; the
 * activity's component is that one, so an activity is injected by the application's component.
 */
public final class ComponentManager implements ComponentOwner {
  private final Activity activity;

  private final ComponentHandle componentHandle = new ComponentHandle();

  private volatile Object component;

  private final Object componentLock = new Object();

  public ComponentManager(Activity activity) {
    this.activity = activity;
  }

  @Override
  public Object generatedComponent() {
    if (component == null) {
      synchronized (componentLock) {
        if (component == null) {
          component = createComponent();
        }
      }
    }
    return component;
  }

  private Object createComponent() {
    Application application = activity.getApplication();
    // getApplication() is null before the activity is attached: injection must wait for the
    // context, which the Hilt-style bases do through their context-available listener.
    if (!(application instanceof ComponentOwner)) {
      throw new IllegalStateException(
          "An injected activity needs an application that owns a component, found: "
              + (application == null ? "no application (activity not attached yet)" : application.getClass()));
    }
    return ((ComponentOwner) application).generatedComponent();
  }

  public ComponentHandle getComponentHandle() {
    return componentHandle;
  }
}
