/*
 * Retrofit interface for promo lists: all, featured and QR promos.
 */
package com.zenlenor.mostaza.network.client;

import com.zenlenor.mostaza.dto.PromoDTO;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface PromosClient {
    @GET("promos/")
    Call<List<PromoDTO>> listPromos();

    @GET("featuredpromos/")
    Call<List<PromoDTO>> listFeaturedPromos();

    @GET("promosqr/")
    Call<List<PromoDTO>> listPromosQR();

    /**
     * Uses the same path as listPromos(); Retrofit leaves a null latitude or longitude out of the
     * query string.
     */
    @GET("promos/")
    Call<List<PromoDTO>> listPromos(@Query("latitude") Double latitude, @Query("longitude") Double longitude);

}
