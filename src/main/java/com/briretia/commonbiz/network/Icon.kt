package com.briretia.commonbiz.network

class Icon
