/*
 * Maps role names to a fixed set of authorities, resolving strings back to constants by exact
 * name.
 */
package io.qameta.to.tom.testops.dto;

import java.io.Serializable;
import java.util.Arrays;

public enum Authority implements Serializable {
    ROLE_ADMIN,
    ROLE_USER,
    ROLE_BOT,
    ROLE_AUDITOR;

    private static final long serialVersionUID = 1L;

    /**
     * Compares v with each constant's name, case-sensitively, so "ROLE_USER" matches but
     * "role_user" yields null, as do unknown or null input.
     */
    public static Authority fromString(String v) {
        return Arrays.stream(values())
                .filter(a -> a.name().equals(v))
                .findFirst()
                .orElse(null);
    }

}
