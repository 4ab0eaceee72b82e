package com.briretia.paylater.moudle.kyc.personalinfo.ui

import androidx.activity.viewModels
import com.briretia.commonbiz.network.ModuleField
import databinding.ActivitySecondPersonalInfoBinding

/**
 * The page of one field's sub fields ([fieldList], from the "FIELDS" extra), opened from the
 * personal-info form; its result goes back to the field.
 */
abstract class SecondPersonalInfoBaseActivity : PersonalInfoFormActivity<ActivitySecondPersonalInfoBinding>() {
    override val viewModel: PersonalInfoViewModel by viewModels()

    var fieldList: ArrayList<ModuleField?>? = null

    /** The fields the page shows. */
    val formItems: List<ModuleField?>
        get() = fieldList.orEmpty()
}
