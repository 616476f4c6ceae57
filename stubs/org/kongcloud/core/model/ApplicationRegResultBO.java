package org.kongcloud.core.model;

/**
 * Stand-in for the maker's ApplicationRegResultBO, which no registry serves: an application's
 * registration result inside a register centre entry, filled by Gson. Only the members this
 * project calls.
 */
public class ApplicationRegResultBO {
    private boolean regResult;
    private String appName;

    public boolean isRegResult() {
        return regResult;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }
}
