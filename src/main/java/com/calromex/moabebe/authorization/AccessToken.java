package com.calromex.moabebe.authorization;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.calromex.moabebe.util.PrefManager;
import com.calromex.moabebe.util.StringUtil;

import java.util.Date;

/**
 * Only the access token string goes through a Parcel. The refresh token and both expiry dates are
 * lost when the object is parceled.
 */
public class AccessToken implements Parcelable {

    private String accessToken;
    private String refreshToken;
    private Date accessTokenExpireDate;
    private Date refreshTokenExpireDate;

    private AccessToken(String token) {
        this.accessToken = token;
    }

    public AccessToken(Parcel parcel){
        this.accessToken = parcel.readString();
    }

    /**
     * A null token returns null and stores nothing. A non-null token is saved to preferences
     * before it is returned.
     */
    public static AccessToken createFromResponse(Context context, String token) {

        if (token != null) {

            AccessToken accessToken = new AccessToken(token);

            // 나중을 위해 토큰을 저장한다
            saveAccessTokenToCache(context, token);

            return accessToken;

        } else {

            return null;
        }

    }


    /**
     * Gets the application specific AccessToken that was stored in
     * shared preferences
     * @param context The current context.
     * @return The cached AccessToken.
     */
    public static AccessToken createFromCache(Context context) {

        String authToken = PrefManager.getAuthToken(context);

        // This always returns an object, even when nothing is cached. Callers check
        // hasValidAccessToken.
        return new AccessToken(authToken);
    }


    /**
     * Creat an empty token
     * @return The emputy token
     */
    public static AccessToken createEmptyToken(){
        // hasValidAccessToken returns false for this token.
        return new AccessToken("");
    }



    /**
     * Sets the saves the access token.This will persist the access token in shared preferences.
     * @param context The Context.
     * @param accessToken Access Token.
     */
    public static void saveAccessTokenToCache(Context context, String accessToken) {
        PrefManager.setAuthToken(context, accessToken);
    }


    /**
     * Removes the cached access token and clears the stored user, baby and push token info
     * @param context The Context.
     */
    public static void clearAccessTokenFromCache(Context context) {
        // Logging out also blanks the stored user, baby and push token values.
        PrefManager.removeAuthToken(context);
        PrefManager.setUserInfo(context, "");
        PrefManager.setBabyInfo(context, "");
        PrefManager.setPushToken(context, "");

    }

    // get/set



    public String getAccessTokenString() {
        return accessToken;
    }

    public String getRefreshTokenString() {
        return refreshToken;
    }

    public boolean hasValidAccessToken() {
        return !StringUtil.isEmpty(accessToken);
    }

    public boolean hasRefreshToken() {
        return !StringUtil.isEmpty(refreshToken);
    }

    /**
     * If the incoming token has no refresh token, the current refresh token and its expiry are
     * kept. Otherwise all four fields are replaced. The argument must not be null.
     */
    public void updateAccessToken(AccessToken accessToken) {

        if(StringUtil.isEmpty(accessToken.refreshToken)) {
            this.accessToken = accessToken.accessToken;
            this.accessTokenExpireDate = accessToken.accessTokenExpireDate;
        } else {
            this.accessToken = accessToken.accessToken;
            this.refreshToken = accessToken.refreshToken;
            this.accessTokenExpireDate = accessToken.accessTokenExpireDate;
            this.refreshTokenExpireDate = accessToken.refreshTokenExpireDate;
        }
    }


    @Override
    public int describeContents() {
        return 0;
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This must write exactly what the Parcel constructor reads: one string.
        dest.writeString(accessToken);
    }


    public static final Creator<AccessToken> CREATOR
            = new Creator<AccessToken>() {

        public AccessToken readToken(Parcel parcel){
            return new AccessToken(parcel);
        }

        public AccessToken[] newTokenArray(int size){
            return new AccessToken[size];
        }

        @Override
        public AccessToken createFromParcel(Parcel parcel) {
            return readToken(parcel);
        }

        @Override
        public AccessToken[] newArray(int size) {
            return newTokenArray(size);
        }
    };
}
