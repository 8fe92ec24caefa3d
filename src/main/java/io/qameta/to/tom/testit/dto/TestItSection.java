/*
 * Section node linked to its parent by parentId; the JSON key isDeleted binds to deleted, which
 * stays false when absent.
 */
package io.qameta.to.tom.testit.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;
import lombok.experimental.Accessors;

import java.io.Serializable;

@Data
@Accessors(chain = true)
public class TestItSection implements Serializable {
    private static final long serialVersionUID = 1L;
    private String id;
    private String parentId;
    private String name;
    @JsonProperty("isDeleted")
    private boolean deleted;
}
