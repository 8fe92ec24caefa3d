/*
 * Migrates manual test cases from a source TestOps instance into a destination instance. migrate
 * selects the source cases, and create copies each one: it finds or creates the target case,
 * copies its fields, tags, workflow, status and layer, saves it, and then copies attachments,
 * scenario, issues, relations, members, comments and custom fields. Reads from the source go
 * through a client that getTestOpsServices builds on each call, and writes go through getRetrofit.
 * The attachment id mapping made early is passed to the scenario converters, so the steps run in a
 * fixed order.
 */
package io.qameta.to.tom.testops;

import io.qameta.to.tom.common.AbstractMigrationProvider;
import io.qameta.to.tom.common.Constants;
import io.qameta.to.tom.common.MigrationLogger;
import io.qameta.to.tom.common.configuration.MigrationConfig;
import io.qameta.to.tom.common.exception.MigrationException;
import io.qameta.to.tom.common.validate.Validator;
import io.qameta.to.tom.retrofit.ApiTokenAuthenticator;
import io.qameta.to.tom.retrofit.RetrofitBuilder;
import io.qameta.to.tom.retrofit.RetrofitUtils;
import io.qameta.to.tom.retrofit.TestOpsRetryInterceptor;
import io.qameta.to.tom.testops.dto.Attachment;
import io.qameta.to.tom.testops.dto.Comment;
import io.qameta.to.tom.testops.dto.CustomField;
import io.qameta.to.tom.testops.dto.CustomFieldValue;
import io.qameta.to.tom.testops.dto.Issue;
import io.qameta.to.tom.testops.dto.Layer;
import io.qameta.to.tom.testops.dto.Member;
import io.qameta.to.tom.testops.dto.Page;
import io.qameta.to.tom.testops.dto.Role;
import io.qameta.to.tom.testops.dto.Scenario;
import io.qameta.to.tom.testops.dto.ScenarioNormalized;
import io.qameta.to.tom.testops.dto.ScenarioNormalizedStep;
import io.qameta.to.tom.testops.dto.SharedStep;
import io.qameta.to.tom.testops.dto.TestCase;
import io.qameta.to.tom.testops.dto.TestCaseRelation;
import io.qameta.to.tom.testops.dto.TestCaseRelationType;
import io.qameta.to.tom.testops.dto.TestTag;
import io.qameta.to.tom.testops.dto.Workflow;
import io.qameta.to.tom.testops.services.CommentService;
import io.qameta.to.tom.testops.services.ServerApi;
import io.qameta.to.tom.testops.services.SharedStepScenarioService;
import io.qameta.to.tom.testops.services.StatusService;
import io.qameta.to.tom.testops.services.TestCaseScenarioService;
import io.qameta.to.tom.testops.services.TestCaseService;
import io.qameta.to.tom.util.AttachmentUtils;
import io.qameta.to.tom.util.MigrationUtils;
import io.qameta.to.tom.util.ScenarioCreateUtils;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

import retrofit2.Response;
import retrofit2.Retrofit;

public class TestOpsProvider extends AbstractMigrationProvider {

    /**
     * Shared log messages; the last four are logged when the matching step of a single case fails,
     * and the case still goes on to its next step.
     */
    private static final String NO_CASES_TO_MIGRATE = "There are no cases to migrate.";
    private static final String CANNOT_MIGRATE_A_SCENARIO = "Cannot migrate a scenario";
    private static final String CANNOT_MIGRATE_ISSUES = "Cannot migrate issues";
    private static final String CANNOT_MIGRATE_RELATIONS = "Cannot migrate relations";
    private static final String CANNOT_MIGRATE_MEMBERS = "Cannot migrate members";

    public TestOpsProvider(final MigrationConfig config, final MigrationLogger logger) {
        super(config, logger);
    }

    @Override
    protected List<Validator> getValidators() {
        // Returns a single validator, which the base class can use to check the TestOps settings
        // before migrating.
        return Collections.singletonList(new TestOpsValidator());
    }

