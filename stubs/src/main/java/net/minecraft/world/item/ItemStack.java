// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.world.item;

import net.minecraft.world.entity.EquipmentSlot;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockState;
import org.jspecify.annotations.Nullable;

/**
 * Holds an item, a count and a component map copied from the item's defaults, and saves or sends
 * the stack through codecs that cover only custom data, container contents, damage and custom
 * name, unlike Minecraft, which carries every changed component.
 */
public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack((Item) null, 0);

    /** A non-empty stack: item id, count and the components that are data (custom data, contents, damage, name). */
    public static final Codec<ItemStack> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, ItemStack stack) {
            return stack.isEmpty() ? DataResult.error(() -> "Empty ItemStack not allowed") : DataResult.success(encode(ops, stack));
        }

        @Override
        public <T> DataResult<ItemStack> parse(DynamicOps<T> ops, T input) {
            return decode(ops, input).flatMap(stack -> stack.isEmpty()
                    ? DataResult.error(() -> "Empty ItemStack not allowed") : DataResult.success(stack));
        }
    };

    /** As CODEC, with the empty stack written as an empty map. */
    public static final Codec<ItemStack> OPTIONAL_CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, ItemStack stack) {
            return DataResult.success(stack.isEmpty() ? ops.createMap(Map.of()) : encode(ops, stack));
        }

        @Override
        public <T> DataResult<ItemStack> parse(DynamicOps<T> ops, T input) {
            return ops.getMap(input).flatMap(fields -> fields.isEmpty() ? DataResult.success(EMPTY) : decode(ops, input));
        }
    };

    /** The optional codec's NBT form, written to the buffer. */
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> OPTIONAL_STREAM_CODEC = StreamCodec.of(
            (buf, stack) -> writeTag(buf, OPTIONAL_CODEC.encodeStart(NbtOps.INSTANCE, stack).getOrThrow()),
            buf -> OPTIONAL_CODEC.parse(NbtOps.INSTANCE, readTag(buf)).getOrThrow());

    private final @Nullable Item item;
    private int count;
    private final Map<DataComponentType<?>, Object> components;

    public ItemStack(ItemLike item) {
        this(item, 1);
    }

    public ItemStack(@Nullable ItemLike item, int count) {
        this.item = item == null ? null : item.asItem();
        this.count = count;
        this.components = this.item == null ? new LinkedHashMap<>() : new LinkedHashMap<>(this.item.components);
    }

    public boolean isEmpty() {
        return item == null || item == Items.AIR || count <= 0;
    }

    public Item getItem() { return isEmpty() ? Items.AIR : item; }

    public int getCount() { return isEmpty() ? 0 : count; }

    public void setCount(int count) { this.count = count; }

    public void grow(int amount) { setCount(count + amount); }

    public void shrink(int amount) { grow(-amount); }

    public void limitSize(int max) {
        if (!isEmpty() && getCount() > max) setCount(max);
    }

    /** Uses up items unless the entity is a player with infinite materials. */
    public void consume(int amount, @Nullable LivingEntity entity) {
        if (!(entity instanceof Player player) || !player.hasInfiniteMaterials()) shrink(amount);
    }

    public ItemStack split(int amount) {
        int taken = Math.min(amount, getCount());
        ItemStack part = copyWithCount(taken);
        shrink(taken);
        return part;
    }

    public ItemStack copy() { return copyWithCount(getCount()); }

    public ItemStack copyWithCount(int count) {
        if (isEmpty()) return EMPTY;
        ItemStack copy = new ItemStack(item, count);
        copy.components.clear();
        copy.components.putAll(components);
        return copy;
    }

    public boolean is(Item item) { return getItem() == item; }

    public boolean is(TagKey<Item> tag) { return tag.contains(BuiltInRegistries.ITEM.getKey(getItem())); }

    /** Eating, drinking or using up the stack has finished; the item decides what is left. */
    public ItemStack finishUsingItem(Level level, LivingEntity entity) { return getItem().finishUsingItem(this, level, entity); }

    public InteractionResult useOn(UseOnContext context) { return getItem().useOn(context); }

    /** The attribute modifiers the stack gives whoever has it in that slot (a weapon's in the main hand, armour's where it is worn). */
    public void forEachModifier(EquipmentSlot slot, java.util.function.BiConsumer<net.minecraft.core.Holder<
            net.minecraft.world.entity.ai.attributes.Attribute>, net.minecraft.world.entity.ai.attributes.AttributeModifier> action) {
        // Modifiers come from the item for its one slot, whereas Minecraft reads the stack's
        // attribute modifiers component and adds enchantment effects.
        if (getItem().modifierSlot == slot) getItem().modifiers.forEach(action);
    }

    /** Whether sneak-using this stack on a block still uses the block: an empty hand does, an item if it says so. */
    public boolean doesSneakBypassUse(LevelReader level, BlockPos pos, Player player) {
        return isEmpty() || getItem().doesSneakBypassUse(this, level, pos, player);
    }

    // ----- components -----

    @SuppressWarnings("unchecked")
    public <T> @Nullable T get(DataComponentType<? extends T> type) { return (T) components.get(type); }

    public <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) {
        T value = get(type);
        return value == null ? fallback : value;
    }

    public boolean has(DataComponentType<?> type) { return components.containsKey(type); }

    @SuppressWarnings("unchecked")
    public <T> @Nullable T set(DataComponentType<T> type, @Nullable T value) {
        return value == null ? (T) components.remove(type) : (T) components.put(type, value);
    }

    @SuppressWarnings("unchecked")
    public <T> @Nullable T remove(DataComponentType<? extends T> type) { return (T) components.remove(type); }

    /**
     * Holds every component, defaults included, unlike Minecraft, whose patch keeps only the
     * changes from the item's defaults.
     */
    public DataComponentPatch getComponentsPatch() { return new DataComponentPatch(components); }

    public void applyComponents(DataComponentPatch patch) { components.putAll(patch.values()); }

    // ----- names, stack size, rarity -----

    public Component getHoverName() {
        Component name = get(DataComponents.CUSTOM_NAME);
        return name != null ? name : getItem().getName(this);
    }

    /**
     * Reads the item's default, unlike Minecraft, which reads the stack's max stack size
     * component.
     */
    public int getMaxStackSize() { return getItem().getDefaultMaxStackSize(); }

    /**
     * Any damageable item counts as unstackable here, while Minecraft also lets an undamaged one
     * stack when its max stack size is above 1.
     */
    public boolean isStackable() { return getMaxStackSize() > 1 && !isDamageableItem(); }

    /**
     * Comes from the item alone, whereas Minecraft reads the rarity component and raises it for an
     * enchanted stack.
     */
    public Rarity getRarity() { return getItem().rarity(); }

    // ----- durability -----

    public int getMaxDamage() { return getItem().maxDamage(); }

    /**
     * An unbreakable component has no effect here, unlike Minecraft.
     */
    public boolean isDamageableItem() { return getMaxDamage() > 0; }

    public int getDamageValue() { return getOrDefault(DataComponents.DAMAGE, 0); }

    /**
     * Only the lower bound is clamped here, whereas Minecraft also caps the value at the max
     * damage.
     */
    public void setDamageValue(int damage) { set(DataComponents.DAMAGE, Math.max(0, damage)); }

    /** Wears the item; at its max damage one item breaks. Players with infinite materials cause no wear. */
    public void hurtAndBreak(int amount, @Nullable LivingEntity entity, InteractionHand hand) {
        // No enchantment lowers the wear here, unlike Minecraft.
        if (!isDamageableItem() || (entity instanceof Player player && player.hasInfiniteMaterials())) return;
        int damage = getDamageValue() + amount;
        if (damage >= getMaxDamage()) {
            shrink(1);
            setDamageValue(0);
        } else {
            setDamageValue(damage);
        }
    }

    public void hurtAndBreak(int amount, @Nullable LivingEntity entity, EquipmentSlot slot) {
        hurtAndBreak(amount, entity, slot == EquipmentSlot.OFFHAND ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND);
    }

    public boolean isCorrectToolForDrops(BlockState state) { return getItem().isCorrectToolForDrops(this, state); }

    // ----- comparisons -----

    public static boolean isSameItem(ItemStack a, ItemStack b) { return a.getItem() == b.getItem(); }

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        return isSameItem(a, b) && (a.isEmpty() && b.isEmpty() || a.components.equals(b.components));
    }

    public static boolean matches(ItemStack a, ItemStack b) {
        return a.getCount() == b.getCount() && isSameItemSameComponents(a, b);
    }

    /** Same item and the same components, leaving out the component types the filter names. */
    public static boolean matchesIgnoringComponents(ItemStack a, ItemStack b, Predicate<DataComponentType<?>> ignored) {
        if (!isSameItem(a, b)) return false;
        Map<DataComponentType<?>, Object> left = new LinkedHashMap<>(a.components);
        Map<DataComponentType<?>, Object> right = new LinkedHashMap<>(b.components);
        left.keySet().removeIf(ignored);
        right.keySet().removeIf(ignored);
        return left.equals(right);
    }

    @Override
    public String toString() { return getCount() + " " + getItem(); }

    // ----- saving -----

    private static <T> T encode(DynamicOps<T> ops, ItemStack stack) {
        Map<String, T> fields = new LinkedHashMap<>();
        fields.put("id", ops.createString(BuiltInRegistries.ITEM.getKey(stack.getItem()).toString()));
        fields.put("count", ops.createNumeric(stack.getCount()));
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        if (data != null) fields.put("custom_data", CompoundTag.CODEC.encodeStart(ops, data.copyTag()).getOrThrow());
        ItemContainerContents contents = stack.get(DataComponents.CONTAINER);
        if (contents != null) {
            List<ItemStack> stored = new ArrayList<>();
            for (int i = 0; i < contents.getSlots(); i++) stored.add(contents.getStackInSlot(i));
            fields.put("container", OPTIONAL_CODEC.listOf().encodeStart(ops, stored).getOrThrow());
        }
        Integer damage = stack.get(DataComponents.DAMAGE);
        if (damage != null) fields.put("damage", ops.createNumeric(damage));
        Component name = stack.get(DataComponents.CUSTOM_NAME);
        // Only the plain text of the name is kept, so its style is lost on save.
        if (name != null) fields.put("custom_name", ops.createString(name.getString()));
        return ops.createMap(fields);
    }

    private static <T> DataResult<ItemStack> decode(DynamicOps<T> ops, T input) {
        return ops.getMap(input).flatMap(fields -> {
            Identifier id = fields.containsKey("id") ? ops.getStringValue(fields.get("id")).result().map(Identifier::tryParse).orElse(null) : null;
            if (id == null || !BuiltInRegistries.ITEM.containsKey(id)) return DataResult.error(() -> "Unknown item: " + fields.get("id"));
            int count = fields.containsKey("count") ? ops.getNumberValue(fields.get("count")).result().map(Number::intValue).orElse(1) : 1;
            ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.getValue(id), count);
            if (fields.containsKey("custom_data")) {
                CompoundTag.CODEC.parse(ops, fields.get("custom_data")).result()
                        .ifPresent(tag -> stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag)));
            }
            if (fields.containsKey("container")) {
                OPTIONAL_CODEC.listOf().parse(ops, fields.get("container")).result()
                        .ifPresent(stored -> stack.set(DataComponents.CONTAINER, ItemContainerContents.fromItems(stored)));
            }
            if (fields.containsKey("damage")) {
                ops.getNumberValue(fields.get("damage")).result().ifPresent(damage -> stack.setDamageValue(damage.intValue()));
            }
            if (fields.containsKey("custom_name")) {
                ops.getStringValue(fields.get("custom_name")).result()
                        .ifPresent(name -> stack.set(DataComponents.CUSTOM_NAME, Component.literal(name)));
            }
            return DataResult.success(stack);
        });
    }

    /** Writes a tag tree (maps, lists, strings, numbers) to the buffer. */
    private static void writeTag(FriendlyByteBuf buf, Tag tag) {
        // This tagged tree format belongs to the stub alone, whereas Minecraft's stream codec
        // writes the count as a var-int, then the item and its component patch.
        NbtOps ops = NbtOps.INSTANCE;
        Optional<Map<String, Tag>> map = ops.getMap(tag).result();
        Optional<List<Tag>> list = ops.getList(tag).result();
        Optional<String> text = ops.getStringValue(tag).result();
        if (map.isPresent()) {
            buf.writeByte('M');
            buf.writeVarInt(map.get().size());
            map.get().forEach((key, value) -> {
                buf.writeUtf(key);
                writeTag(buf, value);
            });
        } else if (list.isPresent()) {
            buf.writeByte('L');
            buf.writeVarInt(list.get().size());
            list.get().forEach(value -> writeTag(buf, value));
        } else if (text.isPresent()) {
            buf.writeByte('S');
            buf.writeUtf(text.get());
        } else {
            Number number = ops.getNumberValue(tag).getOrThrow();
            if (number instanceof Double || number instanceof Float) {
                buf.writeByte('D');
                buf.writeDouble(number.doubleValue());
            } else {
                buf.writeByte('J');
                buf.writeLong(number.longValue());
            }
        }
    }

    private static Tag readTag(FriendlyByteBuf buf) {
        NbtOps ops = NbtOps.INSTANCE;
        return switch (buf.readByte()) {
            case 'M' -> {
                Map<String, Tag> map = new LinkedHashMap<>();
                for (int i = buf.readVarInt(); i > 0; i--) map.put(buf.readUtf(), readTag(buf));
                yield ops.createMap(map);
            }
            case 'L' -> {
                List<Tag> list = new ArrayList<>();
                for (int i = buf.readVarInt(); i > 0; i--) list.add(readTag(buf));
                yield ops.createList(list);
            }
            case 'S' -> ops.createString(buf.readUtf());
            case 'D' -> ops.createNumeric(buf.readDouble());
            default -> ops.createNumeric(buf.readLong());
        };
    }
}
