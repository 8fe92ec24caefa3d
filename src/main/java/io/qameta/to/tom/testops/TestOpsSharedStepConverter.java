/*
 * Builds a tree of ScenarioStep objects from a shared step's normalized scenario, in which steps
 * are stored flat in a map keyed by id and refer to each other by id. Conversion recurses from a
 * list of ids through convert, which yields either an attachment step or a body step. A body step
 * pulls in its child steps and, through its expected-result node, a list of expected steps.
 * Attachment steps resolve their attachment through TestOpsAttachmentUtils using the shared step
 * and both services held by the instance. A failed resolution stops the whole conversion.
 */
package io.qameta.to.tom.testops;

import io.qameta.to.tom.common.MigrationLogger;
import io.qameta.to.tom.common.exception.MigrationException;
import io.qameta.to.tom.testops.dto.ScenarioAttachment;
import io.qameta.to.tom.testops.dto.ScenarioNormalized;
import io.qameta.to.tom.testops.dto.ScenarioNormalizedStep;
import io.qameta.to.tom.testops.dto.SharedStep;
import io.qameta.to.tom.testops.dto.SharedStepAttachment;
import io.qameta.to.tom.testops.dto.scenario.AttachmentStep;
import io.qameta.to.tom.testops.dto.scenario.BodyStep;
import io.qameta.to.tom.testops.dto.scenario.ExpectedBodyStep;
import io.qameta.to.tom.testops.dto.scenario.ScenarioStep;
import io.qameta.to.tom.testops.services.SharedStepScenarioService;

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

public class TestOpsSharedStepConverter {

    private final SharedStep sharedStep;
    private final SharedStepScenarioService oldSsScenarioService;
    private final SharedStepScenarioService newSsScenarioService;
    private final MigrationLogger logger;


    /**
     * A null or empty list yields an empty immutable list; otherwise the result keeps the order of
     * the given ids.
     */
    public List<ScenarioStep> convert(final List<Long> children, final ScenarioNormalized normalized) {
        if (CollectionUtils.isEmpty(children)) {
            return List.of();
        }
        return children.stream()
                .map(s -> convert(s, normalized))
                .toList();
    }

    public ScenarioStep convert(final Long stepId, final ScenarioNormalized normalized) {
        // Each id must be a key in the shared step scenario steps map, because the looked-up step
        // is used without a null check.
        final ScenarioNormalizedStep normalizedStep = normalized.getSharedStepScenarioSteps().get(stepId);
        // A set attachment id takes precedence, so that step's body, children and expected result
        // are not converted.
        if (normalizedStep.getAttachmentId() != null) {
            return getAttachmentStep(stepId, normalized, normalizedStep);
        }
        return getBodyStep(normalized, normalizedStep);
    }

    private BodyStep getBodyStep(
            final ScenarioNormalized normalized,
            final ScenarioNormalizedStep normalizedStep
    ) {
        final BodyStep bodyStep = new BodyStep()
                .setBody(normalizedStep.getBody())
                .setBodyJson(normalizedStep.getBodyJson());
        // Children go back through convert, so the depth of the result follows the nesting of the
        // normalized steps.
        if (CollectionUtils.isNotEmpty(normalizedStep.getChildren())) {
            bodyStep.setSteps(convert(normalizedStep.getChildren(), normalized));
        }
        if (normalizedStep.getExpectedResultId() != null) {
            // The expected-result id names a container node, and only that node's children become
            // expected steps.
            bodyStep.setExpectedResultSteps(convertExpected(normalizedStep.getExpectedResultId(), normalized));
        }
        return bodyStep;
    }

    private List<ScenarioStep> convertExpected(final Long expectedResultId, final ScenarioNormalized normalized) {
        final ScenarioNormalizedStep normalizedExpectedStep =
                normalized.getSharedStepScenarioSteps().get(expectedResultId);
        // Unlike convert, a missing expected-result node is tolerated and gives an empty list.
        if (normalizedExpectedStep == null || CollectionUtils.isEmpty(normalizedExpectedStep.getChildren())) {
            return List.of();
        }
        return normalizedExpectedStep.getChildren()
                .stream()
                .map(es -> convertExpectedStep(es, normalized))
                .toList();

    }

    /**
     * Expected steps copy only body and bodyJson; their own children are not visited.
     */
    public ScenarioStep convertExpectedStep(final Long stepId, final ScenarioNormalized normalized) {
        final ScenarioNormalizedStep normalizedStep = normalized.getSharedStepScenarioSteps().get(stepId);
        if (normalizedStep.getAttachmentId() != null) {
            return getAttachmentStep(stepId, normalized, normalizedStep);
        } else {
            return new ExpectedBodyStep()
                    .setBody(normalizedStep.getBody())
                    .setBodyJson(normalizedStep.getBodyJson());
        }
    }

    private AttachmentStep getAttachmentStep(
            final Long stepId, final ScenarioNormalized normalized,
            final ScenarioNormalizedStep normalizedStep
    ) {
        // The step's attachment id selects the matching entry from the normalized shared step
        // attachments before resolution.
        final SharedStepAttachment attachment = TestOpsAttachmentUtils.getAttachment(
                oldSsScenarioService,
                normalized.getSharedStepAttachments().get(normalizedStep.getAttachmentId()),
                sharedStep,
                newSsScenarioService,
                logger
        );
        // A null result is logged with the step id and aborts the conversion with a
        // MigrationException.
        if (attachment == null) {
            logger.error("Cannot create shared step attachment for step id: {}.", stepId);
            throw new MigrationException("Cannot create shared step attachment");
        }
        // Only the id of the resolved attachment is carried into the step.
        return new AttachmentStep().setAttachmentId(attachment.getId());
    }

    public TestOpsSharedStepConverter(
            final SharedStep sharedStep,
            final SharedStepScenarioService oldSsScenarioService,
            final SharedStepScenarioService newSsScenarioService,
            final MigrationLogger logger
    ) {
        this.sharedStep = sharedStep;
        this.oldSsScenarioService = oldSsScenarioService;
        this.newSsScenarioService = newSsScenarioService;
        this.logger = logger;
    }
}
