// Stand-in for Paper's com.destroystokyo.paper.profile.PlayerProfile (only the members SupplyCrates calls).
package com.destroystokyo.paper.profile;

import java.util.Set;
import java.util.UUID;

public interface PlayerProfile {
    UUID getId();

    String getName();

    /** The live property set. */
    Set<ProfileProperty> getProperties();
}
