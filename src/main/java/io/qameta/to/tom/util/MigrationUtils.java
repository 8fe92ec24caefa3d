/*
 * Static helpers that read and write test cases and their attributes on the target server through
 * Retrofit service interfaces, each request going through RetrofitUtils.doCall or doCallVoid. A
 * migrated case is found again by the tag migrationTag builds from a prefix and its source id, so
 * a later run reuses it instead of adding a second one. Lookups read one page of up to 100 items,
 * one dictionary page of up to 1000 entries, or every page via getAllPages. addCustomFieldsValues,
 * addIssues and createTestCaseRelatesTo read the current list, merge the new entries into it and
 * send the whole list back; no state is kept between calls.
 */
package io.qameta.to.tom.util;

import io.qameta.to.tom.common.Constants;
import io.qameta.to.tom.common.MigrationLogger;
import io.qameta.to.tom.common.configuration.AllureConfig;
import io.qameta.to.tom.common.dto.CustomFieldsMapping;
import io.qameta.to.tom.common.dto.TestCaseMigration;
import io.qameta.to.tom.common.exception.MigrationConnectionException;
import io.qameta.to.tom.common.exception.MigrationException;
import io.qameta.to.tom.common.formatter.Formatter;
import io.qameta.to.tom.retrofit.RetrofitUtils;
import io.qameta.to.tom.testops.dto.Comment;
import io.qameta.to.tom.testops.dto.CustomField;
import io.qameta.to.tom.testops.dto.CustomFieldValue;
import io.qameta.to.tom.testops.dto.ExternalLink;
import io.qameta.to.tom.testops.dto.Issue;
import io.qameta.to.tom.testops.dto.Layer;
import io.qameta.to.tom.testops.dto.ListSelection;
import io.qameta.to.tom.testops.dto.Member;
import io.qameta.to.tom.testops.dto.Page;
import io.qameta.to.tom.testops.dto.Role;
import io.qameta.to.tom.testops.dto.SharedStep;
import io.qameta.to.tom.testops.dto.Status;
import io.qameta.to.tom.testops.dto.TestCase;
import io.qameta.to.tom.testops.dto.TestCaseExample;
import io.qameta.to.tom.testops.dto.TestCaseRelation;
import io.qameta.to.tom.testops.dto.TestTag;
import io.qameta.to.tom.testops.dto.Workflow;
import io.qameta.to.tom.testops.services.CommentService;
import io.qameta.to.tom.testops.services.CustomFieldService;
import io.qameta.to.tom.testops.services.ServerApi;
import io.qameta.to.tom.testops.services.SharedStepService;
import io.qameta.to.tom.testops.services.StatusService;
import io.qameta.to.tom.testops.services.TestCaseExampleService;
import io.qameta.to.tom.testops.services.TestCaseService;
import io.qameta.to.tom.testops.services.TestLayerService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.IntFunction;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.ListUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;

public final class MigrationUtils {

    /**
     * Page size for paged reads and for the single-page searches of shared steps and custom field
     * suggestions.
     */
    private static final int PAGE_SIZE = 100;
    /**
     * Statuses and layers are read as one page of this size, so entries past the first 1000 are
     * never matched.
     */
    private static final int DICTIONARY_SIZE = 1000;
    /**
     * Compared ignoring case with role names when addOwner picks the owner's role.
     */
    private static final String OWNER_ROLE = "Owner";

    private MigrationUtils() {
        throw new IllegalStateException("Do not instance");
    }

    /**
     * Builds the tag that findOrCreateTestCase puts on new cases and findTestCase searches for, so
     * both must use the same prefix for a rerun to find earlier cases.
     */
    public static String migrationTag(final String prefix, final String sourceId) {
        return prefix + Constants.DASH + sourceId;
    }

