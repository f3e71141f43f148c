/*
 * Two volatile flags let one thread allow cancelling and another request it; onCancel is ignored
 * while cancelling is not allowed, and once cancelled is set nothing here clears it.
 */
package ixledex.tool.api;

/**
 * Cancel request shared between a running operation and the user: onCancel marks the operation
 * cancelled only while it still allows cancelling.
 */
public class Cancelable {

   private volatile boolean cancelable;
   private volatile boolean cancelled;

   public final void setCancelable(boolean cancelable) {
      this.cancelable = cancelable;
   }

   public final boolean isCancelable() {
      return cancelable;
   }

   public final void onCancel() {
      if (cancelable) {
         cancelled = true;
      }
   }

   public final boolean isCancelled() {
      return cancelled;
   }
}
