/*
 * Holds the settings for one migration run in a single mutable, serializable object: a Type value,
 * logging and behaviour flags, and one nested settings object per source system. Lombok generates
 * the accessors.
 */
package io.qameta.to.tom.common.configuration;

import io.qameta.to.tom.azure.AzureConfig;
import io.qameta.to.tom.common.dto.Type;
import io.qameta.to.tom.commoncsv.CommonCsvConfig;
import io.qameta.to.tom.jira.JiraConfig;
import io.qameta.to.tom.testit.TestItConfig;
import io.qameta.to.tom.testitcsv.TestItCsvConfig;
import io.qameta.to.tom.testops.TestOpsConfig;
import io.qameta.to.tom.testrail.TestRailConfig;
import io.qameta.to.tom.testrailxml.TestrailXmlConfig;
import io.qameta.to.tom.tm4j.Tm4jConfig;
import io.qameta.to.tom.tm4jcloud.Tm4jCloudConfig;
import io.qameta.to.tom.xraycloud.XrayCloudConfig;
import lombok.Data;
import lombok.experimental.Accessors;

import java.io.Serializable;

/**
 * Lombok adds getters, setters, equals, hashCode and toString; chain=true makes each setter return
 * this, so a whole config can be built in one expression.
 */
@Data
@Accessors(chain = true)
public class MigrationConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    private Type type;
    private boolean debug;
    private boolean requestLog;
    private boolean requestBodyLog;
    /**
     * oneByOne and withMigrationTag start as true, while the other flags start as false.
     */
    private boolean oneByOne = true;
    private boolean withMigrationTag = true;
    private AllureConfig allureConfig;
    private FilesConfig filesConfig;
    /**
     * These per-source settings stay null until they are set; only testrailXmlConfig below starts
     * with an instance.
     */
    private TestOpsConfig testopsConfig;
    private TestItConfig testItConfig;
    private TestItCsvConfig testItCsvConfig;
    private CommonCsvConfig commonCsvConfig;
    private Tm4jConfig tm4jConfig;
    private Tm4jCloudConfig tm4jCloudConfig;
    private AzureConfig azureConfig;
    private TestRailConfig testrailConfig;
    private JiraConfig jiraConfig;
    private XrayCloudConfig xrayCloudConfig;
    private TestrailXmlConfig testrailXmlConfig = new TestrailXmlConfig();

}
