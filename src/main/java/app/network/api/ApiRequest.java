/*
 * Wraps a Retrofit call so that each request gets authorization headers built from the current
 * user session, is queued asynchronously, and reports one result. The caller supplies a
 * CallHandler. execute builds the headers, passes them to createCall, enqueues the returned call,
 * and then passes the response body, or null on a transport failure, to onResult.
 */
package app.network.api;

import com.belrevo.android.libsupremaac.SupremaAc;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ApiRequest<T> {

    public final Map<String, String> authHeaders() {
        Map<String, String> authHeaders = new HashMap<>();

        String token = null;

        if (!SupremaAc.getInstance().getUserViewModel().isLoggedOut()) {
            token = SupremaAc.getInstance().getUserViewModel().getUserToken().getAccessToken();
        }

        if (token != null && !token.isEmpty()) {
            authHeaders.put("Authorization", " Bearer " + token);
        }

        return authHeaders;
    }

    public void execute(CallHandler<T> handler) {
        Call<T> call = handler.createCall(authHeaders());

        call.enqueue(new Callback<T>() {
            @Override
            public void onResponse(Call<T> call, Response<T> response) {
                // Retrofit gives a null body for non-2xx responses, so handlers also see null for
                // HTTP errors and cannot tell them apart from transport failures.
                handler.onResult(response.body());
            }

            @Override
            public void onFailure(Call<T> call, Throwable t) {
                handler.onResult(null);
            }
        });
    }

    public interface CallHandler<T> {
        Call<T> createCall(Map<String, String> authHeaders);
        void onResult(T res);
    }
}
