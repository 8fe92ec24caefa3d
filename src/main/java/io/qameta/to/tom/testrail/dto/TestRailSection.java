/*
 * One node of the source's section tree, bound from snake_case JSON keys. parentId is an Integer
 * so a null parent_id stays null, while id and depth are int fields that default to 0 when absent.
 */
package io.qameta.to.tom.testrail.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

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
public class TestRailSection implements Serializable {

    private static final long serialVersionUID = 1L;

    @JsonProperty("id")
    int id;

    @JsonProperty("parent_id")
    Integer parentId;

    @JsonProperty("depth")
    int depth;

    @JsonProperty("name")
    String name;

    @JsonProperty("description")
    String description;
}
