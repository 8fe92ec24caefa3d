/*
 * Maps TestRail steps to migration steps and, for steps that come from a TestRail shared step,
 * ensures a matching destination shared step exists with its own scenario. Plain rows are mapped
 * directly, and each run of rows from one shared step is replaced by a single reference. Resolving
 * a reference fetches the TestRail shared step and finds or creates the destination step. It then
 * converts that step's own steps by calling convertSteps again and builds its scenario with
 * TestRailSharedStepStepsConverter. Resolved shared steps are cached per TestRail id for the
 * provider's lifetime.
 */
package io.qameta.to.tom.testrail;

import io.qameta.to.tom.common.MigrationLogger;
import io.qameta.to.tom.common.configuration.MigrationConfig;
import io.qameta.to.tom.common.dto.StepMigration;
import io.qameta.to.tom.testops.dto.SharedStep;
import io.qameta.to.tom.testops.services.SharedStepScenarioService;
import io.qameta.to.tom.testops.services.SharedStepService;
import io.qameta.to.tom.testops.services.TestCaseScenarioService;
import io.qameta.to.tom.testrail.dto.TestRailSharedStep;
import io.qameta.to.tom.testrail.dto.TestRailStep;
import io.qameta.to.tom.util.MigrationUtils;
import io.qameta.to.tom.util.ScenarioCreateUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.collections4.CollectionUtils;

import retrofit2.Retrofit;

public class TestRailStepsProvider {

    private final MigrationConfig config;
    private final MigrationLogger logger;

    private final TestRailOperations operations;

    private final TestCaseScenarioService testCaseScenarioService;

    private final SharedStepService sharedStepService;

    private final SharedStepScenarioService sharedStepScenarioService;
    /**
     * Cache of resolved shared steps keyed by TestRail id. It holds only id-and-name copies, and
     * failed lookups are not stored, so they are retried at each later reference.
     */
    private final Map<Integer, SharedStep> sharedStepsMap;

    /**
     * The three service clients come from the given Retrofit instance, and the TestRail client is
     * built from the TestRail part of the config.
     */
    public TestRailStepsProvider(final MigrationConfig config, final MigrationLogger logger, Retrofit allureServices) {
        this.config = config;
        this.logger = logger;
        operations = new TestRailOperations(config.getTestrailConfig(), logger);
        this.testCaseScenarioService = allureServices.create(TestCaseScenarioService.class);
        this.sharedStepService = allureServices.create(SharedStepService.class);
        this.sharedStepScenarioService = allureServices.create(SharedStepScenarioService.class);
        this.sharedStepsMap = new HashMap<>();
    }

    /**
     * Null or empty input gives an immutable empty list. Example: shared-step ids [none, 7, 7,
     * none, 7] give a plain step, a reference to 7, a plain step and a second reference to 7,
     * because only adjacent repeats collapse.
     */
    public List<StepMigration> convertSteps(List<TestRailStep> stepSeparated) {
        if (CollectionUtils.isEmpty(stepSeparated)) {
            return List.of();
        }
        final List<StepMigration> steps = new ArrayList<>();
        Integer lastSharedStepId = null;
        for (TestRailStep step : stepSeparated) {
            if (step.getSharedStepId() == null) {
                steps.add(
                        new StepMigration()
                                .setName(step.getContent())
                                .setExpected(step.getExpected())
                                .setData(step.getAdditionalInfo())
                );
                // Resetting here lets the same shared step be referenced again after a plain step.
                lastSharedStepId = null;
            } else {
                if (step.getSharedStepId().equals(lastSharedStepId)) {
                    continue;
                }
                // The id is set before resolution, so when the shared step cannot be resolved its
                // remaining adjacent rows are skipped too and it leaves no entry.
                lastSharedStepId = step.getSharedStepId();
                StepMigration sm = new StepMigration();
                SharedStep sharedStep = getAllureTestOpsSharedStep(step.getSharedStepId());
                if (sharedStep == null) {
                    continue;
                }
                sm.setName(sharedStep.getName())
                        .setSharedStepId(sharedStep.getId());

                steps.add(sm);
            }
        }
        return steps;
    }

    private SharedStep getAllureTestOpsSharedStep(Integer sharedStepId) {
        SharedStep existingSharedStep = sharedStepsMap.get(sharedStepId);
        if (existingSharedStep != null) {
            return existingSharedStep;
        }

        Optional<TestRailSharedStep> maybeSharedStep = operations.getSharedStep(sharedStepId);
        if (maybeSharedStep.isEmpty()) {
            logger.warn("There is no shared step with id %d", sharedStepId);
            return null;
        }
        TestRailSharedStep testRailSharedStep = maybeSharedStep.get();
        try {
            SharedStep sharedStep = migrateSharedStep(testRailSharedStep);
            if (sharedStep == null){
                return null;
            }
            // Only the id and name are cached, while this first call returns the full object from
            // migrateSharedStep.
            sharedStepsMap.put(sharedStepId, new SharedStep().setId(sharedStep.getId()).setName(sharedStep.getName()));
            return sharedStep;
        } catch (Exception e) {
            logger.error(String.format("Cannot find/create Shared step for step %s", testRailSharedStep.getTitle()), e);
            return null;
        }
    }

    /**
     * The destination shared step is found or created from the TestRail id as text plus the title.
     * Its scenario is built only when steps are present under the configured separated-steps
     * field.
     */
    private SharedStep migrateSharedStep(final TestRailSharedStep sharedStep) throws Exception {
        // retrieve shared step in DST
        SharedStep sharedCase = MigrationUtils.findOrCreateSharedStep(
                sharedStepService,
                config.getAllureConfig(),
                Integer.toString(sharedStep.getId()),
                sharedStep.getTitle());

        if (sharedCase == null) {
            logger.warn("Cannot find/create Shared step for step %s", sharedStep.getTitle());
            return null;
        }

        final Optional<List<TestRailStep>> maybeSteps = sharedStep.getStepsSeparated(
                config.getTestrailConfig().getStepsSeparatedFieldName()
        );

        final List<StepMigration> steps = new ArrayList<>();
        // Nested rows go through convertSteps, so a shared step inside this one is resolved and
        // migrated first. It is kept as a reference, which the converter writes as an explanatory
        // body step.
        maybeSteps
                .ifPresent(sss -> steps.addAll(convertSteps(sss)));

        // process scenario
        if (CollectionUtils.isNotEmpty(steps)) {
            try {
                final TestRailSharedStepStepsConverter converter = new TestRailSharedStepStepsConverter(
                        operations, sharedCase, sharedStepScenarioService, config, logger);
                ScenarioCreateUtils.createSharedStepScenario(converter::convert, steps, sharedCase, getSharedStepScenarioService());
            } catch (Exception e) {
                logger.error("Cannot migrate scenario for shared step.", e);
            }
        }
        return sharedCase;
    }

    protected TestCaseScenarioService getTestCaseScenarioService() {
        return testCaseScenarioService;
    }

    protected SharedStepService getSharedStepService() {
        return sharedStepService;
    }

    /**
     * migrateSharedStep reads the scenario service through this getter rather than the field, so
     * an override here changes which service receives the created scenario.
     */
    protected SharedStepScenarioService getSharedStepScenarioService() {
        return sharedStepScenarioService;
    }
}
