/*
 * Adapts an IdTypeHelper to the OcrIdTypeDelegate contract. bindModule stores the module and the
 * raw id-type value and passes the module's "idType" field to the helper. Later calls resolve
 * against that stored value: getIdType hands it to the helper, which receives null if bindModule
 * never ran.
 */
package app.ocr

import com.briretia.commonbiz.network.CreditApplicationModule
import com.briretia.core.bridge.bean.IDType
import com.briretia.paylater.moudle.kyc.newocr.IdTypeHelper
import com.briretia.paylater.moudle.kyc.newocr.OcrIdTypeDelegate
import com.briretia.paylater.moudle.kyc.newocr.statemachine.OcrFragmentName

class OcrIdTypeController(private val idTypeHelper: IdTypeHelper) : OcrIdTypeDelegate {

    private var creditModule: CreditApplicationModule? = null
    private var idTypeValue: String? = null

    override fun bindModule(module: CreditApplicationModule?, idTypeValue: String?) {
        this.creditModule = module
        this.idTypeValue = idTypeValue
        // find keeps the first field named "idType". A null module, null fields or no match all
        // hand null to the helper.
        idTypeHelper.setIdTypeField(module?.fields?.find { it.name == "idType" })
    }

    override fun getSupportedFragments(): kotlin.collections.List<OcrFragmentName> {
        return idTypeHelper.getFragmentNames()
    }

    override fun getIdType(): IDType? {
        return idTypeHelper.getIdType(idTypeValue)
    }

    override fun getFragmentsForPage(pageType: String?): kotlin.collections.List<OcrFragmentName> {
        // pageType is ignored; every page gets the single OCR_IQA fragment.
        return listOf(OcrFragmentName.OCR_IQA)
    }


}
