/*
 * Builds Xray Cloud Retrofit clients on top of ClientBuilder. It supplies a lenient JSON mapper
 * and, when credentials are configured, an interceptor that fetches a token for each request.
 */
package io.qameta.to.tom.xraycloud;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.qameta.to.tom.common.configuration.IntegrationConfig;
import io.qameta.to.tom.retrofit.AuthInterceptor;
import io.qameta.to.tom.retrofit.ClientBuilder;

import java.util.Optional;

public class XrayCloudClientBuilder extends ClientBuilder<XrayCloudClient> {

    @Override
    public XrayCloudClient build(final IntegrationConfig config) {
        return getRetrofit(config).create(XrayCloudClient.class);
    }

    @Override
    protected ObjectMapper createObjectMapper() {
        // Unknown response fields are ignored, and null request fields are left out of the JSON.
        return new ObjectMapper()
                .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
                .setSerializationInclusion(JsonInclude.Include.NON_NULL);
    }

    @Override
    protected Optional<AuthInterceptor> getAuthInterceptor(final IntegrationConfig config) {
        // Unless both the id and the secret are set, no auth interceptor is added and requests go
        // out without a token.
        if (config.getClientId() == null || config.getClientSecret() == null) {
            return Optional.empty();
        }

        return Optional.of(new XrayCloudAuthInterceptor(config.getEndpoint(), config.getClientId(),
                config.getClientSecret()));
    }
}
