package app.model.user;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The signed-in user's token, kept across restarts.
 */
public class UserViewModel {
    private final SharedPreferences prefs;
    private UserToken userToken;

    public UserViewModel(Context context) {
        prefs = context.getSharedPreferences("user_token", Context.MODE_PRIVATE);
        userToken = UserToken.load(prefs);
    }

    public boolean isLoggedOut() {
        return userToken.getAccessToken() == null;
    }

    public UserToken getUserToken() {
        return userToken;
    }

    public void setUserToken(UserToken token) {
        userToken = token;
        SharedPreferences.Editor editor = prefs.edit();
        token.save(editor);
        editor.apply();
    }

    public UserToken createUserToken() {
        return new UserToken();
    }
}
