/*
 * Supplies the field validators for a credit form by implementing ValidatorBridge. Each method
 * does one of three things: builds a new validator, defers to ValidatorBridge.DefaultImpls, or
 * returns null. Callers therefore must handle a null validator for some fields. Because every
 * non-null result created here is a fresh object, no validator state is shared between calls.
 */
package app.validation;

import com.briretia.core.bridge.ValidatorBridge;
import com.briretia.core.validator.BaseValidator;
import com.briretia.core.validator.DateValidator;
import com.briretia.core.validator.EmailValidator;
import com.briretia.core.validator.IndustryValidator;
import com.briretia.core.validator.PositionValidator;
import com.briretia.moudle.credit.rules.AddressValidator;
import com.briretia.moudle.credit.rules.AreaValidator;
import com.briretia.moudle.credit.rules.BirthPlaceValidator;
import com.briretia.moudle.credit.rules.CompanyNameValidator;
import com.briretia.moudle.credit.rules.CompanyPhoneValidator;
import com.briretia.moudle.credit.rules.ContactMobileValidator;
import com.briretia.moudle.credit.rules.ContactNameValidator;
import com.briretia.moudle.credit.rules.EducationValidator;
import com.briretia.moudle.credit.rules.FullNameValidator;
import com.briretia.moudle.credit.rules.GenderValidator;
import com.briretia.moudle.credit.rules.HomePhoneValidator;
import com.briretia.moudle.credit.rules.ICNumberValidator;
import com.briretia.moudle.credit.rules.MaritalValidator;
import com.briretia.moudle.credit.rules.MonthlySalaryValidator;
import com.briretia.moudle.credit.rules.MotherMaidenNameValidator;
import com.briretia.moudle.credit.rules.NameOnCardValidator;
import com.briretia.moudle.credit.rules.OccupationValidator;
import com.briretia.moudle.credit.rules.PurposeOfAccountValidator;
import com.briretia.moudle.credit.rules.RelationValidator;
import com.briretia.moudle.credit.rules.SourceOfFundsValidator;
import com.briretia.moudle.credit.rules.VillageValidator;
import com.briretia.moudle.credit.rules.WorkSinceValidator;
import com.briretia.moudle.credit.rules.ZipCodeValidator;
import com.briretia.paylater.validator.AssembleFieldsValidator;

public final class ValidatorFactory implements ValidatorBridge {

    @Override
    public BaseValidator idTypeValidator() {
        // Defers to the interface's shared default for this field instead of choosing a validator
        // here.
        return ValidatorBridge.DefaultImpls.idTypeValidator(this);
    }

    @Override
    public BaseValidator idPhotoValidator() {
        return ValidatorBridge.DefaultImpls.idPhotoValidator(this);
    }

    @Override
    public BaseValidator nationalityValidator() {
        return ValidatorBridge.DefaultImpls.nationalityValidator(this);
    }

    @Override
    public BaseValidator icNumberValidator() {
        return new ICNumberValidator();
    }

    @Override
    public BaseValidator fullNameValidator(String caseName) {
        // The caseName argument is ignored; every case gets the same FullNameValidator.
        return new FullNameValidator();
    }

    @Override
    public BaseValidator genderValidator() {
        return new GenderValidator();
    }

    @Override
    public BaseValidator dateValidator() {
        // DateValidator, IndustryValidator, PositionValidator and EmailValidator come from the
        // core validator package; the other field-specific validators come from the credit rules
        // package.
        return new DateValidator();
    }

    @Override
    public BaseValidator birthPlaceValidator() {
        return new BirthPlaceValidator();
    }

    @Override
    public BaseValidator maritalValidator() {
        return new MaritalValidator();
    }

    @Override
    public BaseValidator educationValidator() {
        return new EducationValidator();
    }

    @Override
    public BaseValidator religionValidator(String caseName) {
        // Null, whatever caseName is, so callers must skip or handle this field themselves.
        return null;
    }

    @Override
    public BaseValidator nameOnCardValidator() {
        return new NameOnCardValidator();
    }

    @Override
    public BaseValidator occupationValidator() {
        return new OccupationValidator();
    }

    @Override
    public BaseValidator industryValidator() {
        return new IndustryValidator();
    }

