/*
 * Checks that the Allure section of a migration config is complete and that the server accepts it.
 * Required settings are checked first, so a missing value fails with its own message before any
 * network call. An HTTP client is then built from the same section, and one account request is
 * sent as a live probe. Request logging, body logging and retries are added only when the config
 * asks for them.
 */
package io.qameta.to.tom.common.validate;

import io.qameta.to.tom.common.MigrationLogger;
import io.qameta.to.tom.common.configuration.MigrationConfig;
import io.qameta.to.tom.retrofit.ApiTokenAuthenticator;
import io.qameta.to.tom.retrofit.RetrofitBuilder;
import io.qameta.to.tom.retrofit.RetrofitUtils;
import io.qameta.to.tom.retrofit.TestOpsRetryInterceptor;
import io.qameta.to.tom.testops.services.AccountService;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

public final class AllureValidator implements Validator {

    @Override
    public void validate(final MigrationConfig config, final MigrationLogger logger) throws Exception {
        // The null check comes first because every later check reads through this section.
        if (config.getAllureConfig() == null) {
            throw new IllegalArgumentException("Allure configuration were not specified.");
        }

        // isBlank rejects null, empty and whitespace-only values alike.
        if (StringUtils.isBlank(config.getAllureConfig().getEndpoint())) {
            throw new IllegalArgumentException("Allure endpoint was not specified.");
        }

        if (StringUtils.isBlank(config.getAllureConfig().getToken())) {
            throw new IllegalArgumentException("Allure token was not specified.");
        }

        if (config.getAllureConfig().getProjectId() == null) {
            throw new IllegalArgumentException("Allure projectId was not specified.");
        }

        final RetrofitBuilder retrofitBuilder = new RetrofitBuilder()
                .withEndpoint(config.getAllureConfig().getEndpoint())
                .withAuthInterceptor(new ApiTokenAuthenticator(config.getAllureConfig().getToken()))
                .withSslTrustAll(config.getAllureConfig().getSslTrustAll())
                .withConnectTimeout(Duration.ofMinutes(config.getAllureConfig().getConnectTimeoutInMin()))
                .withWriteTimeout(Duration.ofMinutes(config.getAllureConfig().getWriteTimeoutInMin()))
                .withReadTimeout(Duration.ofMinutes(config.getAllureConfig().getReadTimeoutInMin()));

        if (config.isRequestLog()) {
            retrofitBuilder.withLogger();
        }

        if (config.isRequestBodyLog()) {
            retrofitBuilder.withBodyLogger();
        }

        // A retry count of zero or less adds no retry interceptor. The second argument is one
        // second expressed as 1000 milliseconds.
        if (config.getAllureConfig().getRetryCount() > 0) {
            retrofitBuilder.withInterceptors(new TestOpsRetryInterceptor(
                    config.getAllureConfig().getRetryCount(),
                    TimeUnit.SECONDS.toMillis(1L)
            ));
        }

        logger.debug(String.format("Execute validation request with endpoint [%s]",
                config.getAllureConfig().getEndpoint()));

        final AccountService accountService = retrofitBuilder.built()
                .create(AccountService.class);

        // The account request is used only as a probe of endpoint and token; its result is not
        // kept.
        RetrofitUtils.doCall(accountService.getAccount());
    }

}