    public static TestCase findTestCase(final TestCaseService service, final AllureConfig config, final String sourceId) {
        // The query asks for page 0 with size 1, so when several cases carry the tag only the
        // first returned is used, and no match gives null.
        final String rql = String.format("tag = \"%s\"", migrationTag(config.getMigrationTagPrefix(), sourceId));
        return RetrofitUtils.doCall(service.findByRql(config.getProjectId(), rql, 0, 1))
                .getContent().stream().findFirst().orElse(null);
    }

    /**
     * An existing tagged case is returned as it is, without renaming; otherwise a case is created
     * with the given name and the migration tag as its only tag.
     */
    public static TestCase findOrCreateTestCase(final TestCaseService service, final AllureConfig config,
                                                final String sourceId, final String name) {
        final TestCase found = findTestCase(service, config, sourceId);
        if (found != null) {
            return found;
        }
        return RetrofitUtils.doCall(service.create(new TestCase().setProjectId(config.getProjectId()).setName(name)
                .setTags(List.of(new TestTag().setName(migrationTag(config.getMigrationTagPrefix(), sourceId))))));
    }

    /**
     * Reuses the case with this id when the server has it, and creates a new untagged case when
     * the id is null or the lookup answers 404.
     */
    public static TestCase findByIdOrCreate(final TestCaseService service, final AllureConfig config,
                                            final Long id, final String name) {
        if (id != null) {
            final Call<TestCase> call = service.findById(id);
            try {
                final Response<TestCase> response = call.execute();
                // Only 404 counts as absent; any other failing code, or a success with no body,
                // throws instead of falling through to create.
                if (response.code() != 404) {
                    if (response.isSuccessful() && response.body() != null) {
                        return response.body();
                    }
                    throw new MigrationConnectionException(RetrofitUtils.retrofitError(response));
                }
            } catch (IOException e) {
                // I/O failures of the call are wrapped with the request in the message.
                throw new MigrationConnectionException("exception during " + call.request(), e);
            }
        }
        return RetrofitUtils.doCall(service.create(new TestCase().setProjectId(config.getProjectId()).setName(name)));
    }

    /**
     * Every page of the RQL query, with automated cases dropped.
     */
    public static List<TestCase> findAllInProject(final TestCaseService service, final Long projectId,
                                                  final String rql) {
        return manualOnly(getAllPages(page -> service.findByRql(projectId, rql, page, PAGE_SIZE)));
    }

    /**
     * Fetches each id in its own request, keeps input order, and drops cases from another project
     * without notice.
     */
    public static List<TestCase> findAllInProject(final TestCaseService service, final List<Long> testCaseIds,
                                                  final Long projectId) {
        return manualOnly(testCaseIds.stream()
                .map(id -> RetrofitUtils.doCall(service.findById(id)))
                .filter(tc -> Objects.equals(projectId, tc.getProjectId()))
                .toList());
    }

    /**
     * Every case of the project over all pages, manual ones only.
     */
    public static List<TestCase> findAllInProject(final TestCaseService service, final Long projectId) {
        return manualOnly(getAllPages(page -> service.findAll(projectId, page, PAGE_SIZE)));
    }

    /**
     * A blank name gives null without a request. Otherwise only the first page of up to 100
     * results is searched for an exact, case-sensitive name match, and a shared step with that
     * name is created in the project when none matches.
     */
    public static SharedStep findOrCreateSharedStep(final SharedStepService service, final AllureConfig config,
                                                    final String sourceId, final String name) {
        if (StringUtils.isBlank(name)) {
            return null;
        }
        return RetrofitUtils.doCall(service.findAll(config.getProjectId(), name, false, 0, PAGE_SIZE))
                .getContent().stream()
                .filter(s -> name.equals(s.getName()))
                .findFirst()
                .orElseGet(() -> RetrofitUtils.doCall(
                        service.create(new SharedStep().setProjectId(config.getProjectId()).setName(name))));
    }

