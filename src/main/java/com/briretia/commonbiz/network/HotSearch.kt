package com.briretia.commonbiz.network

class HotSearch
