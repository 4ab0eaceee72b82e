package componentsupport;

/**
 * An injectable screen: it reaches its component through a component manager it creates once.
 */
public interface ComponentManagerHolder extends ComponentOwner {
  ComponentOwner componentManager();
}
