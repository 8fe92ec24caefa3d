/*
 * Reads the XML steps of an Azure test case and produces StepMigration records, one per plain
 * step, plus one per referenced shared step. Plain steps take their name, expected result and
 * tagged attachments from the parameterized strings and work item relations. A shared-step
 * reference (compref) is resolved by fetching its work item. The matching TestOps shared step is
 * then found or created, and its own steps are converted recursively and written through
 * AzureSharedStepStepsConverter. Migrated shared steps are cached by Azure work item id for the
 * provider's lifetime, so a shared step used by several test cases is migrated once.
 */
package io.qameta.to.tom.azure;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.TypeFactory;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.fasterxml.jackson.module.jaxb.JaxbAnnotationIntrospector;

import io.qameta.to.tom.azure.dto.AzureCompref;
import io.qameta.to.tom.azure.dto.AzureRelation;
import io.qameta.to.tom.azure.dto.AzureStep;
import io.qameta.to.tom.azure.dto.AzureStepParameterizedString;
import io.qameta.to.tom.azure.dto.AzureSteps;
import io.qameta.to.tom.azure.dto.AzureWorkItem;
import io.qameta.to.tom.azure.util.AzureAttachmentUtils;
import io.qameta.to.tom.azure.util.AzureUtils;
import io.qameta.to.tom.common.MigrationLogger;
import io.qameta.to.tom.common.configuration.MigrationConfig;
import io.qameta.to.tom.common.dto.AttachmentMigration;
import io.qameta.to.tom.common.dto.StepMigration;
import io.qameta.to.tom.testops.dto.SharedStep;
import io.qameta.to.tom.testops.services.SharedStepScenarioService;
import io.qameta.to.tom.testops.services.SharedStepService;
import io.qameta.to.tom.testops.services.TestCaseScenarioService;
import io.qameta.to.tom.util.ConvertUtils;
import io.qameta.to.tom.util.MigrationUtils;
import io.qameta.to.tom.util.ScenarioCreateUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

import retrofit2.Retrofit;

public class AzureStepsProvider {
    private final MigrationConfig config;
    private final MigrationLogger logger;

    private final AzureOperations operations;

    private final TestCaseScenarioService testCaseScenarioService;
    private final SharedStepService sharedStepService;
    private final SharedStepScenarioService sharedStepScenarioService;

    // Azure shared step work item id -> migrated shared step
    private final Map<Integer, SharedStep> sharedStepsMap;
    /**
     * Two parameterized strings mean an action followed by its expected result.
     */
    private static final int STEP_WITH_EXPECTED_LENGTH = 2;

    public AzureStepsProvider(final MigrationConfig config, final MigrationLogger logger,
                              final Retrofit allureServices) {
        this.config = config;
        this.logger = logger;
        // The old-API client is used when AzureUtils.isOldApi says so; AzureValidator makes the
        // same choice when it tests the connection.
        this.operations = AzureUtils.isOldApi(config.getAzureConfig())
                ? new AzureOperationsOldApi(config.getAzureConfig(), logger)
                : new AzureOperations(config.getAzureConfig(), logger);
        // The three TestOps services are Retrofit proxies created from the supplied Retrofit
        // instance.
        this.testCaseScenarioService = allureServices.create(TestCaseScenarioService.class);
        this.sharedStepService = allureServices.create(SharedStepService.class);
        this.sharedStepScenarioService = allureServices.create(SharedStepScenarioService.class);
        this.sharedStepsMap = new HashMap<>();
    }

