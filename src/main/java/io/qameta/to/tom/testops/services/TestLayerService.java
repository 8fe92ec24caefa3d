/*
 * Retrofit interface for test layers that lists them all, pages through them, or creates one.
 */
package io.qameta.to.tom.testops.services;

import io.qameta.to.tom.testops.dto.Layer;
import io.qameta.to.tom.testops.dto.Page;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface TestLayerService {

    @GET("api/rs/testlayer")
    Call<List<Layer>> findAll();

    /**
     * Uses the same path as findAll, but adds page and size query parameters and is declared to
     * return a Page.
     */
    @GET("api/rs/testlayer")
    Call<Page<Layer>> find(@Query("page") int page,
                           @Query("size") int size);

    @POST("api/rs/testlayer")
    Call<Layer> create(@Body Layer layer);
}
