package com.briretia.commonbiz.network

class SearchSuggestion
