package com.briretia.paylater.moudle.search;

/**
 * Injects {@link SearchActivity}. The application's component implements it, by setting the
 * activity's members through {@link SearchActivityMembersInjector}.
 */
public interface SearchComponent {
  void injectSearchActivity(SearchActivity searchActivity);
}
