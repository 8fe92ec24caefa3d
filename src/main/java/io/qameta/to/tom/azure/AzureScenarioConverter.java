/*
 * Turns an ordered list of migrated step records into scenario steps. A step that carries a shared
 * step id becomes a shared-step reference; any other step becomes a body step whose name and
 * expected result are converted from HTML to cleaned Markdown, and whose attachments are resolved
 * through AzureAttachmentUtils. The operations, test case, scenario service and config given to
 * the constructor are shared by every attachment lookup during a conversion.
 */
package io.qameta.to.tom.azure;

import io.qameta.to.tom.azure.util.AzureAttachmentUtils;
import io.qameta.to.tom.common.configuration.MigrationConfig;
import io.qameta.to.tom.common.dto.StepMigration;
import io.qameta.to.tom.common.formatter.FormattersChain;
import io.qameta.to.tom.common.formatter.HtmlToMarkdownFormatter;
import io.qameta.to.tom.common.formatter.MarkdownArtifactsCleaningFormatter;
import io.qameta.to.tom.testops.dto.TestCase;
import io.qameta.to.tom.testops.dto.TestCaseAttachment;
import io.qameta.to.tom.testops.dto.scenario.AttachmentStep;
import io.qameta.to.tom.testops.dto.scenario.BodyStep;
import io.qameta.to.tom.testops.dto.scenario.ScenarioStep;
import io.qameta.to.tom.testops.dto.scenario.SharedStepStep;
import io.qameta.to.tom.testops.services.TestCaseScenarioService;
import io.qameta.to.tom.util.ConvertUtils;
import io.qameta.to.tom.util.ScenarioConverterUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.IntStream;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class AzureScenarioConverter {

    /**
     * Fallback body for a step whose name formats to blank; index 4 gives "step4".
     */
    public static final String STEP = "step%d";
    private final AzureOperations operations;
    private final TestCase testCase;
    private final TestCaseScenarioService testCaseScenarioService;
    private final MigrationConfig config;

    /**
     * Indexes passed on are 1-based, so the first step gets 1, and output keeps the input order.
     */
    public List<ScenarioStep> convert(List<StepMigration> steps) {
        return IntStream
                .range(0, steps.size())
                .mapToObj(i -> convertStep(steps.get(i),  i + 1))
                .filter(Objects::nonNull)
                .toList();
    }

    /**
     * A shared step id takes precedence, so that step's name, attachments and expected result are
     * not converted.
     */
    private ScenarioStep convertStep(final StepMigration step, final int index) {
        if (Objects.nonNull(step.getSharedStepId())) {
            return new SharedStepStep().setSharedStepId(step.getSharedStepId());
        }
        return convertSimpleStep(step, index);
    }

    private ScenarioStep convertSimpleStep(final StepMigration step, final int index) {
        // The chain is rebuilt for each step and runs in the order added, turning HTML into
        // Markdown before cleaning it.
        FormattersChain formatters = new FormattersChain();
        formatters.add(new HtmlToMarkdownFormatter());
        formatters.add(new MarkdownArtifactsCleaningFormatter());
        String formattedName = formatters.format(step.getName());
        String body = StringUtils.isBlank(formattedName) ? String.format(STEP, index) : formattedName;
        // The filename flag comes from the Allure config, so every attachment in a run follows the
        // same naming rule.
        List<TestCaseAttachment> stepAttachments = ConvertUtils.convertList(step.getAttachments(),
                am -> AzureAttachmentUtils.getAttachment(operations, testCase, testCaseScenarioService, am,
                        config.getAllureConfig().isUseIdInFilename()));
        // Each resolved attachment becomes a nested step that points at it only by id.
        List<ScenarioStep> sAttachments = ConvertUtils.convertList(stepAttachments,
                a -> new AttachmentStep().setAttachmentId(a.getId()));
        List<ScenarioStep> erSteps = new ArrayList<>();
        String formattedExpected = formatters.format(step.getExpected());
        // Expected results that are blank after formatting are dropped instead of becoming empty
        // steps.
        if (StringUtils.isNotBlank(formattedExpected)) {
            erSteps.add(ScenarioConverterUtils.convertEr(formattedExpected));
        }
        // Empty nested and expected-result lists are set as null rather than as empty lists.
        return new BodyStep()
                .setBody(body)
                .setSteps(CollectionUtils.isNotEmpty(sAttachments) ? sAttachments : null)
                .setExpectedResultSteps(CollectionUtils.isNotEmpty(erSteps) ? erSteps : null);
    }

    public AzureScenarioConverter(final AzureOperations operations, final TestCase testCase,
                                  final TestCaseScenarioService testCaseScenarioService,
                                  final MigrationConfig config) {
        this.operations = operations;
        this.testCase = testCase;
        this.testCaseScenarioService = testCaseScenarioService;
        this.config = config;
    }
}
