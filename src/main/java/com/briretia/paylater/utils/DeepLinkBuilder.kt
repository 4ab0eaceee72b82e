package com.briretia.paylater.utils

import com.briretia.core.deeplink.LinkType
import com.briretia.core.utils.AppEnv

/** The app's link to [linkType]'s page on the backend's web host, as DeepLinkHandler reads it. */
fun buildDeepLink(linkType: LinkType): String = AppEnv.getBaseUrl() + linkType.path
