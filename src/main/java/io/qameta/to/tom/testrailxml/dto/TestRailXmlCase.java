/*
 * Bean for one test case of the XML source with its fields kept as text; custom starts as a new
 * TestRailXmlCustom, so it is non-null until replaced.
 */
package io.qameta.to.tom.testrailxml.dto;

import java.io.Serializable;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class TestRailXmlCase implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String title;
    private String references;
    private String priority;
    private String type;
    private String estimate;
    private TestRailXmlCustom custom = new TestRailXmlCustom();
}
