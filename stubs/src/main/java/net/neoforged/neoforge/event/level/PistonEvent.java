// Stand-in for NeoForge (not served here): only the members this mod calls.
package net.neoforged.neoforge.event.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.piston.PistonStructureResolver;
import net.neoforged.bus.api.ICancellableEvent;

/** A piston at pos moves blocks towards direction. */
public class PistonEvent extends BlockEvent implements ICancellableEvent {
    private final Direction direction;
    private final boolean extending;

    public PistonEvent(Level level, BlockPos pos, Direction direction, boolean extending) {
        super(level, pos, level.getBlockState(pos));
        this.direction = direction;
        this.extending = extending;
    }

    public Direction getDirection() {
        return direction;
    }

    public PistonMoveType getPistonMoveType() {
        return extending ? PistonMoveType.EXTEND : PistonMoveType.RETRACT;
    }

    /** The block in front of the piston's face. */
    public BlockPos getFaceOffsetPos() {
        return getPos().relative(direction);
    }

    /** The blocks this move would push or break. */
    public PistonStructureResolver getStructureHelper() {
        return new PistonStructureResolver(getLevel(), getPos(), direction, extending);
    }

    public enum PistonMoveType {
        EXTEND(true),
        RETRACT(false);

        public final boolean isExtend;

        PistonMoveType(boolean isExtend) {
            this.isExtend = isExtend;
        }
    }

    /** Before the move; cancelling stops it. */
    public static class Pre extends PistonEvent {
        public Pre(Level level, BlockPos pos, Direction direction, boolean extending) {
            super(level, pos, direction, extending);
        }
    }
}
