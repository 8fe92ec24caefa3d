/*
 * Retrofit endpoints covering the test case lifecycle: search by RQL or list per project, read,
 * create, patch and delete, plus relations, custom field values, the scenario and attachments.
 * Each method returns an unexecuted Call, so the caller chooses execute or enqueue and must check
 * the response status itself.
 */
package io.qameta.to.tom.testops.services;

import io.qameta.to.tom.testops.dto.Attachment;
import io.qameta.to.tom.testops.dto.CustomFieldValue;
import io.qameta.to.tom.testops.dto.Page;
import io.qameta.to.tom.testops.dto.Scenario;
import io.qameta.to.tom.testops.dto.TestCase;
import io.qameta.to.tom.testops.dto.TestCaseRelation;

import java.util.List;

import okhttp3.MultipartBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.PATCH;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface TestCaseService {

    /**
     * rql is sent as a query parameter that Retrofit URL-encodes, so callers pass the raw
     * expression.
     */
    @GET("api/rs/testcase/__search")
    Call<Page<TestCase>> findByRql(@Query("projectId") Long projectId,
                                   @Query("rql") String rql,
                                   @Query("page") int page,
                                   @Query("size") int size);

    @GET("api/rs/testcase/{id}")
    Call<TestCase> findById(@Path("id") Long id);

    @GET("api/rs/testcase")
    Call<Page<TestCase>> findAll(@Query("projectId") Long projectId,
                                 @Query("page") int page,
                                 @Query("size") int size);

    @POST("api/rs/testcase")
    Call<TestCase> create(@Body TestCase testCase);

    /**
     * Uses PATCH on the item path, unlike create, which POSTs to the collection path.
     */
    @PATCH("api/rs/testcase/{id}")
    Call<TestCase> update(@Path("id") Long id, @Body TestCase testCase);

    /**
     * force is always sent, as true or false, since a primitive boolean cannot be null.
     */
    @DELETE("api/rs/testcase/{id}")
    Call<Void> delete(@Path("id") Long id, @Query("force") boolean force);

    @GET("api/rs/testcase/{id}/relation")
    Call<List<TestCaseRelation>> getRelations(@Path("id") Long id);

    /**
     * Posts the full relation list and receives the resulting list.
     */
    @POST("api/rs/testcase/{id}/relation")
    Call<List<TestCaseRelation>> setRelations(@Path("id") Long id, @Body List<TestCaseRelation> relations);

    @GET("api/rs/testcase/{id}/cfv")
    Call<List<CustomFieldValue>> getCustomFields(@Path("id") Long id);

    @POST("api/rs/testcase/{id}/cfv")
    Call<Void> setCustomFields(@Path("id") Long id, @Body List<CustomFieldValue> values);

    @GET("api/rs/testcase/{id}/scenario")
    Call<Scenario> getScenario(@Path("id") Long id);

    /**
     * The same path answers GET above and DELETE below, so the HTTP verb alone selects read, write
     * or removal.
     */
    @POST("api/rs/testcase/{id}/scenario")
    Call<Void> setScenario(@Path("id") Long id, @Body Scenario scenario);

    @DELETE("api/rs/testcase/{id}/scenario")
    Call<Void> deleteScenario(@Path("id") Long id);

    @GET("api/rs/testcase/attachment")
    Call<Page<Attachment>> getAttachments(@Query("testCaseId") Long testCaseId,
                                          @Query("page") int page,
                                          @Query("size") int size);

    @GET("api/rs/testcase/attachment/{id}/content")
    Call<ResponseBody> getAttachmentContent(@Path("id") Long id);

    /**
     * Multipart upload where each part is one file attached to the given test case.
     */
    @Multipart
    @POST("api/rs/testcase/attachment")
    Call<List<Attachment>> addAttachment(@Query("testCaseId") Long testCaseId,
                                         @Part List<MultipartBody.Part> files);

    @DELETE("api/rs/testcase/attachment/{id}")
    Call<Void> deleteAttachment(@Path("id") Long id);
}
