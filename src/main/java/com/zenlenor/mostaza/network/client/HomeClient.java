/*
 * Retrofit interface that posts an ExpectedSizeRequest as the request body and receives the list
 * of home items.
 */
package com.zenlenor.mostaza.network.client;

import com.zenlenor.mostaza.dto.HomeItemDTO;
import com.zenlenor.mostaza.network.ExpectedSizeRequest;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface HomeClient {
    @POST("home/")
    Call<List<HomeItemDTO>> list(@Body ExpectedSizeRequest body);
}
