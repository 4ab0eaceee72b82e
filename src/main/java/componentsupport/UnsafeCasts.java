package componentsupport;

/**
 * Unchecked casts for generated code, where the cast target is known to be right (a base class
 * casting itself to its only subclass).
 */
public final class UnsafeCasts {
  private UnsafeCasts() {}

  @SuppressWarnings("unchecked")
  public static <T> T cast(Object obj) {
    return (T) obj;
  }
}
