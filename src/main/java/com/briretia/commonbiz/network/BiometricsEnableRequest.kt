package com.briretia.commonbiz.network

class BiometricsEnableRequest
