/*
 * Performs GET and JSON POST requests with OkHttp and reports the results through HttpCallback.
 * Each call creates its own OkHttpClient and starts a new thread. That thread builds the request,
 * adding the JSON Accept and Content-Type headers before any caller headers, and enqueues it, so
 * the callback runs on an OkHttp worker thread. get delivers the body inside a map. The POST
 * methods deliver it as a string, and postJsonObject and postJsonArray turn maps into JSON before
 * delegating to postJson.
 */
package app.network.api;

import app.card.packet.AppLog;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shared instance. Each response is delivered with its own result map.
 */
public class HttpClient {
    public final String tag = HttpClient.class.getSimpleName();

    private static HttpClient instance = null;
    /**
     * Created lazily on first use. The instance holds no per-request state.
     */
    public static HttpClient getInstance() {
        if (instance == null) {
            instance = new HttpClient();
        }

        return instance;
    }

    /**
     * url must be an absolute http or https URL, which is what HttpUrl.parse accepts.
     */
    public void get(String url, Map<String, String> headers, final HttpCallback callback) {
        // A new client per call means no connection pool or dispatcher is shared between requests.
        final OkHttpClient client = new OkHttpClient();
        final Thread th = new Thread(new Runnable() {
            @Override
            public void run() {
                // url 생성
                HttpUrl.Builder httpBuilder = HttpUrl.parse(url).newBuilder();

                // Request 객체 생성
                final String final_url_string = httpBuilder.build().toString();
                // addHeader appends rather than replaces, so a caller header with the same name as
                // a fixed one is sent in addition to it.
                Request.Builder headerBuilder = new Request.Builder()
                        .url(final_url_string)
                        .addHeader("Accept", "application/json")
                        .addHeader("Content-Type", "application/json");

                if (headers != null && headers.size() > 0) {
                    for (String key : headers.keySet()) {
                        headerBuilder.addHeader(key, headers.get(key));
                    }
                }

                Request request = headerBuilder.build();

                // enqueue hands the request to OkHttp's dispatcher, so the helper thread ends
                // right after queueing.
                client.newCall(request).enqueue(new okhttp3.Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        //실패
                        e.printStackTrace();
                        callback.onError("" + e);
                    }

                    @Override
                    public void onResponse(Call call, Response response) {
                        final HashMap<String, Object> result = new HashMap<>(); //Initialize
                        try {
                            // For "application/json; charset=utf-8", splitting on "/" gives "json;
                            // charset=utf-8", which matches the check below. For "text/plain" the
                            // body is stored as bytes. A body with no content type throws, is closed
                            // and goes to onError.
                            String contentType = response.body().contentType().toString();
                            String[] contentTypeParts = contentType.split("/");

                            // JSON bodies are kept as text, anything else as raw bytes
                            if (contentTypeParts[1].startsWith("json")) {
                                // string() reads the whole body and closes it, as does bytes(), so
                                // the response needs no separate close on this path.
                                result.put("record", response.body().string());
                            } else {
                                result.put("record", response.body().bytes());
                            }
                        } catch (Exception e) {
                            response.close();
                            callback.onError("" + e);
                            return;
                        }

                        // Exceptions thrown by the callback are logged and swallowed here, so they
                        // never reach onError.
                        try {
                            callback.onResponse(response, result);
                        } catch (Exception e) {
                            AppLog.error(tag, e.toString());
                        }
                    }
                });
            }

        });

        th.start();
    }

    /**
     * json is sent unchanged. Any HTTP status with a readable body goes to the String onResponse,
     * and only transport or read failures go to onError.
     */
    public void postJson(String url, Map<String, String> headers, String json, final HttpCallback callback ) {
        final OkHttpClient client = new OkHttpClient();
        final Thread th = new Thread(new Runnable() {
            @Override
            public void run() {
                // body 생성
                final RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json);

                // url 생성
                HttpUrl.Builder httpBuilder = HttpUrl.parse(url).newBuilder();

                // Request 객체 생성
                final String final_url_string = httpBuilder.build().toString();
                Request.Builder headerBuilder = new Request.Builder()
                        .url(final_url_string)
                        .addHeader("Accept", "application/json")
                        .addHeader("Content-Type", "application/json")
                        .post(body);

                if (headers != null && headers.size() > 0) {
                    for (String key : headers.keySet()) {
                        headerBuilder.addHeader(key, headers.get(key));
                    }
                }

                Request request = headerBuilder.build();

                client.newCall(request).enqueue(new okhttp3.Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        //실패
                        e.printStackTrace();
                        // getMessage can be null, in which case the text passed on is "null".
                        callback.onError("" + e.getMessage());
                    }

                    @Override
                    public void onResponse(Call call, Response response) {
                        try {
                            String responseString = response.body().string();

                            callback.onResponse(response, responseString);
                        }
                        catch (Exception e) {
                            AppLog.info(tag, e.getMessage());
                            callback.onError("" + e.getMessage());
                        }
                    }
                });
            }
        });

        th.start();
    }

    /**
     * Every value is sent as a JSON string. A null or empty params map sends {}. org.json drops
     * any key whose value is null.
     */
    public void postJsonObject(String url, Map<String, String> headers, Map<String, String> params, final HttpCallback callback) {
        JSONObject json = new JSONObject();

        if (params != null) {
            try {
                if (params.size() > 0) {
                    for (String key : params.keySet()) {
                        json.put(key, params.get(key));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        postJson(url, headers, json.toString(), callback);
    }

    /**
     * Each map becomes one JSON object, and a null map becomes {}. An exception stops the loop,
     * and the objects built before it are still sent. A null array sends [].
     */
    public void postJsonArray(String url, Map<String, String> headers, Map<String, Object>[] parametersMapArray, final HttpCallback callback) {
        JSONArray jsonArray = new JSONArray();

        try {
            for (Map<String, Object> parameterSet : parametersMapArray) {
                JSONObject json = new JSONObject();

                if (parameterSet != null) {
                    if (parameterSet.size() > 0) {
                        for (String key : parameterSet.keySet()) {
                            json.put(key, parameterSet.get(key));
                        }
                    }
                }

                jsonArray.put(json);
            }
        } catch (Exception e){
            e.printStackTrace();
        }

        postJson(url, headers, jsonArray.toString(), callback);
    }

    /**
     * get calls only the map overload and postJson only the String overload, so implementers must
     * provide both.
     */
    public interface HttpCallback{
        void onError(String message);
        void onResponse(Object originResponse, HashMap<String, Object> responseMap);
        void onResponse(Object originResponse, String responseBody);
    }
}
