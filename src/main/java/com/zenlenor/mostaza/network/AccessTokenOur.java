package com.zenlenor.mostaza.network;

/**
 * The token endpoint's reply to the password and refresh_token grants.
 */
public class AccessTokenOur {
    /**
     * The underscored names are kept as they stand, and the getters follow them.
     */
    private String access_token;
    private String refresh_token;
    private String token_type;

    public String getAccess_token() {
        return access_token;
    }

    public String getRefresh_token() {
        return refresh_token;
    }

    public String getToken_type() {
        return token_type;
    }
}
