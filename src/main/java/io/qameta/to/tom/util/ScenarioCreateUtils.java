/*
 * Replaces the stored scenario of a test case or shared step: each public method first clears what
 * the remote service holds, then runs the caller's convert function on the input and uploads the
 * result only when it yields at least one step. Most test-case variants clear twice, with
 * deleteScenario on TestCaseService and then deleteScenarioContent on TestCaseScenarioService.
 * createTestCaseStepsFromString runs only the second clear, and the deprecated createScenario runs
 * only the first. Because deletion runs before conversion, empty or blank input leaves the target
 * with no scenario rather than the old one. The methods keep no state, and all remote calls go
 * through RetrofitUtils.
 */
package io.qameta.to.tom.util;

import io.qameta.to.tom.common.dto.StepMigration;
import io.qameta.to.tom.retrofit.RetrofitUtils;
import io.qameta.to.tom.testops.dto.Scenario;
import io.qameta.to.tom.testops.dto.ScenarioAttachment;
import io.qameta.to.tom.testops.dto.ScenarioNormalized;
import io.qameta.to.tom.testops.dto.SharedStep;
import io.qameta.to.tom.testops.dto.Step;
import io.qameta.to.tom.testops.dto.TestCase;
import io.qameta.to.tom.testops.dto.scenario.ScenarioStep;
import io.qameta.to.tom.testops.dto.scenario.SharedStepScenario;
import io.qameta.to.tom.testops.dto.scenario.TestCaseScenario;
import io.qameta.to.tom.testops.services.SharedStepScenarioService;
import io.qameta.to.tom.testops.services.TestCaseScenarioService;
import io.qameta.to.tom.testops.services.TestCaseService;

import java.util.List;
import java.util.Objects;
import java.util.function.Function;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;

/**
 * Scenario Create Utils.
 */
public final class ScenarioCreateUtils {

    /**
     * Throwing here stops instances being made even through reflection.
     */
    private ScenarioCreateUtils() {
        throw new IllegalStateException("Do not instance");
    }

    /**
     * Clears only through TestCaseScenarioService, so unlike createNewScenario it never calls
     * TestCaseService.deleteScenario.
     */
    public static void createTestCaseStepsFromString(final Function<String, List<ScenarioStep>> convert,
                                                     final String steps, final TestCase tc,
                                                     final TestCaseScenarioService stepsService) {
        deleteScenarioContent(stepsService, tc.getId());
        final TestCaseScenario scenario = new TestCaseScenario();
        // A null, empty or whitespace-only string skips convert, leaving steps unset so the check
        // below returns.
        if (org.apache.commons.lang3.StringUtils.isNotBlank(steps)) {
            scenario.setSteps(convert.apply(steps));
        }
        // Also returns when convert itself gives null or an empty list, so setScenario is never
        // called with no steps.
        if (CollectionUtils.isEmpty(scenario.getSteps())) {
            return;
        }

        RetrofitUtils.doCallVoid(stepsService
                .setScenario(tc.getId(), scenario));
    }

    /**
     * Works only through TestCaseService: it deletes and sets there and converts to Step rather
     * than ScenarioStep, and it never clears steps or attachments via deleteScenarioContent.
     */
    @Deprecated
    public static void createScenario(final Function<List<StepMigration>, List<Step>> convert,
                                      final List<StepMigration> steps, final TestCase tc,
                                      final TestCaseService testCaseService) {
        RetrofitUtils.doCallVoid(testCaseService
                .deleteScenario(tc.getId()));
        final Scenario scenario = new Scenario();
        if (CollectionUtils.isNotEmpty(steps)) {
            scenario.setSteps(convert.apply(steps));
        }
        if (CollectionUtils.isEmpty(scenario.getSteps())) {
            return;
        }
        RetrofitUtils.doCallVoid(testCaseService
                .setScenario(tc.getId(), scenario));
    }

    /**
     * Converts the whole old Scenario, but only when its step list is non-empty; an old scenario
     * with no steps just ends with the target cleared.
     */
    public static void createNewScenario(final Function<Scenario, List<ScenarioStep>> convert,
                                         final Scenario oldScenario,
                                         final Long tcId, final TestCaseService testCaseService,
                                         final TestCaseScenarioService stepsService) {
        RetrofitUtils.doCallVoid(testCaseService
                .deleteScenario(tcId));
        deleteScenarioContent(stepsService, tcId);
        final TestCaseScenario scenario = new TestCaseScenario();
        if (CollectionUtils.isNotEmpty(oldScenario.getSteps())) {
            scenario.setSteps(convert.apply(oldScenario));
        }
        if (CollectionUtils.isEmpty(scenario.getSteps())) {
            return;
        }
        RetrofitUtils.doCallVoid(stepsService
                .setScenario(tcId, scenario));
    }

    /**
     * Same flow with a list of ids as input; a null or empty list skips convert.
     */
    public static void createNewScenario(final Function<List<Long>, List<ScenarioStep>> convert,
                                         final List<Long> children,
                                         final Long tcId, final TestCaseService testCaseService,
                                         final TestCaseScenarioService stepsService) {
        RetrofitUtils.doCallVoid(testCaseService
                .deleteScenario(tcId));
        deleteScenarioContent(stepsService, tcId);
        final TestCaseScenario scenario = new TestCaseScenario();
        if (CollectionUtils.isNotEmpty(children)) {
            scenario.setSteps(convert.apply(children));
        }
        if (CollectionUtils.isEmpty(scenario.getSteps())) {
            return;
        }
        RetrofitUtils.doCallVoid(stepsService
                .setScenario(tcId, scenario));
    }

