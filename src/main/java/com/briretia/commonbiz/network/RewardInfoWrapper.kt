package com.briretia.commonbiz.network

/** The home feed's rewards item (HomeExposureHelper reports its exposures). */
class RewardInfoWrapper
