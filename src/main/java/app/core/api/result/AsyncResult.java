/*
 * A plain holder whose public fields callers may change; ForumManager leaves data null on refused
 * calls.
 */
package app.core.api.result;

/**
 * What a forum call gives back: whether the server accepted it, its message, and the data.
 */
public class AsyncResult<T> {
    public boolean success;
    public String message;
    public T data;

    public AsyncResult(boolean success, String message, T data) {
        this.success = success;
        this.message = message;
        this.data = data;
    }
}
