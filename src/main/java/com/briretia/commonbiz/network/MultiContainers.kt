/*
 * Declares no members, so an instance holds no state.
 */
package com.briretia.commonbiz.network

class MultiContainers