    @Override
    public BaseValidator positionValidator() {
        return new PositionValidator();
    }

    @Override
    public BaseValidator companyTypeValidator(String caseName) {
        // Returns the same validator class as companyNameValidator, so company type input is
        // checked by the company-name rules.
        return new CompanyNameValidator();
    }

    @Override
    public BaseValidator companyNameValidator(String companyName) {
        // The companyName argument is ignored.
        return new CompanyNameValidator();
    }

    @Override
    public BaseValidator companyAddressValidator() {
        // The company address, second contact and residence fields all defer to the interface
        // defaults, unlike the first contact fields below, which are built here.
        return ValidatorBridge.DefaultImpls.companyAddressValidator(this);
    }

    @Override
    public BaseValidator relationValidator() {
        return new RelationValidator();
    }

    @Override
    public BaseValidator contactMobileValidator() {
        return new ContactMobileValidator();
    }

    @Override
    public BaseValidator contactNameValidator() {
        return new ContactNameValidator();
    }

    @Override
    public BaseValidator secondRelationValidator() {
        return ValidatorBridge.DefaultImpls.secondRelationValidator(this);
    }

    @Override
    public BaseValidator secondContactMobileValidator() {
        return ValidatorBridge.DefaultImpls.secondContactMobileValidator(this);
    }

    @Override
    public BaseValidator secondContactNameValidator() {
        return ValidatorBridge.DefaultImpls.secondContactNameValidator(this);
    }

    @Override
    public BaseValidator residenceStatusValidator() {
        return ValidatorBridge.DefaultImpls.residenceStatusValidator(this);
    }

    @Override
    public BaseValidator addressValidator(String caseName) {
        // caseName is ignored; every address case gets a new AddressValidator.
        return new AddressValidator();
    }

    @Override
    public BaseValidator zipCodeValidator() {
        return new ZipCodeValidator();
    }

    @Override
    public BaseValidator areaValidator() {
        return new AreaValidator();
    }

    @Override
    public BaseValidator villageValidator() {
        return new VillageValidator();
    }

    @Override
    public BaseValidator monthlySalaryValidator() {
        return new MonthlySalaryValidator();
    }

    @Override
    public BaseValidator sourceOfFundsValidator() {
        return new SourceOfFundsValidator();
    }

    @Override
    public BaseValidator purposeOfAccountValidator() {
        return new PurposeOfAccountValidator();
    }

    @Override
    public BaseValidator companyPhoneValidator() {
        return new CompanyPhoneValidator();
    }

    @Override
    public BaseValidator taxNumberValidator() {
        return ValidatorBridge.DefaultImpls.taxNumberValidator(this);
    }

    @Override
    public BaseValidator employmentTypeValidator() {
        return ValidatorBridge.DefaultImpls.employmentTypeValidator(this);
    }

    @Override
    public BaseValidator fatherNameValidator() {
        // Father name, spouse name, previous company and living-since validators are all null
        // here.
        return null;
    }

    @Override
    public BaseValidator motherMaidenNameValidator() {
        return new MotherMaidenNameValidator();
    }

    @Override
    public BaseValidator incomeValidator() {
        // Income is checked by the same MonthlySalaryValidator class as monthlySalaryValidator,
        // each call getting its own instance.
        return new MonthlySalaryValidator();
    }

    @Override
    public BaseValidator spouseNameValidator() {
        return null;
    }

    @Override
    public BaseValidator customFieldValidator(String caseName) {
        // Passes caseName through to the interface default, the only delegating method here that
        // forwards an argument.
        return ValidatorBridge.DefaultImpls.customFieldValidator(this, caseName);
    }

    @Override
    public BaseValidator homePhoneValidator() {
        return new HomePhoneValidator();
    }

    @Override
    public BaseValidator previousCompanyValidator(String caseName) {
        return null;
    }

    @Override
    public BaseValidator workSinceValidator() {
        return new WorkSinceValidator();
    }

    @Override
    public BaseValidator livingSinceValidator() {
        return null;
    }

    @Override
    public BaseValidator assembleFieldsValidator() {
        // AssembleFieldsValidator comes from the paylater validator package rather than the credit
        // rules package.
        return new AssembleFieldsValidator();
    }

    @Override
    public BaseValidator emailValidator() {
        return new EmailValidator();
    }
}
