/*
 * Retrofit interface for Xray Cloud, covering authentication with client credentials, GraphQL
 * queries and attachment downloads. Paths are relative, so the base URL comes from the configured
 * endpoint.
 */
package io.qameta.to.tom.xraycloud;

import io.qameta.to.tom.xraycloud.dto.XrayCloudAuthCredentials;
import io.qameta.to.tom.xraycloud.dto.XrayGraphQlRequest;
import io.qameta.to.tom.xraycloud.dto.XrayGraphQlResponse;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface XrayCloudClient {

    /**
     * Returns the raw body because the token comes back as a quoted string, not as an object.
     */
    @POST("api/v1/authenticate")
    Call<ResponseBody> getApiToken(@Body XrayCloudAuthCredentials authCredentials);

    @POST("api/v2/graphql")
    Call<XrayGraphQlResponse> request(@Body XrayGraphQlRequest request);

    @GET("api/v2/attachments/{attachmentId}")
    Call<ResponseBody> getAttachmentContent(
            @Path("attachmentId") String attachmentId
    );

}
