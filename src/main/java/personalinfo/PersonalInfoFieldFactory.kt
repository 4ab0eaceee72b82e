/*
 * Builds the form item views for personal-info fields by overriding the base factory's builders.
 * Each builder fills the passed ModuleField in place with a localized title and hint, picker
 * options and a validator from the app-wide provider, then seeds the validator's text. It then
 * wraps the field and the stored personal info in FormItemData and passes that to a new picker or
 * text view.
 */
package personalinfo

import android.content.Context
import com.briretia.commonbiz.R
import com.briretia.commonbiz.network.FormItemData
import com.briretia.commonbiz.network.ModuleField
import com.briretia.commonbiz.user.PersonalInfo
import com.briretia.core.bridge.AppContextHolder
import com.briretia.core.utils.ResourceUtils
import com.briretia.moudle.credit.IDAddressDataHandler
import com.briretia.paylater.moudle.kyc.personalinfo.BaseFieldFactory
import com.briretia.paylater.moudle.kyc.personalinfo.ui.view.FormItemView
import com.briretia.paylater.moudle.kyc.personalinfo.ui.view.PickerFormItemView
import com.briretia.paylater.moudle.kyc.personalinfo.ui.view.TextFormItemView

class PersonalInfoFieldFactory(context: Context, personalInfo: PersonalInfo?) :
    BaseFieldFactory(context, personalInfo) {

    /**
     * The validator is attached before setText so the feedbackText has a rule to go into.
     * uploadValue is read only after the text is set.
     */
    override fun createJobIndustryField(field: ModuleField): FormItemView {
        field.title = ResourceUtils.getString(R.string.personal_info_job_industry)
        field.placeHolder = ResourceUtils.getString(R.string.personal_info_select_job_industry_hint)
        field.pickerList = AppContextHolder.provider.instance().pickerOptions().jobIndustryOptions()
        field.checkRule = AppContextHolder.provider.instance().validators().jobIndustryValidator()
        field.checkRule?.setText(field.feedbackText)
        field.uploadValue = field.checkRule?.valueForUploading()
        val formItem = PickerFormItemView(mContext)
        formItem.setData(FormItemData(field, mPersonalInfo))
        return formItem
    }

    override fun createSalaryField(field: ModuleField): FormItemView {
        field.title = ResourceUtils.getString(R.string.personal_info_monthly_salary)
        field.placeHolder = ResourceUtils.getString(R.string.personal_info_monthly_salary_hint)
        field.pickerList = AppContextHolder.provider.instance().pickerOptions().monthlySalaryOptions()
        field.checkRule = AppContextHolder.provider.instance().validators().monthlySalaryValidator()
        // The field is prefilled from the saved monthly salary, mapped through the validator's
        // getValue, before feedbackText is applied. With no saved info, the call chain passes null
        // to getValue.
        field.checkRule?.setText(field.checkRule?.getValue(mPersonalInfo?.workInfo?.monthlySalary))
        field.checkRule?.setText(field.feedbackText)
        field.uploadValue = field.checkRule?.valueForUploading()
        val formItem = PickerFormItemView(mContext)
        formItem.setData(FormItemData(field, mPersonalInfo))
        return formItem
    }

    override fun createAddressField(field: ModuleField): FormItemView {
        // The base class builds the view first. The address handler is attached to the field
        // afterwards, so setData runs again to give the view a FormItemData that carries the
        // handler.
        val formItem =  super.createAddressField(field)
        field.addressDataHandler = IDAddressDataHandler()
        formItem.setData(FormItemData(field, mPersonalInfo))
        return formItem
    }

    override fun createEmployerNameField(field: ModuleField): FormItemView {
        field.title = ResourceUtils.getString(R.string.personal_info_employer_name)
        field.placeHolder = ResourceUtils.getString(R.string.personal_info_employer_name_hint)
        // This free-text field uses a TextFormItemView and, unlike the picker fields, sets no
        // uploadValue here.
        field.checkRule = AppContextHolder.provider.instance().validators().employerNameValidator("CARD")
        field.checkRule?.setText(field.feedbackText)
        val formItem = TextFormItemView(mContext)
        formItem.setData(FormItemData(field, mPersonalInfo))
        return formItem
    }
}
