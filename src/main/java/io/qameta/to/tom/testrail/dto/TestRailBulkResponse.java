/*
 * Envelope of a bulk list response that maps the cases, sections and attachments arrays each to a
 * list. A key absent from the JSON leaves its list null rather than empty.
 */
package io.qameta.to.tom.testrail.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;

import lombok.AccessLevel;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;
import lombok.experimental.Accessors;
import lombok.experimental.FieldDefaults;

@Data
@FieldDefaults(level = AccessLevel.PRIVATE)
@Accessors(chain = true)
@NoArgsConstructor
@ToString
public class TestRailBulkResponse implements Serializable {

    private static final long serialVersionUID = 1L;

    @JsonProperty("cases")
    List<TestRailCase> cases;

    @JsonProperty("sections")
    List<TestRailSection> sections;

    @JsonProperty("attachments")
    List<TestRailAttachment> attachments;
}
