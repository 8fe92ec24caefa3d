/*
 * Adds nothing to JiraClient, giving Xray Cloud its own client type.
 */
package io.qameta.to.tom.xraycloud;

import io.qameta.to.tom.jira.JiraClient;

public interface XrayCloudJiraClient extends JiraClient {

}
