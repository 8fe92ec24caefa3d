/*
 * Retrofit client reading service info from the management endpoint.
 */
package io.qameta.to.tom.testops.services;

import io.qameta.to.tom.testops.dto.ServiceInfo;

import retrofit2.Call;
import retrofit2.http.GET;

public interface ReportService {

    @GET("api/rs/management/info")
    Call<ServiceInfo> getInfo();
}
