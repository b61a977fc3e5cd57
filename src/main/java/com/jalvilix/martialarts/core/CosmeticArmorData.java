/*
 * Holds one player's cosmetic helmet, chestplate, leggings and boots, with a visibility flag for
 * each piece, and encodes it for saving (MAP_CODEC) and for network sync (STREAM_CODEC). Every
 * construction path, both decoders included, runs through the compact constructor. That
 * constructor drops any stack that does not fit its slot and cuts the rest to a count of one.
 * Accessors hand out copies, so callers cannot change the stored stacks.
 */
package com.jalvilix.martialarts.core;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.equipment.Equippable;

/**
 * Optional full humanoid cosmetic set stored per player: helmet, chestplate,
 * leggings and boots together, each with its own visibility flag.
 */
public record CosmeticArmorData(
        ItemStack head,
        ItemStack chest,
        ItemStack legs,
        ItemStack feet,
        boolean headVisible,
        boolean chestVisible,
        boolean legsVisible,
        boolean feetVisible) {
    /**
     * Value of visibilityMask() when all four flags are set, with bits 0 to 3 standing for head,
     * chest, legs and feet.
     */
    public static final int ALL_VISIBLE_MASK = 0b1111;

    /**
     * Shared set with no pieces and every flag visible; CosmeticArmor.set stores it in place of
     * null.
     */
    public static final CosmeticArmorData EMPTY =
            new CosmeticArmorData(ItemStack.EMPTY, ItemStack.EMPTY, ItemStack.EMPTY, ItemStack.EMPTY);

    /**
     * Absent keys default to an empty stack or true, so a partial save still decodes; decoded
     * stacks are then sanitized by the constructor like any others.
     */
    public static final MapCodec<CosmeticArmorData> MAP_CODEC =
            RecordCodecBuilder.mapCodec(instance -> instance.group(
                    ItemStack.OPTIONAL_CODEC.optionalFieldOf("head", ItemStack.EMPTY).forGetter(CosmeticArmorData::head),
                    ItemStack.OPTIONAL_CODEC.optionalFieldOf("chest", ItemStack.EMPTY).forGetter(CosmeticArmorData::chest),
                    ItemStack.OPTIONAL_CODEC.optionalFieldOf("legs", ItemStack.EMPTY).forGetter(CosmeticArmorData::legs),
                    ItemStack.OPTIONAL_CODEC.optionalFieldOf("feet", ItemStack.EMPTY).forGetter(CosmeticArmorData::feet),
                    Codec.BOOL.optionalFieldOf("head_visible", true).forGetter(CosmeticArmorData::headVisible),
                    Codec.BOOL.optionalFieldOf("chest_visible", true).forGetter(CosmeticArmorData::chestVisible),
                    Codec.BOOL.optionalFieldOf("legs_visible", true).forGetter(CosmeticArmorData::legsVisible),
                    Codec.BOOL.optionalFieldOf("feet_visible", true).forGetter(CosmeticArmorData::feetVisible)
            ).apply(instance, CosmeticArmorData::new));

    /**
     * Writes the four stacks and then the four flags; the decoder below must read them back in
     * exactly this order, or stacks and booleans would be read from the wrong bytes.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, CosmeticArmorData> STREAM_CODEC =
            StreamCodec.of(
                    (buf, data) -> {
                        ItemStack.OPTIONAL_STREAM_CODEC.encode(buf, data.head);
                        ItemStack.OPTIONAL_STREAM_CODEC.encode(buf, data.chest);
                        ItemStack.OPTIONAL_STREAM_CODEC.encode(buf, data.legs);
                        ItemStack.OPTIONAL_STREAM_CODEC.encode(buf, data.feet);
                        buf.writeBoolean(data.headVisible);
                        buf.writeBoolean(data.chestVisible);
                        buf.writeBoolean(data.legsVisible);
                        buf.writeBoolean(data.feetVisible);
                    },
                    buf -> new CosmeticArmorData(
                            ItemStack.OPTIONAL_STREAM_CODEC.decode(buf),
                            ItemStack.OPTIONAL_STREAM_CODEC.decode(buf),
                            ItemStack.OPTIONAL_STREAM_CODEC.decode(buf),
                            ItemStack.OPTIONAL_STREAM_CODEC.decode(buf),
                            buf.readBoolean(),
                            buf.readBoolean(),
                            buf.readBoolean(),
                            buf.readBoolean()));

    /**
     * Builds a set with all four pieces visible.
     */
    public CosmeticArmorData(ItemStack head, ItemStack chest, ItemStack legs, ItemStack feet) {
        this(head, chest, legs, feet, true, true, true, true);
    }

    /**
     * Reassigns each component before the fields are set, so a stack that cannot be equipped in
     * its slot is stored as EMPTY; a chestplate passed as head, for example, ends up empty.
     */
    public CosmeticArmorData {
        head = sanitized(head, EquipmentSlot.HEAD);
        chest = sanitized(chest, EquipmentSlot.CHEST);
        legs = sanitized(legs, EquipmentSlot.LEGS);
        feet = sanitized(feet, EquipmentSlot.FEET);
    }

    /**
     * Returns a copy, so changes made by the caller do not reach this record; the other three
     * accessors work the same way.
     */
    @Override
    public ItemStack head() {
        return copy(this.head);
    }

    @Override
    public ItemStack chest() {
        return copy(this.chest);
    }

    @Override
    public ItemStack legs() {
        return copy(this.legs);
    }

    @Override
    public ItemStack feet() {
        return copy(this.feet);
    }

    /**
     * Any slot outside the four armor slots, such as a hand, yields EMPTY.
     */
    public ItemStack stack(EquipmentSlot slot) {
        return switch (slot) {
            case HEAD -> head();
            case CHEST -> chest();
            case LEGS -> legs();
            case FEET -> feet();
            default -> ItemStack.EMPTY;
        };
    }

    public boolean has(EquipmentSlot slot) {
        return !stack(slot).isEmpty();
    }

    /**
     * Puts head in bit 0 and feet in bit 3, the same order as the CosmeticArmor slot indices; with
     * only head and legs visible the mask is 1 | 4 = 5.
     */
    public int visibilityMask() {
        int mask = 0;
        if (this.headVisible) mask |= 1;
        if (this.chestVisible) mask |= 1 << 1;
        if (this.legsVisible) mask |= 1 << 2;
        if (this.feetVisible) mask |= 1 << 3;
        return mask;
    }

    /**
     * A null or empty stack fits every slot. Otherwise the slot must be a humanoid armor slot and
     * the stack's equippable component must name that same slot, so a stack without the component
     * is rejected.
     */
    public static boolean isValidForSlot(ItemStack stack, EquipmentSlot slot) {
        if (stack == null || stack.isEmpty()) return true;
        if (slot == null || slot.getType() != EquipmentSlot.Type.HUMANOID_ARMOR) return false;
        Equippable equippable = stack.get(DataComponents.EQUIPPABLE);
        return equippable != null && equippable.slot() == slot;
    }

    /**
     * Keeps a single item, so a stack of 3 becomes a stack of 1; empty or invalid input becomes
     * EMPTY.
     */
    private static ItemStack sanitized(ItemStack stack, EquipmentSlot slot) {
        if (!isValidForSlot(stack, slot) || stack == null || stack.isEmpty()) {
            return ItemStack.EMPTY;
        }
        return stack.copyWithCount(1);
    }

    private static ItemStack copy(ItemStack stack) {
        return stack == null || stack.isEmpty() ? ItemStack.EMPTY : stack.copy();
    }
}
