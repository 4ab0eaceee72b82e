/*
 * Each method is a per-field factory that an implementation overrides. Some take a caseName or the
 * company name, so one implementation can return a different rule for the same field depending on
 * that value.
 */
package com.briretia.core.bridge

import com.briretia.core.validator.BaseValidator
import com.briretia.moudle.credit.rules.ContactMobileValidator
import com.briretia.moudle.credit.rules.ContactNameValidator
import com.briretia.moudle.credit.rules.RelationValidator

/**
 * The rules of the credit form's fields, one per field (a new instance each call). A null rule
 * leaves the field unchecked. The defaults here are the bridge's own: no rule for the ID and
 * residence pickers and free fields, and the first contact's rules for the second contact.
 */
interface ValidatorBridge {
    /**
     * These three default to null, so the ID type, ID photo and nationality fields go unchecked
     * unless an implementation overrides them.
     */
    fun idTypeValidator(): BaseValidator? = null
    fun idPhotoValidator(): BaseValidator? = null
    fun nationalityValidator(): BaseValidator? = null
    /**
     * From here most methods are abstract: an implementation must give each one a rule or an
     * explicit null.
     */
    fun icNumberValidator(): BaseValidator?
    fun fullNameValidator(caseName: String?): BaseValidator?
    fun genderValidator(): BaseValidator?
    fun dateValidator(): BaseValidator?
    fun birthPlaceValidator(): BaseValidator?
    fun maritalValidator(): BaseValidator?
    fun educationValidator(): BaseValidator?
    fun religionValidator(caseName: String?): BaseValidator?
    fun nameOnCardValidator(): BaseValidator?
    fun occupationValidator(): BaseValidator?
    fun industryValidator(): BaseValidator?
    fun positionValidator(): BaseValidator?
    fun companyTypeValidator(caseName: String?): BaseValidator?
    fun companyNameValidator(companyName: String?): BaseValidator?
    fun companyAddressValidator(): BaseValidator? = null
    /**
     * The first contact's three rules are abstract, while the second contact's default to fixed
     * classes below.
     */
    fun relationValidator(): BaseValidator?
    fun contactMobileValidator(): BaseValidator?
    fun contactNameValidator(): BaseValidator?
    fun secondRelationValidator(): BaseValidator? = RelationValidator()
    /**
     * The second contact's defaults construct their classes directly and do not call the first
     * contact's methods. Overriding relationValidator, contactMobileValidator or
     * contactNameValidator does not change these; override both sets to keep them matched.
     */
    fun secondContactMobileValidator(): BaseValidator? = ContactMobileValidator()
    fun secondContactNameValidator(): BaseValidator? = ContactNameValidator()
    fun residenceStatusValidator(): BaseValidator? = null
    /**
     * caseName may be null and is passed as is; what it selects is up to the implementation.
     */
    fun addressValidator(caseName: String?): BaseValidator?
    fun zipCodeValidator(): BaseValidator?
    fun areaValidator(): BaseValidator?
    fun villageValidator(): BaseValidator?
    fun monthlySalaryValidator(): BaseValidator?
    fun sourceOfFundsValidator(): BaseValidator?
    fun purposeOfAccountValidator(): BaseValidator?
    fun companyPhoneValidator(): BaseValidator?
    fun taxNumberValidator(): BaseValidator? = null
    /**
     * Employment type, like tax number, residence status, company address and custom fields,
     * defaults to null.
     */
    fun employmentTypeValidator(): BaseValidator? = null
    fun fatherNameValidator(): BaseValidator?
    fun motherMaidenNameValidator(): BaseValidator?
    fun incomeValidator(): BaseValidator?
    fun spouseNameValidator(): BaseValidator?
    fun customFieldValidator(caseName: String?): BaseValidator? = null
    /**
     * Every remaining method is abstract, so adding a new one without a default forces every
     * implementation to change.
     */
    fun homePhoneValidator(): BaseValidator?
    fun previousCompanyValidator(caseName: String?): BaseValidator?
    fun workSinceValidator(): BaseValidator?
    fun livingSinceValidator(): BaseValidator?
    fun assembleFieldsValidator(): BaseValidator?
    fun emailValidator(): BaseValidator?
}
