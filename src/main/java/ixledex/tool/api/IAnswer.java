/*
 * Receives an answer; a cancel does nothing unless overridden.
 */
package ixledex.tool.api;

public interface IAnswer<T> {

   public void onValid(T dir);

   default void onCancel() {
   }

}
