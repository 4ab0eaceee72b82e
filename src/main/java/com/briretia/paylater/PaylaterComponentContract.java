/*
 * Abstract class with no body that combines component-builder, scope-provider, fragment-contract
 * and injection interfaces. A concrete subclass must implement all of their abstract methods.
 */
package com.briretia.paylater;

import componentmanagers.ComponentManager;
import componentmanagers.ScopedComponentManager;

import componentsupport.ComponentInjectable;

import contracts.FragmentContract;

public abstract class PaylaterComponentContract implements FragmentContract, ComponentManager.ComponentBuilderProvider, ScopedComponentManager.ScopeProvider, ComponentInjectable {
}
