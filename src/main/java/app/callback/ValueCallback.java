/*
 * Callback with a single method that receives a value of type T.
 */
package app.callback;

public interface ValueCallback<T> {
    public void setValue(T value);
}
