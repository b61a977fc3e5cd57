/*
 * Deploys a spirit vessel entity of a fixed tier next to the clicked block face. The entity is
 * built and loaded from the held stack first. Then the area is checked for crowding, and the
 * vessel is positioned and turned to face the player's direction. It is added to the world only if
 * its bounding box is free, and the stack is consumed only after that succeeds. The tooltip
 * describes seats, fuel and formation needs, plus storage and anchor lines for tiers with a mobile
 * base.
 */
package com.jalvilix.martialarts.item;

import com.jalvilix.martialarts.artifact.SpiritVesselTier;
import com.jalvilix.martialarts.core.PlayerFeedback;
import com.jalvilix.martialarts.entity.ModEntities;
import com.jalvilix.martialarts.entity.SpiritVesselEntity;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.phys.AABB;

public final class SpiritVesselItem extends Item {
    /**
     * Deployment is refused once this many vessels are already within LOCAL_VESSEL_RADIUS of the
     * target block.
     */
    private static final int LOCAL_VESSEL_LIMIT = 12;
    /**
     * Blocks of inflation on each side of the target block's box, giving a cube 65 blocks wide
     * centred on it.
     */
    private static final double LOCAL_VESSEL_RADIUS = 32.0;
    private static final PlayerFeedback.FeedbackKey DEPLOYMENT_FEEDBACK = PlayerFeedback.key("spirit_vessel", "deployment");

    private final SpiritVesselTier tier;

    public SpiritVesselItem(SpiritVesselTier tier, Properties properties) {
        super(properties);
        this.tier = tier;
    }

    public SpiritVesselTier tier() {
        return tier;
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        // The client reports success without spawning; only the server builds the vessel.
        if (!(context.getLevel() instanceof ServerLevel serverLevel)) {
            return InteractionResult.SUCCESS;
        }
        Player player = context.getPlayer();
        if (!(player instanceof ServerPlayer serverPlayer)) {
            return InteractionResult.FAIL;
        }

        SpiritVesselEntity vessel = new SpiritVesselEntity(ModEntities.SPIRIT_VESSEL.get(), serverLevel);
        vessel.configure(tier, player);
        // State is read from the held stack before the stack shrinks below, so the deployed entity
        // carries the data of the item being used.
        vessel.loadPortableState(context.getItemInHand());

        // The vessel goes into the block beside the clicked face, not into the clicked block
        // itself.
        BlockPos target = context.getClickedPos().relative(context.getClickedFace());
        AABB localArea = new AABB(target).inflate(LOCAL_VESSEL_RADIUS);
        // The new vessel is not in the world yet, so it is not counted: with 11 vessels nearby it
        // deploys as the 12th, and with 12 it is refused.
        if (serverLevel.getEntitiesOfClass(SpiritVesselEntity.class, localArea).size() >= LOCAL_VESSEL_LIMIT) {
            PlayerFeedback.status(
                    serverPlayer,
                    DEPLOYMENT_FEEDBACK,
                    "area_full",
                    PlayerFeedback.Priority.WARNING,
                    Component.translatable("message.martialarts.spirit_vessel_area_full", LOCAL_VESSEL_LIMIT)
            );
            return InteractionResult.FAIL;
        }
        // Centres the vessel on the block in x and z and raises it 0.08 above the block's floor.
        vessel.setPos(target.getX() + 0.5, target.getY() + 0.08, target.getZ() + 0.5);
        // wrapDegrees keeps the yaw between -180 and 180; the head yaw is then matched to the
        // body.
        vessel.setYRot(Mth.wrapDegrees(player.getYRot()));
        vessel.setYHeadRot(vessel.getYRot());

        // Because of short-circuit order, addFreshEntity is tried only when the box is free;
        // either failure gives the same no-room message and leaves the stack untouched.
        if (!serverLevel.noCollision(vessel, vessel.getBoundingBox()) || !serverLevel.addFreshEntity(vessel)) {
            PlayerFeedback.status(
                    serverPlayer,
                    DEPLOYMENT_FEEDBACK,
                    "no_room",
                    PlayerFeedback.Priority.WARNING,
                    Component.translatable("message.martialarts.spirit_vessel_no_room")
            );
            return InteractionResult.FAIL;
        }

        ItemStack stack = context.getItemInHand();
        // Players with instabuild (creative) keep the item.
        if (!player.getAbilities().instabuild) {
            stack.shrink(1);
        }
        // Grand swords get a higher pitch (1.35) than other tiers (0.9).
        serverLevel.playSound(null, vessel.blockPosition(), SoundEvents.ARMOR_EQUIP_GOLD.value(), SoundSource.PLAYERS, 1.0F,
                tier == SpiritVesselTier.GRAND_SWORD ? 1.35F : 0.9F);
        // Tiers that need a lift formation report a placed hull; other tiers report a deployed
        // vessel.
        player.sendSystemMessage(Component.translatable(
                tier.needsLiftFormation() ? "message.martialarts.spirit_vessel_hull_placed"
                        : "message.martialarts.spirit_vessel_deployed",
                Component.translatable(tier.translationKey())
        ));
        return InteractionResult.SUCCESS_SERVER;
    }

    @Override
    public void appendHoverText(
            ItemStack stack,
            TooltipContext context,
            TooltipDisplay tooltipDisplay,
            Consumer<Component> adder,
            TooltipFlag tooltipFlag
    ) {
        adder.accept(Component.translatable("tooltip.martialarts.spirit_vessel_seats", tier.passengers())
                .withStyle(ChatFormatting.AQUA));
        adder.accept(Component.translatable("tooltip.martialarts.spirit_vessel_fuel", tier.fuelDrain())
                .withStyle(ChatFormatting.GRAY));
        // Formation tiers show the required mastery and slot count, plus a prerequisite line when
        // the tier names one; other tiers show the grand flying sword line instead.
        if (tier.needsLiftFormation()) {
            adder.accept(Component.translatable(
                    "tooltip.martialarts.spirit_vessel_unformed",
                    tier.requiredFormationMastery(),
                    tier.formationSlots()
            ).withStyle(ChatFormatting.LIGHT_PURPLE));
            if (tier.prerequisiteFormation() != null) {
                adder.accept(Component.translatable(
                        "tooltip.martialarts.spirit_vessel_formation_prerequisite",
                        Component.translatable(tier.prerequisiteFormation().translationKey())
                ).withStyle(ChatFormatting.DARK_AQUA));
            }
        } else {
            adder.accept(Component.translatable("tooltip.martialarts.grand_flying_sword")
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
        }
        if (tier.hasMobileBase()) {
            adder.accept(Component.translatable(
                    "tooltip.martialarts.cloud_palace_ark_storage",
                    54,
                    9
            ).withStyle(ChatFormatting.GOLD));
            adder.accept(Component.translatable("tooltip.martialarts.cloud_palace_ark_anchor")
                    .withStyle(ChatFormatting.DARK_AQUA));
        }
        adder.accept(Component.translatable("tooltip.martialarts.spirit_vessel_controls")
                .withStyle(ChatFormatting.DARK_GRAY));
    }
}