    /**
     * Copies one source case. Every failure is caught and logged here, so a broken case never
     * stops the loop in migrate.
     */
    private void create(final TestCase tcm) {
        try {
            getLogger().debug("TC: %s %s", tcm.getId(), tcm.getName());
            // Finds or creates the destination case from the source id as a string and the source
            // name; a null result skips the whole case.
            final TestCase testCase = MigrationUtils.findOrCreateTestCase(getTestCaseService(),
                    getConfig().getAllureConfig(), tcm.getId().toString(), tcm.getName());
            if (testCase == null) {
                getLogger().warn("Cannot find/create TC for test %s", tcm.getName());
                return;
            }

            // The migration tag, built from the configured prefix and the source id, comes first,
            // and the source tag names follow. The list replaces whatever tags the found case
            // already had.
            final List<TestTag> tags = new ArrayList<>();
            tags.add(new TestTag().setName(MigrationUtils.migrationTag(
                    getConfig().getAllureConfig().getMigrationTagPrefix(), tcm.getId().toString())));
            if (CollectionUtils.isNotEmpty(tcm.getTags())) {
                tcm.getTags().stream()
                        .map(tag -> new TestTag().setName(tag.getName()))
                        .forEach(tags::add);
            }
            testCase.setTags(tags);

            testCase.setName(tcm.getName());
            testCase.setDescription(tcm.getDescription());
            testCase.setPrecondition(tcm.getPrecondition());
            testCase.setExpectedResult(tcm.getExpectedResult());

            // Workflow, status and layer are set on the object before updateTestCase, so the same
            // save sends them.
            migrateWorkflowAndStatus(tcm, testCase);

            setTestLayer(tcm, testCase);

            testCase.setLinks(tcm.getLinks());

            // The case must be saved before attachments are uploaded against it. The
            // source-to-destination attachment id map from that upload then lets the scenario
            // converter rewrite attachment references in steps.
            updateTestCase(testCase);

            final Map<Long, Long> attachMapping = migrateAttachments(testCase, tcm);

            migrateScenario(tcm, testCase, attachMapping);

            // One source server client is shared by the issue, relation and member steps; each of
            // those catches its own errors.
            final ServerApi sourceServerApi = getTestOpsServices().create(ServerApi.class);

            migrateIssues(sourceServerApi, tcm, testCase);

            migrateRelations(sourceServerApi, tcm, testCase);

            migrateMembers(sourceServerApi, tcm, testCase);
            // Comments and custom fields are wrapped separately, so a failure in one does not skip
            // the other.
            try {
                migrateComments(tcm, testCase);
            } catch (Exception e) {
                getLogger().error("Cannot migrate comments", e);
            }

            try {
                migrateCustomFields(tcm, testCase);
            } catch (Exception e) {
                getLogger().error("Cannot migrate cfv", e);
            }
        } catch (Exception e) {
            getLogger().error(String.format("Cannot migrate %s %s", tcm.getId(), tcm.getName()), e);
        }
    }

    private void setTestLayer(final TestCase tcm, final TestCase testCase) {
        // Prefers testLayer and falls back to layer. The source layer name is mapped through the
        // configured testLayers map. With {"UI": "E2E"} and a source layer named UI, the
        // destination layer named E2E is looked up and its id set; an unmapped or blank name
        // leaves the layer unchanged.
        final Layer testLayer = tcm.getTestLayer() != null
                ? tcm.getTestLayer()
                : tcm.getLayer();
        if (testLayer == null) {
            return;
        }
        final Map<String, String> testLayerMapping = getConfig().getTestopsConfig().getTestLayers();
        if (MapUtils.isEmpty(testLayerMapping)) {
            return;
        }
        final String newLayerName = testLayerMapping.get(testLayer.getName());
        if (StringUtils.isBlank(newLayerName)) {
            return;
        }
        MigrationUtils.getLayer(getRetrofit(), getLogger(), newLayerName)
                .ifPresent(layer -> testCase.setTestLayerId(layer.getId()));
    }

