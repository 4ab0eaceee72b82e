package com.briretia.commonbiz.network

class FavoritePage
