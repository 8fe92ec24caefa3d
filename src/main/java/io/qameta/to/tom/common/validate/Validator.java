/*
 * Contract for checking a migration configuration before use; implementations report invalid
 * settings by throwing.
 */
package io.qameta.to.tom.common.validate;

import io.qameta.to.tom.common.MigrationLogger;
import io.qameta.to.tom.common.configuration.MigrationConfig;

public interface Validator {

    void validate(MigrationConfig config, MigrationLogger logger) throws Exception;

}
