/*
 * Serializable sealed UI settings; the bank-list variant toggles selector and, by default off,
 * amount display.
 */
package com.briretia.paylater.utils

import java.io.Serializable

/**
 * if you want to add your config,please expand a new config
 */
sealed class CommUIConfig : Serializable{
    class  SelectBankListConfig (val showSelector :Boolean,val showAmount:Boolean = false): CommUIConfig()
}
