/*
 * Retrofit endpoints for a test case scenario and its attachments, offering reads of both the
 * normalized step form and the older Scenario form.
 */
package io.qameta.to.tom.testops.services;

import io.qameta.to.tom.testops.dto.Page;
import io.qameta.to.tom.testops.dto.Scenario;
import io.qameta.to.tom.testops.dto.ScenarioNormalized;
import io.qameta.to.tom.testops.dto.TestCaseAttachment;
import io.qameta.to.tom.testops.dto.scenario.TestCaseScenario;

import java.util.List;

import okhttp3.MultipartBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface TestCaseScenarioService {

    @GET("api/rs/testcase/{id}/step")
    Call<ScenarioNormalized> getScenario(@Path("id") Long testCaseId);

    /**
     * Same scenario path that setScenario posts to, but read with GET into the older Scenario
     * type.
     */
    @GET("api/rs/testcase/{id}/scenario")
    Call<Scenario> getOldScenario(@Path("id") Long testCaseId);

    /**
     * The v2=true flag is part of the relative url, so every call carries it alongside the nested
     * TestCaseScenario body.
     */
    @POST("api/rs/testcase/{id}/scenario?v2=true")
    Call<Void> setScenario(@Path("id") Long testCaseId, @Body TestCaseScenario scenario);

    @DELETE("api/rs/testcase/step/{id}")
    Call<Void> deleteStep(@Path("id") Long stepId);

    /**
     * page and size go straight into the query; the returned Page reports totalPages for looping.
     */
    @GET("api/rs/testcase/attachment")
    Call<Page<TestCaseAttachment>> getAttachments(@Query("testCaseId") Long testCaseId,
                                                  @Query("page") int page,
                                                  @Query("size") int size);

    /**
     * Uploads each part as a file and returns the created attachment records.
     */
    @Multipart
    @POST("api/rs/testcase/attachment")
    Call<List<TestCaseAttachment>> createAttachment(@Query("testCaseId") Long testCaseId,
                                                    @Part List<MultipartBody.Part> files);

    @DELETE("api/rs/testcase/attachment/{id}")
    Call<Void> deleteAttachment(@Path("id") Long id);
}