    public static Optional<Status> findStatus(final Retrofit retrofit, final MigrationLogger logger,
                                              final String name) {
        // Names match ignoring case, and the first match in list order wins.
        final Optional<Status> status = RetrofitUtils.doCall(
                        retrofit.create(StatusService.class).find(0, DICTIONARY_SIZE))
                .getContent().stream()
                .filter(s -> StringUtils.equalsIgnoreCase(name, s.getName()))
                .findFirst();
        // A missing status is only logged; the caller gets an empty Optional and decides what to
        // do.
        if (status.isEmpty()) {
            logger.warn("Status %s is not found", name);
        }
        return status;
    }

    public static Optional<Workflow> findWorkflow(final Retrofit retrofit, final MigrationLogger logger,
                                                  final Long workflowId) {
        // A null id gives empty without any request.
        if (workflowId == null) {
            return Optional.empty();
        }
        try {
            return Optional.of(RetrofitUtils.doCall(retrofit.create(StatusService.class).getWorkflow(workflowId)));
        } catch (MigrationConnectionException e) {
            logger.warn("Workflow %d is not found: %s", workflowId, e.getMessage());
            return Optional.empty();
        }
    }

    public static Optional<Layer> getLayer(final Retrofit retrofit, final MigrationLogger logger,
                                           final String layerName) {
        // A blank name gives empty; any other name yields a layer, found ignoring case or created
        // with the name as given.
        if (StringUtils.isBlank(layerName)) {
            return Optional.empty();
        }
        final TestLayerService service = retrofit.create(TestLayerService.class);
        final Optional<Layer> layer = RetrofitUtils.doCall(service.find(0, DICTIONARY_SIZE)).getContent().stream()
                .filter(l -> StringUtils.equalsIgnoreCase(layerName, l.getName()))
                .findFirst();
        if (layer.isPresent()) {
            return layer;
        }
        logger.debug("Creating test layer %s", layerName);
        return Optional.of(RetrofitUtils.doCall(service.create(new Layer().setName(layerName))));
    }

    /**
     * Looks the field up through suggestions only and throws MigrationException when no exact
     * match is on the first page; it never creates the field.
     */
    public static CustomField getCf(final String name, final Retrofit retrofit) {
        return suggestCf(retrofit.create(CustomFieldService.class), name)
                .orElseThrow(() -> new MigrationException(String.format("Custom field %s is not found", name)));
    }

    /**
     * Builds values for every custom field of the migration and sends only those, without first
     * reading the case's current values as addCustomFieldsValues does. Nothing is sent when the
     * map is null or empty or when no value survives.
     */
    public static void createCustomFieldsValues(final AllureConfig config, final Retrofit retrofit,
                                                final MigrationLogger logger, final TestCaseMigration tcm,
                                                final TestCase testCase) {
        if (MapUtils.isEmpty(tcm.getCustomFields())) {
            return;
        }
        final List<CustomFieldValue> values = toCustomFieldValues(config, retrofit, logger, tcm, name -> true);
        if (CollectionUtils.isNotEmpty(values)) {
            RetrofitUtils.doCallVoid(retrofit.create(TestCaseService.class).setCustomFields(testCase.getId(), values));
        }
    }

    /**
     * Fills only fields the case has no value for yet. Example: with current Priority=High and
     * migration Priority=[Low], Component=[UI], Priority is skipped and the list sent is
     * Priority=High plus Component=UI.
     */
    public static void addCustomFieldsValues(final AllureConfig config, final Retrofit retrofit,
                                             final MigrationLogger logger, final TestCaseMigration tcm,
                                             final TestCase testCase) {
        if (MapUtils.isEmpty(tcm.getCustomFields())) {
            return;
        }
        final TestCaseService service = retrofit.create(TestCaseService.class);
        final List<CustomFieldValue> existing = new ArrayList<>(
                RetrofitUtils.doCall(service.getCustomFields(testCase.getId())));
        // A field is skipped as a whole once it has any value; values are not merged one by one.
        final Set<String> filled = existing.stream().map(v -> v.getCustomField().getName()).collect(Collectors.toSet());
        final List<CustomFieldValue> values = toCustomFieldValues(config, retrofit, logger, tcm,
                name -> !filled.contains(name));
        if (CollectionUtils.isNotEmpty(values)) {
            // Existing values come first and new ones are appended, so nothing already set is left
            // out of the list sent.
            existing.addAll(values);
            RetrofitUtils.doCallVoid(service.setCustomFields(testCase.getId(), existing));
        }
    }

