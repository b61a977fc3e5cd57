// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.resources.Identifier;

/** The templates by id; there are no template files here, so only created ones exist. */
public class StructureTemplateManager {
    private final Map<Identifier, StructureTemplate> templates = new HashMap<>();

    public Optional<StructureTemplate> get(Identifier id) {
        return Optional.ofNullable(templates.get(id));
    }

    public StructureTemplate getOrCreate(Identifier id) {
        return templates.computeIfAbsent(id, ignored -> new StructureTemplate());
    }
}
