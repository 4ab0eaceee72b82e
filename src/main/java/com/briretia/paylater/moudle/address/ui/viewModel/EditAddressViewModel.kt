/*
 * Keeps the state of an address edit form and turns it into a save request. Each field has two
 * validators that store the latest text. The validator run on each edit only checks for blank and
 * never returns an error. The focus validator applies the stricter rule and returns an error
 * message, or "" when there is none. Every validator except the apartment one updates a validity
 * flag, and every one then calls updateSubmitEnabled, which posts the combined result to
 * submitEnabled. saveAddress reads the stored texts at call time, so it sends whatever the
 * validators last recorded.
 */
package com.briretia.paylater.moudle.address.ui.viewModel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.asLiveData
import com.briretia.commonbiz.R
import com.briretia.commonbiz.mvvm.base.BaseViewModel
import com.briretia.commonbiz.network.AddressReq
import com.briretia.commonbiz.user.Address
import com.briretia.commonbiz.user.UserRepo
import com.briretia.core.bridge.CoreBridge
import com.briretia.core.network.vo.Resource
import com.briretia.core.network.vo.getResource
import com.briretia.core.utils.PatternUtils
import com.briretia.core.utils.ResUtils
import com.briretia.paylater.moudle.address.data.EditAddressRepo

class EditAddressViewModel(
    private val editAddressRepo: EditAddressRepo,
    private val userRepo: UserRepo,
) : BaseViewModel() {

    /**
     * All flags start false, so submit stays disabled until each required field has passed a
     * validator at least once.
     */
    private var phoneValid: Boolean = false
    private var emailValid: Boolean = false
    private var zipValid: Boolean = false
    private var firstNameValid: Boolean = false
    private var lastNameValid: Boolean = false
    private var addressValid: Boolean = false
    /**
     * Has no value until the first validator runs, because only updateSubmitEnabled posts to it.
     */
    private val submitEnabled = MutableLiveData<Boolean>()

    private var firstName: String = ""
    private var lastName: String = ""
    private var phone: String = ""
    private var email: String = ""
    private var address: String = ""
    private var apartment: String = ""
    private var zip: String = ""
    private var addressLevel: String = ""
    /**
     * True from the start when the region hides the address level, so the hidden field can never
     * block submit; false otherwise.
     */
    private var addressLevelValid: Boolean = !CoreBridge.getInstance().regionConfig().showAddressLevel()

    /**
     * Maps the repository's address flow into Resource states and exposes them as LiveData.
     */
    fun getUserAddress(): LiveData<Resource<Address>> = userRepo.addressFlow().getResource().asLiveData()

    fun getSubmitEnabled(): MutableLiveData<Boolean> = submitEnabled

    /**
     * Checks only for non-blank and returns null, so typing never shows an error; the message
     * comes from addressFocusValidator.
     */
    val addressValidator: (String?) -> String? = { content ->
        this.address = content.toString()
        addressValid = address.isNotBlank()
        updateSubmitEnabled()
        null
    }

    // A null input leaves the validity flag unchanged and reports no error.
    val addressFocusValidator: (String?) -> String? = { content ->
        this.address = content.toString()
        val errorMessage = when {
            content == null -> ""
            content.isBlank() -> {
                addressValid = false
                ResUtils.getString(R.string.address_error)
            }
            else -> {
                addressValid = true
                ""
            }
        }
        updateSubmitEnabled()
        errorMessage
    }

    /**
     * Marks the level valid as soon as it is non-blank; the stricter depth check waits for
     * addressLevelFocusValidator.
     */
    val addressLevelValidator: (String?) -> String? =
        { content ->
            this.addressLevel = content.toString()
            addressLevelValid = addressLevel.isNotBlank()
            updateSubmitEnabled()
            null
        }

    /**
     * When the region hides the address level, this returns "" without touching addressLevel, the
     * flag or the submit state.
     */
    val addressLevelFocusValidator: (String?) -> String? =
        { content ->
            var errorMsg =""
            if (CoreBridge.getInstance().regionConfig().showAddressLevel()) {
                this.addressLevel = content.toString()
                val split = content?.split("/")
                // Needs exactly depth plus one parts. With depth 2, "A/B/C" splits into three
                // parts, so lastIndex 2 matches; "A/B" has lastIndex 1 and fails. A null content
                // leaves split null, so this is false.
                val hasAllAddressLevel = split?.lastIndex == CoreBridge.getInstance().regionConfig().addressLevelDepth()

                // Rejects a path whose final part is empty. For example, "A/B/" passes the depth
                // check but fails here.
                val hasLastName = split?.last()?.isNotBlank() ?: false

                if (hasAllAddressLevel && hasLastName) {
                    addressLevelValid = true
                } else {
                    addressLevelValid = false
                    errorMsg = ResUtils.getString(R.string.enter_valid_country_region_city)
                }
                updateSubmitEnabled()
            }
            errorMsg
        }

    /**
     * The apartment is optional: its text is stored and there is no validity flag.
     */
    val apartmentValidator: (String?) -> String? = { content ->
        apartment = content.toString()
        updateSubmitEnabled()
        null
    }

    val emailValidator: (String?) -> String? = { content ->
        email = content.toString()
        emailValid = email.isNotBlank()
        updateSubmitEnabled()
        null
    }

    val emailFocusValidator: (String?) -> String? = { content ->
        email = content.toString()
        val errorMessage = when {
            content == null -> ""
            // Here the email must match the full pattern, while emailValidator only needed it to
            // be non-blank.
            !PatternUtils.emailPattern().matcher(content).matches() -> {
                emailValid = false
                ResUtils.getString(R.string.email_error)
            }
            else -> {
                emailValid = true
                ""
            }
        }
        updateSubmitEnabled()
        errorMessage
    }

    val firstNameValidator: (String?) -> String? = { content ->
        firstName = content.toString()
        firstNameValid = firstName.isNotBlank()
        updateSubmitEnabled()
        null
    }

    val firstNameFocusValidator: (String?) -> String? = { content ->
        firstName = content.toString()
        val errorMessage = when {
            content == null -> ""
            content.isBlank() -> {
                firstNameValid = false
                ResUtils.getString(R.string.first_name_error)
            }
            else -> {
                firstNameValid = true
                ""
            }
        }
        updateSubmitEnabled()
        errorMessage
    }

    val lastNameValidator: (String?) -> String? = { content ->
        lastName = content.toString()
        lastNameValid = lastName.isNotBlank()
        updateSubmitEnabled()
        null
    }

    val lastNameFocusValidator: (String?) -> String? = { content ->
        lastName = content.toString()
        val errorMessage = when {
            content == null -> ""
            content.isBlank() -> {
                lastNameValid = false
                ResUtils.getString(R.string.last_name_error)
            }
            else -> {
                lastNameValid = true
                ""
            }
        }
        updateSubmitEnabled()
        errorMessage
    }

    val phoneValidator: (String?) -> String? = { content ->
        phone = content.toString()
        phoneValid = phone.isNotBlank()
        updateSubmitEnabled()
        null
    }

    val phoneFocusValidator: (String?) -> String? = { content ->
        phone = content.toString()
        val errorMessage = when {
            content == null -> ""
            content.isBlank() -> {
                phoneValid = false
                ResUtils.getString(R.string.personal_info_contact_mobile_error_tip)
            }
            else -> {
                phoneValid = true
                ""
            }
        }
        updateSubmitEnabled()
        errorMessage
    }

    val zipValidator: (String?) -> String? = { content ->
        zip = content.toString()
        zipValid = zip.isNotBlank()
        updateSubmitEnabled()
        null
    }

    val zipFocusValidator: (String?) -> String? = { content ->
        zip = content.toString()
        val errorMessage = when {
            content == null -> ""
            // The zip must reach the region's minimum length. With a minimum of 5, "123" fails and
            // "12345" passes.
            content.isBlank() || content.length < CoreBridge.getInstance().regionConfig().minZipLength() -> {
                zipValid = false
                ResUtils.getString(R.string.zip_postcode_error)
            }
            else -> {
                zipValid = true
                ""
            }
        }
        updateSubmitEnabled()
        errorMessage
    }

    fun updateSubmitEnabled() {
        // Every required flag must be true. The apartment never counts.
        var enabled = phoneValid && emailValid && firstNameValid && lastNameValid && addressValid && addressLevelValid
        // The zip only counts when the region requires it; otherwise an invalid zip still allows
        // submit.
        if (CoreBridge.getInstance().regionConfig().requireZip()) {
            enabled = enabled && zipValid
        }
        // postValue hands the value to the main thread, and if several posts happen before it is
        // delivered, observers see only the last one.
        submitEnabled.postValue(enabled)
    }

    fun saveAddress(): LiveData<Resource<Any?>> {
        // The address level is a "/"-separated path; its second and third parts are sent.
        val addressLevels =
            (if (CoreBridge.getInstance().regionConfig().showAddressLevel()) addressLevel else ResUtils.getString(R.string.default_address_level_content)).split(
                "/"
            )
        // Built from the fields as last stored by the validators. The country code always comes
        // from the region config, not from user input.
        val req = AddressReq(
            firstName,
            lastName,
            phone,
            email,
            address,
            apartment,
            addressLevels.getOrElse(
                1
            ) { "" },
            addressLevels.getOrElse(
                2
            ) { "" },
            CoreBridge.getInstance().regionConfig().countryCode(),
            zip,
        )
        // Each call sends a new request and returns its own LiveData of Resource states.
        return editAddressRepo.saveAddress(req).getResource().asLiveData()
    }
}
