/*
 * Blocks a caller until one answer arrives: onValid or onCancel stores the result and sets end
 * under the lock, then wakes every waiter.
 */
package ixledex.tool.api;

public class AnswerSync<T> implements IAnswer<T> {

   private volatile boolean end;
   private volatile T value;
   private volatile boolean valid;
   private final Object lock;

   public AnswerSync() {
      lock = new Object();
   }

   @Override
   public final void onValid(T dir) {
      synchronized (lock) {
         valid = true;
         value = dir;
         end = true;
         lock.notifyAll();
      }
   }

   @Override
   public final void onCancel() {
      synchronized (lock) {
         valid = false;
         value = null;
         end = true;
         lock.notifyAll();
      }
   }

   /**
    * Waits until either callback has run; an interrupt is swallowed and the wait resumes, and
    * after a cancel the result is null.
    */
   public final T get() {
      while (!end) {
         synchronized (lock) {
            if (!end) {
               try {
                  lock.wait();
               } catch (InterruptedException e) {
                  // ignore
               }
            }
         }
      }
      return value;
   }

   public final boolean isValid() {
      get(); // wait()
      return valid;
   }

}
