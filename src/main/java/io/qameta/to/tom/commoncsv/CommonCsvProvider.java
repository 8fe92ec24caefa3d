/*
 * Imports test cases from a delimited text file into the destination server. migrate reads every
 * row as a header-keyed map using Jackson's CSV reader, turns each row into a TestCaseMigration
 * through CsvToTestCaseMapper, and drops rows that have no name. create then finds or creates each
 * case, overwrites its fields, saves it, and afterwards attaches custom fields, members and a step
 * scenario through separate calls keyed by the case id. Every mapping (columns, issues, roles,
 * custom fields, layers) comes from the inherited configuration. A failure in one case is logged
 * and migration moves on to the next.
 */
package io.qameta.to.tom.commoncsv;

import com.fasterxml.jackson.databind.MappingIterator;
import com.fasterxml.jackson.dataformat.csv.CsvMapper;
import com.fasterxml.jackson.dataformat.csv.CsvSchema;

import io.qameta.to.tom.common.AbstractMigrationProvider;
import io.qameta.to.tom.common.Constants;
import io.qameta.to.tom.common.MigrationLogger;
import io.qameta.to.tom.common.configuration.MigrationConfig;
import io.qameta.to.tom.common.dto.TestCaseMigration;
import io.qameta.to.tom.common.validate.FilesValidator;
import io.qameta.to.tom.common.validate.Validator;
import io.qameta.to.tom.retrofit.RetrofitUtils;
import io.qameta.to.tom.testops.dto.CustomField;
import io.qameta.to.tom.testops.dto.CustomFieldValue;
import io.qameta.to.tom.testops.dto.Member;
import io.qameta.to.tom.testops.dto.Role;
import io.qameta.to.tom.testops.dto.TestCase;
import io.qameta.to.tom.testops.dto.TestTag;
import io.qameta.to.tom.testops.services.ServerApi;
import io.qameta.to.tom.testops.services.TestCaseScenarioService;
import io.qameta.to.tom.testops.services.TestCaseService;
import io.qameta.to.tom.util.MigrationUtils;
import io.qameta.to.tom.util.ScenarioCreateUtils;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

public class CommonCsvProvider extends AbstractMigrationProvider {

    public CommonCsvProvider(final MigrationConfig config, final MigrationLogger logger) {
        super(config, logger);
    }

    @Override
    protected List<Validator> getValidators() {
        return Collections.singletonList(new FilesValidator());
    }

    @Override
    public void migrate() {
        getLogger().debug("Starting CSV migration");
        // getTestCasesFromCsv returns an empty list both when the file cannot be read and when no
        // field mapping is configured, so both cases end here with a warning instead of an
        // exception.
        List<TestCaseMigration> testCases = getTestCasesFromCsv();
        if (CollectionUtils.isEmpty(testCases)) {
            getLogger().warn("There are no cases to migrate.");
            return;
        }
        getLogger().info(Constants.TEST_CASES_TO_MIGRATE, testCases.size());
        // create catches its own exceptions, so one bad row never stops the remaining rows.
        testCases.forEach(this::create);
    }

    private List<TestCaseMigration> getTestCasesFromCsv() {
        Path path = Paths.get(getConfig().getFilesConfig().getPath());
        getLogger().info(String.format("Processing CSV file: %s", path.getFileName()));

        // An unreadable file yields an empty list rather than an exception.
        List<Map<String, String>> csvRows = readCsvAsMap(path);
        getLogger().info("Found %d rows in CSV file", csvRows.size());

        CommonCsvConfig csvConfig = getConfig().getCommonCsvConfig();
        Map<String, String> fieldMapping = csvConfig.getFieldMapping();
        // This check runs after reading, so a missing mapping still reads the whole file but
        // produces no cases.
        if (fieldMapping == null || fieldMapping.isEmpty()) {
            getLogger().error("Field mapping is not configured");
            return List.of();
        }
        List<TestCaseMigration> testCases = new ArrayList<>();
        for (Map<String, String> csvRow : csvRows) {
            TestCaseMigration testCase =
                    CsvToTestCaseMapper.mapCsvToTestCase(csvRow, csvConfig, getLogger());
            // Rows whose mapped name is null or empty are logged and skipped, and the kept rows
            // stay in file order.
            if (StringUtils.isEmpty(testCase.getName())) {
                getLogger().error("Name is empty in row %s", csvRow);
                continue;
            }
            testCases.add(testCase);
        }
        return testCases;
    }

