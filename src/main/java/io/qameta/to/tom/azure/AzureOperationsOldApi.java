/*
 * Replaces the parent's data reads with the client's older endpoints while keeping the parent's
 * construction, connection test and project lookup. Only testConnection and getProject are
 * inherited unchanged; every other read method is overridden to call an *OldApi method on the
 * shared client. The work item, suites-by-test-case and attachment calls pass no project name,
 * only the organization. Error handling matches the parent: any exception is logged and turned
 * into an empty list, an empty Optional or an empty byte array. Shared state is reached only
 * through getApi, getConfig and getLogger, because the parent's fields are private.
 */
package io.qameta.to.tom.azure;

import io.qameta.to.tom.azure.dto.AzureTestCase;
import io.qameta.to.tom.azure.dto.AzureTestCases;
import io.qameta.to.tom.azure.dto.AzureTestPlan;
import io.qameta.to.tom.azure.dto.AzureTestPlans;
import io.qameta.to.tom.azure.dto.AzureTestSuite;
import io.qameta.to.tom.azure.dto.AzureWorkItem;
import io.qameta.to.tom.azure.util.AzureUtils;
import io.qameta.to.tom.common.Constants;
import io.qameta.to.tom.common.MigrationLogger;
import io.qameta.to.tom.retrofit.RetrofitUtils;

import java.util.List;
import java.util.Optional;

import okhttp3.ResponseBody;

public class AzureOperationsOldApi extends AzureOperations {

    public AzureOperationsOldApi(final AzureConfig config, final MigrationLogger logger) {
        super(config, logger);
    }

    /**
     * Same contract as the parent: the unwrapped list, or an empty list after logging.
     */
    @Override
    public List<AzureTestPlan> getTestPlans() {
        try {
            return RetrofitUtils.doCall(
                    getApi().getTestPlansOldApi(
                            getConfig().getOrganizationName(),
                            getConfig().getProjectName(),
                            getConfig().getApiVersion()
                    ),
                    AzureTestPlans::getValue
            );
        } catch (Exception e) {
            getLogger().error("Could not execute getTestPlans request", e);
            return List.of();
        }
    }

    @Override
    public Optional<AzureTestPlan> getTestPlan(Integer planId) {
        try {
            return Optional.of(
                    RetrofitUtils.doCall(getApi().getTestPlanOldApi(
                            getConfig().getOrganizationName(), getConfig().getProjectName(), planId, getConfig().getApiVersion()
                    ))
            );
        } catch (Exception e) {
            getLogger().error("Could not execute getTestPlan request", e);
            return Optional.empty();
        }
    }

    /**
     * The old work-item endpoint is addressed by organization, id, API version and "all", without
     * the project.
     */
    @Override
    public Optional<AzureWorkItem> getWorkItem(Integer wiId) {
        try {
            return Optional.of(
                    RetrofitUtils.doCall(getApi().getWorkItemOldApi(
                            getConfig().getOrganizationName(), wiId, getConfig().getApiVersion(), "all"
                    ))
            );
        } catch (Exception e) {
            getLogger().error("Could not execute getWorkItem request", e);
            return Optional.empty();
        }
    }

    /**
     * Calls the same getTestCasesOldApi endpoint that the parent implementation already uses.
     */
    @Override
    public List<AzureTestCase> getTestCases(Integer planId, Integer suiteId) {
        try {
            return RetrofitUtils.doCall(
                    getApi().getTestCasesOldApi(
                            getConfig().getOrganizationName(), getConfig().getProjectName(),
                            planId, suiteId, getConfig().getApiVersion()),
                    AzureTestCases::getValue
            );
        } catch (Exception e) {
            getLogger().error("Could not execute getTestCases request", e);
            return List.of();
        }
    }

    /**
     * Here the mapper wraps the response itself with Optional::of, rather than picking one element
     * from a returned list as the parent does.
     */
    @Override
    public Optional<AzureTestCase> getTestCase(Integer planId, Integer suiteId, Integer testCaseId) {
        try {
            return RetrofitUtils.doCall(
                    getApi().getTestCaseOldApi(
                            getConfig().getOrganizationName(), getConfig().getProjectName(),
                            planId, suiteId, testCaseId, getConfig().getApiVersion()
                    ),
                    Optional::of
            );
        } catch (Exception e) {
            getLogger().error("Could not execute getTestCase request", e);
            return Optional.empty();
        }
    }

    @Override
    public List<AzureTestSuite> getTestSuites(Integer planId) {
        try {
            return RetrofitUtils.doCall(
                    getApi().getTestSuitesOldApi(getConfig().getOrganizationName(), getConfig().getProjectName(), planId, true, getConfig().getApiVersion()),
                    resp -> AzureUtils.convertSuites(resp.getValue())
            );
        } catch (Exception e) {
            getLogger().error("Could not execute getTestSuites request", e);
            return List.of();
        }
    }

    /**
     * Suites for a test case are looked up by organization and test case id only. The results go
     * through the same convertSuites step as getTestSuites.
     */
    @Override
    public List<AzureTestSuite> getTestSuitesByTestCase(Integer testCaseId) {
        try {
            return RetrofitUtils.doCall(
                    getApi().getTestSuitesByTestCaseIdOldApi(getConfig().getOrganizationName(), testCaseId, getConfig().getApiVersion()),
                    resp -> AzureUtils.convertSuites(resp.getValue())
            );
        } catch (Exception e) {
            getLogger().error("Could not execute getTestSuitesByTestCase request", e);
            return List.of();
        }
    }

    /**
     * Downloads the attachment without a project name. The body is closed after reading, and a
     * zero-length array is returned on any failure, as in the parent.
     */
    @Override
    public byte[] getAttachmentContent(String attachmentId) {
        try (ResponseBody body = RetrofitUtils.doCall(getApi().getAttachmentOldApi(
                getConfig().getOrganizationName(), attachmentId, getConfig().getApiVersion()
        ))) {
            return body.bytes();
        } catch (Exception e) {
            getLogger().error(String.format(Constants.GET_ATTACHMENT_CONTENT_ERROR, attachmentId), e);
            return new byte[0];
        }
    }
}
