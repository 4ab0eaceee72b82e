package injection;

/**
 * Sets the {@code @Inject} members of an instance. The generated {@code *MembersInjector} classes
 * implement it and carry one static setter per member, which the component calls.
 */
public interface MembersInjector<T> {
  void injectMembers(T instance);
}
