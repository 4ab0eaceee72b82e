package com.briretia.commonbiz.network

class SearchMerchantBrandResult
