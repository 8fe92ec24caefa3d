package io.qameta.to.tom.testrail.dto;

/**
 * A TestRail shared step: its id, title and custom fields (the separated steps among them) are read as a case's.
 */
public class TestRailSharedStep extends TestRailCase {

    private static final long serialVersionUID = 1L;
}
