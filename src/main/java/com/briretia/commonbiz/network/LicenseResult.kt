package com.briretia.commonbiz.network

/** The licence key the backend issues for a vendor SDK (the IQA scanner). */
class LicenseResult(val license: String? = null)
