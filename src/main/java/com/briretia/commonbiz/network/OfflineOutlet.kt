package com.briretia.commonbiz.network

class OfflineOutlet
