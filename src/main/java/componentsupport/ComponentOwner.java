package componentsupport;

/**
 * Something that owns a generated component: the application (its single component) and every
 * injectable activity (through its component manager).
 */
public interface ComponentOwner {
  Object generatedComponent();
}
