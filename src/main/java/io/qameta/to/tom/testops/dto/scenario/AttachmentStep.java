/*
 * Scenario step that refers to an attachment only by its id.
 */
package io.qameta.to.tom.testops.dto.scenario;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class AttachmentStep implements ScenarioStep {

    private static final long serialVersionUID = 1L;

    private Long attachmentId;

}
