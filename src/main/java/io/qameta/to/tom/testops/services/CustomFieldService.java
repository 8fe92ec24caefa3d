/*
 * Retrofit interface for custom fields, their values, schemas and project links; each method
 * returns an unexecuted Call, and paths resolve relative to the client's base URL.
 */
package io.qameta.to.tom.testops.services;

import io.qameta.to.tom.testops.dto.CustomField;
import io.qameta.to.tom.testops.dto.CustomFieldSchema;
import io.qameta.to.tom.testops.dto.CustomFieldValue;
import io.qameta.to.tom.testops.dto.ListSelection;
import io.qameta.to.tom.testops.dto.Page;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface CustomFieldService {

    @GET("api/rs/field")
    Call<List<CustomField>> findAll();

    /**
     * Retrofit omits a null projectId query parameter, so passing null sends the same request as
     * findAll().
     */
    @GET("api/rs/field")
    Call<List<CustomField>> findAll(@Query("projectId") Long projectId);

    @POST("api/rs/field")
    Call<CustomField> createOld(@Body CustomField customField);

    /**
     * Returns one page of matches; page and size are always sent because primitives cannot be
     * null.
     */
    @GET("api/rs/cf/suggest")
    Call<Page<CustomField>> suggest(@Query("query") String query,
                                    @Query("page") int page,
                                    @Query("size") int size);

    @POST("api/rs/cf")
    Call<CustomField> create(@Body CustomField customField);

    @GET("api/rs/cfv")
    Call<List<CustomFieldValue>> findValues(@Query("customFieldId") Long customFieldId);

    @POST("api/rs/cfv")
    Call<CustomFieldValue> createValue(@Body CustomFieldValue customFieldValue);

    @GET("api/rs/cfschema")
    Call<List<CustomFieldSchema>> getSchemas(@Query("projectId") Long projectId);

    /**
     * Call<Void> discards any response body, so only the response status is available.
     */
    @POST("api/rs/cfproject/add-to-project")
    Call<Void> addToProject(@Query("projectId") Long projectId, @Body ListSelection listSelection);
}
