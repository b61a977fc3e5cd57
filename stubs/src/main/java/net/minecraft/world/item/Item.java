// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.world.item;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.component.Consumable;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.item.equipment.ArmorMaterial;
import net.minecraft.world.item.equipment.ArmorType;
import net.minecraft.world.item.equipment.Equippable;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import org.jspecify.annotations.Nullable;

/** An item kind: its id, stack size, durability, rarity and the components every new stack starts with. */
public class Item implements ItemLike {
    static final Map<net.minecraft.world.level.block.Block, Item> BY_BLOCK = new java.util.HashMap<>();
    private final ResourceKey<Item> id;
    private final int maxStackSize;
    private final int maxDamage;
    private final Rarity rarity;
    private final @Nullable ToolMaterial tool;
    private final net.minecraft.tags.@Nullable TagKey<net.minecraft.world.level.block.Block> mineable;
    final Map<DataComponentType<?>, Object> components;
    final @Nullable EquipmentSlot modifierSlot;
    final Map<Holder<Attribute>, AttributeModifier> modifiers;

    /** The game refuses an item whose properties carry no id; the register supplies it. */
    public Item(Properties properties) {
        this.id = java.util.Objects.requireNonNull(properties.id, "Item id not set");
        this.maxStackSize = properties.maxDamage > 0 ? 1 : properties.maxStackSize;
        this.maxDamage = properties.maxDamage;
        this.rarity = properties.rarity;
        this.tool = properties.tool;
        this.mineable = properties.mineable;
        this.components = new LinkedHashMap<>(properties.components);
        this.modifierSlot = properties.modifierSlot;
        this.modifiers = properties.modifiers;
    }

    @Override
    public Item asItem() { return this; }

    public int getDefaultMaxStackSize() { return maxStackSize; }

    int maxDamage() { return maxDamage; }

    Rarity rarity() { return rarity; }

    /** Digging tools (pickaxe() and the tool item classes) harvest the blocks they mine that their material allows. */
    boolean isCorrectToolForDrops(ItemStack stack, net.minecraft.world.level.block.state.BlockState state) {
        return tool != null && mineable != null && state.is(mineable) && !state.is(tool.incorrectBlocksForDrops());
    }

    public String getDescriptionId() {
        return "item." + id.identifier().getNamespace() + "." + id.identifier().getPath();
    }

    public Component getName(ItemStack stack) { return Component.translatable(getDescriptionId()); }

    public ItemStack getDefaultInstance() { return new ItemStack(this); }

    /** The item that places a block (a BlockItem registers itself here), or air. */
    public static Item byBlock(net.minecraft.world.level.block.Block block) { return BY_BLOCK.getOrDefault(block, Items.AIR); }

