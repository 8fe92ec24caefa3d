/*
 * Checks the files section of a migration configuration, failing fast with
 * IllegalArgumentException on the first problem found: missing section, blank path, then a
 * non-absolute path.
 */
package io.qameta.to.tom.common.validate;

import io.qameta.to.tom.common.MigrationLogger;
import io.qameta.to.tom.common.configuration.MigrationConfig;

import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.commons.lang3.StringUtils;

public final class FilesValidator implements Validator {

    @Override
    public void validate(final MigrationConfig config, final MigrationLogger logger) {
        // Checked first so the later getFilesConfig() calls never dereference null.
        if (config.getFilesConfig() == null) {
            throw new IllegalArgumentException("Files configuration were not specified.");
        }

        if (StringUtils.isBlank(config.getFilesConfig().getPath())) {
            throw new IllegalArgumentException("Files path was not specified.");
        }

        final Path path = Paths.get(config.getFilesConfig().getPath());
        // A relative value such as files/input is rejected, so only absolute paths pass.
        if (!path.isAbsolute()) {
            throw new IllegalArgumentException("Files path should be absolute.");
        }
    }

}
