package com.briretia.commonbiz.network

import java.io.Serializable

class ShareChannelDTO : Serializable
