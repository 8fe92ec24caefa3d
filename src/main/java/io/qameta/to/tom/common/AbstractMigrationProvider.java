/*
 * Gives concrete migration providers a shared base: an authenticated Retrofit client for the
 * Allure TestOps API, built once from the migration config, and API services derived from it.
 * Subclasses reach the config, logger, client and services through protected getters. Subclasses
 * also get helpers that check the parameters, fill in a test case's status, workflow and tags, and
 * push the case back with an update call. The constructor must finish before any helper runs,
 * since each helper uses the client or config it sets.
 */
package io.qameta.to.tom.common;

import io.qameta.to.tom.common.configuration.MigrationConfig;
import io.qameta.to.tom.common.dto.TestCaseMigration;
import io.qameta.to.tom.common.validate.AllureValidator;
import io.qameta.to.tom.common.validate.Validator;
import io.qameta.to.tom.common.validate.ValidatorsChain;
import io.qameta.to.tom.retrofit.ApiTokenAuthenticator;
import io.qameta.to.tom.retrofit.RetrofitBuilder;
import io.qameta.to.tom.retrofit.RetrofitUtils;
import io.qameta.to.tom.retrofit.TestOpsRetryInterceptor;
import io.qameta.to.tom.testops.dto.Status;
import io.qameta.to.tom.testops.dto.TestCase;
import io.qameta.to.tom.testops.dto.TestTag;
import io.qameta.to.tom.testops.services.SharedStepScenarioService;
import io.qameta.to.tom.testops.services.SharedStepService;
import io.qameta.to.tom.testops.services.TestCaseScenarioService;
import io.qameta.to.tom.testops.services.TestCaseService;
import io.qameta.to.tom.util.MigrationUtils;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import lombok.AccessLevel;
import lombok.Getter;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

import retrofit2.Retrofit;

@Getter(AccessLevel.PROTECTED)
public abstract class AbstractMigrationProvider implements MigrationProvider {

    private final MigrationConfig config;

    private final MigrationLogger logger;

    private final Retrofit retrofit;

    /**
     * All four services come from the one Retrofit instance, so they share its endpoint, token,
     * timeouts and interceptors.
     */
    private final TestCaseService testCaseService;
    private final TestCaseScenarioService testCaseScenarioService;
    private final SharedStepService sharedStepService;
    private final SharedStepScenarioService sharedStepScenarioService;

    public AbstractMigrationProvider(final MigrationConfig config,
                                     final MigrationLogger logger) {
        this.config = config;
        this.logger = logger;
        // Timeouts in the config are whole minutes and are turned into Durations here.
        final RetrofitBuilder retrofitBuilder = new RetrofitBuilder()
                .withEndpoint(config.getAllureConfig().getEndpoint())
                .withAuthInterceptor(new ApiTokenAuthenticator(config.getAllureConfig().getToken()))
                .withSslTrustAll(config.getAllureConfig().getSslTrustAll())
                .withConnectTimeout(Duration.ofMinutes(config.getAllureConfig().getConnectTimeoutInMin()))
                .withWriteTimeout(Duration.ofMinutes(config.getAllureConfig().getWriteTimeoutInMin()))
                .withReadTimeout(Duration.ofMinutes(config.getAllureConfig().getReadTimeoutInMin()));
        // Request and body logging are independent switches, so either or both can be turned on.
        if (config.isRequestLog()) {
            retrofitBuilder.withLogger();
        }
        if (config.isRequestBodyLog()) {
            retrofitBuilder.withBodyLogger();
        }
        // A zero or negative retry count adds no retry interceptor; otherwise the count goes in
        // with one second given in milliseconds (1000).
        if (config.getAllureConfig().getRetryCount() > 0) {
            retrofitBuilder.withInterceptors(
                    new TestOpsRetryInterceptor(
                            config.getAllureConfig().getRetryCount(),
                            TimeUnit.SECONDS.toMillis(1)
                    )
            );
        }
        this.retrofit = retrofitBuilder.built();
        this.testCaseService = retrofit.create(TestCaseService.class);
        this.testCaseScenarioService = retrofit.create(TestCaseScenarioService.class);
        this.sharedStepService = retrofit.create(SharedStepService.class);
        this.sharedStepScenarioService = retrofit.create(SharedStepScenarioService.class);
    }

    @Override
    public void validate() throws Exception {
        logger.debug("Validating the migration parameters...");
        // AllureValidator is added before the subclass's own validators, and the whole chain then
        // checks the same config.
        final ValidatorsChain validator = new ValidatorsChain();
        validator.add(new AllureValidator());
        getValidators().forEach(validator::add);
        validator.validate(config, logger);
        logger.debug("Parameters are valid.");
    }

    /**
     * Subclasses return the checks for their own source system; validate() appends them after the
     * Allure check.
     */
    protected abstract List<Validator> getValidators();

    /**
     * Set case status and workflow or the default ones.
     *
     * @param status         case status
     * @param maybeWorkflow  case workflow id
     * @param allureTestCase testcase
     */
    protected void setWorkflowAndStatus(final Status status,
                                        final Long maybeWorkflow,
                                        final TestCase allureTestCase) {

        // An explicit workflow id wins; with null, the configured default is used.
        final Long workflowId = Objects.nonNull(maybeWorkflow)
                ? maybeWorkflow
                : getConfig().getAllureConfig().getWorkflowId();

        // A null status falls back to the status named by Constants.DRAFT; if no status matches
        // the name, the case's status fields stay as they were.
        MigrationUtils.findStatus(getRetrofit(), getLogger(), status == null ? Constants.DRAFT : status.getName())
                .ifPresent(s -> {
                    allureTestCase.setStatus(s);
                    allureTestCase.setStatusId(s.getId());
                });
        // Both the object and its id are set, and only when the lookup finds a match, so a missing
        // workflow leaves the case untouched.
        MigrationUtils.findWorkflow(getRetrofit(), getLogger(), workflowId)
                .ifPresent(w -> {
                    allureTestCase.setWorkflow(w);
                    allureTestCase.setWorkflowId(w.getId());
                });
    }

    protected void updateTestCase(final TestCase allureTestCase) throws Exception {
        // The case's own id picks the record to update, so it must already hold the id TestOps
        // gave it.
        RetrofitUtils.doCall(getTestCaseService().update(allureTestCase.getId(), allureTestCase));
    }

    protected void createTags(final TestCaseMigration tcm, final TestCase allureTestCase) throws IOException {
        // Tags go in a fixed order: the migration tag, then the source case's tags, then the
        // additional tag.
        final List<TestTag> tags = new ArrayList<>();
        // The migration tag is built from the configured prefix and the source case id, which ties
        // the new case to its origin.
        if (getConfig().isWithMigrationTag()) {
            tags.add(new TestTag().setName(
                    MigrationUtils.migrationTag(getConfig().getAllureConfig().getMigrationTagPrefix(), tcm.getId())));
        }
        if (CollectionUtils.isNotEmpty(tcm.getTags())) {
            tcm.getTags().stream().map(l -> new TestTag().setName(l)).forEach(tags::add);
        }
        // A null, empty or whitespace-only additional tag is skipped.
        if (StringUtils.isNotBlank(getConfig().getAllureConfig().getAdditionalTag())) {
            tags.add(new TestTag().setName(getConfig().getAllureConfig().getAdditionalTag()));
        }
        // The built list replaces any tags already on the case rather than adding to them.
        allureTestCase.setTags(tags);
    }
}
