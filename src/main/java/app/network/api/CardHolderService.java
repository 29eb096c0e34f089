/*
 * Talks to the card-holder backend in two ways. Retrofit calls made through ApiRequest handle
 * email login, holder re-login and push-token registration. Raw GET requests made through
 * HttpClient download access levels, which are parsed with Jackson and written to the local
 * database. init must run before any Retrofit-based method, because it creates the Gson and OkHttp
 * client that buildService needs to create service. Results arrive through ResultCallback as an
 * integer code and a message: 0 or 1 mean success and negative values mark the failure stage.
 * Successful logins are written into the shared user token, so later requests carry the new bearer
 * token.
 */
package app.network.api;

import app.ApiConstants;
import app.InitConfig;
import app.SessionStore;
import app.card.packet.AppLog;
import app.card.packet.CryptoUtils;
import app.data.LocalDatabase;
import app.model.user.UserToken;
import app.network.api.response.FcmTokenResponse;
import app.network.api.response.LoginResponse;

import android.text.TextUtils;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.belrevo.android.libsupremaac.SupremaAc;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class CardHolderService {
    /**
     * Receives the outcome code and a message, which is empty on most successes and on
     * missing-body failures.
     */
    public interface ResultCallback {
        void onResult(int code, String message);
    }

    private String tag = CardHolderService.class.getSimpleName();
    /**
     * Created lazily by getInstance on first use.
     */
    private static CardHolderService instance = null;
    /**
     * Created by buildService. It stays null until init has run with a non-null base URL.
     */
    private CardHolderApi service;
    /**
     * Used in place of service by updateUserToken and setFcmToken whenever it is non-null. login
     * always uses service.
     */
    private CardHolderApi fallbackService;

    private Gson gson = null;
    private HttpLoggingInterceptor loggingInterceptor = null;
    private Retrofit retrofit = null;
    private OkHttpClient httpClient = null;

    public static CardHolderService getInstance() {
        if (instance == null) {
            instance = new CardHolderService();
        }
        return instance;
    }

    public String getBaseUrl() {
        return ApiConstants.baseUrl;
    }

    /**
     * Gson is built with serializeNulls, so map entries whose value is null are sent as JSON null
     * instead of being dropped. buildService is called last because it reads both gson and
     * httpClient.
     */
    public void init(InitConfig config) {
        gson = new GsonBuilder().serializeNulls().create();

        loggingInterceptor = new HttpLoggingInterceptor();
        // Level NONE makes the interceptor pass requests through without logging anything.
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.NONE);
        httpClient = new OkHttpClient.Builder()
                .addInterceptor(loggingInterceptor)
                .build();
        buildService();
    }

    /**
     * Logs in again with the stored card-holder credentials only when the current token is
     * invalid. A valid token is reused and reported as 0. Codes: 0 for success or reuse, -2 for a
     * missing body or a transport failure, and -1 with "message(code)" when the server returns an
     * error code. With no stored holder it also reports 0, with an explanatory message.
     */
    public void updateUserToken(ResultCallback callback) {
        final HashMap<String, Object>  holder = SessionStore.getInstance().getCardHolder();

        if (holder == null) {
            callback.onResult(0, "Not exists card holder");
            return;
        }

        UserToken ut = SupremaAc.getInstance().getUserViewModel().getUserToken();

        if (!ut.isValid()) {
            AppLog.debug(tag, "Do update new user token : " + ut.toString());

            new ApiRequest<LoginResponse>().execute(new ApiRequest.CallHandler<LoginResponse>() {

                @Override
                public Call<LoginResponse> createCall(Map<String, String> authHeaders) {
                    final Map<String, String> map = new HashMap<>();
                    // holderId and holderPw are kept encrypted in the session's holder map and are
                    // decrypted only here, just before the request is sent.
                    final String id = CryptoUtils.decrypt(holder.get("holderId"));
                    final String password = CryptoUtils.decrypt(holder.get("holderPw"));

                    map.put("holderId", id);
                    map.put("holderPw", password);

                    return (fallbackService != null ? fallbackService : service).holderLogin(authHeaders, map);
                }

                @Override
                public void onResult(LoginResponse res) {
                    // With a null callback the whole response is ignored, so even a successful
                    // re-login does not update the stored token.
                    if (callback != null) {
                        if (res == null) {
                            callback.onResult(-2, "");
                            return;
                        }

                        // A null or empty error code means success. The existing token object is
                        // updated in place from the response, marked as a holder login and stored
                        // back on the view model.
                        if (TextUtils.isEmpty(res.getErrorCode())) {
                            UserToken nUt = SupremaAc.getInstance().getUserViewModel().getUserToken();
                            nUt.apply(res);
                            nUt.setLoginType(UserToken.LOGIN_HOLDER);
                            SupremaAc.getInstance().getUserViewModel().setUserToken(nUt);
                            AppLog.info(tag, " login done: " + nUt.toString());
                            callback.onResult(0, "");
                        }
                        else {
                            AppLog.error(tag, " Login failed : " + res.toString());
                            // For example, error message "Denied" with code "E1" is reported as -1
                            // with "Denied(E1)".
                            callback.onResult(-1, res.getErrorMessage() +"(" + res.getErrorCode() + ")");
                        }
                    }
                }
            });
        }
        else {
            AppLog.debug(tag, "recycle user token : " + ut.toString());
            callback.onResult(0, "");
            return;
        }

    }

    /**
     * Expects a JSON body {status, message, records:[...]}. Codes: 1 saved, -1 no body or parse
     * failure, -2 status or message mismatch or no records, -3 database error, -255 transport error, -400 String
     * overload.
     */
    public void getAccessLevel(final String id, final ResultCallback callback) {
        String url = ApiConstants.baseUrl + "/holder/access/levels?id=" + id;
        // The token is read without checking the login state, unlike ApiRequest.authHeaders, which
        // omits the header when the user is logged out or the token is empty.
        String token = SupremaAc.getInstance().getUserViewModel().getUserToken().getAccessToken();

        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", " Bearer " + token);

        AppLog.debug(tag, "getAccessLevelRequest URL :" + url);

        HttpClient.getInstance().get(url, headers, new HttpClient.HttpCallback() {
            @Override
            public void onResponse(Object originResponse, String responseBody) {
                // HttpClient.get delivers only through the map overload, so this String overload
                // is not reached from get.
                callback.onResult(-400, "wrong response body");
            }

            @Override
            public void onResponse(Object originResponse, HashMap<String, Object> responseMap) {
                AppLog.debug(tag, "getAccessLevelRequest:" + originResponse.toString() + ", body : " + responseMap.toString());
                // When the response content type was JSON, the record entry holds the raw body
                // text.
                final String bodyString = (String) responseMap.get("record");

                if (bodyString == null) {
                    AppLog.error(tag, "Failed download AccessLevel");
                    callback.onResult(-1, "Failed download AccessLevel");
                    return;
                }

                HashMap<String, Object> record = null;
                ObjectMapper mapper =  new ObjectMapper();

                try {
                    // Jackson maps JSON integers that fit in an int to Integer, which the status
                    // cast below relies on.
                    record = mapper.readValue(bodyString, HashMap.class);
                } catch (IOException e) {
                    AppLog.error(tag, "Failed create Mapper: " + e.toString());
                    callback.onResult(-1, "Failed Convert body to Object");
                    return;
                }

                // status is a field of the JSON body, not the HTTP status. For example,
                // {"status":200,"message":"success","records":[{...}]} passes the check below.
                int status = (Integer) record.get("status");
                String message = (String) record.get("message");
                ArrayList<HashMap<String, Object>>  records = (ArrayList<HashMap<String, Object>>) record.get("records");

                // This check runs before the status check, so an empty records list reports -2
                // even when the status is 200.
                if (records.size() <= 0) {
                    AppLog.error(tag, "Records Size wrong");
                    callback.onResult(-2, "Records Size wrong");
                    return;
                }

                // Only the first record is stored, yet the success message counts all records.
                // Three records store one level and report "3 found Level".
                HashMap<String, Object> accessLevelRecord = records.get(0);

                if (status == 200 && message.equals("success") ) {
                    if (accessLevelRecord != null) {
                        try {
                            // The old level for id is removed before the new one is saved. If the
                            // save throws after the removal, id has no stored level and -3 is
                            // reported.
                            LocalDatabase.getInstance().removeAccessLevel(id);
                            LocalDatabase.getInstance().saveAccessLevel(accessLevelRecord);
                        }

                        catch (Exception e) {
                            e.printStackTrace();
                            AppLog.error(tag, "failed store accessLevel to db : " + e.toString());
                            callback.onResult(-3, e.toString());
                            return;
                        }
                    }

                    callback.onResult(1, records.size() + " found Level");
                }
                else {
                    AppLog.error(tag, "AccessLevel body something wrong");
                    callback.onResult(-2, "AccessLevel body something wrong");
                }
            }

            @Override
            public void onError(String message) {
                AppLog.error(tag, "getAccessLevelError Failed : " + message);
                callback.onResult(-255, message);
            }
        });
    }


    /**
     * Downloads the card record at /holder/cards/{cardId} and replaces the stored card entry and
     * access levels for holder id. The body's record field must be an object with lastModifiedAt
     * and accessLevels. The codes match getAccessLevel: 1 with the level count, -1 for no body or
     * a parse failure, -2 for a wrong status or message or a missing record object, -3 for a
     * database failure, and -255 for a transport error.
     */
    public void getAccessLevels(final String id, final String cardId, final ResultCallback callback) {
        String url = ApiConstants.baseUrl + "/holder/cards/" + cardId;
        String token = SupremaAc.getInstance().getUserViewModel().getUserToken().getAccessToken();

        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", " Bearer " + token);

        AppLog.debug(tag, "getAccessLevelsRequest cardId : " + cardId);
        AppLog.debug(tag, "getAccessLevelsRequest URL :" + url);

        HttpClient.getInstance().get(url, headers, new HttpClient.HttpCallback() {
            @Override
            public void onResponse(Object originResponse, String responseBody) {
                callback.onResult(-400, "wrong response body");
            }

            @Override
            public void onResponse(Object originResponse, HashMap<String, Object> responseMap) {
                AppLog.debug(tag, "getAccessLevelsRequest:" + originResponse.toString() + ", body : " + responseMap.toString());
                final String bodyString = (String) responseMap.get("record");

                if (bodyString == null) {
                    AppLog.error(tag, "Failed download AccessLevels");
                    callback.onResult(-1, "Failed download AccessLevels");
                    return;
                }

                HashMap<String, Object> record = null;
                ObjectMapper mapper =  new ObjectMapper();

                try {
                    record = mapper.readValue(bodyString, HashMap.class);
                } catch (IOException e) {
                    e.printStackTrace();
                    callback.onResult(-1, "Failed Convert body to Object");
                    AppLog.error(tag, "Failed download AccessLevels");
                    return;
                }

                int status = (Integer) record.get("status");
                String message = (String) record.get("message");
                // The parsed body has its own nested "record" object, which is separate from the
                // "record" key HttpClient uses for the raw body text.
                HashMap<String, Object> data = (HashMap<String, Object>) record.get("record");

                if (status == 200 && message.equals("success") && data != null) {
                    ArrayList<Map<String, Object>> accessLevels = null;
                    long lastModifiedAt = 0;

                    // Failures while storing card metadata are only logged, so the levels are
                    // still processed. If lastModifiedAt is missing, toString throws before
                    // accessLevels is read. accessLevels then stays null, the size check below
                    // throws, and the outer catch reports -3.
                    try {
                        String lastModifiedAtString = data.get("lastModifiedAt").toString();
                        lastModifiedAt = Long.parseLong(lastModifiedAtString);
                        accessLevels = (ArrayList<Map<String, Object>>) data.get("accessLevels");
                        AppLog.info(tag, "lastModifiedAt > 0 : " + lastModifiedAt);

                        // A lastModifiedAt of 0 or less leaves the stored card untouched.
                        if (lastModifiedAt > 0) {
                            LocalDatabase.getInstance().removeCards(id);
                            LocalDatabase.getInstance().saveCard(id, cardId, lastModifiedAt);
                        }
                    }
                    catch (Exception e) {
                        AppLog.error(tag, "reStore Card :" + e.toString());
                    }

                    try {
                        // Existing levels are removed first, so an empty accessLevels list clears
                        // this holder's levels and still reports 1 with "0 found Levels".
                        LocalDatabase.getInstance().removeAccessLevels(id);

                        if (accessLevels.size() > 0) {
                            try {
                                LocalDatabase.getInstance().saveAccessLevels(accessLevels);
                            } catch (Exception e) {
                                e.printStackTrace();
                                AppLog.error(tag, "failed store accessLevels to db : " + e.toString());
                                callback.onResult(-3, e.toString());
                                return;
                            }
                        }

                        callback.onResult(1, accessLevels.size() + " found Levels");
                    }
                    catch (Exception e) {
                        callback.onResult(-3, e.toString());
                        AppLog.error(tag, "remove ALs:" + e.toString());
                    }
                }
                else {
                    AppLog.error(tag, "AccessLevels body something wrong");
                    callback.onResult(-2, "AccessLevels body something wrong");
                }
            }

            @Override
            public void onError(String message) {
                AppLog.debug(tag, "getAccessLevelsError Failed : " + message);
                callback.onResult(-255, message);
            }
        });
    }

    /**
     * Build service
     */
    public void buildService() {
        // Reads gson and httpClient, so it has to follow init. Calling it again rebuilds service
        // with the current base URL.
        if (getBaseUrl() != null) {
            retrofit = new Retrofit.Builder()
                    .baseUrl(getBaseUrl())
                    .addConverterFactory(GsonConverterFactory.create(gson))
                    .client(httpClient)
                    .build();

            service = retrofit.create(CardHolderApi.class);
        }
    }

    /**
     * Sends the push token in a JSON body with the current auth headers. Codes: 0 for success, -2
     * for a missing body or a transport failure, and -1 with "message(code)" for a server error
     * code.
     */
    public void setFcmToken(final String fcmToken, final ResultCallback callback) {
        new ApiRequest<FcmTokenResponse>().execute(new ApiRequest.CallHandler<FcmTokenResponse>() {

            @Override
            public Call<FcmTokenResponse> createCall(Map<String, String> authHeaders) {
                final Map<String, String> map = new HashMap<>();
                map.put("fcmToken", fcmToken);

                return (fallbackService != null ? fallbackService : service).setFcmToken(authHeaders, map);
            }

            @Override
            public void onResult(FcmTokenResponse res) {
                if (callback != null) {
                    if (res == null) {
                        callback.onResult(-2, "");
                        return;
                    }

                    if (TextUtils.isEmpty(res.getErrorCode())) {
                        callback.onResult(0, "");
                    } else {
                        AppLog.debug(tag, "set fcm token failed : " + res.toString());
                        callback.onResult(-1, res.getErrorMessage() +"(" + res.getErrorCode() + ")");
                    }
                }
            }
        });

    }

    /**
     * Unlike updateUserToken, this method creates a fresh token object instead of updating the
     * existing one, and it stores that token even when callback is null.
     */
    public void login(final String email, final String password, final ResultCallback callback) {
        new ApiRequest<LoginResponse>().execute(new ApiRequest.CallHandler<LoginResponse>() {

            @Override
            public Call<LoginResponse> createCall(Map<String, String> authHeaders) {
                final Map<String, String> map = new HashMap<>();
                map.put("email", email);
                map.put("password", password);

                // Always goes through service, ignoring fallbackService.
                return service.login(authHeaders, map);
            }

            @Override
            public void onResult(LoginResponse res) {
                if (res == null) {
                    if (callback != null) {
                        callback.onResult(-2, "");
                    }
                    return;
                }

                if (!TextUtils.isEmpty(res.getErrorCode())) {

                    if (callback != null) {
                        callback.onResult(-1, res.getErrorMessage() +"(" + res.getErrorCode() + ")");
                    }
                    return;
                }

                UserToken ut = SupremaAc.getInstance().getUserViewModel().createUserToken();
                ut.apply(res);
                ut.setLoginType(UserToken.LOGIN_EMAIL);
                SupremaAc.getInstance().getUserViewModel().setUserToken(ut);

                if (callback != null) {
                    callback.onResult(0, "");
                }
            }
        });
    }
}
