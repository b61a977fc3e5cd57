// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.world.entity.boss.wither;

import net.minecraft.world.entity.monster.Monster;

public class WitherBoss extends Monster {
}
