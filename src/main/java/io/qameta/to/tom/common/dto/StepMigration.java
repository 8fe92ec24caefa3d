/*
 * Intermediate step record that can nest: each step holds its own steps list, giving a tree of any
 * depth.
 */
package io.qameta.to.tom.common.dto;

import lombok.Data;
import lombok.experimental.Accessors;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@Data
@Accessors(chain = true)
public class StepMigration implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private String action;
    private String data;
    private String expected;
    private String comment;
    private Long sharedStepId;
    private String linkedTestCase;
    private List<AttachmentMigration> attachments;
    /**
     * Starts as an empty list so children can be added directly, whereas attachments starts null.
     */
    private List<StepMigration> steps = new ArrayList<>();

}
