// Stand-in server: player profiles (Bukkit.createProfile delegates here).
package standin.item;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import com.destroystokyo.paper.profile.PlayerProfile;
import com.destroystokyo.paper.profile.ProfileProperty;

/**
 * Creates a profile record holding only the given id and name, plus an initially empty property
 * set that keeps insertion order.
 */
public final class StandInProfiles {
    private StandInProfiles() {
    }

    public static PlayerProfile create(UUID id, String name) {
        if (id == null && (name == null || name.isBlank())) throw new IllegalArgumentException("Name and ID cannot both be blank");
        return new Profile(id, name);
    }

    private record Profile(UUID getId, String getName, Set<ProfileProperty> getProperties) implements PlayerProfile {
        Profile(UUID id, String name) {
            this(id, name, new LinkedHashSet<>());
        }

        @Override
        public String toString() {
            return "PlayerProfile[" + (getName != null ? getName : getId) + (getProperties.isEmpty() ? "" : " " + getProperties.size() + " properties") + "]";
        }
    }
}
