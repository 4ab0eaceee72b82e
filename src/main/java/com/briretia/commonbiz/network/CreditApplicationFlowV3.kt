package com.briretia.commonbiz.network

class CreditApplicationFlowV3
