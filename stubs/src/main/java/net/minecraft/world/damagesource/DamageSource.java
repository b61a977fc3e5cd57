// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.world.damagesource;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;

/** One hit: its damage type, the entity that dealt it directly and the one that caused it. */
public class DamageSource {
    private final Holder<DamageType> type;
    private final Entity directEntity;
    private final Entity causingEntity;

    public DamageSource(Holder<DamageType> type, Entity directEntity, Entity causingEntity) {
        this.type = type;
        this.directEntity = directEntity;
        this.causingEntity = causingEntity;
    }

    public Entity getEntity() {
        return causingEntity;
    }

    public Entity getDirectEntity() {
        return directEntity;
    }

    public String getMsgId() {
        return type.value().msgId();
    }

    public boolean is(TagKey<DamageType> tag) {
        return type.unwrapKey().map(key -> tag.contains(key.identifier())).orElse(false);
    }

    public boolean is(ResourceKey<DamageType> key) {
        return type.unwrapKey().map(key::equals).orElse(false);
    }
}
