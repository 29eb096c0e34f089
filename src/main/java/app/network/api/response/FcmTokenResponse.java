package app.network.api.response;

public class FcmTokenResponse {
    private String errorCode;
    private String errorMessage;

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    @Override
    public String toString() {
        return "FcmTokenResponse{errorCode=" + errorCode + ", errorMessage=" + errorMessage + "}";
    }
}
