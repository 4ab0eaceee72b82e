package app.facebook;

import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Carries the refresh state, success flag and permission sets into batch completion, because the
 * static handler needs all of them once the batch finishes.
 */
public final class LoginCompletionCallback implements RequestBatch.Callback {
   public final TokenManager.RefreshState refreshState;
   public final SessionToken token;
   public final AtomicBoolean callSucceeded;
   public final Set permissions;
   public final Set declinedPermissions;
   public final Set expiredPermissions;
   public final TokenManager tokenManager;

   // The callback is not kept; the completion handler always gets none.
   public LoginCompletionCallback(TokenManager.RefreshState refreshState, SessionToken token, SessionToken.RefreshCallback callback, AtomicBoolean callSucceeded, Set permissions, Set declinedPermissions, Set expiredPermissions, TokenManager tokenManager) {
      this.refreshState = refreshState;
      this.token = token;
      this.callSucceeded = callSucceeded;
      this.permissions = permissions;
      this.declinedPermissions = declinedPermissions;
      this.expiredPermissions = expiredPermissions;
      this.tokenManager = tokenManager;
   }

   @Override
   public final void onBatchCompleted(RequestBatch batch) {
      // The flag and sets are passed as the same objects, so anything written to them before
      // completion is visible to the handler.
      TokenManager.onRefreshBatchCompleted(this.refreshState, this.token, null, this.callSucceeded, this.permissions, this.declinedPermissions, this.expiredPermissions, this.tokenManager, batch);
   }
}
