package org.kongcloud.core.model;

/**
 * Stand-in for the maker's RegisterCenterBO, which no registry serves: one register centre as the
 * gateway lists it, filled by Gson. Only the members this project calls.
 */
public class RegisterCenterBO {
    private String address;
    private long hashCode;
    private ApplicationRegResultBO applicationRegInfo;

    public String getAddress() {
        return address;
    }

    public long getHashCode() {
        return hashCode;
    }

    public ApplicationRegResultBO getApplicationRegInfo() {
        return applicationRegInfo;
    }
}
