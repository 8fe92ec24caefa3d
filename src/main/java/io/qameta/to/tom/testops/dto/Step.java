/*
 * Nested step with a name, an expected result, child steps and attachments.
 */
package io.qameta.to.tom.testops.dto;

import com.fasterxml.jackson.annotation.JsonSetter;
import com.fasterxml.jackson.annotation.Nulls;

import lombok.Data;
import lombok.experimental.Accessors;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@Data
@Accessors(chain = true)
public class Step implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private String expectedResult;
    /**
     * Nulls.AS_EMPTY turns an explicit JSON null into an empty list, so steps stays non-null after
     * deserialization, unlike attachments.
     */
    @JsonSetter(nulls = Nulls.AS_EMPTY)
    private List<Step> steps = new ArrayList<>();
    private List<Attachment> attachments;

}
