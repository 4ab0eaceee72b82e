/*
 * Feature module entry that supplies the validator factory and a personal-info field factory for
 * the given context.
 */
package personalinfo

import android.content.Context
import app.validation.ValidatorFactory
import com.briretia.commonbiz.user.PersonalInfo
import com.briretia.core.bridge.FeatureModule
import com.briretia.core.bridge.ValidatorProvider
import java.io.Serializable

class PersonalInfoModule : FeatureModule {

    override fun createValidatorProvider(): ValidatorProvider = ValidatorFactory()

    override fun createFieldFactory(context: Context, data: Serializable?): Any {
        // A null payload, or one that is not a PersonalInfo, yields a factory with no prefill
        // data.
        val personalInfo = (data as? PersonalInfo) ?: null
        return PersonalInfoFieldFactory(context, personalInfo)
    }
}
