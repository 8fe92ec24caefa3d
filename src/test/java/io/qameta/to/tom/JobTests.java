package io.qameta.to.tom;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.qameta.to.tom.common.MigrationProvider;
import io.qameta.to.tom.common.configuration.MigrationConfig;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * What the job tests share: the example config of a job, a run of its provider, and a look at the TestOps stand-in's data.
 */
public final class JobTests {

    private JobTests() {
    }

    /** The config of examples/{@code example}/config.json. */
    public static MigrationConfig config(final String example) throws IOException {
        // Unknown keys are ignored, so an example config may carry fields that MigrationConfig
        // does not declare. The path is relative to the working directory.
        return new ObjectMapper().disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
                .readValue(Path.of("examples", example, "config.json").toFile(), MigrationConfig.class);
    }

    /** Runs the provider as TestOpsMigration does. */
    public static void run(final MigrationProvider provider) throws Exception {
        // The order matters: validation comes before any setup, and afterMigration runs only if
        // migrate returns. An exception skips every later call.
        provider.validate();
        provider.beforeMigration();
        provider.migrate();
        provider.afterMigration();
    }

    /** The first object of {@code data.kind} whose {@code field} reads as {@code value}. */
    public static JsonNode find(final JsonNode data, final String kind, final String field, final String value) {
        // path yields a missing node for an absent kind, so the loop runs zero times and the
        // AssertionError follows.
        for (JsonNode n : data.path(kind)) {
            if (n.path(field).asText().equals(value)) {
                return n;
            }
        }
        throw new AssertionError(kind + " " + field + "=" + value + " not found");
    }

    /**
     * The root steps of the scenario of a test case or shared step, one line each: "body [children] => expected";
     * the body of an attachment step is followed by "@name", that of a shared step by "shared name"; children and
     * expected results are written the same way, joined by ", ".
     */
    public static List<String> scenario(final JsonNode data, final JsonNode owner) {
        return steps(data, owner.at("/scenario/scenarioSteps"), owner.at("/scenario/root/children"));
    }

    private static List<String> steps(final JsonNode data, final JsonNode all, final JsonNode ids) {
        final List<String> out = new ArrayList<>();
        for (JsonNode id : ids) {
            // required throws for an id with no step, so a dangling reference fails the test
            // instead of printing a blank line.
            final JsonNode s = all.required(id.asText());
            String text = s.path("body").asText();
            if (s.has("sharedStepId")) {
                text += "shared " + find(data, "sharedSteps", "id", s.get("sharedStepId").asText()).path("name").asText();
            }
            if (s.has("attachmentId")) {
                text += "@" + find(data, "attachments", "id", s.get("attachmentId").asText()).path("name").asText();
            }
            if (!s.path("children").isEmpty()) {
                text += " [" + String.join(", ", steps(data, all, s.path("children"))) + "]";
            }
            // The expected result is a separate step whose children are the expected lines; its
            // own body is never printed.
            if (s.has("expectedResultId")) {
                text += " => " + String.join(", ",
                        steps(data, all, all.required(s.get("expectedResultId").asText()).path("children")));
            }
            out.add(text);
        }
        return out;
    }
}
