/*
 * Retrofit interface for the account: reading the current user, signing up, editing the account,
 * signing in with Facebook data, and asking for a password reset by email.
 */
package com.zenlenor.mostaza.network.client;

import com.zenlenor.mostaza.dto.ResponseDTO;
import com.zenlenor.mostaza.dto.UserDTO;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.PATCH;
import retrofit2.http.POST;

public interface UserClient {

    @GET("users/me/")
    Call<UserDTO> myUser();

    @FormUrlEncoded
    @POST("users/create/")
    Call<UserDTO> create(
            @Field("username") String username,
            @Field("password") String password,
            @Field("gender") String gender,
            @Field("birth") String birth);


    /**
     * PATCH on the same path that myUser reads; Retrofit leaves out any field passed as null, so
     * only non-null values are sent.
     */
    @FormUrlEncoded
    @PATCH("users/me/")
    Call<UserDTO> update(@Field("password") String password,
                         @Field("gender") String gender,
                         @Field("birth") String birth);

    /**
     * Sends the Facebook user id and token with profile data, and answers with a ResponseDTO
     * rather than a UserDTO.
     */
    @FormUrlEncoded
    @POST("login/facebook/")
    Call<ResponseDTO> facebookLogin(
            @Field("userID") String userID,
            @Field("userToken") String userToken,
            @Field("email") String email,
            @Field("gender") String gender,
            @Field("ageRange") String ageRange,
            @Field("birth") String birth
    );


    @FormUrlEncoded
    @POST("resetPassword/")
    Call<ResponseDTO> forgot(@Field("email") String email);

}
