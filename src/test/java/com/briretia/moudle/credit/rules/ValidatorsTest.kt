/*
 * Checks the credit form's field validators: a breaking input makes loseFocusValid or
 * textChangedValid return false and leaves the matching app string in errorMsg, and a valid input
 * returns true. Expected messages come from the application's resources through string, so the
 * checks follow the app's text. Some validators compare their field with another through text and
 * externalValue, and the label validators map between shown labels and upload codes in both
 * directions. The host is prepared once, before Robolectric creates the application.
 */
package com.briretia.moudle.credit.rules

import com.briretia.core.validator.DateValidator
import com.briretia.core.validator.EmailValidator
import com.briretia.core.validator.IndustryValidator
import com.briretia.core.validator.PositionValidator
import com.briretia.paylater.AndroidHost
import com.briretia.paylater.validator.AssembleFieldsValidator
import id.co.shopintar.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ValidatorsTest {
    /**
     * The args fill the string's placeholders, for example 5 for the minimum-characters message.
     */
    private fun string(id: Int, vararg args: Any) =
        RuntimeEnvironment.getApplication().getString(id, *args)

    @Test
    fun addressChecksEmptyLengthAndLettersInOrder() {
        val v = AddressValidator()
        assertFalse(v.loseFocusValid(""))
        assertEquals(string(R.string.personal_info_not_empty_error), v.errorMsg)
        assertFalse(v.loseFocusValid("Jl 1"))
        assertEquals(string(R.string.personal_info_min_characters_error, 5), v.errorMsg)
        assertFalse(v.textChangedValid("12345"))
        assertEquals(string(R.string.personal_info_must_contain_letters), v.errorMsg)
        assertTrue(v.loseFocusValid("12 Jl 5"))
        assertEquals("", v.errorMsg)
    }

    @Test
    fun contactMobileRejectsTheOtherContactsNumberThenPrefixThenLength() {
        // text and externalValue are equal, so the same-number error comes first, ahead of the
        // prefix and length checks.
        val v = ContactMobileValidator()
        v.text = "081234567"
        v.externalValue = "081234567"
        assertFalse(v.loseFocusValid("081234567"))
        assertEquals(string(R.string.personal_info_contact_mobile_same_error), v.errorMsg)
        // With externalValue cleared, "0712345678" fails on its prefix, "0812" has the right
        // prefix but is too short, and "812345678" passes without a leading 0.
        v.externalValue = null
        assertFalse(v.loseFocusValid("0712345678"))
        assertEquals(string(R.string.personal_info_mobile_error), v.errorMsg)
        assertFalse(v.loseFocusValid("0812"))
        assertEquals(string(R.string.invalid_length_mobile_number), v.errorMsg)
        assertTrue(v.loseFocusValid("812345678"))
        // text is still "081234567" here, so a parent value equal to it fails and an empty parent
        // value passes.
        assertFalse(v.validateByParentText("081234567"))
        assertTrue(v.validateByParentText(""))
    }

    @Test
    fun icNumberNeedsSixteenCharacters() {
        val v = ICNumberValidator()
        // Blank input counts as empty; 15 characters fail the format check and exactly 16 pass.
        assertFalse(v.textChangedValid("  "))
        assertEquals(string(R.string.kyc_personal_info_common_field_empty_error), v.errorMsg)
        assertFalse(v.textChangedValid("123456789012345"))
        assertEquals(string(R.string.kyc_personal_info_format_is_invalid_error), v.errorMsg)
        assertTrue(v.textChangedValid("1234567890123456"))
    }

    @Test
    fun labelsMapToUploadCodesBothWays() {
        // getValue maps an upload code to its label, and valueForUploading maps the current text
        // back; a label with no code gives null.
        val education = EducationValidator()
        val bachelor = string(R.string.bachelor_degree)
        assertEquals(bachelor, education.getValue("BACHELOR"))
        education.text = bachelor
        assertEquals("BACHELOR", education.valueForUploading())
        education.text = "unknown"
        assertNull(education.valueForUploading())

        // The farmer label uploads as OTHERS, but OTHERS shows as the "other" label, so this
        // mapping does not come back to the same label.
        val occupation = OccupationValidator()
        occupation.text = string(R.string.personal_info_occupation_farmer)
        assertEquals("OTHERS", occupation.valueForUploading())
        assertEquals(string(R.string.personal_info_occupation_other), occupation.getValue("OTHERS"))
    }

    /** Each free-text rule against an input that breaks it: the message the form's error line shows, then a valid input. */
    @Test
    fun eachFieldRuleShowsItsMessageAndAcceptsAValidValue() {
        // CompanyNameValidator and CompanyPhoneValidator each appear twice, once for length and
        // once for format or content. MotherMaidenNameValidator fails "Siti" against "siti", so
        // that check ignores case. BirthPlace rejects "Jakarta" but the valid list accepts
        // "Jakarta/1990".
        val cases = listOf(
            Triple(FullNameValidator(), "A", string(R.string.kyc_characters_number_limit)),
            Triple(BirthPlaceValidator(), "Jakarta", string(R.string.kyc_personal_info_format_is_invalid_error)),
            Triple(VillageValidator(), "123", string(R.string.personal_info_must_contain_letters)),
            Triple(CompanyNameValidator(), "PT", string(R.string.personal_info_company_name_characters_length_error_tip)),
            Triple(CompanyNameValidator(), "123", string(R.string.personal_info_invalid_employer_name_error)),
            Triple(CompanyPhoneValidator(), "0123", string(R.string.kyc_personal_info_format_is_invalid_error)),
            Triple(CompanyPhoneValidator(), "0212", string(R.string.invalid_length_mobile_number)),
            Triple(ContactNameValidator().apply { text = "Budi"; externalValue = "Budi" }, "Budi", string(R.string.personal_info_contact_name_same_error)),
            Triple(MotherMaidenNameValidator(), "Al", string(R.string.personal_info_mother_maiden_name_length_error_tip)),
            Triple(MotherMaidenNameValidator().apply { externalValue = "siti" }, "Siti", string(R.string.personal_info_mother_maiden_name_same_error)),
            Triple(NameOnCardValidator(), "A".repeat(25), string(R.string.personal_info_name_on_card_error_tip)),
            Triple(ZipCodeValidator(), "123", string(R.string.personal_info_min_characters_error, 5)),
            Triple(AreaValidator(), "", string(R.string.personal_info_not_empty_error)),
            Triple(DateValidator(), "31/02/1990", string(R.string.kyc_personal_info_format_is_invalid_error)),
            Triple(EmailValidator(), "budi@", string(R.string.kyc_personal_info_format_is_invalid_error)),
            Triple(IndustryValidator(), " ", string(R.string.kyc_personal_info_common_field_empty_error)),
            Triple(PositionValidator(), "", string(R.string.kyc_personal_info_common_field_empty_error)),
            Triple(AssembleFieldsValidator(), "", string(R.string.kyc_personal_info_common_field_empty_error)),
        )
        for ((rule, input, message) in cases) {
            // The input is used as the assertion message, so a failure names the case that broke.
            assertFalse(input, rule.loseFocusValid(input))
            assertEquals(input, message, rule.errorMsg)
        }
        // Each valid input gets a fresh validator with no externalValue, so no comparison with
        // another field is in play.
        val valid = listOf(
            FullNameValidator() to "Budi Santoso", BirthPlaceValidator() to "Jakarta/1990", VillageValidator() to "Menteng",
            CompanyNameValidator() to "Maju Jaya", CompanyPhoneValidator() to "0215551234", MotherMaidenNameValidator() to "Siti",
            NameOnCardValidator() to "BUDI S", ZipCodeValidator() to "10310", AreaValidator() to "Menteng",
            DateValidator() to "28/02/1990", EmailValidator() to "budi@example.com", AssembleFieldsValidator() to "Bo, 0812",
        )
        valid.forEach { (rule, input) -> assertTrue(input, rule.loseFocusValid(input)) }
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun prepareHost() = AndroidHost.prepare()
    }
}
