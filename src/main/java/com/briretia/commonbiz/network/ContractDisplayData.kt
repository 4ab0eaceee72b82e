package com.briretia.commonbiz.network

class ContractDisplayData