    /**
     * Formats names for indexes 1 through count with Constants.FOLDER_FORMAT, prefix first and
     * index second; a count of 0 or less gives an empty list.
     */
    public static List<String> getCfFoldersNames(final int count, final String prefix) {
        return IntStream.rangeClosed(1, count)
                .mapToObj(i -> String.format(Constants.FOLDER_FORMAT, prefix, i))
                .toList();
    }

    /**
     * Translates a raw id into value text for fieldKey through the first mapping with that name; a
     * null rawId gives empty.
     */
    public static Optional<String> getCustomFieldValue(final String fieldKey, final Integer rawId,
                                                       final List<CustomFieldsMapping> mapping,
                                                       final boolean requiredCfMapping,
                                                       final MigrationLogger logger) {
        if (rawId == null) {
            return Optional.empty();
        }
        final Optional<String> mapped = ListUtils.emptyIfNull(mapping).stream()
                .filter(m -> fieldKey.equals(m.getName()))
                .findFirst()
                .map(CustomFieldsMapping::getValues)
                .map(values -> values.get(rawId));
        // Example: rawId 3 with a mapped value for 3 gives that value; without one,
        // requiredCfMapping false gives "3", and true logs at debug and gives empty.
        if (mapped.isPresent() || !requiredCfMapping) {
            return mapped.or(() -> Optional.of(String.valueOf(rawId)));
        }
        logger.debug("There is no mapping for field %s value %d", fieldKey, rawId);
        return Optional.empty();
    }

    public static void addIssues(final Retrofit retrofit, final AllureConfig config, final MigrationLogger logger,
                                 final String separator, final TestCaseMigration tcm, final TestCase testCase) {
        // Needs both an issue tracker id in the config and non-blank refs.
        if (config.getIssueTrackerId() == null || StringUtils.isBlank(tcm.getRefs())) {
            return;
        }
        // The separator is quoted, so "|" or "." split literally; "A-1, A-2" split on "," gives
        // "A-1" and " A-2", which the next method trims.
        addIssues(retrofit, config.getIssueTrackerId(), logger,
                Arrays.asList(tcm.getRefs().split(Pattern.quote(separator))), testCase);
    }

    /**
     * Reads the case's current issues, appends each trimmed, non-empty, distinct key not already
     * in that list as an issue of this integration, and sends the whole list back even when
     * nothing was added.
     */
    public static void addIssues(final Retrofit retrofit, final Long integrationId, final MigrationLogger logger,
                                 final List<String> issueKeys, final TestCase testCase) {
        if (integrationId == null || CollectionUtils.isEmpty(issueKeys)) {
            return;
        }
        final ServerApi serverApi = retrofit.create(ServerApi.class);
        final List<Issue> issues = new ArrayList<>(RetrofitUtils.doCall(serverApi.getTestCaseIssues(testCase.getId())));
        issueKeys.stream().map(StringUtils::trimToNull).filter(Objects::nonNull).distinct()
                .map(key -> new Issue().setName(key).setIntegrationId(integrationId))
                .filter(issue -> !issues.contains(issue))
                .forEach(issues::add);
        logger.debug("Set issues %s to test case %d", issues, testCase.getId());
        RetrofitUtils.doCall(serverApi.setTestCaseIssues(testCase.getId(), issues));
    }

