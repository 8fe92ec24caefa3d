/*
 * Retrofit interface for the remote test-management HTTP API. Each method returns a Call that the
 * caller must execute. Endpoints sit under two prefixes, rest/atm/1.0 and rest/tests/1.0, and
 * paths are resolved against the Retrofit base URL.
 */
package io.qameta.to.tom.tm4j;

import io.qameta.to.tom.tm4j.dto.Tm4jAttachment;
import io.qameta.to.tom.tm4j.dto.Tm4jTest;
import io.qameta.to.tom.tm4j.dto.Tm4jTestAllData;

import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface Tm4jClient {

    @GET("rest/atm/1.0/testcase/{testKey}")
    Call<Tm4jTest> getTestCase(@Path("testKey") final String testKey);

    @GET("rest/tests/1.0/testcase/{testKey}")
    Call<Tm4jTestAllData> getTestCaseAllData(@Path("testKey") final String testKey, @Query("fields") final String fields);

    @GET("rest/atm/1.0/testcase/search")
    Call<List<Tm4jTest>> getTestCases(@Query("query") final String query, @Query("startAt") final int startAt, @Query("maxResults") final int maxResults);

    @GET("rest/tests/1.0/attachment/image/{attachmentId}")
    Call<ResponseBody> getImageAttachmentContent(@Path("attachmentId") final Long attachmentId);

    @GET("rest/tests/1.0/attachment/{attachmentId}")
    Call<ResponseBody> getAttachmentContent(@Path("attachmentId") final Long attachmentId);

    @GET("rest/atm/1.0/testcase/{testKey}/attachments")
    Call<List<Tm4jAttachment>> getTestCaseAttachments(@Path("testKey") final String testKey);
}
