package app.model.user;

import android.content.SharedPreferences;

import app.network.api.response.LoginResponse;

/**
 * The access token of the server, with the time it expires and how it was got.
 */
public class UserToken {
    public static final int LOGIN_HOLDER = 1;
    public static final int LOGIN_EMAIL = 2;

    private String accessToken;
    private long expiresAt;
    private int loginType;

    public String getAccessToken() {
        return accessToken;
    }

    /** A token that is there and has not expired. */
    public boolean isValid() {
        return accessToken != null && !accessToken.isEmpty() && System.currentTimeMillis() < expiresAt;
    }

    public void apply(LoginResponse response) {
        accessToken = response.getAccessToken();
        expiresAt = System.currentTimeMillis() + response.getExpiresIn() * 1000;
    }

    public void setLoginType(int loginType) {
        this.loginType = loginType;
    }

    void save(SharedPreferences.Editor editor) {
        editor.putString("accessToken", accessToken).putLong("expiresAt", expiresAt).putInt("loginType", loginType);
    }

    static UserToken load(SharedPreferences prefs) {
        UserToken token = new UserToken();
        token.accessToken = prefs.getString("accessToken", null);
        token.expiresAt = prefs.getLong("expiresAt", 0);
        token.loginType = prefs.getInt("loginType", 0);
        return token;
    }

    @Override
    public String toString() {
        return "UserToken{loginType=" + loginType + ", expiresAt=" + expiresAt + ", valid=" + isValid() + "}";
    }
}
