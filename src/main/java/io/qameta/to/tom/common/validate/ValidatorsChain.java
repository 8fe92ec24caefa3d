/*
 * Runs each added validator in insertion order against the same config and logger. The first one
 * that throws stops the rest, and an empty chain passes.
 */
package io.qameta.to.tom.common.validate;

import io.qameta.to.tom.common.MigrationLogger;
import io.qameta.to.tom.common.configuration.MigrationConfig;

import java.util.ArrayList;
import java.util.List;

public class ValidatorsChain implements Validator {

    private final List<Validator> validators = new ArrayList<>();

    public void add(final Validator validator) {
        this.validators.add(validator);
    }

    @Override
    public void validate(final MigrationConfig config, final MigrationLogger logger) throws Exception {
        for (final Validator validator : this.validators) {
            validator.validate(config, logger);
        }
    }

}
