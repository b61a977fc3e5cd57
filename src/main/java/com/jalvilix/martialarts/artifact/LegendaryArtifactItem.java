/*
 * Item class shared by all legendary artifacts; each instance is tied to one
 * `LegendaryArtifactType`. While a server player carries a stack, `inventoryTick` claims stacks
 * that have no identity or no owner, re-checks ownership periodically, and refreshes the stored
 * tooltip view in between, all through `LegendaryArtifactService`. The soulbound hooks (binding,
 * canonical checks, death recovery) also delegate to that service, while `sameArtifact` compares
 * the identities that `LegendaryArtifactIdentity.read` parses. The tooltip and glint are built
 * only from the identity and view data on the stack, so they show whatever the last server-side
 * write left.
 */
package com.jalvilix.martialarts.artifact;

import java.util.Locale;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;

import org.jspecify.annotations.Nullable;

/**
 * Shared stack behavior for Legendary artifact items. Binding, validation and recovery are
 * delegated to {@link LegendaryArtifactService}.
 */
public class LegendaryArtifactItem extends Item implements CanonicalSoulboundArtifact {

    private final LegendaryArtifactType artifactType;

    public LegendaryArtifactItem(LegendaryArtifactType artifactType, Properties properties) {
        super(properties);
        // Every artifact item must know its type, because tooltips, claiming and `sameArtifact`
        // all depend on it.
        if (artifactType == null) {
            throw new IllegalArgumentException("Legendary artifact type is required");
        }
        this.artifactType = artifactType;
    }

    public final LegendaryArtifactType artifactType() {
        return artifactType;
    }

    @Override
    public void inventoryTick(ItemStack stack, ServerLevel level, Entity owner, @Nullable EquipmentSlot slot) {
        super.inventoryTick(stack, level, owner, slot);
        // Claiming and refreshing need a server player; other holders such as mobs are ignored.
        if (!(owner instanceof ServerPlayer player)) {
            return;
        }

        LegendaryArtifactIdentity.ReadResult read = LegendaryArtifactIdentity.read(stack);
        // Claims when the stack has no identity keys at all or parses with no owner; a malformed
        // stack (present but unparsed) is not claimed here and falls through to the timed
        // branches.
        boolean needsClaim = !read.present()
                || read.identity().isPresent() && read.identity().get().ownerId().isEmpty();
        if (needsClaim) {
            LegendaryArtifactService.claimOrGetOwner(player, stack, artifactType);
        } else if (player.tickCount % 1200 == 0) {
            // Periodically re-check ownership of an already claimed stack.
            LegendaryArtifactService.claimOrGetOwner(player, stack, artifactType);
        } else if (player.tickCount % 20 == 0) {
            // Refresh this stack's tooltip view once a second.
            LegendaryArtifactService.refreshStackMirror(level.getServer(), stack);
        }
    }

    @Override
    public Optional<UUID> bindOrGetOwner(ServerPlayer carrier, ItemStack stack) {
        return LegendaryArtifactService.claimOrGetOwner(carrier, stack, artifactType).owner();
    }

    @Override
    public boolean isCanonical(MinecraftServer server, ItemStack stack, UUID owner) {
        return LegendaryArtifactService.validate(server, stack).isCanonicalFor(owner);
    }

    @Override
    public boolean sameArtifact(ItemStack first, ItemStack second) {
        // Both items must be legendary artifacts backed by the same type instance before any stack
        // data is read.
        if (!(second.getItem() instanceof LegendaryArtifactItem other) || other.artifactType != artifactType) {
            return false;
        }
        LegendaryArtifactIdentity.ReadResult firstRead = LegendaryArtifactIdentity.read(first);
        LegendaryArtifactIdentity.ReadResult secondRead = LegendaryArtifactIdentity.read(second);
        // Blank or malformed stacks never match anything, not even another blank stack.
        if (firstRead.identity().isEmpty() || secondRead.identity().isEmpty()) {
            return false;
        }
        LegendaryArtifactIdentity a = firstRead.identity().get();
        LegendaryArtifactIdentity b = secondRead.identity().get();
        // Matching revision is also required, so two stacks with the same artifact id but
        // different revisions count as different artifacts.
        return a.artifactId().equals(b.artifactId())
                && a.typeId().equals(b.typeId())
                && a.revision() == b.revision();
    }

