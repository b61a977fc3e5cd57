// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.world.entity.monster.zombie;

import net.minecraft.world.entity.monster.Monster;

public class Zombie extends Monster {
}
