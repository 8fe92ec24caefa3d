/*
 * Turns already-parsed Azure shared-step steps into TestOps scenario steps for one shared step.
 * For each step, it formats the name and the expected result from HTML into Markdown. It resolves
 * the step's attachments against the shared step and builds a BodyStep with attachment children
 * and expected-result children. The operations client, target shared step, scenario service,
 * logger and config are fixed per instance by the constructor. Every attachment resolved by one
 * instance is therefore bound to that same shared step.
 */
package io.qameta.to.tom.azure;

import io.qameta.to.tom.azure.util.AzureAttachmentUtils;
import io.qameta.to.tom.common.MigrationLogger;
import io.qameta.to.tom.common.configuration.MigrationConfig;
import io.qameta.to.tom.common.dto.StepMigration;
import io.qameta.to.tom.common.formatter.FormattersChain;
import io.qameta.to.tom.common.formatter.HtmlToMarkdownFormatter;
import io.qameta.to.tom.common.formatter.MarkdownArtifactsCleaningFormatter;
import io.qameta.to.tom.testops.dto.SharedStep;
import io.qameta.to.tom.testops.dto.SharedStepAttachment;
import io.qameta.to.tom.testops.dto.scenario.AttachmentStep;
import io.qameta.to.tom.testops.dto.scenario.BodyStep;
import io.qameta.to.tom.testops.dto.scenario.ScenarioStep;
import io.qameta.to.tom.testops.services.SharedStepScenarioService;
import io.qameta.to.tom.util.ConvertUtils;
import io.qameta.to.tom.util.ScenarioConverterUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.IntStream;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class AzureSharedStepStepsConverter {

    public static final String STEP = "step%d";
    private final AzureOperations operations;
    private final SharedStep sharedStep;
    private final SharedStepScenarioService sharedStepScenarioService;
    private final MigrationLogger logger;
    private final MigrationConfig config;

    /**
     * Numbers steps by position starting at 1, so the third step is passed index 3. The count
     * includes shared-step placeholders, so a blank-named step after one placeholder still gets
     * the number of its real position.
     */
    public List<ScenarioStep> convert(List<StepMigration> steps) {
        return IntStream
                .range(0, steps.size())
                .mapToObj(i -> convertStep(steps.get(i), i + 1))
                .filter(Objects::nonNull)
                .toList();
    }

    private ScenarioStep convertStep(StepMigration step, int index) {
        // nested shared steps are not supported, a placeholder body step is written instead
        if (Objects.nonNull(step.getSharedStepId())) {
            // The placeholder names the inner step, so the gap can be seen in TestOps, and the
            // same text goes to the debug log.
            String body = "Cannot migrate shared step inside shared step " + step.getName();
            ScenarioStep sss = new BodyStep().setBody(body);
            logger.debug(body);
            return sss;
        }
        return convertSimpleStep(step, index);
    }

    private ScenarioStep convertSimpleStep(StepMigration step, int index) {
        // A new chain is built per step: HTML is first converted to Markdown, then leftover
        // Markdown artifacts are cleaned. The same chain is reused for the expected result below.
        FormattersChain formatters = new FormattersChain();
        formatters.add(new HtmlToMarkdownFormatter());
        formatters.add(new MarkdownArtifactsCleaningFormatter());
        String formattedName = formatters.format(step.getName());
        // A name that is blank after formatting falls back to the position, for example index 4
        // gives "step4".
        String body = StringUtils.isBlank(formattedName) ? String.format(STEP, index) : formattedName;
        // Each Azure attachment is resolved through AzureAttachmentUtils in the context of this
        // shared step, with the useIdInFilename setting deciding how files are named.
        List<SharedStepAttachment> stepAttachments = ConvertUtils.convertList(step.getAttachments(),
                am -> AzureAttachmentUtils.getAttachment(operations, sharedStep, sharedStepScenarioService, am,
                        config.getAllureConfig().isUseIdInFilename()));
        // Every resolved attachment becomes a child AttachmentStep that refers to it only by id.
        List<ScenarioStep> sAttachments = ConvertUtils.convertList(stepAttachments,
                a -> new AttachmentStep().setAttachmentId(a.getId()));
        List<ScenarioStep> erSteps = new ArrayList<>();
        // The expected result is formatted the same way and only kept if non-blank after
        // formatting, so markup-only text produces no expected-result step.
        String formattedExpected = formatters.format(step.getExpected());
        if (StringUtils.isNotBlank(formattedExpected)) {
            erSteps.add(ScenarioConverterUtils.convertEr(formattedExpected));
        }
        // Empty child lists are stored as null rather than as empty lists.
        return new BodyStep()
                .setBody(body)
                .setSteps(CollectionUtils.isNotEmpty(sAttachments) ? sAttachments : null)
                .setExpectedResultSteps(CollectionUtils.isNotEmpty(erSteps) ? erSteps : null);
    }

    public AzureSharedStepStepsConverter(final AzureOperations operations, final SharedStep sharedStep,
                                         final SharedStepScenarioService sharedStepScenarioService,
                                         final MigrationLogger logger,
                                         final MigrationConfig config) {
        this.operations = operations;
        this.sharedStep = sharedStep;
        this.sharedStepScenarioService = sharedStepScenarioService;
        this.logger = logger;
        this.config = config;
    }
}
