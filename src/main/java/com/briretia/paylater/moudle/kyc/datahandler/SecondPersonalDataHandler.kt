/*
 * Joins the non-blank feedback texts of a field's sub-fields into one string and stores it as the
 * field's check-rule text. As it goes, INPUT sub-fields also get their upload value set to their
 * feedback text.
 */
package com.briretia.paylater.moudle.kyc.datahandler

import com.briretia.commonbiz.network.ModuleField
import handler.ModuleDataHandler
import java.io.Serializable
import timber.log.Timber

class SecondPersonalDataHandler(
    private val separator: String = ", "
) : ModuleDataHandler, Serializable {

    override fun handleData(field: ModuleField) {
        // 过滤掉 value为空的属性

        val fillInfoList = field.subFields?.filter {
            Timber.d("handleData:name = ${it.name}, value = ${it.feedbackText}")
            !it.feedbackText.isNullOrBlank()
        }

        // 格式化数据为 value, value, value
        val formattedValue = fillInfoList?.mapIndexed { index, fillInfo ->
            Timber.d("second_personal_itemUploadValue = ${fillInfo.uploadValue}")
            if ("INPUT" == fillInfo.fieldType) {
                fillInfo.uploadValue = fillInfo.feedbackText
            }
            // The separator follows every item except the last. With the default ", ", the texts
            // "A" and "B" give "A, B".
            fillInfo.feedbackText + if (index == fillInfoList.size - 1) "" else separator
        }?.takeIf { it.isNotEmpty() }?.fold(StringBuilder()) { acc, value ->
            acc.append(value)
        }?.toString()

        // If subFields is null or every text is blank, the value is null, and that null is written
        // to the check rule.
        Timber.d("second_personal_data_format: $formattedValue")

        // 更新 field 的 value
        field.checkRule?.text = formattedValue
    }
}
