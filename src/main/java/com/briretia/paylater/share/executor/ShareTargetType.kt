package com.briretia.paylater.share.executor

/** What a share channel hands over: the text and link, or the share image. */
enum class ShareTargetType { TEXT, IMAGE }
