package com.briretia.paylater.datacollect.api

/**
 * Parameters of one kind of data collection (location, installed apps ...).
 */
interface DataRequire
