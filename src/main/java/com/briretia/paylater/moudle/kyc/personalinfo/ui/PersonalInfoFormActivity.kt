package com.briretia.paylater.moudle.kyc.personalinfo.ui

import android.app.AlertDialog
import android.content.Intent
import android.view.ViewGroup
import androidx.databinding.ViewDataBinding
import com.alibaba.android.arouter.launcher.ARouter
import com.briretia.commonbiz.mvvm.base.BaseBindingActivity
import com.briretia.commonbiz.network.ModuleField
import com.briretia.paylater.moudle.kyc.personalinfo.FormItemFactory
import com.briretia.paylater.moudle.kyc.personalinfo.ui.view.FormItemData
import com.briretia.paylater.moudle.kyc.personalinfo.ui.view.FormItemView
import com.briretia.paylater.moudle.kyc.personalinfo.ui.view.PickerFormItemView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.Serializable

/**
 * What both personal-info form pages do: lay out the [formItemFactory]'s item views, enable the
 * next button once every required field has a text, check every field's rule before the form is
 * taken ([validateForm]), pick a picker field's value from its options, and fill a field of its
 * own page (SUB_PAGE) through the second page (/path/SecondPersonalInfoActivity, result 9001).
 */
abstract class PersonalInfoFormActivity<B : ViewDataBinding> : BaseBindingActivity<B>() {
    abstract val viewModel: PersonalInfoViewModel

    var formItemFactory: FormItemFactory? = null

    private var itemViews: List<FormItemView> = emptyList()

    /** The field whose own page is open. */
    private var subPageField: ModuleField? = null

    abstract fun setNextButtonEnabled(isEnabled: Boolean)

    /** The form is done (the next button): check, then hand on its values. */
    abstract fun submitResult()

    fun setupFormContainer(container: ViewGroup) {
        container.removeAllViews()
        itemViews = formItemFactory?.createItemViews().orEmpty()
        itemViews.forEach { view ->
            view.onChanged = { updateNextButton() }
            (view as? PickerFormItemView)?.onPick = { onFormItemClicked(FormItemData(view.field, view)) }
            container.addView(view)
        }
        updateNextButton()
    }

    private fun updateNextButton() {
        setNextButtonEnabled(itemViews.all { it.field?.required != true || it.text.isNotBlank() })
    }

    /** Every field's rule on its text; the fields that break theirs show its message. */
    fun validateForm(): Boolean = itemViews.map { it.validate() }.all { it }

    /** The fields of the form, as filled in. */
    fun formFields(): List<ModuleField> = itemViews.mapNotNull { it.field }

    open fun onFormItemClicked(formItemData: FormItemData) {
        val field = formItemData.moduleField() ?: return
        val view = formItemData.itemView() ?: return
        when (field.fieldType) {
            "PICKER" -> {
                val options = field.pickerList.orEmpty()
                val labels = options.map { field.checkRule?.getValue(it) ?: it }
                AlertDialog.Builder(this)
                    .setTitle(field.title)
                    .setItems(labels.toTypedArray()) { _, which -> view.inputField.setText(labels[which]) }
                    .show()
            }
            "SUB_PAGE" -> {
                subPageField = field
                @Suppress("DEPRECATION")
                ARouter.getInstance().build("/path/SecondPersonalInfoActivity")
                    .withSerializable("FIELDS", ArrayList(field.subFields.orEmpty()))
                    .withSerializable("USER_INFO", viewModel.getBuryPoint() as Serializable?)
                    .withString("title", field.title)
                    .navigation(this, SUB_PAGE_REQUEST)
            }
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val field = subPageField
        if (requestCode != SUB_PAGE_REQUEST || resultCode != SECOND_PERSONAL_RESULT || field == null) return
        val json = data?.getBundleExtra("bundle")?.getString("SECOND_PERSONAL_RESULT_DATA") ?: return
        val filled: List<ModuleField> = Gson().fromJson(json, object : TypeToken<List<ModuleField>>() {}.type)
        field.subFields?.forEach { sub ->
            filled.firstOrNull { it.name == sub.name }?.let {
                sub.feedbackText = it.feedbackText
                sub.uploadValue = it.uploadValue
            }
        }
        field.dataHandler?.handleData(field)
        formItemFactory?.findItemView(field.name.orEmpty())?.inputField?.setText(field.checkRule?.text)
    }

    companion object {
        const val SUB_PAGE_REQUEST = 9000
        const val SECOND_PERSONAL_RESULT = 9001
    }
}
