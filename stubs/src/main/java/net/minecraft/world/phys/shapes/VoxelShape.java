// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.world.phys.shapes;

public final class VoxelShape {
    private final double minX, minY, minZ, maxX, maxY, maxZ;

    /** A box in block units (0..1); a box with no volume is the empty shape. */
    public VoxelShape(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        this.minX = minX;
        this.minY = minY;
        this.minZ = minZ;
        this.maxX = maxX;
        this.maxY = maxY;
        this.maxZ = maxZ;
    }

    public boolean isEmpty() { return maxX <= minX || maxY <= minY || maxZ <= minZ; }

    /** Stand-in plumbing: the box in block units. */
    public net.minecraft.world.phys.AABB bounds() { return new net.minecraft.world.phys.AABB(minX, minY, minZ, maxX, maxY, maxZ); }

    /** Stand-in plumbing: whether the box fills the whole block. */
    public boolean isFullBlock() { return minX <= 0 && minY <= 0 && minZ <= 0 && maxX >= 1 && maxY >= 1 && maxZ >= 1; }

    @Override
    public String toString() { return "Box[" + minX + "," + minY + "," + minZ + " -> " + maxX + "," + maxY + "," + maxZ + "]"; }
}
