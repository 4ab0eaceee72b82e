package com.briretia.paylater.moudle.kyc.personalinfo.ui.view

import android.content.Context

/** A form field the user types into. */
class TextFormItemView(context: Context) : FormItemView(context)
