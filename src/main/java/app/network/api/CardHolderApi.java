package app.network.api;

import app.network.api.response.FcmTokenResponse;
import app.network.api.response.LoginResponse;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;

/**
 * The card holder server's calls. An error answer comes with status 200 and an errorCode.
 */
public interface CardHolderApi {
    @POST("holder/login")
    Call<LoginResponse> holderLogin(@HeaderMap Map<String, String> headers, @Body Map<String, String> body);

    @POST("holder/email/login")
    Call<LoginResponse> login(@HeaderMap Map<String, String> headers, @Body Map<String, String> body);

    @POST("holder/fcm-token")
    Call<FcmTokenResponse> setFcmToken(@HeaderMap Map<String, String> headers, @Body Map<String, String> body);
}