    /**
     * Returns an empty list for blank input, and also when the parsed XML has neither steps nor a
     * shared-step reference.
     */
    public List<StepMigration> convertSteps(String stepsString,
                                             List<AzureRelation> relations) throws Exception {
        if (StringUtils.isBlank(stepsString)) {
            return Collections.emptyList();
        }

        // The mapper is built on every call and is lenient: names and enums match
        // case-insensitively, unknown or ignored properties do not fail, and unknown enum values
        // become null. Mapping is driven by JAXB annotations on the DTOs.
        ObjectMapper xmlMapper = XmlMapper.builder()
                .enable(MapperFeature.USE_WRAPPER_NAME_AS_PROPERTY_NAME)
                .enable(MapperFeature.ACCEPT_CASE_INSENSITIVE_ENUMS)
                .enable(MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES)
                .enable(DeserializationFeature.READ_UNKNOWN_ENUM_VALUES_AS_NULL)
                .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
                .disable(DeserializationFeature.FAIL_ON_IGNORED_PROPERTIES)
                .disable(DeserializationFeature.FAIL_ON_NULL_FOR_PRIMITIVES)
                .disable(DeserializationFeature.FAIL_ON_NUMBERS_FOR_ENUMS)
                .annotationIntrospector(new JaxbAnnotationIntrospector(TypeFactory.defaultInstance()))
                .build();
        // Only the literal text tags are removed, so their content stays in place inside the
        // enclosing element before parsing.
        String cleanText = stepsString.replaceAll("<text>", "").replaceAll("</text>", "");
        AzureSteps steps = xmlMapper.readValue(cleanText, AzureSteps.class);
        if (CollectionUtils.isEmpty(steps.getStep()) && Objects.isNull(steps.getCompref())) {
            return Collections.emptyList();
        }
        return convertSteps(steps.getStep(), steps.getCompref(), relations);
    }

    private List<StepMigration> convertSteps(final List<AzureStep> steps, final AzureCompref compref,
                                             List<AzureRelation> relations)
            throws Exception {
        final List<StepMigration> stepMigrations = new ArrayList<>();
        // Plain steps are added before everything that comes from the shared-step reference, which
        // keeps that order in the result.
        stepMigrations.addAll(ConvertUtils.convertList(steps, step -> convertStep(step, relations)));
        stepMigrations.addAll(convertCompref(compref, relations));
        return stepMigrations;
    }

    /**
     * The reference's ref is the Azure work item id of the shared step. If no work item is found,
     * a warning is logged and the reference contributes nothing.
     */
    private List<StepMigration> convertCompref(AzureCompref compref, List<AzureRelation> relations) throws Exception {
        if (Objects.isNull(compref)) {
            return List.of();
        }
        Optional<AzureWorkItem> maybeComprefWi = operations.getWorkItem(compref.getRef());
        if (maybeComprefWi.isEmpty()) {
            logger.warn("There is no shared step with id %d", compref.getRef());
            return List.of();
        } else {
            AzureWorkItem comprefWi = maybeComprefWi.get();
            List<StepMigration> stepMigrations = new ArrayList<>();
            // A shared-step entry is only added when the work item has non-blank steps. A null
            // result, meaning the shared step could not be migrated, is dropped through the
            // Optional.
            if (StringUtils.isNotBlank(comprefWi.getFields().getSteps())) {
                Optional.ofNullable(getSharedStepSteps(comprefWi)).ifPresent(stepMigrations::add);
            }
            if (CollectionUtils.isEmpty(compref.getStep()) && Objects.isNull(compref.getCompref())) {
                return stepMigrations;
            }
            // steps and references nested inside the compref follow the shared step itself
            stepMigrations.addAll(convertSteps(compref.getStep(), compref.getCompref(), relations));
            return stepMigrations;
        }
    }

    /**
     * The entry carries only the shared step's name and TestOps id, so the test case points at the
     * shared step instead of copying its steps.
     */
    private StepMigration getSharedStepSteps(AzureWorkItem comprefWi) {
        SharedStep sharedStep = getAllureTestOpsSharedStep(comprefWi);
        if (sharedStep == null) {
            return null;
        }
        return new StepMigration().setName(sharedStep.getName()).setSharedStepId(sharedStep.getId());
    }

    private SharedStep getAllureTestOpsSharedStep(AzureWorkItem comprefWi) {
        // A cache hit skips Azure and TestOps entirely. Failed migrations return null and are
        // never put in the map, so they are tried again on the next reference.
        if (sharedStepsMap.get(comprefWi.getId()) != null) {
            return sharedStepsMap.get(comprefWi.getId());
        }
        try {
            SharedStep ss = migrateSharedStep(comprefWi);
            if (ss == null) {
                return null;
            }
            sharedStepsMap.put(comprefWi.getId(), ss);
            return ss;
        } catch (Exception e) {
            logger.warn("Cannot find Shared step for step %s", comprefWi.getFields().getTitle());
            return null;
        }
    }

