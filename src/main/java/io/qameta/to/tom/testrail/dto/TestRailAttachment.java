/*
 * Jackson-bound record of one attachment from the source API, each field read from the snake_case
 * JSON key named on it, with all ids kept as strings. Lombok supplies getters, chained setters
 * returning this, equals, hashCode and toString.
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
public class TestRailAttachment implements Serializable {

    private static final long serialVersionUID = 1L;

    @JsonProperty("id")
    String id;

    @JsonProperty("data_id")
    String dataId;

    @JsonProperty("name")
    String name;

    @JsonProperty("filename")
    String filename;

    @JsonProperty("cassandra_file_id")
    String cassandraFileId;
}
