package componentmanagers;

import componentsupport.ComponentOwner;

/**
 * Holds the application's component: built once, on first use, by the provider it was given.
 */
public final class ComponentHolder implements ComponentOwner {
  private final ComponentProvider componentProvider;

  private volatile Object component;

  private final Object componentLock = new Object();

  public ComponentHolder(ComponentProvider componentProvider) {
    this.componentProvider = componentProvider;
  }

  @Override
  public Object generatedComponent() {
    // Double-checked: the volatile read is enough once the component exists; the lock keeps two
    // threads from building two components.
    if (component == null) {
      synchronized (componentLock) {
        if (component == null) {
          component = componentProvider.get();
        }
      }
    }
    return component;
  }
}