    private void create(final TestCaseMigration tcm) {
        try {
            // An empty id means the case is looked up or created by name alone, while "123"
            // becomes 123L. A non-numeric id throws NumberFormatException, which the catch below
            // logs before the row is skipped.
            Long tcId = StringUtils.isEmpty(tcm.getId()) ? null : Long.parseLong(tcm.getId());
            TestCase testCase = MigrationUtils.findByIdOrCreate(getTestCaseService(), getConfig().getAllureConfig(),
                    tcId, tcm.getName());
            if (testCase == null) {
                getLogger().warn("Cannot find/create TC for test %s", tcm.getName());
                return;
            }
            getLogger().info("TC: %s %s", testCase.getId(), testCase.getName());

            // An existing case from another project is rejected before any of its fields are
            // overwritten.
            if (!getConfig().getAllureConfig().getProjectId().equals(testCase.getProjectId())) {
                getLogger().error("Specified Allure ID %s does not belong to Project %s",
                        tcm.getId(), getConfig().getAllureConfig().getProjectId());
                return;
            }

            // The setters below change only the local object. The changes reach the server in
            // updateTestCase.
            testCase.setName(tcm.getName());
            testCase.setDescription(tcm.getDescription());
            testCase.setPrecondition(tcm.getPreconditions());
            testCase.setExpectedResult(tcm.getExpectedResult());
            setWorkflowAndStatus(tcm.getStatus(), tcm.getWorkflowId(), testCase);
            setTags(tcm, testCase);
            setTestLayer(tcm.getLayer(), testCase);
            testCase.setLinks(tcm.getLinks());
            setIssues(tcm, testCase);
            updateTestCase(testCase);
            // Custom fields and members go through their own endpoints after the save, so a
            // failure in either leaves the already-saved fields in place.
            setCustomFields(tcm, testCase);
            migrateMembers(tcm, testCase);

            // createNewScenario is called only when the row produced at least one step.
            if (CollectionUtils.isNotEmpty(tcm.getSteps())) {
                CommonCsvScenarioConverter converter = new CommonCsvScenarioConverter();
                ScenarioCreateUtils.createNewScenario(converter::convert, tcm.getSteps(), testCase,
                        getTestCaseService(), getRetrofit().create(TestCaseScenarioService.class));
            }
            getLogger().info("Successfully migrated test case: %s", tcm.getName());

        } catch (Exception e) {
            // Any exception above, including parse and network errors, ends only this case.
            // Changes already sent to the server are kept.
            getLogger().error(String.format("Cannot migrate %s %s", tcm.getId(), tcm.getName()), e);
        }
    }

