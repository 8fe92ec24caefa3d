/*
 * Turns a list of migrated steps into scenario steps, one BodyStep per input step in the same
 * order, built from the step's name. The step's data becomes a nested child body step, and its
 * expected text becomes an expected-result step.
 */
package io.qameta.to.tom.testitcsv;

import io.qameta.to.tom.common.dto.StepMigration;
import io.qameta.to.tom.testops.dto.scenario.BodyStep;
import io.qameta.to.tom.testops.dto.scenario.ScenarioStep;
import io.qameta.to.tom.util.ScenarioConverterUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.IntStream;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

import static org.apache.commons.lang3.StringUtils.isBlank;

public class TestItCsvScenarioConverter {


    public List<ScenarioStep> convert(final List<StepMigration> steps) {

        // Positions are passed 1-based, so the third input step is numbered 3.
        return IntStream.range(0, steps.size())
                .mapToObj(i -> convertStep(steps.get(i), i + 1))
                .filter(Objects::nonNull)
                .toList();
    }

    private ScenarioStep convertStep(final StepMigration step, final int index) {

        // A blank name falls back to a numbered label, for example "step 3" at index 3.
        final String name = isBlank(step.getName()) ? String.format("%s %d", "step", index) : step.getName();

        final String body = ScenarioConverterUtils.handleBody(name);

        List<ScenarioStep> erSteps = new ArrayList<>();
        if (StringUtils.isNotBlank(step.getExpected())) {
            final ScenarioStep erStep = ScenarioConverterUtils.convertEr(step.getExpected());
            erSteps.add(erStep);
        }

        List<ScenarioStep> subSteps = new ArrayList<>();

        if (StringUtils.isNotBlank(step.getData())) {
            subSteps.add(new BodyStep().setBody(step.getData()));
        }

        // Empty lists are set as null, so a step without data or expected text carries no empty
        // child lists.
        return new BodyStep()
                .setBody(body)
                .setSteps(CollectionUtils.isNotEmpty(subSteps) ? subSteps : null)
                .setExpectedResultSteps(CollectionUtils.isNotEmpty(erSteps) ? erSteps : null);
    }

}
