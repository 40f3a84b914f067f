/*
 * Retrofit interface that lists menu types and the items of one menu type, each as a POST carrying
 * an ExpectedSizeRequest body.
 */
package com.zenlenor.mostaza.network.client;

import com.zenlenor.mostaza.dto.MenuItemDTO;
import com.zenlenor.mostaza.dto.MenuTypeDTO;
import com.zenlenor.mostaza.network.ExpectedSizeRequest;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface MenuTypeClient {

    @POST("menutypes/")
    Call<List<MenuTypeDTO>> list(@Body ExpectedSizeRequest expectedSize);

    /**
     * menuTypeId fills the path segment directly after menutypes/.
     */
    @POST("menutypes/{menuTypeId}")
    Call<List<MenuItemDTO>> listItems(@Path("menuTypeId") String menuTypeId, @Body ExpectedSizeRequest expectedSize);

}
