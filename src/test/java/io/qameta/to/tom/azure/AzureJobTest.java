/*
 * Tests AzureProvider end to end against an Azure DevOps stub fed from the azure example data and
 * a TestOps stub seeded from a file. The config helper loads the azure example config, starts both
 * stubs, points the config at them and sets the API version; 7.1 and 2.0 are the two versions
 * used, and they differ in link format and in the Author value. Job tests run the provider through
 * JobTests.run, then read the TestOps stub's data and compare tags, description images,
 * attachments, scenarios, custom field values, statuses, links and relations. One test calls
 * AzureStepsProvider.convertSteps directly on a steps XML, and one checks that an unknown project
 * migrates nothing.
 */
package io.qameta.to.tom.azure;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.qameta.to.tom.JobTests;
import io.qameta.to.tom.azure.dto.AzureRelation;
import io.qameta.to.tom.azure.dto.AzureRelationAttributes;
import io.qameta.to.tom.common.MigrationLogger;
import io.qameta.to.tom.common.configuration.MigrationConfig;
import io.qameta.to.tom.retrofit.ApiTokenAuthenticator;
import io.qameta.to.tom.retrofit.RetrofitBuilder;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.StreamSupport;

import org.junit.jupiter.api.Test;

import static io.qameta.to.tom.JobTests.find;
import static io.qameta.to.tom.JobTests.run;
import static io.qameta.to.tom.JobTests.scenario;
import static org.junit.jupiter.api.Assertions.assertEquals;

import stubs.AllureTestOpsStub;
import stubs.AzureDevOpsStub;

class AzureJobTest {

    private static final Path SEED = Path.of("stubs/testops-seed.json");
    private static final Path DATA = Path.of("examples/azure/azure-data.json");
    /**
     * Project id that appears in the expected work item links for both API versions.
     */
    private static final String PROJECT = "6ce954b1-ce1f-45d1-b94d-e6bf2464ba2c";

    @Test
    void migratesPlanThroughNewApi() throws Exception {
        try (var testops = new AllureTestOpsStub(SEED); var azure = new AzureDevOpsStub(DATA)) {
            run(new AzureProvider(config(testops, azure, "7.1"), new MigrationLogger(false)));
            final JsonNode data = testops.data();
            final JsonNode login = find(data, "testCases", "name", "Login works");
            final JsonNode logout = find(data, "testCases", "name", "Logout works");
            // findValuesAsText collects every name under tags, so the tag names and their order
            // are checked as one string.
            assertEquals("[migration-101, smoke, ui]", login.get("tags").findValuesAsText("name").toString());
            final JsonNode image = find(data, "attachments", "name", "img-1-login.png");
            // The inline image in the description must point at the id the attachment received in
            // TestOps, so the expected text is built from that id; trim ignores leading and
            // trailing whitespace.
            assertEquals("Checks the sign in. ![](/api/rs/testcase/attachment/" + image.get("id") + "/content)",
                    login.get("description").asText().trim());
            // The stub keeps attachment content as Base64 text, so the uploaded bytes are compared
            // in that form.
            assertEquals("UE5HIGxvZ2luIHNjcmVlbg==", image.get("content").asText());
            // step texts keep the line end the HTML to Markdown conversion ends them with
            assertEquals(List.of("Open the login page\n [@att-1-form.png] => The form is shown\n",
                    "shared Enter admin credentials", "Press Sign in\n => The dashboard opens\n"), scenario(data, login));
            // The shared step's own scenario is read from its sharedSteps entry, since the login
            // case only refers to it; the login scenario above shows it as a root step with an
            // empty body.
            assertEquals(List.of("Type admin and the password\n"),
                    scenario(data, find(data, "sharedSteps", "name", "Enter admin credentials")));
            // cfv sorts the pairs, so the order of values in TestOps does not matter; logout has
            // neither Author nor Section 2.
            assertEquals("[Author=jamal@fabrikam.com, Priority=2, Section 1=Release 1, Section 2=Login]", cfv(login));
            assertEquals("[Priority=3, Section 1=Release 1]", cfv(logout));
            // Both statuses are joined so one assertion checks login as Active and logout as
            // Draft.
            assertEquals("Active Draft", login.at("/status/name").asText() + " " + logout.at("/status/name").asText());
            // With API 7.1 the link is organisation, project id, then _workitems/edit and the work
            // item id, on the stub URL.
            assertEquals(azure.url() + "fabrikam/" + PROJECT + "/_workitems/edit/101", login.at("/links/0/url").asText());
            // The relation on login targets the id that logout received in TestOps, not its Azure
            // work item id.
            assertEquals(logout.get("id"), login.at("/relations/0/target/id"));
        }
    }