    /**
     * Returns a map from source attachment id to new attachment id. Attachments that the helper
     * returns as null are left out of the map.
     */
    private Map<Long, Long> migrateAttachments(final TestCase newTestCase, final TestCase oldTestCase) {
        try {
            final TestCaseService oldTCService = getTestOpsServices().create(TestCaseService.class);
            final List<Attachment> oldAttachments = AttachmentUtils.getAttachments(oldTestCase, oldTCService);
            // No source attachments, or any failure below (including two entries with the same
            // source id, which makes toMap throw), gives an empty map, so scenario steps get no
            // attachment rewrites.
            if (CollectionUtils.isEmpty(oldAttachments)) {
                return Map.of();
            }

            return oldAttachments
                    .stream()
                    .map(a -> Pair.of(
                            a.getId(),
                            TestOpsAttachmentUtils.getAttachment(
                                    oldTCService,
                                    a,
                                    newTestCase,
                                    getTestCaseService(),
                                    getLogger()
                            )
                    ))
                    .filter(p -> p.getValue() != null)
                    .collect(Collectors.toMap(Pair::getKey, p -> p.getValue().getId()));
        } catch (Exception e) {
            getLogger().error("Cannot migrate attachments", e);
            return Map.of();
        }
    }

    /**
     * Copies only the custom fields named as keys in the configured map, and writes their values
     * under the destination field named by the map value.
     */
    private void migrateCustomFields(final TestCase tcm, final TestCase testCase) throws Exception {
        if (MapUtils.isEmpty(getConfig().getTestopsConfig().getCustomFields())) {
            return;
        }

        final TestCaseService oldTCService = getTestOpsServices().create(TestCaseService.class);
        final List<CustomFieldValue> oldCfv = oldTCService.getCustomFields(tcm.getId()).execute().body();
        if (CollectionUtils.isEmpty(oldCfv)) {
            return;
        }

        final List<CustomFieldValue> values = new ArrayList<>();
        for (final Map.Entry<String, String> cf : getConfig().getTestopsConfig().getCustomFields().entrySet()) {
            for (final CustomFieldValue oldValue : oldCfv) {
                // Matches by exact source field name. Each matching value triggers its own getCf
                // lookup on the destination, so a field with three values resolves the target
                // field three times.
                if (oldValue.getCustomField().getName().equals(cf.getKey())) {
                    try {
                        final CustomField newCf = MigrationUtils.getCf(
                                cf.getValue(),
                                getRetrofit()
                        );
                        values.add(new CustomFieldValue()
                                .setCustomField(newCf)
                                .setName(oldValue.getName())
                        );
                    } catch (Exception ex) {
                        // A target field that cannot be resolved skips just that value and keeps
                        // the rest.
                        getLogger().warn(ex.getMessage());
                    }
                }
            }
        }

        // All collected values are sent in one call; if nothing matched, no request is made.
        if (CollectionUtils.isNotEmpty(values)) {
            final TestCaseService testCaseService = getRetrofit().create(TestCaseService.class);
            RetrofitUtils.doCallVoid(testCaseService.setCustomFields(testCase.getId(), values));
        }
    }

    private void migrateComments(final TestCase tcm, final TestCase testCase) throws Exception {
        final CommentService commentService = getTestOpsServices().create(CommentService.class);
        final List<Comment> oldComments = new ArrayList<>();
        // Starts at page -1, so the first request asks for page 0. Each response's number plus one
        // is the next page asked for. Paging stops when the returned number is no longer below
        // totalPages, or at the first unsuccessful response, keeping what was read so far.
        Page<Comment> current = new Page<Comment>().setNumber(-1);
        do {
            Response<Page<Comment>> response = commentService.findComments(tcm.getId(), current.getNumber() + 1, Constants.DEFAULT_BATCH_SIZE).execute();
            if (!response.isSuccessful()) {
                break;
            }
            current = response.body();
            oldComments.addAll(Objects.requireNonNull(current).getContent());
        } while (current.getNumber() < current.getTotalPages());

        // Destination comments are removed before the source bodies are added, so running the
        // migration again does not duplicate them. When the source has no comments, the
        // destination comments are left in place.
        if (CollectionUtils.isNotEmpty(oldComments)) {
            final Retrofit newTCServices = getRetrofit();
            MigrationUtils.removeComments(newTCServices, testCase.getId());
            final List<String> comments = oldComments.stream().map(Comment::getBody)
                    .collect(Collectors.toList());
            MigrationUtils.addComments(newTCServices, testCase.getId(), comments);
        }
    }

