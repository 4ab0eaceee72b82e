package com.briretia.commonbiz.network

class LicenseResult
