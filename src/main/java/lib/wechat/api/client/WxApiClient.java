/*
 * Calls WeChat's OAuth web API asynchronously: each public request builds a GET URL on the base
 * address, calls onRequestBefore on the caller's thread, runs the call on OkHttp's threads and
 * posts one of onSuccess, onError or onFailure to the main thread. init must come first, since
 * getAccessToken sends the stored app ID and secret. The JSON answer is parsed into the callback's
 * type.
 */
package lib.wechat.api.client;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;

import lib.net.http.callback.base.BaseCallback;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class WxApiClient {
    /** System property that points the client at another server than WeChat's. */
    public static final String BASE_URL_PROPERTY = "wechat.api.url";
    private static final WxApiClient INSTANCE = new WxApiClient();

    private final OkHttpClient client = new OkHttpClient();
    private final Gson gson = new Gson();
    private String appId;
    private String appSecret;

    public static WxApiClient getInstance() {
        return INSTANCE;
    }

    public void init(String appId, String appSecret) {
        this.appId = appId;
        this.appSecret = appSecret;
    }

    public <T> void getAccessToken(String code, BaseCallback<T> callback) {
        get(url("sns/oauth2/access_token")
                .addQueryParameter("appid", appId)
                .addQueryParameter("secret", appSecret)
                .addQueryParameter("code", code)
                .addQueryParameter("grant_type", "authorization_code"), callback);
    }

    public <T> void getUserInfo(String accessToken, String openid, BaseCallback<T> callback) {
        get(url("sns/userinfo")
                .addQueryParameter("access_token", accessToken)
                .addQueryParameter("openid", openid), callback);
    }

    private HttpUrl.Builder url(String path) {
        return HttpUrl.get(System.getProperty(BASE_URL_PROPERTY, "https://api.weixin.qq.com/")).resolve(path).newBuilder();
    }

    private <T> void get(HttpUrl.Builder url, BaseCallback<T> callback) {
        Request request = new Request.Builder().url(url.build()).build();
        callback.onRequestBefore();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                onMainThread(() -> callback.onFailure(request, e));
            }

            @Override
            public void onResponse(Call call, Response response) {
                try (ResponseBody body = response.body()) {
                    if (!response.isSuccessful()) throw new IllegalStateException("HTTP " + response.code());
                    // A body that is not JSON, or not a JSON object, throws a runtime exception
                    // and so reaches onError.
                    JsonObject json = JsonParser.parseString(body.string()).getAsJsonObject();
                    // An answer with status 200 but a nonzero errcode, e.g. 40029, goes to
                    // onError; an answer with no errcode, or with errcode 0, counts as success.
                    if (json.has("errcode") && json.get("errcode").getAsInt() != 0)
                        throw new IllegalStateException("errcode " + json.get("errcode") + ": " + json.get("errmsg"));
                    T data = gson.fromJson(json, callback.type);
                    onMainThread(() -> callback.onSuccess(response, data));
                } catch (IOException e) {
                    // Only reading the body can throw IOException here, and it is reported as a
                    // failure of the request.
                    onMainThread(() -> callback.onFailure(request, e));
                } catch (RuntimeException e) {
                    // By the time this runs, the response body has already been closed.
                    onMainThread(() -> callback.onError(response, response.code(), e));
                }
            }
        });
    }

    private static void onMainThread(Runnable runnable) {
        // Posts even when called from the main thread, so callbacks always arrive on a later loop
        // turn.
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
