/*
 * Holds a Jira project key on top of the inherited integration settings, with a chaining setter,
 * and with equality and hashing that combine the superclass result with that key.
 */
package io.qameta.to.tom.jira;

import io.qameta.to.tom.common.configuration.IntegrationConfig;

import java.io.Serializable;

public class JiraConfig extends IntegrationConfig implements Serializable {
    private String projectKey;

    public String getProjectKey() {
        return projectKey;
    }
    /**
     * Returns this so calls can be chained, e.g. new JiraConfig().setProjectKey(key).
     */
    public JiraConfig setProjectKey(String projectKey) {
        this.projectKey = projectKey;
        return this;
    }

    public String toString() {
        return "JiraConfig(projectKey=" + this.getProjectKey() + ")";
    }

    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        } else if (!(o instanceof JiraConfig)) {
            return false;
        } else {
            JiraConfig other = (JiraConfig)o;
            // Asking the other object's canEqual lets a subclass that overrides it refuse
            // equality, so a.equals(b) and b.equals(a) agree.
            if (!other.canEqual(this)) {
                return false;
            } else if (!super.equals(o)) {
                return false;
            } else {
                Object this$projectKey = this.getProjectKey();
                Object other$projectKey = other.getProjectKey();
                // Two null keys count as equal, and a null key never equals a non-null one.
                if (this$projectKey == null) {
                    if (other$projectKey != null) {
                        return false;
                    }
                } else if (!this$projectKey.equals(other$projectKey)) {
                    return false;
                }

                return true;
            }
        }
    }

    protected boolean canEqual(final Object other) {
        return other instanceof JiraConfig;
    }

    public int hashCode() {
        int PRIME = 59;
        int result = super.hashCode();
        Object $projectKey = this.getProjectKey();
        // Mixes the key into the superclass hash with multiplier 59, using 43 for a null key, so
        // objects that equals accepts get equal hashes.
        result = result * PRIME + ($projectKey == null ? 43 : $projectKey.hashCode());
        return result;
    }
}
