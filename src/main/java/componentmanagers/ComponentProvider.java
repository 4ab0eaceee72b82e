package componentmanagers;

/** Builds a component when its holder first needs it. */
public interface ComponentProvider {
  Object get();
}
