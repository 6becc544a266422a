/*
 * Base for HTTP callbacks that learn their result type at runtime.
 */
package lib.net.http.callback.base;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import okhttp3.Request;
import okhttp3.Response;

public abstract class BaseCallback<T> {
    /** The T of the subclass, into which the response body is parsed. */
    public final Type type;

    protected BaseCallback() {
        // Takes T from the direct superclass, so only a subclass that names a concrete type works,
        // e.g. new BaseCallback<WxAccessTokenBean>(){...}; a raw subclass makes this cast throw.
        type = ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
    }

    public abstract void onRequestBefore();

    public abstract void onSuccess(Response response, T t);

    public abstract void onError(Response response, int code, Exception e);

    public abstract void onFailure(Request request, Exception e);
}
