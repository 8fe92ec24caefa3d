/*
 * Integration tests that launch the packaged jar in a separate JVM against a TestOps stub and a
 * TestRail stub built from the testrail example data. testRailConfig starts both stubs and points
 * the example config at their URLs, so it has to run before start. start writes that config to a
 * temporary file, passes its path either as the command-line argument or through
 * TESTOPS_MIGRATOR_CONFIG_PATH, collects the merged output and checks the exit code. One test
 * expects a finished run with two test cases; the other expects failing configs to exit with 1 and
 * leave TestOps without test cases.
 */
package io.qameta.to.tom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.AllureTestOpsStub;
import stubs.TestRailStub;

/** Starts the built jar as a user does, on the testrail example against the stand-ins. */
class TestOpsMigrationIT {

    /**
     * JUnit gives each test a fresh temporary directory, so the config file written by start never
     * carries over to another test.
     */
    @TempDir
    Path dir;

    /** Runs the jar in a child JVM: the config path as the argument, or in the environment; checks its exit code. */
    private String start(final ObjectNode config, final boolean asArgument, final int exitCode) throws Exception {
        final Path file = dir.resolve("config.json");
        new ObjectMapper().writeValue(file.toFile(), config);
        // The child runs on the java executable of the JVM running the tests, and the jar path is
        // read from the jar system property.
        final ProcessBuilder builder = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-jar", System.getProperty("jar"));
        if (asArgument) {
            builder.command().add(file.toString());
        } else {
            builder.environment().put("TESTOPS_MIGRATOR_CONFIG_PATH", file.toString());
        }
        // Merging stderr into stdout lets one read capture both streams, so the child cannot block
        // on an unread error pipe.
        final Process process = builder.redirectErrorStream(true).start();
        // readAllBytes returns only when the child closes its output, which normally happens as it
        // exits, before waitFor is reached.
        final String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(process.waitFor(2, TimeUnit.MINUTES));
        // The captured output is the assertion message, so a wrong exit code shows everything the
        // jar printed.
        assertEquals(exitCode, process.exitValue(), output);
        return output;
    }

    private static ObjectNode testRailConfig(final AllureTestOpsStub testops, final TestRailStub testrail) throws Exception {
        // The example is read as a tree so each test can change or remove fields; starting the
        // stubs here is what yields their URLs.
        final ObjectNode config = (ObjectNode) new ObjectMapper().readTree(Path.of("examples/testrail/config.json").toFile());
        ((ObjectNode) config.get("allureConfig")).put("endpoint", testops.start().url());
        ((ObjectNode) config.get("testrailConfig")).put("endpoint", testrail.start().url());
        return config;
    }

    @Test
    void runsTheJobOfItsConfig() throws Exception {
        try (var testops = new AllureTestOpsStub(Path.of("stubs/testops-seed.json"));
             var testrail = new TestRailStub(Path.of("examples/testrail/testrail.json"))) {
            final String output = start(testRailConfig(testops, testrail), true, 0);

            assertTrue(output.contains("Migration was finished."), output);
            // The run adds its cases to the stub's data; the second case created must be Logout.
            assertEquals(2, testops.data().get("testCases").size());
            assertEquals("Logout", testops.data().at("/testCases/1/name").asText());
        }
    }

    @Test
    void endsWithTheErrorAndWritesNothing() throws Exception {
        try (var testops = new AllureTestOpsStub(Path.of("stubs/testops-seed.json"));
             var testrail = new TestRailStub(Path.of("examples/testrail/testrail.json"))) {
            // The expected message names the type in upper case as ZEPHYR; this run also covers
            // passing the config path through the environment variable.
            final String unknownType = start(testRailConfig(testops, testrail).put("type", "zephyr"), false, 1);
            assertTrue(unknownType.contains("ERROR: \njava.lang.IllegalArgumentException: Unknown migration type ZEPHYR"),
                    unknownType);

            final ObjectNode noAllure = testRailConfig(testops, testrail);
            // Without allureConfig the jar must still exit with 1 and print the migrator's error
            // prefix.
            noAllure.remove("allureConfig");
            final String noAllureConfig = start(noAllure, true, 1);
            assertTrue(noAllureConfig.contains("[TO Migration] ERROR"), noAllureConfig);

            // Neither failing run may leave a test case in TestOps.
            assertEquals(0, testops.data().get("testCases").size());
        }
    }
}
