package com.briretia.commonbiz.network

class IvsLicenseReq
