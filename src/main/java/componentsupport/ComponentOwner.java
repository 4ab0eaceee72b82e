package componentsupport;

import dagger.hilt.internal.GeneratedComponentManager;

/**
 * Something that owns a generated component: the application (its single component) and every
 * injectable activity (through its component manager). It is Hilt's component manager, so Hilt's
 * entry-point lookups reach the same component.
 */
public interface ComponentOwner extends GeneratedComponentManager<Object> {
  @Override
  Object generatedComponent();
}
