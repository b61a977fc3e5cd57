// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.world.entity.player;

import net.neoforged.neoforge.common.NeoForgeMod;

import net.minecraft.world.food.FoodData;
import net.minecraft.world.inventory.PlayerEnderChestContainer;
import net.minecraft.world.item.ItemCooldowns;

import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;

import com.mojang.authlib.GameProfile;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;

import net.minecraft.world.entity.Avatar;

public abstract class Player extends Avatar {
    private final GameProfile gameProfile;
    private final Inventory inventory;
    private final Abilities abilities = new Abilities();
    private boolean shiftKeyDown;
    private final ItemCooldowns cooldowns = new ItemCooldowns();
    private final FoodData foodData = new FoodData();
    private final PlayerEnderChestContainer enderChestInventory = new PlayerEnderChestContainer();
    public final InventoryMenu inventoryMenu;
    public AbstractContainerMenu containerMenu;

    protected Player(Level level, GameProfile gameProfile) {
        super(EntityTypes.PLAYER, level);
        this.gameProfile = gameProfile;
        this.inventory = new Inventory(this);
        setUUID(gameProfile.id());
        // Shift-clicking in this inventory menu moves nothing, because quickMoveStack always gives
        // an empty stack, whereas the game's inventory menu moves the stack between its sections.
        this.inventoryMenu = new InventoryMenu(null, 0) {
            @Override
            public boolean stillValid(Player player) {
                return true;
            }

            @Override
            public ItemStack quickMoveStack(Player player, int index) {
                return ItemStack.EMPTY;
            }
        };
        this.containerMenu = inventoryMenu;
    }

    /** Closes the open menu and returns to the player's own inventory. */
    public void closeContainer() {
        containerMenu.removed(this);
        containerMenu = inventoryMenu;
    }

    /** Throws the stack out as an item entity in front of the player; null for an empty stack. */
    public ItemEntity drop(ItemStack stack, boolean throwRandomly) {
        if (stack.isEmpty()) {
            return null;
        }
        // The throwRandomly flag is ignored and no pickup delay is set, whereas the game scatters
        // a randomly thrown stack and keeps a dropped item from being picked up at once.
        ItemEntity item = new ItemEntity(level(), getX(), getEyeY() - 0.3D, getZ(), stack);
        item.setDeltaMovement(getLookAngle().scale(0.3D));
        level().addFreshEntity(item);
        return item;
    }

    public static AttributeSupplier.Builder createAttributes() {
        return LivingEntity.createLivingAttributes()
                .add(Attributes.ATTACK_DAMAGE, 1.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.1D)
                .add(Attributes.ATTACK_SPEED)
                .add(Attributes.ATTACK_KNOCKBACK)
                .add(NeoForgeMod.CREATIVE_FLIGHT);
    }

    public abstract GameType gameMode();

    public GameProfile getGameProfile() {
        return gameProfile;
    }

    @Override
    public Component getName() {
        return Component.literal(gameProfile.name());
    }

    @Override
    public String getScoreboardName() {
        return gameProfile.name();
    }

    public Inventory getInventory() {
        return inventory;
    }

    /** A dead player drops the whole inventory (keepInventory is not modelled). */
    @Override
    protected void dropCustomDeathLoot(net.minecraft.server.level.ServerLevel level,
            net.minecraft.world.damagesource.DamageSource source, boolean killedByPlayer) {
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            spawnAtLocation(level, inventory.removeItemNoUpdate(i));
        }
    }

    public Abilities getAbilities() {
        return abilities;
    }

    public ItemCooldowns getCooldowns() {
        return cooldowns;
    }

    public FoodData getFoodData() {
        return foodData;
    }

    public void causeFoodExhaustion(float exhaustion) {
        if (!abilities.invulnerable) {
            foodData.addExhaustion(exhaustion);
        }
    }

    public PlayerEnderChestContainer getEnderChestInventory() {
        return enderChestInventory;
    }

    public boolean mayFly() {
        return abilities.mayfly;
    }

    /** Tells the client the abilities changed; client and server share them here. */
    public void onUpdateAbilities() {
    }

    /** Attack cooldown is not modelled: every swing lands at full strength. */
    public float getAttackStrengthScale(float partialTick) {
        return 1.0F;
    }

    /** No teams here, so any player may harm any other. */
    public boolean canHarmPlayer(Player other) {
        return true;
    }

    public boolean isCreative() {
        return gameMode() == GameType.CREATIVE;
    }

    public boolean isSpectator() {
        return gameMode() == GameType.SPECTATOR;
    }

    public boolean hasInfiniteMaterials() {
        return abilities.instabuild;
    }

    public boolean isShiftKeyDown() {
        return shiftKeyDown;
    }

    public void setShiftKeyDown(boolean shiftKeyDown) {
        this.shiftKeyDown = shiftKeyDown;
    }

    public boolean isSecondaryUseActive() {
        return shiftKeyDown;
    }

    /** The main hand is the selected hotbar slot of the inventory. */
    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return slot == EquipmentSlot.MAINHAND ? inventory.getSelectedItem() : super.getItemBySlot(slot);
    }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        if (slot == EquipmentSlot.MAINHAND) {
            inventory.setItem(inventory.getSelectedSlot(), stack);
        } else {
            super.setItemSlot(slot, stack);
        }
    }

    /** Creative and spectator players may fly, and so may any player granted creative flight. */
    @Override
    public void tick() {
        super.tick();
        cooldowns.tick();
        abilities.mayfly = gameMode() == GameType.CREATIVE || gameMode() == GameType.SPECTATOR
                || getAttributeValue(NeoForgeMod.CREATIVE_FLIGHT) > 0.0D;
        if (!abilities.mayfly) {
            abilities.flying = false;
        }
    }

    public void sendSystemMessage(Component message) {
        // Prints the message to standard output, whereas the game sends it to the player's chat.
        System.out.println("[to " + getScoreboardName() + "] " + message.getString());
    }

    public enum BedSleepingProblem {
        OTHER_PROBLEM
    }
}