    /**
     * Armour is put on (what was worn goes to the hand); an item that is eaten or drunk starts being
     * used (food only when the player may eat); others do nothing.
     */
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        Equippable equippable = stack.get(DataComponents.EQUIPPABLE);
        if (equippable != null) {
            player.setItemInHand(hand, player.getItemBySlot(equippable.slot()));
            player.setItemSlot(equippable.slot(), stack);
            return InteractionResult.SUCCESS;
        }
        if (!stack.has(DataComponents.CONSUMABLE)) return InteractionResult.PASS;
        FoodProperties food = stack.get(DataComponents.FOOD);
        if (food != null && !food.canAlwaysEat() && player.getFoodData().getFoodLevel() >= 20 && !player.getAbilities().invulnerable) {
            return InteractionResult.FAIL;
        }
        player.startUsingItem(hand);
        return InteractionResult.SUCCESS;
    }

    public InteractionResult useOn(UseOnContext context) { return InteractionResult.PASS; }

    public InteractionResult interactLivingEntity(ItemStack stack, Player player, LivingEntity target, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    /** Eating or drinking ends here: food fills a player's food data, and a consumable stack loses one item. */
    public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity entity) {
        FoodProperties food = stack.get(DataComponents.FOOD);
        if (food != null && entity instanceof Player player) player.getFoodData().eat(food);
        if (stack.has(DataComponents.CONSUMABLE)) stack.consume(1, entity);
        return stack;
    }

    public void inventoryTick(ItemStack stack, ServerLevel level, Entity entity, @Nullable EquipmentSlot slot) {
    }

    /** NeoForge's item hook: true lets a sneaking player's click on a block still reach the block's own use. */
    public boolean doesSneakBypassUse(ItemStack stack, net.minecraft.world.level.LevelReader level,
                                      net.minecraft.core.BlockPos pos, Player player) {
        return false;
    }

    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
                                Consumer<Component> adder, TooltipFlag flag) {
    }

    public boolean isFoil(ItemStack stack) { return false; }

    @Override
    public String toString() { return id.identifier().toString(); }

    /** What an item is built from; the register passes properties that already carry the id. */
    public static class Properties {
        private @Nullable ResourceKey<Item> id;
        private int maxStackSize = 64;
        private int maxDamage;
        private Rarity rarity = Rarity.COMMON;
        private @Nullable ToolMaterial tool;
        private net.minecraft.tags.@Nullable TagKey<net.minecraft.world.level.block.Block> mineable;
        private @Nullable EquipmentSlot modifierSlot;
        private final Map<Holder<Attribute>, AttributeModifier> modifiers = new LinkedHashMap<>();
        @Nullable EntityType<?> spawnEgg;
        boolean blockDescription;
        private final Map<DataComponentType<?>, Object> components = new LinkedHashMap<>();

        public Properties setId(ResourceKey<Item> id) { this.id = id; return this; }

        public Properties stacksTo(int size) { this.maxStackSize = size; return this; }

        /** A damageable item always stacks to 1. */
        public Properties durability(int damage) { this.maxDamage = damage; this.maxStackSize = 1; return this; }

        /** Nothing burns here (fire ticks do no damage, items do not burn), so there is nothing to resist. */
        public Properties fireResistant() { return this; }

        /** A block item built from these properties is named by its block's description id. */
        public Properties useBlockDescriptionPrefix() { this.blockDescription = true; return this; }

        public Properties rarity(Rarity rarity) { this.rarity = rarity; return this; }

        public Properties food(FoodProperties food) {
            components.put(DataComponents.FOOD, food);
            components.put(DataComponents.CONSUMABLE, new Consumable(1.6F));
            return this;
        }

        /** Worn in the type's slot, the piece adds the material's defence for the type and its toughness. */
        public Properties humanoidArmor(ArmorMaterial material, ArmorType type) {
            components.put(DataComponents.EQUIPPABLE, new Equippable(type.getSlot(), material.assetId()));
            String id = "armor." + type.name().toLowerCase(java.util.Locale.ROOT);
            modifier(type.getSlot(), Attributes.ARMOR, id, material.defense().getOrDefault(type, 0));
            modifier(type.getSlot(), Attributes.ARMOR_TOUGHNESS, id, material.toughness());
            return durability(type.getDurability(material.durability()));
        }

        /** Held in the main hand, the weapon adds its own attack damage and the material's bonus. */
        public Properties sword(ToolMaterial material, float attackDamage, float attackSpeed) {
            this.tool = material;
            modifier(EquipmentSlot.MAINHAND, Attributes.ATTACK_DAMAGE, "base_attack_damage", attackDamage + material.attackDamageBonus());
            components.put(DataComponents.TOOL, new net.minecraft.world.item.component.Tool());
            components.put(DataComponents.WEAPON, new net.minecraft.world.item.component.Weapon());
            return durability(material.durability());
        }

        public Properties pickaxe(ToolMaterial material, float attackDamage, float attackSpeed) {
            return tool(material, attackDamage, net.minecraft.tags.BlockTags.MINEABLE_WITH_PICKAXE);
        }

        /** A digging tool of the material for the blocks of the mineable tag (the tool item classes use it too). */
        Properties tool(ToolMaterial material, float attackDamage, net.minecraft.tags.TagKey<net.minecraft.world.level.block.Block> mineable) {
            this.mineable = mineable;
            return sword(material, attackDamage, 0.0F);
        }

        /** An attribute modifier a stack of the item gives whoever has it in that slot. */
        private void modifier(EquipmentSlot slot, Holder<Attribute> attribute, String id, double amount) {
            this.modifierSlot = slot;
            modifiers.put(attribute, new AttributeModifier(Identifier.withDefaultNamespace(id), amount, AttributeModifier.Operation.ADD_VALUE));
        }

        /** The entity type a spawn egg built from these properties spawns. */
        public Properties spawnEgg(EntityType<?> type) { this.spawnEgg = type; return this; }
    }

    /** Where a tooltip is built; nothing here needs the world. */
    public interface TooltipContext {
    }
}
