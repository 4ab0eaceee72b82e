/*
 * An empty class that takes no arguments when constructed and stores nothing.
 */
package com.briretia.commonbiz.network

class AtomeCardRepayResult
