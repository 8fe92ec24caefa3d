package io.qameta.to.tom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.AllureTestOpsStub;

class TestOpsMigrationTest {

    @TempDir
    Path dir;

    /** Runs the program in a child JVM as a user does: the config path as the argument, or in the environment. */
    private String start(final ObjectNode config, final boolean asArgument) throws Exception {
        final Path file = dir.resolve("config.json");
        new ObjectMapper().writeValue(file.toFile(), config);
        final ProcessBuilder builder = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), TestOpsMigration.class.getName());
        if (asArgument) {
            builder.command().add(file.toString());
        } else {
            builder.environment().put("TESTOPS_MIGRATOR_CONFIG_PATH", file.toString());
        }
        final Process process = builder.redirectErrorStream(true).start();
        final String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(process.waitFor(2, TimeUnit.MINUTES));
        return output;
    }

    private static ObjectNode commonCsvConfig(final AllureTestOpsStub testops) throws Exception {
        final ObjectNode config = (ObjectNode) new ObjectMapper().readTree(Path.of("examples/common-csv/config.json").toFile());
        ((ObjectNode) config.get("allureConfig")).put("endpoint", testops.start().url());
        ((ObjectNode) config.get("filesConfig")).put("path", Path.of("examples/common-csv/cases.csv").toAbsolutePath().toString());
        return config;
    }

    @Test
    void runsTheJobOfItsConfig() throws Exception {
        try (var testops = new AllureTestOpsStub(Path.of("stubs/testops-seed.json"))) {
            final String output = start(commonCsvConfig(testops), true);

            assertTrue(output.contains("Migration was finished."), output);
            assertEquals(2, testops.data().get("testCases").size());
            assertEquals("Logout works", testops.data().at("/testCases/1/name").asText());
        }
    }

    @Test
    void endsWithTheErrorAndWritesNothing() throws Exception {
        try (var testops = new AllureTestOpsStub(Path.of("stubs/testops-seed.json"))) {
            final String unknownType = start(commonCsvConfig(testops).put("type", "zephyr"), false);
            assertTrue(unknownType.contains("ERROR: \njava.lang.IllegalArgumentException: Unknown migration type ZEPHYR"),
                    unknownType);

            final ObjectNode noAllure = commonCsvConfig(testops);
            noAllure.remove("allureConfig");
            final String noAllureConfig = start(noAllure, true);
            assertTrue(noAllureConfig.contains("[TO Migration] ERROR"), noAllureConfig);

            assertEquals(0, testops.data().get("testCases").size());
        }
    }
}
