package paymentbridge

import com.briretia.commonbiz.network.ActionForm

/** Builds the "processing" form shown (a wait) before a real action form starts. */
object ProcessingFormMapper {
    fun makeProcessingDynamicForm(form: ActionForm): ActionForm =
        ActionForm(id = form.id, paymentMethodType = form.paymentMethodType, scenario = form.scenario, type = "PROCESSING")
}
