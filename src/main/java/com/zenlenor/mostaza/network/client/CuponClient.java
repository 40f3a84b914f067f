/*
 * Retrofit interface for coupons: creating one from a promo code, listing them, and removing one
 * by promo code, with the promo code always sent as a form field.
 */
package com.zenlenor.mostaza.network.client;

import com.zenlenor.mostaza.dto.CuponDTO;
import com.zenlenor.mostaza.dto.ResponseDTO;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;

public interface CuponClient {
    @FormUrlEncoded
    @POST("coupons/create/")
    Call<CuponDTO> getCoupon(@Field("promoCode") String promoCode);

    /**
     * Sends the same form request to the same path as getCoupon, so both calls get the same kind
     * of answer.
     */
    @FormUrlEncoded
    @POST("coupons/create/")
    Call<CuponDTO> getImageQR(@Field("promoCode") String promoCode);

    @GET("coupons/")
    Call<List<CuponDTO>> listCoupons();

    @FormUrlEncoded
    @POST("coupons/remove/")
    Call<ResponseDTO> removeCoupon(@Field("promoCode") String promoCode);
}