    private void migrateScenario(
            final TestCase oldTc,
            final TestCase newTc,
            final Map<Long, Long> attachMapping) {

        // With isOldScenario set, only the old scenario endpoint is used. Otherwise the normalized
        // form is tried first.
        final TestCaseScenarioService oldTcScenarioService = getTestOpsServices().create(TestCaseScenarioService.class);
        try {
            if (getConfig().getTestopsConfig().isOldScenario()) {
                final Scenario scenario = RetrofitUtils.doCall(oldTcScenarioService.getOldScenario(oldTc.getId()));
                migrateOldScenario(scenario, newTc.getId(), attachMapping);
            } else {
                final ScenarioNormalized sNorm = RetrofitUtils.doCall(oldTcScenarioService.getScenario(oldTc.getId()));
                // A null normalized scenario or one with no steps falls back to the old format
                // from a different endpoint of the case service.
                if (sNorm == null || MapUtils.isEmpty(sNorm.getScenarioSteps())) {
                    final TestCaseService oldTcService = getTestOpsServices().create(TestCaseService.class);
                    final Scenario scenario = RetrofitUtils.doCall(oldTcService.getScenario(oldTc.getId()));
                    migrateOldScenario(scenario, newTc.getId(), attachMapping);
                } else {
                    migrateNewScenario(sNorm, newTc.getId(), attachMapping);
                }
            }
        } catch (Exception e) {
            // Also catches a MigrationException thrown by a failing shared step inside
            // migrateNewScenario, so one bad shared step drops the whole scenario of this case.
            getLogger().error(CANNOT_MIGRATE_A_SCENARIO, e);
        }
    }

    private void migrateNewScenario(
            final ScenarioNormalized normalized,
            final Long newTcId,
            final Map<Long, Long> attachMapping) {
        final ScenarioNormalizedStep root = normalized.getRoot();
        // An empty root means nothing is created, and shared steps are not migrated either.
        if (root == null || CollectionUtils.isEmpty(root.getChildren())) {
            return;
        }

        // Shared steps are migrated before the case scenario, so the converter can replace source
        // shared-step ids with destination ids from this map. This call sits outside the try
        // below, so its exception reaches migrateScenario.
        final Map<Long, Long> sharedStepsMapping = migrateSharedSteps(normalized);

        try {
            final TestOpsScenarioConverter converter = new TestOpsScenarioConverter();
            // The converter receives the children of each step together with the whole normalized
            // scenario, the attachment map and the shared-step map.
            ScenarioCreateUtils.createNewScenario(
                    ch -> converter.convert(ch, normalized, attachMapping, sharedStepsMapping),
                    normalized.getRoot().getChildren(),
                    newTcId,
                    getRetrofit().create(TestCaseService.class),
                    getRetrofit().create(TestCaseScenarioService.class)
            );
        } catch (Exception e) {
            getLogger().error("Cannot migrate new scenario", e);
        }
    }

    private Map<Long, Long> migrateSharedSteps(final ScenarioNormalized scenario) {
        if (MapUtils.isEmpty(scenario.getSharedSteps())) {
            return Map.of();
        }
        // Maps source shared-step id to destination id and drops steps that could not be found or
        // created. A step that throws ends the whole stream.
        return scenario.getSharedSteps().values().stream()
                .map(ss -> Pair.of(ss.getId(), migrateSharedStep(ss, scenario)))
                .filter(p -> p.getRight() != null)
                .collect(Collectors.toMap(Pair::getLeft, Pair::getRight));
    }

