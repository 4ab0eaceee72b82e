/*
 * Turns the backend's module fields into bound form views, one per field, in the given order.
 * setItems stores the fields. createItemViews then fills in each field's missing rule, data
 * handler and text in place, builds its view, and records it by name for findItemView. Calls must
 * come in that order: views exist only after createItemViews, and each call replaces the earlier
 * ones.
 */
package com.briretia.paylater.moudle.kyc.personalinfo

import android.content.Context
import app.validation.ValidatorFactory
import com.briretia.commonbiz.network.ModuleField
import com.briretia.core.bridge.ValidatorBridge
import com.briretia.core.validator.BaseValidator
import com.briretia.paylater.moudle.kyc.datahandler.SecondPersonalDataHandler
import com.briretia.paylater.moudle.kyc.personalinfo.ui.view.FormItemView
import com.briretia.paylater.moudle.kyc.personalinfo.ui.view.PickerFormItemView
import com.briretia.paylater.moudle.kyc.personalinfo.ui.view.TextFormItemView

/**
 * The app's form items: each field gets the rule [ValidatorFactory] gives for its name, a picker
 * view when it is picked (PICKER, SEARCH, SUB_PAGE) and a text view otherwise, and is prefilled
 * from what the backend knows of the user ([userInfo], by field name) when it has no text yet.
 */
class DefaultFormItemFactory(
    private val context: Context,
    private val userInfo: Map<String, Any?>?,
    private val validators: ValidatorBridge = ValidatorFactory(),
) : FormItemFactory {
    private var items: List<ModuleField> = emptyList()
    /**
     * Keyed by field name, with null becoming the empty key. A later field with the same name
     * replaces the earlier one here, though both views are still returned.
     */
    private val views = LinkedHashMap<String, FormItemView>()

    override fun setItems(items: List<ModuleField?>?) {
        // A null list becomes empty, and null entries are dropped.
        this.items = items.orEmpty().filterNotNull()
    }

    override fun createItemViews(): List<FormItemView> {
        // Views of an earlier call are forgotten, so lookups only find the latest ones. The fields
        // keep whatever this pass set on them.
        views.clear()
        return items.map { field ->
            if (field.fieldType == "SUB_PAGE") {
                // Its text is its sub fields' values joined, as the second page gives them back.
                field.checkRule = field.checkRule ?: validators.assembleFieldsValidator()
                // PersonalInfoFormActivity calls this handler when the second page returns, before
                // it sets the view's text from the field's rule.
                field.dataHandler = field.dataHandler ?: SecondPersonalDataHandler()
            }
            // A rule that is already present is never replaced, whether it came from the backend
            // or was set above for SUB_PAGE. Names with no rule leave checkRule null.
            field.checkRule = field.checkRule ?: ruleOf(field.name.orEmpty())
            // Only fields whose feedbackText is null are prefilled, so text the backend already
            // sent wins.
            if (field.feedbackText == null) {
                val known = userInfo?.get(field.name.orEmpty())?.toString()
                field.feedbackText = known?.let { field.checkRule?.getValue(it) ?: it }
            }
            // PICKER, SEARCH and SUB_PAGE fields get a picker view, whose taps
            // PersonalInfoFormActivity routes to its pick handling. Any other type is typed in.
            val view = if (field.fieldType in PICKED_TYPES) PickerFormItemView(context) else TextFormItemView(context)
            // Bound only after the field's rule and text are settled.
            view.bind(field)
            views[field.name.orEmpty()] = view
            view
        }
    }

    override fun findItemView(name: String): FormItemView? = views[name]

    /** The rule of the field [name]; null leaves it unchecked. */
    private fun ruleOf(name: String): BaseValidator? = with(validators) {
        // Names must match exactly. A name not listed gets a rule only when it starts with
        // CUSTOM_; otherwise it stays unchecked. Some rules take the name itself.
        when (name) {
            "ID_TYPE" -> idTypeValidator()
            "ID_PHOTO" -> idPhotoValidator()
            "NATIONALITY" -> nationalityValidator()
            "IC_NUMBER" -> icNumberValidator()
            "FULL_NAME" -> fullNameValidator(name)
            "GENDER" -> genderValidator()
            "DATE_OF_BIRTH" -> dateValidator()
            "BIRTH_PLACE" -> birthPlaceValidator()
            "MARITAL_STATUS" -> maritalValidator()
            "EDUCATION" -> educationValidator()
            "RELIGION" -> religionValidator(name)
            "NAME_ON_CARD" -> nameOnCardValidator()
            "OCCUPATION" -> occupationValidator()
            "INDUSTRY" -> industryValidator()
            "POSITION" -> positionValidator()
            "COMPANY_TYPE" -> companyTypeValidator(name)
            "COMPANY_NAME" -> companyNameValidator(name)
            "COMPANY_ADDRESS" -> companyAddressValidator()
            "RELATION" -> relationValidator()
            "CONTACT_MOBILE" -> contactMobileValidator()
            "CONTACT_NAME" -> contactNameValidator()
            "SECOND_RELATION" -> secondRelationValidator()
            "SECOND_CONTACT_MOBILE" -> secondContactMobileValidator()
            "SECOND_CONTACT_NAME" -> secondContactNameValidator()
            "RESIDENCE_STATUS" -> residenceStatusValidator()
            "ADDRESS" -> addressValidator(name)
            "ZIP_CODE" -> zipCodeValidator()
            "AREA" -> areaValidator()
            "VILLAGE" -> villageValidator()
            "MONTHLY_SALARY" -> monthlySalaryValidator()
            "SOURCE_OF_FUNDS" -> sourceOfFundsValidator()
            "PURPOSE_OF_ACCOUNT" -> purposeOfAccountValidator()
            "COMPANY_PHONE" -> companyPhoneValidator()
            "TAX_NUMBER" -> taxNumberValidator()
            "EMPLOYMENT_TYPE" -> employmentTypeValidator()
            "FATHER_NAME" -> fatherNameValidator()
            "MOTHER_MAIDEN_NAME" -> motherMaidenNameValidator()
            "INCOME" -> incomeValidator()
            "SPOUSE_NAME" -> spouseNameValidator()
            "HOME_PHONE" -> homePhoneValidator()
            "PREVIOUS_COMPANY" -> previousCompanyValidator(name)
            "WORK_SINCE" -> workSinceValidator()
            "LIVING_SINCE" -> livingSinceValidator()
            "EMAIL" -> emailValidator()
            else -> if (name.startsWith("CUSTOM_")) customFieldValidator(name) else null
        }
    }

    companion object {
        /** Field types whose value is picked rather than typed. */
        val PICKED_TYPES = setOf("PICKER", "SEARCH", "SUB_PAGE")
    }
}
