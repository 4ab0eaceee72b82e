package com.briretia.commonbiz.network

class OfflineDiversion
