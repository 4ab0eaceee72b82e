package actionform

import auth.AuthResult
import com.briretia.commonbiz.network.ActionForm

/** Where an action-form step reports: [completionHandler] when it went through, [errorHandler] otherwise. */
class ActionFormCallback(
    val errorHandler: (AuthResult) -> Unit,
    val completionHandler: (AuthResult.Success, ActionForm) -> Unit,
)
