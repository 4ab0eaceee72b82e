package com.briretia.paylater.moudle.scan.newScan.widget

/** Which row of [QrActionGroup] shows: photo only, or photo with an active or inactive payment code. */
enum class State { None, SelectPhoto, SelectPhotoWithPaymentCodeActive, SelectPhotoWithPaymentCodeInactive }
