/*
 * Declares Retrofit GET calls for a test-management REST API: a health check, paged test-case
 * listing, and lookups of test cases, their scripts, steps and links, plus statuses and folders.
 * Each method returns an unexecuted Call, so the caller picks synchronous or asynchronous
 * execution and reads the response.
 */
package io.qameta.to.tom.tm4jcloud;

import io.qameta.to.tom.tm4jcloud.dto.Tm4jCloudFolder;
import io.qameta.to.tom.tm4jcloud.dto.Tm4jCloudLinks;
import io.qameta.to.tom.tm4jcloud.dto.Tm4jCloudStatus;
import io.qameta.to.tom.tm4jcloud.dto.Tm4jCloudTestCase;
import io.qameta.to.tom.tm4jcloud.dto.Tm4jCloudTestCaseSuggest;
import io.qameta.to.tom.tm4jcloud.dto.Tm4jCloudTestScript;
import io.qameta.to.tom.tm4jcloud.dto.Tm4jCloudTestSteps;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface Tm4jCloudClient {

    /**
     * Base address for building the client; the endpoint paths below have no leading slash, so
     * Retrofit resolves them relative to it.
     */
    String TM4J_CLOUD_URL = "https://api.zephyrscale.smartbear.com/v2";

    @GET("healthcheck")
    Call<Void> validate();

    /**
     * Paging is driven by the caller: startAt is sent as-is, so each next page needs startAt
     * advanced by maxResults.
     */
    @GET("testcases")
    Call<Tm4jCloudTestCaseSuggest> getTestCaseSuggest(@Query("projectKey") String projectKey,
                                                      @Query("startAt") int startAt,
                                                      @Query("maxResults") int maxResults);

    @GET("testcases/{key}")
    Call<Tm4jCloudTestCase> getTestCase(@Path("key") String key);
    /**
     * Retrofit rejects a null id for a path parameter, so callers need a non-null status id.
     */
    @GET("statuses/{id}")
    Call<Tm4jCloudStatus> getStatus(@Path("id") Long id);
    @GET("testcases/{testKey}/testscript")
    Call<Tm4jCloudTestScript> getTestScript(@Path("testKey") String testKey);

    @GET("testcases/{testKey}/teststeps")
    Call<Tm4jCloudTestSteps> getTestSteps(@Path("testKey") String testKey,
                                          @Query("startAt") int startAt,
                                          @Query("maxResults") int maxResults);

    @GET("folders/{id}")
    Call<Tm4jCloudFolder> getFolder(@Path("id") Long id);

    @GET("testcases/{testKey}/links")
    Call<Tm4jCloudLinks> getLinks(@Path("testKey") String testKey);


}