    private Long migrateSharedStep(final ScenarioNormalizedStep ss, final ScenarioNormalized scenario) {
        try {
            // Found or created by source id string and body text; the body also serves as the
            // shared step's name.
            SharedStep sharedStep = MigrationUtils.findOrCreateSharedStep(getSharedStepService(),
                    getConfig().getAllureConfig(), ss.getId().toString(), ss.getBody());
            if (sharedStep == null) {
                getLogger().warn("Cannot find/create Shared step for step %s", ss.getBody());
                return null;
            }
            // A shared step with children gets its own scenario built from the normalized tree.
            // The converter gets clients for both the source and the destination shared-step
            // scenario services.
            if (CollectionUtils.isNotEmpty(ss.getChildren())) {
                final TestOpsSharedStepConverter converter = new TestOpsSharedStepConverter(
                        sharedStep,
                        getTestOpsServices().create(SharedStepScenarioService.class),
                        getRetrofit().create(SharedStepScenarioService.class),
                        getLogger()
                );
                ScenarioCreateUtils.createSharedStepScenarioFromNormalized(steps -> converter.convert(steps, scenario),
                        ss.getChildren(), sharedStep, getSharedStepScenarioService());
            }
            return sharedStep.getId();
        } catch (Exception e) {
            // Logs and then rethrows, so the failure propagates through migrateSharedSteps instead
            // of returning null.
            getLogger().error(String.format("Cannot migrate scenario for shared step. %d", ss.getId()), e);
            throw new MigrationException("Cannot migrate scenario for shared step", e);
        }
    }

    private void migrateOldScenario(final Scenario scenario, final Long newTcId, final Map<Long, Long> attachMapping) {
        try {
            TestOpsScenarioConverter converter = new TestOpsScenarioConverter();
            ScenarioCreateUtils.createNewScenario(s -> converter.convert(s, attachMapping),
                    scenario, newTcId, getRetrofit().create(TestCaseService.class),
                    getRetrofit().create(TestCaseScenarioService.class));
        } catch (Exception e) {
            getLogger().error(CANNOT_MIGRATE_A_SCENARIO, e);
        }
    }

    /**
     * Issue names from the source become the keys added to the destination case under the issue
     * tracker id from the Allure settings.
     */
    private void migrateIssues(final ServerApi sourceServerApi, final TestCase oldTc, final TestCase newTc) {
        try {
            List<String> issueKeys = RetrofitUtils.doCall(sourceServerApi.getTestCaseIssues(oldTc.getId())).stream()
                    .map(Issue::getName)
                    .toList();

            if (CollectionUtils.isEmpty(issueKeys)) {
                return;
            }
            MigrationUtils.addIssues(getRetrofit(),
                    getConfig().getAllureConfig().getIssueTrackerId(), getLogger(), issueKeys, newTc);
        } catch (Exception e) {
            getLogger().error(CANNOT_MIGRATE_ISSUES, e);
        }
    }

    private void migrateRelations(final ServerApi sourceServerApi, final TestCase oldTc, final TestCase newTc) {
        try {
            final List<TestCaseRelation> sourceRelations = new ArrayList<>();
            // The old relation format is converted by enum constant name; a name missing from the
            // new TestCaseRelationType makes valueOf throw, which skips all relations of this
            // case.
            if (getConfig().getTestopsConfig().isOldTestCaseRelation()) {
                final List<io.qameta.to.tom.testops.dto.old.TestCaseRelation> relations =
                        RetrofitUtils.doCall(sourceServerApi.getOldTestCaseRelations(oldTc.getId()));
                relations.forEach(
                        relation -> sourceRelations.add(
                                new TestCaseRelation()
                                        .setId(relation.getId())
                                        .setTarget(relation.getTarget())
                                        .setType(TestCaseRelationType.valueOf(relation.getType().name()))
                        )
                );
            } else {
                sourceRelations.addAll(RetrofitUtils.doCall(sourceServerApi.getTestCaseRelations(oldTc.getId())));
            }

            final List<TestCaseRelation> destinationRelations = new ArrayList<>();
            for (final TestCaseRelation sourceRelation : sourceRelations) {
                // Each target is resolved in the destination by its source id. Targets not yet
                // migrated return null and are dropped, so a relation to a case later in the
                // migration order is lost on a first run.
                var relatedTestCase = MigrationUtils.findTestCase(getTestCaseService(),
                        getConfig().getAllureConfig(), sourceRelation.getTarget().getId().toString());
                if (relatedTestCase != null) {
                    destinationRelations.add(
                            new TestCaseRelation()
                                    .setTarget(relatedTestCase)
                                    .setType(sourceRelation.getType())
                    );
                }
            }
            // Only the resolved relations are created, in one call, carrying their source relation
            // types.
            if (CollectionUtils.isNotEmpty(destinationRelations)) {
                MigrationUtils.createTestCaseRelatesTo(getTestCaseService(), newTc.getId(), destinationRelations);
            }
        } catch (Exception e) {
            getLogger().error(CANNOT_MIGRATE_RELATIONS, e);
        }
    }

