/*
 * Retrofit interface that sends device details as form fields: the type together with the token,
 * the token alone, or whether push is received, and each call answers with a UserDTO.
 */
package com.zenlenor.mostaza.network.client;

import com.zenlenor.mostaza.dto.UserDTO;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface PushVarsClient {
    @FormUrlEncoded
    @POST("device/type/")
    Call<UserDTO> updateDeviceType(@Field("deviceType") String deviceType, @Field("deviceToken") String deviceToken);

    @FormUrlEncoded
    @POST("device/token/")
    Call<UserDTO> updateDeviceToken(@Field("deviceToken") String deviceToken);

    /**
     * The Boolean is sent as its text form, true or false.
     */
    @FormUrlEncoded
    @POST("device/subscribe/")
    Call<UserDTO> updateReceivePush(@Field("receivePush") Boolean receivePush);

}
