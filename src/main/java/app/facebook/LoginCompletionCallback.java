/*
 * Carries the state of one token refresh until its request batch finishes. On completion it passes
 * every captured field, plus the finished batch, to the static
 * TokenManager.onRefreshBatchCompleted. It holds no logic of its own, and its public final fields
 * are set once by the constructor.
 */
package app.facebook;

import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public final class LoginCompletionCallback implements RequestBatch.Callback {
   public final TokenManager.RefreshState refreshState;
   public final SessionToken token;
   public final SessionToken.RefreshCallback callback;
   /**
    * The same AtomicBoolean object the creator holds, so a value set on it elsewhere is seen here
    * at completion.
    */
   public final AtomicBoolean callSucceeded;
   /**
    * The three sets are raw types; element types are not checked here.
    */
   public final Set permissions;
   public final Set declinedPermissions;
   public final Set expiredPermissions;
   public final TokenManager tokenManager;

   // The callback is kept and handed to the completion handler.
   public LoginCompletionCallback(TokenManager.RefreshState refreshState, SessionToken token, SessionToken.RefreshCallback callback, AtomicBoolean callSucceeded, Set permissions, Set declinedPermissions, Set expiredPermissions, TokenManager tokenManager) {
      this.refreshState = refreshState;
      this.token = token;
      this.callback = callback;
      this.callSucceeded = callSucceeded;
      this.permissions = permissions;
      this.declinedPermissions = declinedPermissions;
      this.expiredPermissions = expiredPermissions;
      this.tokenManager = tokenManager;
   }

   @Override
   public final void onBatchCompleted(RequestBatch batch) {
      // The argument order must match the static method's parameters, with the batch passed last.
      TokenManager.onRefreshBatchCompleted(this.refreshState, this.token, this.callback, this.callSucceeded, this.permissions, this.declinedPermissions, this.expiredPermissions, this.tokenManager, batch);
   }
}
