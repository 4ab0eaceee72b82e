package com.briretia.moudle.credit.rules

import com.briretia.paylater.AndroidHost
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
        val v = ContactMobileValidator()
        v.text = "081234567"
        v.externalValue = "081234567"
        assertFalse(v.loseFocusValid("081234567"))
        assertEquals(string(R.string.personal_info_contact_mobile_same_error), v.errorMsg)
        v.externalValue = null
        assertFalse(v.loseFocusValid("0712345678"))
        assertEquals(string(R.string.personal_info_mobile_error), v.errorMsg)
        assertFalse(v.loseFocusValid("0812"))
        assertEquals(string(R.string.invalid_length_mobile_number), v.errorMsg)
        assertTrue(v.loseFocusValid("812345678"))
        assertFalse(v.validateByParentText("081234567"))
        assertTrue(v.validateByParentText(""))
    }

    @Test
    fun icNumberNeedsSixteenCharacters() {
        val v = ICNumberValidator()
        assertFalse(v.textChangedValid("  "))
        assertEquals(string(R.string.kyc_personal_info_common_field_empty_error), v.errorMsg)
        assertFalse(v.textChangedValid("123456789012345"))
        assertEquals(string(R.string.kyc_personal_info_format_is_invalid_error), v.errorMsg)
        assertTrue(v.textChangedValid("1234567890123456"))
    }

    @Test
    fun labelsMapToUploadCodesBothWays() {
        val education = EducationValidator()
        val bachelor = string(R.string.bachelor_degree)
        assertEquals(bachelor, education.getValue("BACHELOR"))
        education.text = bachelor
        assertEquals("BACHELOR", education.valueForUploading())
        education.text = "unknown"
        assertNull(education.valueForUploading())

        val occupation = OccupationValidator()
        occupation.text = string(R.string.personal_info_occupation_farmer)
        assertEquals("OTHERS", occupation.valueForUploading())
        assertEquals(string(R.string.personal_info_occupation_other), occupation.getValue("OTHERS"))
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun prepareHost() = AndroidHost.prepare()
    }
}