    private void setCustomFields(final TestCaseMigration tcm, final TestCase testCase) {
        CommonCsvConfig.ColumnMappingWithSeparator customFieldsConfig =
                getConfig().getCommonCsvConfig().getCustomFields();
        if (customFieldsConfig == null || MapUtils.isEmpty(customFieldsConfig.columnToFieldMap())) {
            getLogger().info("Custom columnToFieldMap configuration is not defined");
            return;
        }

        Map<String, String> columnToFieldMap = customFieldsConfig.columnToFieldMap();
        String separator = customFieldsConfig.separator();

        List<CustomFieldValue> values = new ArrayList<>();

        // Each configured column feeds one custom field. The cell is split on the separator as a
        // literal (Pattern.quote, so "|" or "." are not treated as regex), trimmed, and blank
        // parts are dropped. For example, "a; b;;c" with ";" gives the values a, b and c of the
        // same field.
        for (Map.Entry<String, String> entry : columnToFieldMap.entrySet()) {
            String csvFieldName = entry.getKey();
            String customFieldName = entry.getValue();

            String rawValue = tcm.getRawFields().get(csvFieldName);
            if (StringUtils.isNotBlank(rawValue)) {
                try {
                    // The field is looked up once per column per case. A failure while looking it
                    // up or splitting the cell skips only that column.
                    CustomField customField = MigrationUtils.getCf(customFieldName, getRetrofit());
                    List<String> fieldValues = Arrays.stream(rawValue.split(Pattern.quote(separator)))
                            .map(StringUtils::trimToNull)
                            .filter(StringUtils::isNotBlank)
                            .toList();
                    for (String value : fieldValues) {
                        values.add(new CustomFieldValue()
                                .setCustomField(customField)
                                .setName(value));
                    }
                } catch (Exception e) {
                    getLogger().warn("Failed to process custom field: %s", customFieldName, e);
                }
            }
        }

        // All collected values go to the server in one call. A failure is logged and does not
        // abort the rest of the case.
        if (CollectionUtils.isNotEmpty(values)) {
            try {
                TestCaseService testCaseService = getRetrofit().create(TestCaseService.class);
                RetrofitUtils.doCallVoid(testCaseService.setCustomFields(testCase.getId(), values));
                getLogger().debug("Added %d custom field values to test case %s",
                        values.size(), testCase.getName());
            } catch (Exception e) {
                getLogger().error("Failed to set custom columnToFieldMap for test case: %s",
                        testCase.getName(), e);
            }
        }
    }