    public static void addOwner(final Retrofit retrofit, final AllureConfig config, final MigrationLogger logger,
                                final TestCaseMigration tcm, final TestCase testCase) {
        if (tcm.getOwner() == null || StringUtils.isBlank(tcm.getOwner().getUsername())) {
            return;
        }
        // Unless usernames may be emails, everything from the first "@" is cut: "name@host"
        // becomes "name", and a name with no "@" stays whole.
        final String username = config.isAllowedUsernameAsEmail()
                ? tcm.getOwner().getUsername()
                : StringUtils.substringBefore(tcm.getOwner().getUsername(), "@");
        final ServerApi serverApi = retrofit.create(ServerApi.class);
        final Optional<Role> role = RetrofitUtils.doCall(serverApi.getRoles()).stream()
                .filter(r -> OWNER_ROLE.equalsIgnoreCase(r.getName()))
                .findFirst();
        // Without a role named Owner nothing is set and a warning is logged.
        if (role.isEmpty()) {
            logger.warn("Role %s is not found, owner %s is not set", OWNER_ROLE, username);
            return;
        }
        final Member owner = new Member().setName(username).setRole(role.get());
        // With createOwner on, a member is created first when no existing member has exactly this
        // name.
        if (config.isCreateOwner() && RetrofitUtils.doCall(serverApi.getMembers(null)).stream()
                .noneMatch(m -> username.equals(m.getName()))) {
            RetrofitUtils.doCall(serverApi.createMember(owner));
        }
        // The case's members are set to a list holding only this owner.
        RetrofitUtils.doCall(serverApi.setTestCaseMembers(testCase.getId(), List.of(owner)));
    }

    public static void removeComments(final Retrofit retrofit, final Long testCaseId) {
        final CommentService service = retrofit.create(CommentService.class);
        // All pages are collected before the first delete, so deleting cannot shift pages that are
        // still being read.
        getAllPages(page -> service.findComments(testCaseId, page, PAGE_SIZE))
                .forEach(comment -> RetrofitUtils.doCallVoid(service.deleteComment(comment.getId())));
    }

    public static void addComments(final Retrofit retrofit, final Long testCaseId, final List<String> comments) {
        // Sends the comments unchanged through an identity formatter.
        addComments(retrofit, testCaseId, comments, text -> text);
    }

    public static void addComments(final Retrofit retrofit, final Long testCaseId, final List<String> comments,
                                   final Formatter formatter) {
        final CommentService service = retrofit.create(CommentService.class);
        // One request per comment in list order; texts that are blank after formatting are not
        // sent.
        comments.stream()
                .map(formatter::format)
                .filter(StringUtils::isNotBlank)
                .forEach(text -> RetrofitUtils.doCall(
                        service.addComment(new Comment().setTestCaseId(testCaseId).setBody(text))));
    }

    public static void createTestCaseRelatesTo(final TestCaseService service, final Long testCaseId,
                                               final List<TestCaseRelation> relations) {
        // Existing relations are kept, and a new one is appended only when no relation has the
        // same type and target id. Each accepted relation joins all before the next is checked, so
        // duplicates inside relations are dropped too; the whole list is then sent.
        final List<TestCaseRelation> all = new ArrayList<>(RetrofitUtils.doCall(service.getRelations(testCaseId)));
        relations.stream()
                .filter(r -> all.stream().noneMatch(e -> e.getType() == r.getType()
                        && Objects.equals(e.getTarget().getId(), r.getTarget().getId())))
                .forEach(all::add);
        RetrofitUtils.doCall(service.setRelations(testCaseId, all));
    }

    public static ExternalLink convertSelfLink(final TestCaseMigration tcm) {
        // No url gives null; otherwise the link is named with the source id.
        if (StringUtils.isBlank(tcm.getUrl())) {
            return null;
        }
        return new ExternalLink().setName(tcm.getId()).setUrl(tcm.getUrl());
    }

