package com.pellanex.sdk.common.okhttp.request;

import com.pellanex.sdk.business.INetworkCallback;
import com.pellanex.sdk.business.NetworkError;
import com.pellanex.sdk.common.okhttp.OkHttpUtils;
import com.pellanex.sdk.common.okhttp.callback.Callback;

import java.io.IOException;
import java.util.concurrent.Executor;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

/** Stand-in for the vendor okhttp wrapper's built request: run it now, or enqueue it with a callback. */
@SuppressWarnings({"unchecked", "rawtypes"})
public class RequestCall {
    private final Request request;
    private final int id;
    private Call call;

    public RequestCall(Request request, int id) {
        this.request = request;
        this.id = id;
    }

    public Call getCall() {
        return call;
    }

    public Request getRequest() {
        return request;
    }

    private Call newCall() {
        call = OkHttpUtils.getInstance().getOkHttpClient().newCall(request);
        return call;
    }

    /** Runs the request on the calling thread; the caller closes the response. */
    public Response execute() throws IOException {
        return newCall().execute();
    }

    public void execute(final Callback callback) {
        final Executor delivery = OkHttpUtils.getInstance().getDelivery();
        if (callback != null) {
            callback.onBefore(request, id);
        }
        newCall().enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call c, IOException e) {
                if (callback == null) return;
                delivery.execute(() -> {
                    callback.onError(c, e, id);
                    callback.onAfter(id);
                });
            }

            @Override
            public void onResponse(Call c, Response response) {
                if (callback == null) {
                    response.close();
                    return;
                }
                try {
                    Object result = callback.parseNetworkResponse(response, id);
                    delivery.execute(() -> {
                        callback.onResponse(result, id);
                        callback.onAfter(id);
                    });
                } catch (Exception e) {
                    delivery.execute(() -> {
                        callback.onError(c, e, id);
                        callback.onAfter(id);
                    });
                } finally {
                    response.close();
                }
            }
        });
    }

    /** The body of a successful response, else the failure with the HTTP code (-1 without a response). */
    public void execute(final INetworkCallback callback) {
        newCall().enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call c, IOException e) {
                if (callback != null) callback.onFailed(new NetworkError(-1, e.getMessage()));
            }

            @Override
            public void onResponse(Call c, Response response) {
                try {
                    String body = response.body() == null ? null : response.body().string();
                    if (callback == null) return;
                    if (response.isSuccessful()) {
                        callback.onSucceed(body);
                    } else {
                        callback.onFailed(new NetworkError(response.code(), response.message()));
                    }
                } catch (IOException e) {
                    if (callback != null) callback.onFailed(new NetworkError(response.code(), e.getMessage()));
                } finally {
                    response.close();
                }
            }
        });
    }

    public void cancel() {
        if (call != null) {
            call.cancel();
        }
    }
}
