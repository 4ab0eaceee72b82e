/*
 * Abstract class with no body that combines a root contract, ToastContract and ComponentInjectable
 * for a subclass to implement.
 */
package com.briretia.paylater;

import com.briretia.AtomeContract;

import componentsupport.ComponentInjectable;

import contracts.ToastContract;

public abstract class PaylaterServiceContract implements AtomeContract, ToastContract, ComponentInjectable {
}
