/*
 * Turns imported step records into scenario body steps in input order, attaching an
 * expected-result child when expected text is present.
 */
package io.qameta.to.tom.testrailxml;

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

public class TestRailXmlScenarioConverter {

    public List<ScenarioStep> convert(final List<StepMigration> steps) {
        // Positions are 1-based, so an unnamed first step becomes "step1"; toList() yields an
        // unmodifiable list.
        return IntStream.range(0, steps.size())
                .mapToObj(i -> convertStep(steps.get(i), i + 1))
                .filter(Objects::nonNull)
                .toList();
    }

    private ScenarioStep convertStep(final StepMigration step, final int index) {
        // Null or blank names fall back to the generated label.
        final String body = StringUtils.isNotBlank(step.getName())
                ? step.getName()
                : String.format("step%d", index);
        final List<ScenarioStep> erSteps = new ArrayList<>();
        if (StringUtils.isNotBlank(step.getExpected())) {
            erSteps.add(ScenarioConverterUtils.convertEr(step.getExpected()));
        }
        // With no expected text the child list is set to null, not left empty.
        return new BodyStep().setBody(body)
                .setExpectedResultSteps(CollectionUtils.isNotEmpty(erSteps) ? erSteps : null);
    }


}
