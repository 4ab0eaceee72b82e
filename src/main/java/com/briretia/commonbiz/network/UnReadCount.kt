package com.briretia.commonbiz.network

class UnReadCount