    public static void setExamples(final Retrofit retrofit, final MigrationLogger logger,
                                   final TestCaseMigration tcm, final TestCase testCase) {
        if (CollectionUtils.isEmpty(tcm.getExamples())) {
            return;
        }
        // Each example row becomes a list of name/value pairs from its entries' keys and values,
        // keeping row and column order; all rows go in one request.
        final List<List<TestCaseExample.ParameterValueDto>> examples = tcm.getExamples().stream()
                .map(row -> row.stream()
                        .map(p -> new TestCaseExample.ParameterValueDto().setName(p.getKey()).setValue(p.getValue()))
                        .toList())
                .toList();
        logger.debug("Set %d examples to test case %d", examples.size(), testCase.getId());
        RetrofitUtils.doCall(retrofit.create(TestCaseExampleService.class).setExamples(testCase.getId(), examples));
    }

    /**
     * Builds one value for each distinct non-blank string of every included field, looking up or
     * creating the field first.
     */
    private static List<CustomFieldValue> toCustomFieldValues(final AllureConfig config, final Retrofit retrofit,
                                                              final MigrationLogger logger,
                                                              final TestCaseMigration tcm,
                                                              final Predicate<String> include) {
        final CustomFieldService service = retrofit.create(CustomFieldService.class);
        final List<CustomFieldValue> values = new ArrayList<>();
        for (final Map.Entry<String, List<String>> entry : tcm.getCustomFields().entrySet()) {
            // Excluded fields, and fields with a null or empty value list, are skipped before any
            // lookup request.
            if (!include.test(entry.getKey()) || CollectionUtils.isEmpty(entry.getValue())) {
                continue;
            }
            try {
                final CustomField cf = findOrCreateCf(config, service, entry.getKey());
                entry.getValue().stream().filter(StringUtils::isNotBlank).distinct()
                        .map(value -> new CustomFieldValue().setCustomField(cf).setName(value))
                        .forEach(values::add);
            } catch (Exception e) {
                logger.error(String.format("Cannot set custom field %s", entry.getKey()), e);
            }
        }
        return values;
    }

    private static CustomField findOrCreateCf(final AllureConfig config, final CustomFieldService service,
                                              final String name) {
        // With the old API the project's own field list is searched by exact name, and a missing
        // field is created bound to the project id.
        if (!config.isNewCfApi()) {
            return RetrofitUtils.doCall(service.findAll(config.getProjectId())).stream()
                    .filter(cf -> name.equals(cf.getName()))
                    .findFirst()
                    .orElseGet(() -> RetrofitUtils.doCall(
                            service.createOld(new CustomField().setName(name).setProjectId(config.getProjectId()))));
        }
        // With the new API the field is found through suggestions, or else created globally and
        // then attached to the project.
        return suggestCf(service, name).orElseGet(() -> {
            final CustomField cf = RetrofitUtils.doCall(service.create(new CustomField().setName(name)));
            // A non-inverted selection of this single id adds just the new field to the project.
            RetrofitUtils.doCallVoid(service.addToProject(config.getProjectId(),
                    new ListSelection().setInverted(false).setIds(Set.of(cf.getId()))));
            return cf;
        });
    }

    private static Optional<CustomField> suggestCf(final CustomFieldService service, final String name) {
        // Only the first 100 suggestions are checked, and the name must match exactly, case
        // included.
        return RetrofitUtils.doCall(service.suggest(name, 0, PAGE_SIZE)).getContent().stream()
                .filter(cf -> name.equals(cf.getName()))
                .findFirst();
    }

    /**
     * Requests pages in order until the server reports the last one, gathering their content into
     * one list.
     */
    private static <T> List<T> getAllPages(final IntFunction<Call<Page<T>>> request) {
        final List<T> result = new ArrayList<>();
        // The start number -1 makes the first request ask for page 0.
        Page<T> current = new Page<T>().setNumber(-1);
        do {
            current = RetrofitUtils.doCall(request.apply(current.getNumber() + 1));
            result.addAll(current.getContent());
        } while (current.getNumber() + 1 < current.getTotalPages());
        return result;
    }

    private static List<TestCase> manualOnly(final List<TestCase> testCases) {
        // Keeps cases whose automated flag is false or null.
        return testCases.stream().filter(tc -> !Boolean.TRUE.equals(tc.getAutomated())).toList();
    }
}
