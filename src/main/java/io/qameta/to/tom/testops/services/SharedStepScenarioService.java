/*
 * Retrofit endpoints for a shared step's scenario and attachments: read the normalized step form,
 * replace the scenario, delete single steps, and page, download, upload or delete attachments.
 * Each method returns an unexecuted Call, so nothing is sent until the caller executes or enqueues
 * it.
 */
package io.qameta.to.tom.testops.services;

import io.qameta.to.tom.testops.dto.Page;
import io.qameta.to.tom.testops.dto.ScenarioNormalized;
import io.qameta.to.tom.testops.dto.SharedStepAttachment;
import io.qameta.to.tom.testops.dto.scenario.SharedStepScenario;

import java.util.List;

import okhttp3.MultipartBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface SharedStepScenarioService {

    /**
     * Reads the normalized form, while setScenario sends the nested SharedStepScenario to the
     * separate scenario path.
     */
    @GET("api/rs/sharedstep/{id}/step")
    Call<ScenarioNormalized> getScenario(@Path("id") Long sharedStepId);

    @POST("api/rs/sharedstep/{id}/scenario")
    Call<Void> setScenario(@Path("id") Long sharedStepId, @Body SharedStepScenario scenario);

    @DELETE("api/rs/sharedstep/step/{id}")
    Call<Void> deleteStep(@Path("id") Long stepId);

    /**
     * page and size are passed straight through as query parameters; the returned Page carries
     * totalPages for looping over all pages.
     */
    @GET("api/rs/sharedstep/attachment")
    Call<Page<SharedStepAttachment>> getAttachments(@Query("sharedStepId") Long sharedStepId,
                                                    @Query("page") int page,
                                                    @Query("size") int size);

    @GET("api/rs/sharedstep/attachment/{id}/content")
    Call<ResponseBody> getAttachmentContent(@Path("id") Long id);

    /**
     * Multipart upload where each part is one file; the response lists the attachments created for
     * the shared step.
     */
    @Multipart
    @POST("api/rs/sharedstep/attachment")
    Call<List<SharedStepAttachment>> createAttachment(@Query("sharedStepId") Long sharedStepId,
                                                      @Part List<MultipartBody.Part> files);

    @DELETE("api/rs/sharedstep/attachment/{id}")
    Call<Void> deleteAttachment(@Path("id") Long id);
}
