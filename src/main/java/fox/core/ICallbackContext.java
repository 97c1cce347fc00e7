/*
 * Joins status callbacks and progress reporting through IProcess in one type.
 */
package fox.core;

public interface ICallbackContext extends ICallback, IProcess {
}
