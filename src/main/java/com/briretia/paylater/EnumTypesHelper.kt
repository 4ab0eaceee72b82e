/*
 * The backend's enumeration types (option lists of the app's forms), fetched once and cached.
 */
package com.briretia.paylater

import javax.inject.Inject

class EnumTypesHelper @Inject constructor()
