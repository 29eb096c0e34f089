package app.network.api.response;

/**
 * The server's answer to a login: a token and its lifetime in seconds, or an error code and message.
 */
public class LoginResponse {
    private String errorCode;
    private String errorMessage;
    private String accessToken;
    private long expiresIn;

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public long getExpiresIn() {
        return expiresIn;
    }

    @Override
    public String toString() {
        return "LoginResponse{errorCode=" + errorCode + ", errorMessage=" + errorMessage + ", expiresIn=" + expiresIn + "}";
    }
}
