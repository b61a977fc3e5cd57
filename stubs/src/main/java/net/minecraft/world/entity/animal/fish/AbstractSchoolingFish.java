// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.world.entity.animal.fish;

import java.util.stream.Stream;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class AbstractSchoolingFish extends WaterAnimal {
    private AbstractSchoolingFish leader;
    private int schoolSize = 1;

    protected AbstractSchoolingFish(EntityType<? extends AbstractSchoolingFish> type, Level level) {
        super(type, level);
    }

    public abstract ItemStack getBucketItemStack();

    protected abstract SoundEvent getFlopSound();

    public boolean canBePickedUpWithBucket(ItemStack stack) {
        return true;
    }

    /**
     * Always 8 in this stub; Minecraft's base class returns 4.
     */
    public int getMaxSchoolSize() {
        return 8;
    }

    public boolean isFollower() {
        return leader != null && leader.isAlive();
    }

    public boolean hasFollowers() {
        return schoolSize > 1;
    }

    public boolean canBeFollowed() {
        return hasFollowers() && schoolSize < getMaxSchoolSize();
    }

    public AbstractSchoolingFish startFollowing(AbstractSchoolingFish leader) {
        this.leader = leader;
        leader.schoolSize++;
        return leader;
    }

    public void stopFollowing() {
        if (leader != null) {
            leader.schoolSize--;
            leader = null;
        }
    }

    public void addFollowers(Stream<? extends AbstractSchoolingFish> followers) {
        followers.limit(getMaxSchoolSize() - schoolSize).filter(fish -> fish != this)
                .forEach(fish -> fish.startFollowing(this));
    }
}
