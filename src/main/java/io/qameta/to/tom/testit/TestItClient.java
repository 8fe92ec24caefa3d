/*
 * Retrofit interface for a test management API under api/v2: fetching attachments, projects and
 * single work items, searching work items, and listing sections and attributes of a project.
 */
package io.qameta.to.tom.testit;

import io.qameta.to.tom.testit.dto.TestItAttribute;
import io.qameta.to.tom.testit.dto.TestItSearchRequest;
import io.qameta.to.tom.testit.dto.TestItSection;
import io.qameta.to.tom.testit.dto.TestItTestCase;
import io.qameta.to.tom.testit.dto.TestItWorkItem;

import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface TestItClient {

    /**
     * Returns the raw ResponseBody, so attachment content is not passed through a converter.
     */
    @GET("api/v2/attachments/{id}")
    Call<ResponseBody> getAttachment(@Path("id") final String attachmentId);

    @GET("api/v2/projects/{id}")
    Call<ResponseBody> getProject(@Path("id") final Long projectId);

    @GET("api/v2/workItems/{id}")
    Call<TestItTestCase> getTestCase(@Path("id") final String id);

    /**
     * Paged by Skip and Take query values while the search filter travels in the POST body; skip
     * 100 with take 50 asks for the third block of 50.
     */
    @POST("api/v2/projects/{projectId}/workItems/search")
    Call<List<TestItWorkItem>> getTestCases(@Path("projectId") final Long projectId, @Query("Skip") final int skip,
                                            @Query("Take") final int take, @Body final TestItSearchRequest request);

    /**
     * Sections are paged the same way, but by GET without a request body.
     */
    @GET("api/v2/projects/{projectId}/sections")
    Call<List<TestItSection>> getSections(@Path("projectId") final Long projectId, @Query("Skip") final int skip,
                                          @Query("Take") final int take);

    @GET("api/v2/projects/{projectId}/attributes")
    Call<List<TestItAttribute>> getAttributes(@Path("projectId") final Long projectId);
}
