// Stand-in for the host, Minecraft: looks resources up by id under assets/ or data/.
package net.minecraft.server.packs.resources;

import java.util.Optional;

import net.minecraft.resources.Identifier;

public interface ResourceManager {
    /** The top-most resource under an id, e.g. melvimex:detail_profiles.json → assets/melvimex/detail_profiles.json. */
    Optional<Resource> getResource(Identifier id);
}
