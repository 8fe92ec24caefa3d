/*
 * Holds shared constants: format strings for building TestOps and Jira links, Jira JQL, and error
 * and progress messages, plus separators, HTML fragments, placeholders and name patterns. Callers
 * fill the format strings with String.format, so each needs exactly the arguments its specifiers
 * expect.
 */
package io.qameta.to.tom.common;

public final class Constants {

    public static final int DEFAULT_BATCH_SIZE = 100;
    public static final String SEPARATOR = "/";
    public static final String ALLURE_TESTCASES_LINK = "%sproject/%d/test-cases/";
    /**
     * The first %s is joined to "project/" with nothing between them, so the base must end with a
     * slash: base "B/", project 5, case 42 gives "B/project/5/test-cases/42".
     */
    public static final String ALLURE_TESTCASE_LINK = "%sproject/%d/test-cases/%d";
    public static final String ALLURE_TESTCASE_MD_LINK = "[%s](%sproject/%d/test-cases/%d)";
    /**
     * Unlike the TestOps links, this one inserts the slash itself, so the Jira base should have no
     * trailing slash.
     */
    public static final String JIRA_ISSUE_LINK = "%s/browse/%s";
    public static final String ISSUE_LINKS_TESTS = "IssueLinks-Test";
    /**
     * The issue type is quoted so that a type name with spaces stays one value; the project key is
     * not quoted.
     */
    public static final String JIRA_ISSUE_SUGGEST_JQL = "project=%s AND issuetype='%s' ";
    public static final String JIRA_ISSUE_SUGGEST_JQL_ONLY_PROJECT = "project=%s ";

    public static final String DASH = "-";
    public static final String COLON = ":";
    public static final String SEMICOLON = ";";
    public static final String UNIX_LINE_SEPARATOR = "\n";
    public static final String WINDOWS_LINE_SEPARATOR = "\r\n";
    /**
     * Two newlines, which leave a blank line between joined parts rather than a single line break.
     */
    public static final String LINE_SEPARATOR = "\n\n";
    public static final String PROJECT_NAME_PLACEHOLDER = "{project_name}";
    public static final String SUITE_NAME_PLACEHOLDER = "{suite_name}";

    public static final String GETTING_MIGRATION_TEST_CASES = "Getting migration test cases.";
    public static final String MIGRATE_BY_TEST_CASES = "Selected migration by test cases.";
    public static final String MIGRATE_BY_PROJECT = "Selected migration of project.";
    public static final String NO_TEST_CASES_TO_MIGRATE = "There are no test cases to migrate!";
    public static final String TEST_CASES_TO_MIGRATE = "There are %d test cases to migrate:";
    public static final String TEST_CASE_PREPARED_FOR_MIGRATION = "Test case prepared for migration: %s";
    public static final String HTML_SEPARATOR = "<br>";
    public static final String NO_TEST_CASE_WITH_KEY = "TestCase with key '%s' is not present";
    public static final String NO_PRECONDITION_WITH_KEY = "Precondition with key '%s' is not present";
    public static final String NO_TEST_CASE_WITH_ID = "TestCase with id '%s' is not present";
    public static final String AUTOMATED_CASE_WITH_KEY = "TestCase with key '%s' is automated";

    public static final String ALLURE = "allure";
    public static final String TEST_CASE = "test_case";
    public static final String SHARED_STEP = "shared_step";
    public static final String STEP = "step";
    public static final String PROJECT_KEY_SEARCH = "projectKey = \"%s\"";
    public static final String WITH_ATTACHMENT = "With attachment";

    public static final String HTML_LI_START = "<li>";
    public static final String HTML_LI_FINISH = "</li>";
    public static final String HTML_TD_START = "<td>";
    public static final String HTML_TD_FINISH = "</td>";

    public static final String CREATED_BY = "created_by";
    /**
     * %n becomes the platform line separator under String.format, unlike the literal "\n"
     * constants above.
     */
    public static final String FROM_PARENT_DESCRIPTION = "#### From \"%s\":%n";
    public static final String FROM_CASE_DESCRIPTION = "#### From case description:%n%s";
    public static final String VALUE = "value";
    public static final String UPDATED_BY = "updated_by";

    public static final String DRAFT = "Draft";
    public static final String EXPECTED = "Expected";
    /**
     * Filled with a counter, for example 3 gives "expected3".
     */
    public static final String EXPECTED_TABLE_FILE_NAME_PATTERN = "expected%d";
    public static final String STEP_TABLE_FILE_NAME_PATTERN = "step%d";
    public static final String DATA_TABLE_FILE_NAME_PATTERN = "data%d";

    public static final String SHARED_STEPS = "Shared Steps";
    public static final String GET_ATTACHMENT_CONTENT_ERROR = "Could not execute getAttachmentContent with id [%s] request";
    /**
     * For example "Section" and 123 give "Section 123".
     */
    public static final String FOLDER_FORMAT = "%s %d";

    /**
     * Private and throwing, so the class cannot be instantiated, even through reflection.
     */
    private Constants() {
        throw new IllegalStateException("Do not instance");
    }
}