    /**
     * Same flow with StepMigration input, keyed by the TestCase's id.
     */
    public static void createNewScenario(final Function<List<StepMigration>, List<ScenarioStep>> convert,
                                         final List<StepMigration> steps, final TestCase tc,
                                         final TestCaseService testCaseService,
                                         final TestCaseScenarioService stepsService) {
        RetrofitUtils.doCallVoid(testCaseService
                .deleteScenario(tc.getId()));
        deleteScenarioContent(stepsService, tc.getId());
        final TestCaseScenario scenario = new TestCaseScenario();
        if (CollectionUtils.isNotEmpty(steps)) {
            scenario.setSteps(convert.apply(steps));
        }
        if (CollectionUtils.isEmpty(scenario.getSteps())) {
            return;
        }
        RetrofitUtils.doCallVoid(stepsService
                .setScenario(tc.getId(), scenario));
    }

    /**
     * Same as createTestCaseStepsFromString but also calls deleteScenario on TestCaseService
     * first.
     */
    public static void createNewScenario(final Function<String, List<ScenarioStep>> convert,
                                         final String steps, final TestCase tc,
                                         final TestCaseService testCaseService,
                                         final TestCaseScenarioService stepsService) {
        RetrofitUtils.doCallVoid(testCaseService
                .deleteScenario(tc.getId()));
        deleteScenarioContent(stepsService, tc.getId());
        final TestCaseScenario scenario = new TestCaseScenario();
        if (org.apache.commons.lang3.StringUtils.isNotBlank(steps)) {
            scenario.setSteps(convert.apply(steps));
        }
        if (CollectionUtils.isEmpty(scenario.getSteps())) {
            return;
        }
        RetrofitUtils.doCallVoid(stepsService
                .setScenario(tc.getId(), scenario));
    }

    /**
     * Fetches the normalized scenario, then deletes each root child step and then each attachment,
     * one call per id. For example, root children [10, 11] and attachments with ids 5 and 7 give
     * four calls: step 10, step 11, attachment 5, attachment 7. getRoot() must not be null, or
     * this throws a NullPointerException.
     */
    private static void deleteScenarioContent(final TestCaseScenarioService service,
                                              final Long testCaseId) {
        final ScenarioNormalized scenario = RetrofitUtils.doCall(service
                .getScenario(testCaseId));
        // Null children are skipped; only the ids listed directly under the root are deleted here.
        if (Objects.nonNull(scenario.getRoot().getChildren())) {
            for (final Long stepId : scenario.getRoot().getChildren()) {
                RetrofitUtils.doCallVoid(service.deleteStep(stepId));
            }
        }
        if (MapUtils.isNotEmpty(scenario.getAttachments())) {
            // The map keys are ignored; the ids come from each attachment value.
            final List<Long> attachments = scenario.getAttachments().values().stream()
                    .map(ScenarioAttachment::getId)
                    .toList();
            for (final Long attachmentId : attachments) {
                RetrofitUtils.doCallVoid(service.deleteAttachment(attachmentId));
            }
        }
    }

    /**
     * Shared-step version taking a list of ids; it clears through deleteSharedStepContent and
     * uploads only a non-empty conversion.
     */
    public static void createSharedStepScenarioFromNormalized(final Function<List<Long>, List<ScenarioStep>> convert,
                                                              final List<Long> steps,
                                                              final SharedStep ss,
                                                              final SharedStepScenarioService stepsService) {
        deleteSharedStepContent(stepsService, ss.getId());
        final SharedStepScenario scenario = new SharedStepScenario();
        if (CollectionUtils.isNotEmpty(steps)) {
            scenario.setSteps(convert.apply(steps));
        }
        if (CollectionUtils.isEmpty(scenario.getSteps())) {
            return;
        }
        RetrofitUtils.doCallVoid(stepsService
                .setScenario(ss.getId(), scenario));
    }

    /**
     * Same as the method above but converts StepMigration input.
     */
    public static void createSharedStepScenario(final Function<List<StepMigration>, List<ScenarioStep>> convert,
                                                final List<StepMigration> steps,
                                                final SharedStep ss,
                                                final SharedStepScenarioService stepsService) {
        deleteSharedStepContent(stepsService, ss.getId());
        final SharedStepScenario scenario = new SharedStepScenario();
        if (CollectionUtils.isNotEmpty(steps)) {
            scenario.setSteps(convert.apply(steps));
        }
        if (CollectionUtils.isEmpty(scenario.getSteps())) {
            return;
        }
        RetrofitUtils.doCallVoid(stepsService
                .setScenario(ss.getId(), scenario));
    }

    /**
     * Mirrors deleteScenarioContent on SharedStepScenarioService: it deletes the root's child
     * steps, then the attachments found in the map values.
     */
    private static void deleteSharedStepContent(final SharedStepScenarioService service,
                                                final Long sharedStepId) {
        final ScenarioNormalized scenario = RetrofitUtils.doCall(service
                .getScenario(sharedStepId));
        if (Objects.nonNull(scenario.getRoot().getChildren())) {
            for (final Long stepId : scenario.getRoot().getChildren()) {
                RetrofitUtils.doCallVoid(service.deleteStep(stepId));
            }
        }
        if (MapUtils.isNotEmpty(scenario.getAttachments())) {
            final List<Long> attachments = scenario.getAttachments().values().stream()
                    .map(ScenarioAttachment::getId)
                    .toList();
            for (final Long attachmentId : attachments) {
                RetrofitUtils.doCallVoid(service.deleteAttachment(attachmentId));
            }
        }
    }

}
