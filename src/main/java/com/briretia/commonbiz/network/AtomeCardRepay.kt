/*
 * Has no properties or body, so an instance stores no values of its own.
 */
package com.briretia.commonbiz.network

class AtomeCardRepay
