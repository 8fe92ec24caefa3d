/*
 * Chainable, serializable configuration holding a single file system path string, with no default.
 */
package io.qameta.to.tom.common.configuration;

import lombok.Data;
import lombok.experimental.Accessors;

import java.io.Serializable;

@Data
@Accessors(chain = true)
public class FilesConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    private String path;

}