    private void migrateMembers(final ServerApi sourceServerApi, final TestCase oldTc, final TestCase newTc) {
        try {
            final List<Member> oldMembers = RetrofitUtils.doCall(sourceServerApi.getTestCaseMembers(oldTc.getId()));
            if (CollectionUtils.isEmpty(oldMembers)) {
                return;
            }

            final ServerApi destinationServerApi = getRetrofit().create(ServerApi.class);

            // Roles are matched by name across instances. Two destination roles with the same name
            // make toMap throw and are logged as a member failure. A source role name missing in
            // the destination leaves that member's role id null.
            final List<Role> roles = RetrofitUtils.doCall(destinationServerApi.getRoles());
            final Map<String, Long> nameToIdRolesMap = roles.stream()
                    .collect(Collectors.toMap(Role::getName, Role::getId));
            final List<Member> newMembers = oldMembers.stream()
                    .map(oldMember -> new Member()
                            .setName(oldMember.getName())
                            .setRole(
                                    new Role()
                                            .setName(oldMember.getRole().getName())
                                            .setId(nameToIdRolesMap.get(oldMember.getRole().getName())))
                    ).toList();

            RetrofitUtils.doCall(destinationServerApi.setTestCaseMembers(newTc.getId(), newMembers));
        } catch (Exception e) {
            getLogger().error(CANNOT_MIGRATE_MEMBERS, e);
        }
    }

    private void migrateWorkflowAndStatus(final TestCase sourceTc, final TestCase destinationTc) {
        // The source status and workflow id are applied first as a baseline; the mapping and
        // lookup below override them only when a match is found.
        setWorkflowAndStatus(sourceTc.getStatus(), sourceTc.getWorkflowId(), destinationTc);
        if (getConfig().getTestopsConfig() == null) {
            return;
        }

        // The workflows map goes from source workflow name to destination name; a missing source
        // workflow, a blank name or an unmapped name keeps the baseline.
        if (MapUtils.isNotEmpty(getConfig().getTestopsConfig().getWorkflows())) {
            String oldWorkflowName = sourceTc.getWorkflow() == null ? null : sourceTc.getWorkflow().getName();
            if (StringUtils.isNotBlank(oldWorkflowName)) {
                String newWorkflowName = getConfig().getTestopsConfig().getWorkflows().get(oldWorkflowName);
                if (StringUtils.isNotBlank(newWorkflowName)) {
                    Workflow newWorkflow = findWorkflowByName(newWorkflowName);
                    if (newWorkflow != null) {
                        destinationTc.setWorkflow(newWorkflow);
                        destinationTc.setWorkflowId(newWorkflow.getId());
                    }
                }
            }
        }

        // Status is matched by the same name in the destination, with no mapping table, and only a
        // found status replaces the baseline.
        if (sourceTc.getStatus() != null && StringUtils.isNotBlank(sourceTc.getStatus().getName())) {
            String statusName = sourceTc.getStatus().getName();
            MigrationUtils.findStatus(getRetrofit(), getLogger(), statusName).ifPresent(st -> {
                destinationTc.setStatus(st);
                destinationTc.setStatusId(st.getId());
            });
        }

    }

