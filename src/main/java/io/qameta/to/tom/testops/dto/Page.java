/*
 * Paged response wrapper holding one page's items with its page number and the total page count.
 */
package io.qameta.to.tom.testops.dto;

import lombok.Data;
import lombok.experimental.Accessors;

import java.io.Serializable;
import java.util.List;

@Data
@Accessors(chain = true)
public class Page<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<T> content;
    private int number;
    private int totalPages;

}
