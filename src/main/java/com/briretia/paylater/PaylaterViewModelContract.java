/*
 * Abstract class with no body that combines CommonContract, ViewModelStores.ViewModelStoreOwner
 * and ComponentInjectable. A concrete subclass must implement them.
 */
package com.briretia.paylater;

import componentsupport.ComponentInjectable;

import contracts.CommonContract;

import viewmodelsupport.ViewModelStores;

public abstract class PaylaterViewModelContract implements CommonContract, ViewModelStores.ViewModelStoreOwner, ComponentInjectable {
}