    @Test
    void migratesSuiteTreeThroughOldApi() throws Exception {
        try (var testops = new AllureTestOpsStub(SEED); var azure = new AzureDevOpsStub(DATA)) {
            final MigrationConfig config = config(testops, azure, "2.0");
            config.getAzureConfig().setTestPlanId(1).setTestSuiteIds(List.of(2)); // the root suite and its children
            run(new AzureProvider(config, new MigrationLogger(false)));
            final JsonNode data = testops.data();
            final JsonNode login = find(data, "testCases", "name", "Login works");
            // With API 2.0 the link takes the web/wi.aspx form, with the project id as pcguid and
            // the work item id as id.
            assertEquals(azure.url() + "web/wi.aspx?pcguid=" + PROJECT + "&id=101", login.at("/links/0/url").asText());
            // Here Author carries the display name followed by the email in angle brackets, unlike
            // the bare email under 7.1.
            assertEquals("[Author=Jamal Hartnett <jamal@fabrikam.com>, Priority=2, Section 1=Release 1, Section 2=Login]",
                    cfv(login));
            assertEquals(List.of("Open the login page\n [@att-1-form.png] => The form is shown\n",
                    "shared Enter admin credentials", "Press Sign in\n => The dashboard opens\n"), scenario(data, login));
            assertEquals(find(data, "testCases", "name", "Logout works").get("id"), login.at("/relations/0/target/id"));
        }
    }

    @Test
    void convertsStepsXmlWithNestedSharedSteps() throws Exception {
        try (var testops = new AllureTestOpsStub(SEED); var azure = new AzureDevOpsStub(DATA)) {
            final MigrationConfig config = config(testops, azure, "7.1");
            // 202 is a shared step that cannot be created in TestOps: it has no title
            ((ObjectNode) azure.data().get("workItems")).putObject("202").putObject("fields").put("Microsoft.VSTS.TCM.Steps",
                    "<steps id=\"0\" last=\"2\"><step id=\"2\"><parameterizedString>E</parameterizedString></step></steps>");
            // The steps provider is built directly with a Retrofit client for the TestOps stub, so
            // convertSteps can be called without running the whole job.
            final AzureStepsProvider stepsProvider = new AzureStepsProvider(config, new MigrationLogger(false), new RetrofitBuilder()
                    .withEndpoint(testops.url()).withAuthInterceptor(new ApiTokenAuthenticator("testops-token")).built());
            // Steps 2 and 3 are plain; compref 4 calls shared step 201 and holds step 5 and
            // compref 6, which calls 102 and holds step 7 and compref 8 calling 202. Step 2's
            // second parameterizedString B becomes its expected result, and step 7, with an empty
            // first one, is named Step 7.
            final String xml = "<steps id=\"0\" last=\"7\"><step id=\"2\"><parameterizedString>A</parameterizedString>"
                    + "<parameterizedString>B</parameterizedString></step><step id=\"3\"><parameterizedString>C"
                    + "</parameterizedString></step><compref id=\"4\" ref=\"201\"><step id=\"5\"><parameterizedString>D"
                    + "</parameterizedString><parameterizedString/></step><compref id=\"6\" ref=\"102\"><step id=\"7\">"
                    + "<parameterizedString/><parameterizedString>G</parameterizedString></step><compref id=\"8\" ref=\"202\"/>"
                    + "</compref></compref></steps>";
            // The comment [TestStep=5]: ties this file to step 5, and the attachment id a-5 that
            // comes out matches the last segment of its url h/a-5.
            final List<AzureRelation> relations = List.of(new AzureRelation().setRel("AttachedFile").setUrl("h/a-5")
                    .setAttributes(new AzureRelationAttributes().setName("d.png").setComment("[TestStep=5]:")));
            // Each converted step is printed as its name, then its expected result, a shared
            // marker and the first attachment id, whichever of these are set.
            final List<String> out = stepsProvider.convertSteps(xml, relations).stream().map(s -> s.getName()
                    + (s.getExpected() == null ? "" : " => " + s.getExpected())
                    + (s.getSharedStepId() == null ? "" : " #shared")
                    + (s.getAttachments() == null ? "" : " " + s.getAttachments().get(0).getId())).toList();
            // the shared step 201 comes after the steps of its level and before the steps nested in its compref;
            // 102 has no steps, so only the steps nested in its compref are kept; 202 is left out
            assertEquals("[A => B, C, Enter admin credentials #shared, D a-5, Step 7 => G]", out.toString());
        }
    }

    @Test
    void migratesNothingWhenTheProjectIsNotFound() throws Exception {
        try (var testops = new AllureTestOpsStub(SEED); var azure = new AzureDevOpsStub(DATA)) {
            final MigrationConfig config = config(testops, azure, "7.1");
            // A project name the stub has no entry for.
            config.getAzureConfig().setProjectName("Other Shop");
            final AzureProvider provider = new AzureProvider(config, new MigrationLogger(false));
            provider.beforeMigration(); // finds no project and warns
            // migrate still runs after the failed lookup and must create no test cases; validate
            // and afterMigration are not called in this test.
            provider.migrate();
            assertEquals(0, testops.data().path("testCases").size());
        }
    }

    /**
     * Loads the azure example config, starts both stubs and points the config at their URLs with
     * the API version the caller passes.
     */
    private static MigrationConfig config(final AllureTestOpsStub testops, final AzureDevOpsStub azure,
                                          final String apiVersion) throws IOException {
        final MigrationConfig config = JobTests.config("azure");
        config.getAllureConfig().setEndpoint(testops.start().url());
        config.getAzureConfig().setApiVersion(apiVersion).setEndpoint(azure.start().url());
        return config;
    }

    /**
     * Renders the cfv entries as sorted name=value strings, the name taken from customField, so
     * assertions do not depend on their order.
     */
    private static String cfv(final JsonNode testCase) {
        return StreamSupport.stream(testCase.get("cfv").spliterator(), false)
                .map(v -> v.at("/customField/name").asText() + "=" + v.get("name").asText()).sorted().toList().toString();
    }
}
