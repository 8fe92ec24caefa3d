/*
 * Chooses at most one authorization interceptor from the integration config, or returns empty when
 * the secret, token and username fields are all blank.
 */
package io.qameta.to.tom.retrofit;

import io.qameta.to.tom.common.configuration.IntegrationConfig;

import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

public final class AuthInterceptorUtils {

    private AuthInterceptorUtils() {
        throw new IllegalStateException("Do not instance");
    }

    /**
     * Secret wins over token, and token wins over username. A config with both a token and a
     * username therefore gets token auth. The password is passed on unchecked.
     */
    public static Optional<AuthInterceptor> getAuthInterceptor(final IntegrationConfig config) {
        if (StringUtils.isNotBlank(config.getSecretAuth())) {
            return Optional.of(new SecretAuthInterceptor(config.getSecretAuth()));
        }
        if (StringUtils.isNotBlank(config.getToken())) {
            return Optional.of(new TokenAuthInterceptor(config.getToken()));
        }
        if (StringUtils.isNotBlank(config.getUsername())) {
            return Optional.of(new BasicAuthInterceptor(config.getUsername(), config.getPassword()));
        }
        return Optional.empty();
    }
}
