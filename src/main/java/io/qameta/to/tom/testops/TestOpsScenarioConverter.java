/*
 * Converts step trees from two input shapes into lists of ScenarioStep objects, remapping
 * attachment and shared-step ids through caller-supplied maps. The nested path walks Step objects
 * recursively, turning each into a BodyStep whose sub-steps are its converted children followed by
 * its attachment steps. The normalized path looks up each step id in a flat id-to-step map,
 * dispatches on attachment, shared step or body, recurses through children and resolves expected
 * results from a separate entry. An attachment or shared step whose id has no mapping is dropped
 * rather than emitted.
 */
package io.qameta.to.tom.testops;

import io.qameta.to.tom.testops.dto.Attachment;
import io.qameta.to.tom.testops.dto.Scenario;
import io.qameta.to.tom.testops.dto.ScenarioNormalized;
import io.qameta.to.tom.testops.dto.ScenarioNormalizedStep;
import io.qameta.to.tom.testops.dto.Step;
import io.qameta.to.tom.testops.dto.scenario.AttachmentStep;
import io.qameta.to.tom.testops.dto.scenario.BodyStep;
import io.qameta.to.tom.testops.dto.scenario.ExpectedBodyStep;
import io.qameta.to.tom.testops.dto.scenario.ScenarioStep;
import io.qameta.to.tom.testops.dto.scenario.SharedStepStep;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class TestOpsScenarioConverter {

    private List<ScenarioStep> convertSteps(final List<Step> steps, final Map<Long, Long> attachMapping) {
        return steps
                .stream()
                .map(s -> getScenarioStep(attachMapping, s))
                .toList();
    }

    /**
     * A null or "" name becomes "<empty>" while a whitespace-only name is kept, whereas a
     * whitespace-only expected result is skipped because isNotBlank is used there. Sub-steps come
     * before attachments in the combined list, e.g. two children and one mapped attachment give
     * three steps with the attachment last; setSteps is called only when that list is non-empty.
     */
    private ScenarioStep getScenarioStep(final Map<Long, Long> attachMapping, final Step s) {
        final BodyStep newStep = new BodyStep()
                .setBody(StringUtils.isEmpty(s.getName()) ? "<empty>" : s.getName());
        if (StringUtils.isNotBlank(s.getExpectedResult())) {
            newStep.setExpectedResultSteps(List.of(new ExpectedBodyStep().setBody(s.getExpectedResult())));
        }
        // Recurses without a null check, so each Step must return a non-null child list.
        final List<ScenarioStep> subSteps = convertSteps(s.getSteps(), attachMapping);
        final List<ScenarioStep> attachments = convertAttachments(s.getAttachments(), attachMapping);
        final List<ScenarioStep> tcSubSteps = Stream.concat(subSteps.stream(), attachments.stream()).toList();
        if (CollectionUtils.isNotEmpty(tcSubSteps)) {
            newStep.setSteps(tcSubSteps);
        }
        return newStep;
    }

    /**
     * Returns an empty list for null or empty input; attachments whose old id is absent from
     * attachMapping are dropped, e.g. ids 5 and 7 with mapping {5→50} yield a single
     * AttachmentStep for 50.
     */
    private List<ScenarioStep> convertAttachments(final List<Attachment> oldAttachments,
                                                  final Map<Long, Long> attachMapping) {
        if (CollectionUtils.isEmpty(oldAttachments)) {
            return List.of();
        }
        return oldAttachments
                .stream()
                .map(old -> attachMapping.get(old.getId()))
                .filter(Objects::nonNull)
                .map(this::convertAttachmentStep)
                .toList();
    }

    private ScenarioStep convertAttachmentStep(final Long attachmentId) {
        return new AttachmentStep().setAttachmentId(attachmentId);
    }

    /**
     * A null or empty scenario step list gives an empty result rather than an error.
     */
    public List<ScenarioStep> convert(final Scenario scenario, final Map<Long, Long> attachMapping) {
        if (CollectionUtils.isNotEmpty(scenario.getSteps())) {
            return convertSteps(scenario.getSteps(), attachMapping);
        }
        return List.of();
    }

    /**
     * Converts ids in their given order and omits any that convert to null (unmapped attachments
     * or shared steps); used both for top-level lists and for child lists.
     */
    public List<ScenarioStep> convert(
            final List<Long> steps,
            final ScenarioNormalized normalized,
            final Map<Long, Long> attachMapping,
            final Map<Long, Long> sharedStepsMapping
    ) {
        return steps
                .stream()
                .map(s -> convert(s, normalized, attachMapping, sharedStepsMapping))
                .filter(Objects::nonNull)
                .toList();
    }

    /**
     * An attachment id takes precedence over a shared-step id, and only entries with neither
     * become body steps. Every stepId must be present in the normalized map, since the looked-up
     * entry is dereferenced directly.
     */
    private ScenarioStep convert(
            final Long stepId,
            final ScenarioNormalized normalized,
            final Map<Long, Long> attachMapping,
            final Map<Long, Long> sharedStepsMapping
    ) {
        final ScenarioNormalizedStep normalizedStep = normalized.getScenarioSteps().get(stepId);
        if (normalizedStep.getAttachmentId() != null) {
            return Optional.ofNullable(attachMapping.get(normalizedStep.getAttachmentId()))
                    .map(this::convertAttachmentStep)
                    .orElse(null);
        } else if (normalizedStep.getSharedStepId() != null) {
            return Optional.ofNullable(sharedStepsMapping.get(normalizedStep.getSharedStepId()))
                    .map(id -> new SharedStepStep().setSharedStepId(id))
                    .orElse(null);
        }
        return getBodyStep(normalized, normalizedStep, attachMapping, sharedStepsMapping);
    }

    /**
     * Children recurse through the public list convert, so nested attachments and shared steps are
     * remapped the same way; expected results go through convertExpected, which never produces
     * shared-step steps.
     */
    private BodyStep getBodyStep(
            final ScenarioNormalized normalized,
            final ScenarioNormalizedStep normalizedStep,
            final Map<Long, Long> attachMapping,
            final Map<Long, Long> sharedStepsMapping
    ) {
        final BodyStep bodyStep = new BodyStep()
                .setBody(normalizedStep.getBody())
                .setBodyJson(normalizedStep.getBodyJson());
        if (CollectionUtils.isNotEmpty(normalizedStep.getChildren())) {
            bodyStep.setSteps(convert(normalizedStep.getChildren(), normalized, attachMapping, sharedStepsMapping));
        }
        if (normalizedStep.getExpectedResultId() != null) {
            bodyStep.setExpectedResultSteps(convertExpected(normalizedStep.getExpectedResultId(), normalized,
                    attachMapping));
        }
        return bodyStep;
    }

    private List<ScenarioStep> convertExpected(final Long expectedResultId, final ScenarioNormalized normalized,
                                               final Map<Long, Long> attachMapping) {
        // The expected-result id points to a container entry whose own body is not used; only its
        // children become ExpectedBodyStep or AttachmentStep items. A missing container, or one
        // without children, yields an empty list.
        final ScenarioNormalizedStep normalizedExpectedStep = normalized.getScenarioSteps().get(expectedResultId);
        if (normalizedExpectedStep == null || CollectionUtils.isEmpty(normalizedExpectedStep.getChildren())) {
            return List.of();
        }
        return normalizedExpectedStep.getChildren()
                .stream()
                .map(es -> convertExpectedStep(es, normalized, attachMapping))
                .filter(Objects::nonNull)
                .toList();

    }

    /**
     * Shared-step ids are not consulted here, so any entry without an attachment id becomes an
     * ExpectedBodyStep carrying its body and bodyJson.
     */
    public ScenarioStep convertExpectedStep(final Long stepId, final ScenarioNormalized normalized,
                                            final Map<Long, Long> attachMapping) {
        final ScenarioNormalizedStep normalizedStep = normalized.getScenarioSteps().get(stepId);
        if (normalizedStep.getAttachmentId() != null) {
            return Optional.ofNullable(attachMapping.get(normalizedStep.getAttachmentId()))
                    .map(this::convertAttachmentStep)
                    .orElse(null);
        } else {
            return new ExpectedBodyStep()
                    .setBody(normalizedStep.getBody())
                    .setBodyJson(normalizedStep.getBodyJson());
        }
    }
}