    private Workflow findWorkflowByName(String workflowName) {
        try {
            StatusService statusService = getRetrofit().create(StatusService.class);
            // Reads only page 0 with 200 entries, so a workflow past the first 200 is not found.
            // Names are compared exactly, with case sensitivity.
            Page<Workflow> workflowsPage = RetrofitUtils.doCall(statusService.getWorkflows(0, 200));
            if (workflowsPage == null || !CollectionUtils.isNotEmpty(workflowsPage.getContent())) {
                return null;
            }
            return workflowsPage.getContent().stream()
                    .filter(wf -> workflowName.equals(wf.getName()))
                    .findFirst()
                    .orElse(null);
        } catch (Exception e) {
            // Errors give null, which leaves the case's earlier workflow in place.
            getLogger().error(String.format("Cannot find workflow with name %s", workflowName), e);
            return null;
        }
    }

    /**
     * Builds a new source-instance client on each call, authorised with the TestOps token. The
     * connect, write and read timeouts are taken in minutes from the Allure settings.
     */
    private Retrofit getTestOpsServices() {
        final RetrofitBuilder retrofitBuilder = new RetrofitBuilder()
                .withEndpoint(getConfig().getTestopsConfig().getEndpoint())
                .withAuthInterceptor(new ApiTokenAuthenticator(
                        getConfig().getTestopsConfig().getToken()
                ))
                .withSslTrustAll(getConfig().getTestopsConfig().getSslTrustAll())
                .withConnectTimeout(
                        Duration.ofMinutes(getConfig().getAllureConfig().getConnectTimeoutInMin())
                )
                .withWriteTimeout(
                        Duration.ofMinutes(getConfig().getAllureConfig().getWriteTimeoutInMin())
                )
                .withReadTimeout(
                        Duration.ofMinutes(getConfig().getAllureConfig().getReadTimeoutInMin())
                );

        if (getConfig().getTestopsConfig().isRequestLog()) {
            retrofitBuilder.withLogger();
        }

        if (getConfig().getTestopsConfig().isRequestBodyLog()) {
            retrofitBuilder.withBodyLogger();
        }

        // A retry count above zero adds the retry interceptor with that count and a 1000 ms value
        // (one second as milliseconds).
        if (getConfig().getTestopsConfig().getRetryCount() > 0) {
            retrofitBuilder.withInterceptors(
                    new TestOpsRetryInterceptor(
                            getConfig().getTestopsConfig().getRetryCount(),
                            TimeUnit.SECONDS.toMillis(1)
                    )
            );
        }

        return retrofitBuilder.built();
    }

    @Override
    public void migrate() {
        try {
            final TestCaseService testCaseService = getTestOpsServices().create(TestCaseService.class);
            List<TestCase> testCases;
            getLogger().info("Migrate only manual TestCases");
            // Selection order: a non-blank RQL query wins, then an explicit list of case ids, and
            // otherwise every case in the configured project.
            if (StringUtils.isNotBlank(getConfig().getTestopsConfig().getRqlFetchQuery())) {
                testCases = MigrationUtils.findAllInProject(
                        testCaseService,
                        getConfig().getTestopsConfig().getProjectId(),
                        getConfig().getTestopsConfig().getRqlFetchQuery()
                );
            } else if (CollectionUtils.isNotEmpty(getConfig().getTestopsConfig().getTestCaseIds())) {
                testCases = MigrationUtils.findAllInProject(
                    testCaseService,
                    getConfig().getTestopsConfig().getTestCaseIds(),
                    getConfig().getTestopsConfig().getProjectId()
                ).stream().toList();
            } else {
                testCases = MigrationUtils.findAllInProject(
                    testCaseService,
                    getConfig().getTestopsConfig().getProjectId()
                ).stream().toList();
            }

            // An empty list only logs a warning; the count of zero is still logged and the loop
            // below does nothing.
            if (CollectionUtils.isEmpty(testCases)) {
                getLogger().warn(NO_CASES_TO_MIGRATE);
            }

            getLogger().info(Constants.TEST_CASES_TO_MIGRATE, testCases.size());
            // Cases are migrated one at a time in list order, and that order decides which
            // relation targets already exist when relations are copied.
            testCases.forEach(this::create);
        } catch (Exception ex) {
            // Only failures while selecting cases reach here, because create catches its own
            // errors.
            getLogger().error("Cannot get testcases for migration.", ex);
        }
    }
}
