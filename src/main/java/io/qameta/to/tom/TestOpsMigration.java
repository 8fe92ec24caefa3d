/*
 * Entry point that loads a JSON migration configuration, picks the provider matching the
 * configured type and runs one migration. The config path is read first, then the config, which
 * builds the shared static logger. The provider is built after that because every provider is
 * handed the same logger. The process always ends through System.exit, with status 0 only when the
 * whole provider lifecycle finishes without an exception.
 */
package io.qameta.to.tom;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.json.JsonMapper;

import io.qameta.to.tom.azure.AzureProvider;
import io.qameta.to.tom.common.AbstractMigrationProvider;
import io.qameta.to.tom.common.MigrationLogger;
import io.qameta.to.tom.common.MigrationProvider;
import io.qameta.to.tom.common.configuration.MigrationConfig;
import io.qameta.to.tom.commoncsv.CommonCsvProvider;
import io.qameta.to.tom.testit.TestItProvider;
import io.qameta.to.tom.testitcsv.TestItCsvProvider;
import io.qameta.to.tom.testops.TestOpsProvider;
import io.qameta.to.tom.testrail.TestRailProvider;
import io.qameta.to.tom.testrailxml.TestRailXmlProvider;
import io.qameta.to.tom.tm4j.Tm4jProvider;
import io.qameta.to.tom.tm4jcloud.Tm4jCloudProvider;
import io.qameta.to.tom.xraycloud.XrayCloudProvider;

import java.io.File;
import java.io.IOException;
import java.util.Optional;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class TestOpsMigration {

    private static final Logger log = LoggerFactory.getLogger(TestOpsMigration.class);

    /**
     * Shared with every provider built in resolveMigrationType; it stays null if main fails before
     * the config is read.
     */
    private static MigrationLogger logger;

    private TestOpsMigration() {
        // Throwing here also blocks creating an instance through reflection.
        throw new IllegalStateException("Do not instance");
    }

    public static void main(final String[] args) {
        // Starts as failure so that any exception leaves the exit status at 1.
        int status = 1;
        try {
            // The argument wins only when there is exactly one; with zero or two arguments the
            // environment variable is used instead.
            String configPath = CollectionUtils.size(args) == 1
                    ? args[0]
                    : System.getenv("TESTOPS_MIGRATOR_CONFIG_PATH");
            validateConfigPath(configPath);

            MigrationConfig config = getConfig(configPath);
            logger = new MigrationLogger(config.isDebug());

            logger.info("Migration was started.");
            MigrationProvider provider = getMigrationProvider(config);
            // The provider is validated before any migration work starts, and the before and after
            // hooks wrap migrate in this fixed order.
            provider.validate();
            provider.beforeMigration();
            provider.migrate();
            provider.afterMigration();

            logger.info("Migration was finished.");
            status = 0;
        } catch (Exception e) {
            // A blank path or an unreadable config fails before the logger exists, so a
            // debug-enabled logger is created here to report the error.
            logger = Optional.ofNullable(logger).orElse(new MigrationLogger(true));
            logger.error("ERROR: ", e);
        } finally {
            // Being in finally, this ends the JVM on both success and failure with the status
            // chosen above.
            System.exit(status);
        }
    }

    private static MigrationProvider getMigrationProvider(MigrationConfig config) {
        // Checked here because a switch on a null enum would throw a NullPointerException with no
        // useful message.
        if (config.getType() == null) {
            throw new IllegalArgumentException("Migration type was not specified.");
        }
        return resolveMigrationType(config);
    }

    private static MigrationProvider resolveMigrationType(MigrationConfig config) {
        AbstractMigrationProvider provider;
        switch (config.getType()) {
            case TESTOPS:
                provider = new TestOpsProvider(config, logger);
                break;
            case TEST_IT:
                provider = new TestItProvider(config, logger);
                break;
            case TEST_IT_CSV:
                provider = new TestItCsvProvider(config, logger);
                break;
            case COMMON_CSV:
                provider = new CommonCsvProvider(config, logger);
                break;
            case TM4J:
                provider = new Tm4jProvider(config, logger);
                break;
            case TM4J_CLOUD:
                provider = new Tm4jCloudProvider(config, logger);
                break;
            case AZURE:
                provider = new AzureProvider(config, logger);
                break;
            case TEST_RAIL:
                provider = new TestRailProvider(config, logger);
                break;
            case TEST_RAIL_XML:
                provider = new TestRailXmlProvider(config, logger);
                break;
            case XRAY_CLOUD:
                provider = new XrayCloudProvider(config, logger);
                break;
            default:
                // Reached by any enum constant that has no case above.
                throw new IllegalArgumentException(String.format("Unknown migration type %s", config.getType()));
        }
        return provider;
    }

    private static MigrationConfig getConfig(String path) throws IOException {
        return getObjectMapper().readValue(new File(path), MigrationConfig.class);
    }

    private static ObjectMapper getObjectMapper() {
        ObjectMapper objectMapper = new JsonMapper();
        // Config files may carry extra fields, and a JSON null for a primitive field becomes its
        // default value instead of failing.
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        objectMapper.configure(DeserializationFeature.FAIL_ON_NULL_FOR_PRIMITIVES, false);
        return objectMapper;
    }

    private static void validateConfigPath(String configPath) {
        // A missing environment variable gives null, which this check rejects along with empty and
        // whitespace-only paths.
        if (StringUtils.isBlank(configPath)) {
            throw new IllegalArgumentException("The configuration file cannot be found. " +
                    "Please provide the absolute file's path with the migration configuration.");
        }
    }
}
