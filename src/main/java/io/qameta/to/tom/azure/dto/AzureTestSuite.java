/*
 * Suite node that can form a tree through children and point back through parentSuite; JSON named
 * either parentSuite or parent fills that back link.
 */
package io.qameta.to.tom.azure.dto;

import com.fasterxml.jackson.annotation.JsonAlias;

import java.io.Serializable;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class AzureTestSuite implements Serializable {
    private static final long serialVersionUID = 1L;

    private Integer id;
    private String name;
    private boolean hasChildren;
    private List<AzureTestSuite> children;
    @JsonAlias("parent")
    private AzureTestSuite parentSuite;

    // the old test API sends no "hasChildren", only the children
    public boolean isHasChildren() {
        // Example: hasChildren false with two children still returns true, while null or empty
        // children falls back to the flag alone.
        return hasChildren || CollectionUtils.isNotEmpty(children);
    }
}
