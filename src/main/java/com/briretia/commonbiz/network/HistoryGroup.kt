package com.briretia.commonbiz.network

class HistoryGroup
