package com.contrarywind.adapter;

/**
 * Stands in for the adapter interface of the WheelView picker library (com.contrarywind:wheelview,
 * not served here): what a wheel asks of its items. Only the interface; no wheel view.
 */
public interface WheelAdapter<T> {
  /** How many items the wheel shows. */
  int getItemsCount();

  /** The item at {@code index}. */
  T getItem(int index);

  /** The index of item {@code o}. */
  int indexOf(T o);
}
