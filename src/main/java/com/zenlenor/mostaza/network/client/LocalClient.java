/*
 * Retrofit interface for the location hierarchy: provinces, the cities of a province, and
 * locations, either all of them or those of one city.
 */
package com.zenlenor.mostaza.network.client;

import com.zenlenor.mostaza.dto.CityDTO;
import com.zenlenor.mostaza.dto.LocalDTO;
import com.zenlenor.mostaza.dto.ProvinciaDTO;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

public interface LocalClient {
    @GET("locations/")
    Call<List<LocalDTO>> listLocations();

    /**
     * Retrofit fills {cityId} from the argument, and it throws when the call is built if the id is
     * null.
     */
    @GET("locations/{cityId}")
    Call<List<LocalDTO>> listLocationsByCity(@Path("cityId") Long cityId);

    @GET("cities/{provinceId}")
    Call<List<CityDTO>> listCities(@Path("provinceId") Long provinceId);

    @GET("provinces/")
    Call<List<ProvinciaDTO>> listProvinces();
}
