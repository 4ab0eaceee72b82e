package com.briretia.commonbiz.network

class Sku
