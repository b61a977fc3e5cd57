// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;
import java.util.function.Predicate;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Follows the nearest player within ten blocks who holds a tempting item in either hand, up to 2.5
 * blocks from them; after it stops, the mob calms down for adjustedTickDelay(100) ticks.
 */
public class TemptGoal extends Goal {
    private final PathfinderMob mob;
    private final double speedModifier;
    private final Predicate<ItemStack> items;
    private Player player;
    private int calmDown;

    public TemptGoal(PathfinderMob mob, double speedModifier, Predicate<ItemStack> items, boolean canScare) {
        this.mob = mob;
        this.speedModifier = speedModifier;
        this.items = items;
        setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        if (calmDown > 0) {
            calmDown--;
            return false;
        }
        player = nearest(mob, Player.class, 10.0D, 10.0D, candidate -> !candidate.isSpectator()
                && (items.test(candidate.getMainHandItem()) || items.test(candidate.getOffhandItem())));
        return player != null;
    }

    @Override
    public void stop() {
        player = null;
        mob.getNavigation().stop();
        calmDown = adjustedTickDelay(100);
    }

    @Override
    public void tick() {
        mob.getLookControl().setLookAt(player, 30.0F, 30.0F);
        if (mob.distanceToSqr(player) < 6.25D) {
            mob.getNavigation().stop();
        } else {
            mob.getNavigation().moveTo(player, speedModifier);
        }
    }
}