    private void setTags(final TestCaseMigration tcm, final TestCase testCase) {
        // Tags are always replaced. A row without tags sets an empty list.
        List<TestTag> tags = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(tcm.getTags())) {
            tcm.getTags().stream().map(tag -> new TestTag().setName(tag)).forEach(tags::add);
        }
        testCase.setTags(tags);
    }

    private void setIssues(final TestCaseMigration tcm, final TestCase testCase) {
        if (CollectionUtils.isEmpty(getConfig().getCommonCsvConfig().getIssues())) {
            return;
        }
        List<CommonCsvConfig.IssueField> issuesConfig = getConfig().getCommonCsvConfig().getIssues();
        for (CommonCsvConfig.IssueField issueField : issuesConfig) {
            // Each issue configuration reads its own column. A missing or empty cell is logged and
            // that configuration is skipped.
            String issues = tcm.getRawFields().get(issueField.column());
            if (StringUtils.isEmpty(issues)) {
                getLogger().warn("Cannot find issues field: %s", issueField.column());
                continue;
            }
            // Unlike custom fields and members, issue keys are not trimmed. "A-1, A-2" split on
            // "," gives "A-1" and " A-2".
            List<String> issueKeys = Arrays.stream(issues.split(Pattern.quote(issueField.separator()))).toList();
            MigrationUtils.addIssues(getRetrofit(), issueField.integrationId(), getLogger(), issueKeys, testCase);
        }
    }

    private void migrateMembers(final TestCaseMigration tcm, final TestCase testCase) {
        CommonCsvConfig.ColumnMappingWithSeparator rolesConfig =
                getConfig().getCommonCsvConfig().getRoles();
        if (rolesConfig == null || MapUtils.isEmpty(rolesConfig.columnToFieldMap())) {
            getLogger().info("Roles configuration is not defined");
            return;
        }

        try {
            ServerApi destinationServerApi = getRetrofit().create(ServerApi.class);
            // Roles are fetched once per case and indexed by name. Collectors.toMap throws on
            // duplicate role names, which lands in the catch below and skips every member for this
            // case.
            List<Role> roles = RetrofitUtils.doCall(destinationServerApi.getRoles());
            Map<String, Long> nameToIdRolesMap = roles.stream()
                    .collect(Collectors.toMap(Role::getName, Role::getId));

            List<Member> newMembers = new ArrayList<>();
            Map<String, String> columnToRoleMap = rolesConfig.columnToFieldMap();
            String separator = rolesConfig.separator();

            for (Map.Entry<String, String> entry : columnToRoleMap.entrySet()) {
                String csvFieldName = entry.getKey();
                String roleName = entry.getValue();

                String membersData = tcm.getRawFields().get(csvFieldName);
                if (StringUtils.isBlank(membersData)) {
                    getLogger().debug("No members found in column: %s", csvFieldName);
                    continue;
                }
                // Cells are split, trimmed and filtered the same way as custom field values.
                List<String> memberNames = Arrays.stream(membersData.split(Pattern.quote(separator)))
                        .map(StringUtils::trimToNull)
                        .filter(StringUtils::isNotBlank)
                        .toList();
                for (String memberName : memberNames) {
                    // The role is looked up inside the member loop, so an unknown role logs one
                    // warning per member in that cell.
                    Long roleId = nameToIdRolesMap.get(roleName);
                    if (roleId == null) {
                        getLogger().warn("Role not found: %s", roleName);
                        continue;
                    }
                    newMembers.add(new Member()
                            .setName(memberName)
                            .setRole(new Role().setName(roleName).setId(roleId)));
                }
            }

            if (CollectionUtils.isNotEmpty(newMembers)) {
                // All members from every role column are sent in a single call, and only when at
                // least one was resolved.
                RetrofitUtils.doCall(destinationServerApi.setTestCaseMembers(testCase.getId(), newMembers));
                getLogger().debug("Added %d members to test case %s", newMembers.size(), testCase.getName());
            }
        } catch (Exception e) {
            getLogger().error("Cannot migrate members for test case: %s", testCase.getName(), e);
        }
    }

    private void setTestLayer(final String layer, final TestCase testCase) {
        // Without a layer mapping, the raw column value is looked up as a layer name. With a
        // mapping, only mapped values are used. For example, with {"ui":"UI Tests"}, the layer
        // "api" maps to nothing and the layer stays unchanged.
        Map<String, String> testLayerMapping = getConfig().getCommonCsvConfig().getTestLayers();
        if (MapUtils.isEmpty(testLayerMapping)) {
            MigrationUtils.getLayer(getRetrofit(), getLogger(), layer)
                    .ifPresent(l -> testCase.setTestLayerId(l.getId()));
            return;
        }
        String newLayerName = testLayerMapping.get(layer);
        if (StringUtils.isBlank(newLayerName)) {
            return;
        }
        MigrationUtils.getLayer(getRetrofit(), getLogger(), newLayerName)
                .ifPresent(l -> testCase.setTestLayerId(l.getId()));
    }

    private List<Map<String, String>> readCsvAsMap(final Path path) {
        CommonCsvConfig csvConfig = getConfig().getCommonCsvConfig();
        List<Map<String, String>> rows = new ArrayList<>();

        CsvMapper mapper = new CsvMapper();
        // The separator, quote and escape characters come from configuration. The first line is
        // read as headers, so each row becomes a map from header name to cell text.
        CsvSchema schema = CsvSchema.builder()
                .setColumnSeparator(csvConfig.getColumnSeparator())
                .setQuoteChar(csvConfig.getQuoteChar())
                .setEscapeChar(csvConfig.getEscapeChar())
                .setUseHeader(true)
                .build();
        try (MappingIterator<Map<String, String>> it = mapper
                .readerFor(Map.class)
                .with(schema)
                .readValues(path.toFile())) {
            while (it.hasNext()) {
                Map<String, String> row = it.next();
                rows.add(row);
            }
            return rows;
        } catch (Exception e) {
            getLogger().error(String.format("Error reading CSV file %s", path.toString()), e);
            return List.of();
        }
    }

}
