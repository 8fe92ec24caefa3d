/*
 * Adds Xray Cloud authentication to outgoing HTTP calls. Before each call, intercept fetches a
 * fresh token by posting the client credentials to the authenticate endpoint with a separately
 * built client, and stores it in the mutable token field. getAuthHeaderValue reads that field, so
 * intercept must set it before passing the chain to the parent class.
 */
package io.qameta.to.tom.xraycloud;

import io.qameta.to.tom.common.configuration.IntegrationConfig;
import io.qameta.to.tom.retrofit.AuthInterceptor;
import io.qameta.to.tom.xraycloud.dto.XrayCloudAuthCredentials;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class XrayCloudAuthInterceptor extends AuthInterceptor {

    private static final Logger LOGGER = LoggerFactory.getLogger(XrayCloudAuthInterceptor.class);

    private final String endpoint;
    private final String clientId;
    private final String clientSecret;
    private String token;

    @Override
    public Response intercept(final Interceptor.Chain chain) throws IOException {
        // A token is requested on every intercepted call, and a failed fetch leaves the field
        // null.
        token = getAuthToken();
        return super.intercept(chain);
    }

    public String getAuthToken() {
        try {
            final IntegrationConfig config = new IntegrationConfig()
                    .setEndpoint(StringUtils.defaultIfBlank(endpoint, XrayCloudOperations.XRAY_CLOUD_ENDPOINT));
            final XrayCloudClient xray = new XrayCloudClientBuilder().build(config);
            final XrayCloudAuthCredentials credentials = new XrayCloudAuthCredentials()
                    .setClientId(clientId)
                    .setClientSecret(clientSecret);
            final retrofit2.Response<ResponseBody> tokenResponse = xray.getApiToken(credentials).execute();
            // A non-successful status or a missing body returns null instead of throwing.
            if (!tokenResponse.isSuccessful() || tokenResponse.body() == null) {
                return null;
            }
            final String token = tokenResponse.body()
                    .string();
            // The body is a quoted JSON string, so the surrounding double quotes are stripped,
            // turning "\"abc\"" into abc, while a blank body gives null.
            return StringUtils.isNotBlank(token)
                    ? StringUtils.strip(token, "\"")
                    : null;
        } catch (Exception e) {
            // Any network or parsing failure is only logged, and the method then returns null.
            LOGGER.error("Could not execute getAuthToken request", e);
        }
        return null;
    }

    @Override
    protected String getAuthHeaderValue() {
        // Uses the token stored by the last intercept call.
        return String.format("Bearer %s", token);
    }

    public XrayCloudAuthInterceptor(final String endpoint, final String clientId, final String clientSecret) {
        this.endpoint = endpoint;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
    }
}
