package com.briretia.commonbiz.network

class BroadcastResp