    private SharedStep migrateSharedStep(final AzureWorkItem sharedStep) throws Exception {
        // Lookup or creation is keyed by the Azure work item id as a string, together with its
        // title.
        SharedStep sharedCase = MigrationUtils.findOrCreateSharedStep(sharedStepService,
                config.getAllureConfig(), sharedStep.getId().toString(), sharedStep.getFields().getTitle());
        if (sharedCase == null) {
            logger.warn("Cannot find/create Shared step for step %s", sharedStep.getFields().getTitle());
            return null;
        }

        // The shared step's own XML goes back through the public convertSteps, so a nested
        // reference re-enters convertCompref. The converter later writes such nested references as
        // placeholders.
        List<StepMigration> steps = convertSteps(sharedStep.getFields().getSteps(),
                AzureAttachmentUtils.getAttachmentRelations(sharedStep.getRelations()));

        if (CollectionUtils.isNotEmpty(steps)) {
            try {
                AzureSharedStepStepsConverter converter = new AzureSharedStepStepsConverter(operations,
                        sharedCase, sharedStepScenarioService, logger, config);
                // The converter's convert method is handed over as the step-mapping function,
                // bound to this shared step. A failure while writing the scenario is only logged,
                // and the shared step itself is still returned.
                ScenarioCreateUtils.createSharedStepScenario(converter::convert, steps, sharedCase,
                        getSharedStepScenarioService());
            } catch (Exception e) {
                logger.error("Cannot migrate scenario for shared step.", e);
            }
        }

        return sharedCase;
    }

    /**
     * A step without parameterized strings yields null. Otherwise the first string is the name,
     * falling back to the configured prefix plus the step id, for example a prefix of "Step" and
     * id 7 give "Step 7".
     */
    private StepMigration convertStep(final AzureStep step, List<AzureRelation> relations) {
        if (CollectionUtils.isEmpty(step.getParameterizedString())) {
            return null;
        }
        StepMigration stepMigration = new StepMigration();
        List<AzureStepParameterizedString> strings = step.getParameterizedString();
        stepMigration.setName(Objects.nonNull(strings.get(0)) && StringUtils.isNotBlank(strings.get(0).getText())
                ? strings.get(0).getText()
                : String.format("%s %d", config.getAllureConfig().getStepNamePrefix(), step.getId()));
        // The expected result is read only when there are exactly two strings. One string, or
        // three or more, leaves it unset.
        if (strings.size() == STEP_WITH_EXPECTED_LENGTH) {
            stepMigration.setExpected(Objects.nonNull(strings.get(1))
                    && StringUtils.isNotBlank(strings.get(1).getText())
                    ? strings.get(1).getText()
                    : null);
        }
        // Attachments are set only when at least one relation matches, otherwise the field is left
        // untouched.
        List<AttachmentMigration> attachments = getStepAttachments(step.getId(), relations);
        if (CollectionUtils.isNotEmpty(attachments)) {
            stepMigration.setAttachments(attachments);
        }
        return stepMigration;
    }

    /**
     * Matching is exact string equality on the relation comment, so step id 3 matches
     * "[TestStep=3]:" but not "[TestStep=30]:".
     */
    private static List<AttachmentMigration> getStepAttachments(int stepId, List<AzureRelation> relations) {
        if (CollectionUtils.isEmpty(relations)){
            return Collections.emptyList();
        }
        // step attachments are marked by a "[TestStep=<id>]:" comment on the relation
        return relations.stream()
                .filter(rel -> String.format("[TestStep=%d]:", stepId).equals(rel.getAttributes().getComment()))
                .map(AzureAttachmentUtils::convertAttachment)
                .toList();
    }

    /**
     * These protected accessors expose the Retrofit-created services; migrateSharedStep reads the
     * scenario service through its getter.
     */
    protected TestCaseScenarioService getTestCaseScenarioService() {
        return testCaseScenarioService;
    }

    protected SharedStepService getSharedStepService() {
        return sharedStepService;
    }

    protected SharedStepScenarioService getSharedStepScenarioService() {
        return sharedStepScenarioService;
    }

}
