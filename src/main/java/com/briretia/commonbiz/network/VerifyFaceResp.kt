package com.briretia.commonbiz.network

class VerifyFaceResp
