/*
 * Checks the TestOps part of a migration configuration and then proves it by making one
 * authenticated request. Required fields are checked first, each failure throwing
 * IllegalArgumentException with its own message, so no client is built from incomplete settings. A
 * Retrofit client is then assembled from the endpoint, token, SSL and timeout settings, plus
 * optional logging and retry, and used to fetch the account. The response is discarded, so
 * validation passes when RetrofitUtils.doCall returns without throwing.
 */
package io.qameta.to.tom.testops;

import io.qameta.to.tom.common.MigrationLogger;
import io.qameta.to.tom.common.configuration.MigrationConfig;
import io.qameta.to.tom.common.validate.Validator;
import io.qameta.to.tom.retrofit.ApiTokenAuthenticator;
import io.qameta.to.tom.retrofit.RetrofitBuilder;
import io.qameta.to.tom.retrofit.RetrofitUtils;
import io.qameta.to.tom.retrofit.TestOpsRetryInterceptor;
import io.qameta.to.tom.testops.services.AccountService;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

public final class TestOpsValidator implements Validator {

    @Override
    public void validate(final MigrationConfig config, final MigrationLogger logger) throws Exception {
        // Checked before anything else because every later step dereferences getTestopsConfig().
        if (config.getTestopsConfig() == null) {
            throw new IllegalArgumentException("TestOps configuration were not specified.");
        }
        if (StringUtils.isBlank(config.getTestopsConfig().getEndpoint())) {
            throw new IllegalArgumentException("TestOps endpoint was not specified.");
        }
        if (StringUtils.isBlank(config.getTestopsConfig().getToken())) {
            throw new IllegalArgumentException("TestOps token was not specified.");
        }
        if (config.getTestopsConfig().getProjectId() == null) {
            throw new IllegalArgumentException("TestOps projectId was not specified.");
        }
        // Timeouts are configured in whole minutes, e.g. a read timeout setting of 5 becomes
        // Duration.ofMinutes(5).
        final RetrofitBuilder retrofitBuilder = new RetrofitBuilder()
                .withEndpoint(config.getTestopsConfig().getEndpoint())
                .withAuthInterceptor(new ApiTokenAuthenticator(config.getTestopsConfig().getToken()))
                .withSslTrustAll(config.getTestopsConfig().getSslTrustAll())
                .withConnectTimeout(Duration.ofMinutes(config.getTestopsConfig().getConnectTimeoutInMin()))
                .withWriteTimeout(Duration.ofMinutes(config.getTestopsConfig().getWriteTimeoutInMin()))
                .withReadTimeout(Duration.ofMinutes(config.getTestopsConfig().getReadTimeoutInMin()));
        if (config.isRequestLog()) {
            retrofitBuilder.withLogger();
        }
        if (config.isRequestBodyLog()) {
            retrofitBuilder.withBodyLogger();
        }
        // A retry interceptor is added only for a positive count; it receives the count and 1000
        // ms from TimeUnit.SECONDS.toMillis(1).
        if (config.getTestopsConfig().getRetryCount() > 0) {
            retrofitBuilder.withInterceptors(
                    new TestOpsRetryInterceptor(config.getTestopsConfig().getRetryCount(), TimeUnit.SECONDS.toMillis(1))
            );
        }

        logger.debug(String.format("Execute validation request with endpoint [%s]",
                config.getTestopsConfig().getEndpoint()));
        final AccountService accountService = retrofitBuilder
                .built()
                .create(AccountService.class);
        // The account request serves only to check that the endpoint is reachable and the token is
        // accepted; its result is not used.
        RetrofitUtils.doCall(accountService.getAccount());
    }
}