    @Override
    public CanonicalSoulboundArtifact.RecoveryDisposition queueCanonicalRecovery(
            ServerPlayer carrier,
            ItemStack stack
    ) {
        return LegendaryArtifactService.queueDeathRecovery(carrier, stack).disposition();
    }

    @Override
    public void appendHoverText(
            ItemStack stack,
            TooltipContext context,
            TooltipDisplay display,
            Consumer<Component> adder,
            TooltipFlag flag
    ) {
        LegendaryArtifactIdentity.ReadResult read = LegendaryArtifactIdentity.read(stack);
        // A never-stamped stack shows only the unclaimed line plus any subclass lines.
        if (!read.present()) {
            adder.accept(Component.translatable("tooltip.martialarts.legendary.unclaimed")
                    .withStyle(ChatFormatting.GRAY));
            appendArtifactTooltip(stack, context, display, adder, flag);
            return;
        }
        // A malformed stack shows a single red line and skips the subclass lines.
        if (read.identity().isEmpty()) {
            adder.accept(Component.translatable("tooltip.martialarts.legendary.malformed")
                    .withStyle(ChatFormatting.RED));
            return;
        }

        LegendaryArtifactIdentity identity = read.identity().get();
        adder.accept(Component.translatable("tooltip.martialarts.legendary.owner", identity.ownerName())
                .withStyle(identity.ownerId().isPresent() ? ChatFormatting.GOLD : ChatFormatting.GRAY));
        adder.accept(Component.translatable(identity.ownerId().isPresent()
                        ? "tooltip.martialarts.legendary.soulbound"
                        : "tooltip.martialarts.legendary.unbound")
                .withStyle(identity.ownerId().isPresent() ? ChatFormatting.LIGHT_PURPLE : ChatFormatting.GRAY));
        adder.accept(Component.translatable(
                        "tooltip.martialarts.legendary.required_realm",
                        Component.translatable("realm.martialarts." + artifactType.requiredRealm())
                )
                .withStyle(ChatFormatting.DARK_AQUA));

        LegendaryArtifactIdentity.TooltipView view = LegendaryArtifactIdentity.tooltipView(stack);
        // A type with a zero charge cap has no charge line.
        if (artifactType.hardChargeCap() > 0.0) {
            adder.accept(Component.translatable("tooltip.martialarts.legendary.charge", formatCharge(view.charge()))
                    .withStyle(ChatFormatting.AQUA));
        }
        // A cooldown line appears only for ability keys the type keeps; `LegendaryArtifactType`
        // turns blank keys into none.
        artifactType.primaryAbilityKey().ifPresent(key -> addCooldown(adder, key, view.primaryRemainingSeconds()));
        artifactType.secondaryAbilityKey().ifPresent(key -> addCooldown(adder, key, view.secondaryRemainingSeconds()));
        if (artifactType.occupiesCombatAttunement()) {
            adder.accept(Component.translatable(view.attuned()
                            ? "tooltip.martialarts.legendary.attuned"
                            : "tooltip.martialarts.legendary.not_attuned")
                    .withStyle(view.attuned() ? ChatFormatting.GOLD : ChatFormatting.DARK_GRAY));
        }
        appendArtifactTooltip(stack, context, display, adder, flag);
    }

    /**
     * Hook for subclasses; it runs for unclaimed and fully parsed stacks, but not for malformed
     * ones.
     */
    protected void appendArtifactTooltip(
            ItemStack stack,
            TooltipContext context,
            TooltipDisplay display,
            Consumer<Component> adder,
            TooltipFlag flag
    ) {
    }

    @Override
    public boolean isFoil(ItemStack stack) {
        // Attuned stacks glint whatever the base item reports.
        return LegendaryArtifactIdentity.tooltipView(stack).attuned() || super.isFoil(stack);
    }

    private static void addCooldown(Consumer<Component> adder, String abilityKey, long seconds) {
        // Red while seconds remain, green once the ability is ready.
        adder.accept(Component.translatable(
                        "tooltip.martialarts.legendary.ability_cooldown",
                        Component.translatable(abilityKey),
                        seconds
                )
                .withStyle(seconds > 0L ? ChatFormatting.RED : ChatFormatting.GREEN));
    }

    private static String formatCharge(double value) {
        // Whole values print without a decimal (40.0 becomes "40"); others print one decimal place
        // with the root locale, so 12.34 becomes "12.3" whatever the client's language.
        if (Math.rint(value) == value) {
            return Long.toString((long) value);
        }
        return String.format(Locale.ROOT, "%.1f", value);
    }
}
