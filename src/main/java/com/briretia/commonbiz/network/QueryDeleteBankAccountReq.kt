package com.briretia.commonbiz.network

class QueryDeleteBankAccountReq
