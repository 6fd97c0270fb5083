// Stand-in for Paper's com.destroystokyo.paper.profile.ProfileProperty (only the members SupplyCrates and the stand-in call).
package com.destroystokyo.paper.profile;

import java.util.Objects;

public final class ProfileProperty {
    private final String name;
    private final String value;

    public ProfileProperty(String name, String value) {
        this.name = Objects.requireNonNull(name, "ProfileProperty name can not be null");
        this.value = Objects.requireNonNull(value, "ProfileProperty value can not be null");
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
