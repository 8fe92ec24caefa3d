/*
 * Intermediate attachment record for migration, keeping id, mappingId, file name, file type and
 * url as plain strings.
 */
package io.qameta.to.tom.common.dto;

import lombok.Data;
import lombok.experimental.Accessors;

import java.io.Serializable;

@Data
@Accessors(chain = true)
public class AttachmentMigration implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String filename;
    private String filetype;
    private String mappingId;
    private String url;

}
