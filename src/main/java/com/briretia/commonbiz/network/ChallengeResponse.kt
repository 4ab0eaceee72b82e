package com.briretia.commonbiz.network

class ChallengeResponse
