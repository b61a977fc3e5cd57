// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.server.packs.resources;

import java.util.Optional;
import net.minecraft.resources.Identifier;

/** The client's resources: the assets on the class path. */
public class ResourceManager {
    public Optional<Resource> getResource(Identifier id) {
        return Optional.ofNullable(ResourceManager.class.getClassLoader()
                .getResource("assets/" + id.getNamespace() + "/" + id.getPath())).map(url -> new Resource());
    }
}
