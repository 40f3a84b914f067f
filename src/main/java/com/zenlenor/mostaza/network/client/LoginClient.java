/*
 * Retrofit interface that gets tokens from credentials, refreshes them and revokes them; the
 * caller supplies the grant_type value.
 */
package com.zenlenor.mostaza.network.client;

import com.zenlenor.mostaza.dto.ResponseDTO;
import com.zenlenor.mostaza.network.AccessTokenOur;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;

public interface LoginClient {
    /**
     * The leading slash makes Retrofit resolve the path against the host root instead of under the
     * base URL's path.
     */
    @FormUrlEncoded
    @POST("/oauth/token")
    Call<AccessTokenOur> getAccessToken(@Field("username") String username, @Field("password") String password, @Field("grant_type") String grantType);

    @FormUrlEncoded
    @POST("/oauth/token")
    Call<AccessTokenOur> refreshToken(@Field("refresh_token") String refreshToken, @Field("grant_type") String grantType);

    @GET("/api/oauth/revoke-token")
    Call<ResponseDTO> logOut();

}
