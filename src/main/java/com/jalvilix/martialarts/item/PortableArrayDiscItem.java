/*
 * A portable formation disc moves through blank, inscribed and charged states. Each state is
 * written as a mirror on the stack and checked against a server-wide ledger kept in
 * PortableArrayDiscData. Using the disc on a formed cultivation array core inscribes it, using it
 * in the air charges it with a spirit stone held in the other hand, and using it on the top face
 * of a block deploys it through DeployedFormationService. Sneak-use cancels a live ledger record,
 * or wipes an unreadable or stale mirror. The display name, tooltip and glint are read only from
 * the stack mirror, never from the ledger.
 */
package com.jalvilix.martialarts.item;

import com.jalvilix.martialarts.block.entity.CultivationArrayBlockEntity;
import com.jalvilix.martialarts.core.PlayerFeedback;
import com.jalvilix.martialarts.formation.DeployedFormationService;
import com.jalvilix.martialarts.formation.FormationKnowledge;
import com.jalvilix.martialarts.formation.FormationType;
import com.jalvilix.martialarts.formation.PortableArrayDiscData;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

public final class PortableArrayDiscItem extends Item {
    /**
     * Spirit essence taken from the first inventory slot that holds it for each inscription; the
     * blank-disc tooltip also shows this figure.
     */
    public static final int INSCRIPTION_ESSENCE_COST = 1;
    /**
     * Durability taken from the brush per inscription; a brush with less than this left is refused
     * up front rather than being broken partway.
     */
    public static final int INSCRIPTION_BRUSH_DAMAGE = 8;

    public PortableArrayDiscItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        // The client only reports success; all checks and ledger writes happen on the server copy
        // of the call.
        if (level.isClientSide()) return InteractionResult.SUCCESS;
        // Any server-side level or player that is not the concrete server type is passed through
        // untouched.
        if (!(level instanceof ServerLevel serverLevel) || !(player instanceof ServerPlayer serverPlayer)) return InteractionResult.PASS;
        ItemStack stack = player.getItemInHand(hand);
        PortableArrayDiscData.MirrorRead read = PortableArrayDiscData.readMirror(stack);
        // A blank disc used in the air only shows help; inscribing needs a block target, so this
        // is handled in useOn.
        if (!read.present()) {
            feedback(serverPlayer, "blank_help", PlayerFeedback.Priority.PROGRESS, Component.translatable("message.martialarts.feedback.portable_array.blank_help"));
            return InteractionResult.SUCCESS_SERVER;
        }
        // The mirror exists but no identity could be read from it; sneaking wipes it back to
        // blank, otherwise the use fails so nothing acts on bad data.
        if (read.identity().isEmpty()) {
            if (player.isShiftKeyDown()) {
                cleanse(serverLevel, serverPlayer, stack);
                return InteractionResult.SUCCESS_SERVER;
            }
            feedback(serverPlayer, "invalid", PlayerFeedback.Priority.WARNING, Component.translatable("message.martialarts.portable_array_invalid"));
            return InteractionResult.FAIL;
        }

        PortableArrayDiscData.Identity identity = read.identity().orElseThrow();
        PortableArrayDiscData saved = PortableArrayDiscData.get(level.getServer());
        // The ledger is the authority: a null record means the stack points at an entry the ledger
        // no longer holds, so the disc is stale even if its mirror looks fine.
        PortableArrayDiscData.DiscRecord record = saved.canonical(identity);
        if (record == null) {
            if (player.isShiftKeyDown()) {
                cleanse(serverLevel, serverPlayer, stack);
                return InteractionResult.SUCCESS_SERVER;
            }
            feedback(serverPlayer, "stale", PlayerFeedback.Priority.WARNING, Component.translatable("message.martialarts.portable_array_stale"));
            return InteractionResult.FAIL;
        }

        // Sneak-use on a live disc cancels the ledger entry first, and the mirror is cleared only
        // if that cancel succeeded, so the stack and the ledger stay in step.
        if (player.isShiftKeyDown()) {
            if (!saved.cancel(identity)) {
                feedback(serverPlayer, "stale", PlayerFeedback.Priority.WARNING, Component.translatable("message.martialarts.portable_array_stale"));
                return InteractionResult.FAIL;
            }
            PortableArrayDiscData.clearMirror(stack);
            serverLevel.playSound(null, player.blockPosition(), SoundEvents.GRINDSTONE_USE, SoundSource.PLAYERS, 0.65F, 1.2F);
            player.sendSystemMessage(Component.translatable("message.martialarts.portable_array_cancelled"));
            return InteractionResult.SUCCESS_SERVER;
        }

        // The phase is taken from the ledger record, not the mirror; a charged disc used in the
        // air only hints that it must be placed on a block.
        if (record.phase() == PortableArrayDiscData.Phase.CHARGED) {
            feedback(serverPlayer, "deploy_help", PlayerFeedback.Priority.PROGRESS, Component.translatable("message.martialarts.portable_array_deploy_help", Component.translatable(record.formationType().translationKey())));
            return InteractionResult.SUCCESS_SERVER;
        }
        // Any phase other than charged reaches here and is charged with a catalyst.
        return charge(serverLevel, serverPlayer, hand, stack, record);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        // Off the server this returns success without touching the stack; unlike use, no sneak
        // branch exists here, so cancelling or cleansing only happens in the air.
        if (!(context.getLevel() instanceof ServerLevel level) || !(context.getPlayer() instanceof ServerPlayer player)) {
            return InteractionResult.SUCCESS;
        }
        ItemStack stack = context.getItemInHand();
        PortableArrayDiscData.MirrorRead read = PortableArrayDiscData.readMirror(stack);
        // Only a blank disc can be inscribed, so clicking a core with an already inscribed disc
        // goes on to the deploy checks instead.
        if (!read.present()) return inscribe(context, level, player, stack);
        if (read.identity().isEmpty()) {
            feedback(player, "invalid", PlayerFeedback.Priority.WARNING, Component.translatable("message.martialarts.portable_array_invalid"));
            return InteractionResult.FAIL;
        }
        PortableArrayDiscData.Identity identity = read.identity().orElseThrow();
        PortableArrayDiscData saved = PortableArrayDiscData.get(level.getServer());
        PortableArrayDiscData.DiscRecord record = saved.canonical(identity);
        if (record == null) {
            feedback(player, "stale", PlayerFeedback.Priority.WARNING, Component.translatable("message.martialarts.portable_array_stale"));
            return InteractionResult.FAIL;
        }
        // Deployment requires the ledger record to be charged; an inscribed disc is told which
        // catalyst it needs.
        if (record.phase() != PortableArrayDiscData.Phase.CHARGED) {
            feedback(player, "needs_charge", PlayerFeedback.Priority.WARNING, Component.translatable("message.martialarts.portable_array_needs_charge", catalystName(record.formationType())));
            return InteractionResult.FAIL;
        }
        return deploy(context, player, stack, identity);
    }

    /**
     * The checks run from cheapest to costliest: the core block, then the formation state,
     * ownership, learned knowledge and the pattern scan, then the costs. Nothing is consumed until
     * the ledger has issued a record.
     */
    private static InteractionResult inscribe(UseOnContext context, ServerLevel level, ServerPlayer player, ItemStack stack) {
        BlockPos corePos = context.getClickedPos();
        BlockEntity blockEntity = level.getBlockEntity(corePos);
        if (!(blockEntity instanceof CultivationArrayBlockEntity core)) {
            feedback(player, "needs_core", PlayerFeedback.Priority.WARNING, Component.translatable("message.martialarts.portable_array_needs_core"));
            return InteractionResult.FAIL;
        }
        FormationType type = core.formationType();
        // The core must be formed, report a type, and that type must be eligible for discs.
        if (!core.isFormed() || type == null || !PortableArrayDiscData.isEligible(type)) {
            feedback(player, "manual_only", PlayerFeedback.Priority.WARNING, Component.translatable("message.martialarts.feedback.portable_array.manual_only"));
            return InteractionResult.FAIL;
        }
        if (!core.isOwner(player)) {
            feedback(player, "not_owner", PlayerFeedback.Priority.WARNING, Component.translatable("message.martialarts.portable_array_not_owner"));
            return InteractionResult.FAIL;
        }
        FormationKnowledge knowledge = FormationKnowledge.get(player);
        if (!knowledge.knows(type)) {
            feedback(player, "not_learned", PlayerFeedback.Priority.WARNING, Component.translatable("message.martialarts.portable_array_not_learned", Component.translatable(type.translationKey())));
            return InteractionResult.FAIL;
        }
        // The pattern scan reports unloaded chunks separately from a broken pattern, so a partly
        // loaded array is not called invalid.
        FormationType.PatternCheck pattern = type.check(level, corePos);
        if (!pattern.fullyLoaded()) {
            feedback(player, "source_unloaded", PlayerFeedback.Priority.WARNING, Component.translatable("message.martialarts.portable_array_source_unloaded"));
            return InteractionResult.FAIL;
        }
        if (!pattern.complete()) {
            feedback(player, "source_invalid", PlayerFeedback.Priority.WARNING, Component.translatable("message.martialarts.portable_array_source_invalid"));
            return InteractionResult.FAIL;
        }

        // The brush must be in the hand not holding the disc; essence may sit anywhere in the
        // inventory.
        InteractionHand brushHand = opposite(context.getHand());
        ItemStack brush = player.getItemInHand(brushHand);
        int essenceSlot = findInventoryItem(player, ModItems.SPIRIT_ESSENCE.get());
        // Creative players (instabuild) skip every brush and essence check here and every cost
        // below.
        if (!player.getAbilities().instabuild) {
            if (!brush.is(ModItems.FORMATION_BRUSH.get())) {
                feedback(player, "needs_brush", PlayerFeedback.Priority.WARNING, Component.translatable("message.martialarts.portable_array_needs_brush"));
                return InteractionResult.FAIL;
            }
            // Remaining durability is max minus damage; for example, a brush with 64 max and 58
            // damage has 6 left, which is below 8 and is refused.
            if (!brush.isDamageableItem() || brush.getMaxDamage() - brush.getDamageValue() < INSCRIPTION_BRUSH_DAMAGE) {
                feedback(player, "brush_worn", PlayerFeedback.Priority.WARNING, Component.translatable("message.martialarts.portable_array_brush_worn", INSCRIPTION_BRUSH_DAMAGE));
                return InteractionResult.FAIL;
            }
            if (essenceSlot < 0) {
                feedback(player, "needs_essence", PlayerFeedback.Priority.WARNING, Component.translatable("message.martialarts.portable_array_needs_essence", INSCRIPTION_ESSENCE_COST));
                return InteractionResult.FAIL;
            }
        }

        PortableArrayDiscData saved = PortableArrayDiscData.get(level.getServer());
        // The ledger records the scribe UUID, type and wall-clock millis, and may refuse the issue
        // for a cap.
        PortableArrayDiscData.IssueResult issued = saved.issue(player.getUUID(), type, System.currentTimeMillis());
        // The cap figures passed to the message are literals here, not values read from the
        // ledger.
        if (!issued.accepted()) {
            // per-scribe cap versus the server-wide cap
            feedback(player, "ledger_full", PlayerFeedback.Priority.WARNING, Component.translatable("message.martialarts.portable_array_ledger_full", issued.failure() == PortableArrayDiscData.IssueFailure.SCRIBE_CAP ? 32 : 4096));
            return InteractionResult.FAIL;
        }
        PortableArrayDiscData.DiscRecord record = issued.record().orElseThrow();
        // The mirror is written before costs are taken; essenceSlot is still valid because the
        // inventory has not changed since the search.
        PortableArrayDiscData.writeMirror(stack, record);
        if (!player.getAbilities().instabuild) {
            player.getInventory().getItem(essenceSlot).shrink(INSCRIPTION_ESSENCE_COST);
            brush.hurtAndBreak(INSCRIPTION_BRUSH_DAMAGE, player, brushHand);
        }
        level.playSound(null, corePos, SoundEvents.ENCHANTMENT_TABLE_USE, SoundSource.PLAYERS, 0.75F, 1.25F);
        level.sendParticles(new DustParticleOptions(type.color(), 0.9F), corePos.getX() + 0.5, corePos.getY() + 1.1, corePos.getZ() + 0.5, 18, 0.35, 0.18, 0.35, 0.0);
        player.sendSystemMessage(Component.translatable("message.martialarts.portable_array_inscribed", Component.translatable(type.translationKey())));
        return InteractionResult.SUCCESS_SERVER;
    }

    /**
     * Charging reads its catalyst from the hand opposite the disc; the ledger is updated before
     * the stone is taken, so a stale disc costs nothing.
     */
    private static InteractionResult charge(ServerLevel level, ServerPlayer player, InteractionHand discHand, ItemStack disc, PortableArrayDiscData.DiscRecord record) {
        FormationType type = record.formationType();
        InteractionHand catalystHand = opposite(discHand);
        ItemStack catalyst = player.getItemInHand(catalystHand);
        if (!player.getAbilities().instabuild && !isCatalyst(type, catalyst)) {
            feedback(player, "needs_charge", PlayerFeedback.Priority.WARNING, Component.translatable("message.martialarts.portable_array_needs_charge", catalystName(type)));
            return InteractionResult.FAIL;
        }
        PortableArrayDiscData saved = PortableArrayDiscData.get(level.getServer());
        // The ledger returns null when the record has vanished; otherwise its returned copy, not
        // the old one, is mirrored onto the stack.
        PortableArrayDiscData.DiscRecord charged = saved.charge(record.identity());
        if (charged == null) {
            feedback(player, "stale", PlayerFeedback.Priority.WARNING, Component.translatable("message.martialarts.portable_array_stale"));
            return InteractionResult.FAIL;
        }
        PortableArrayDiscData.writeMirror(disc, charged);
        if (!player.getAbilities().instabuild) catalyst.shrink(1);
        // The five-sword formation gets a lower chime pitch, 0.9 against 1.35.
        level.playSound(null, player.blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 0.85F, type == FormationType.FIVE_SWORD_KILLING ? 0.9F : 1.35F);
        level.sendParticles(new DustParticleOptions(type.color(), 1.0F), player.getX(), player.getY() + 1.0, player.getZ(), 24, 0.45, 0.55, 0.45, 0.015);
        // The message includes the active duration from durationSeconds, for example 180 for a
        // low-stone formation.
        player.sendSystemMessage(Component.translatable("message.martialarts.portable_array_charged", Component.translatable(type.translationKey()), durationSeconds(type)));
        return InteractionResult.SUCCESS_SERVER;
    }

    private static InteractionResult deploy(UseOnContext context, ServerPlayer player, ItemStack stack, PortableArrayDiscData.Identity identity) {
        // The formation base is the block above the clicked one, so only the top face is accepted
        // as ground.
        BlockPos base = context.getClickedPos().above();
        if (context.getClickedFace() != Direction.UP) {
            feedback(player, "invalid_ground", PlayerFeedback.Priority.WARNING, Component.translatable("message.martialarts.deployed_formation_invalid_ground"));
            return InteractionResult.FAIL;
        }
        // DeployedFormationService does the placement checks; its failure name forms the feedback
        // key, and a cooldown is reported at progress rather than warning level.
        DeployedFormationService.DeployResult result = DeployedFormationService.deployConsumable(player, stack, identity, base);
        if (!result.accepted()) {
            feedback(player, "deploy:" + result.failure().name(), result.failure() == DeployedFormationService.Failure.COOLDOWN ? PlayerFeedback.Priority.PROGRESS : PlayerFeedback.Priority.WARNING, result.explanation());
            return InteractionResult.FAIL;
        }
        // In creative mode the disc is wiped back to blank instead of being used up; in survival
        // one disc is consumed.
        if (player.getAbilities().instabuild) PortableArrayDiscData.clearMirror(stack);
        else stack.shrink(1);
        DeployedFormationService.announceDeployment(player, result);
        player.sendSystemMessage(result.explanation());
        return InteractionResult.SUCCESS_SERVER;
    }

    /**
     * Cleansing touches only the stack; the ledger is not consulted or changed.
     */
    private static void cleanse(ServerLevel level, ServerPlayer player, ItemStack stack) {
        PortableArrayDiscData.clearMirror(stack);
        level.playSound(null, player.blockPosition(), SoundEvents.GRINDSTONE_USE, SoundSource.PLAYERS, 0.65F, 1.2F);
        player.sendSystemMessage(Component.translatable("message.martialarts.portable_array_cleansed"));
    }

    /**
     * Every status message uses a key under "portable_array" plus the given subject, for example
     * "portable_array" with "deploy:COOLDOWN".
     */
    private static void feedback(ServerPlayer player, String subject, PlayerFeedback.Priority priority, Component message) {
        PlayerFeedback.status(player, PlayerFeedback.key("portable_array", subject), priority, message);
    }

    /**
     * Linear scan over every container slot; it returns the first matching index, or -1 when none
     * matches.
     */
    private static int findInventoryItem(ServerPlayer player, net.minecraft.world.item.Item item) {
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            ItemStack candidate = player.getInventory().getItem(i);
            if (candidate.is(item)) return i;
        }
        return -1;
    }

    private static InteractionHand opposite(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
    }

    /**
     * The five-sword formation needs a medium spirit stone, and every other type takes a low one.
     */
    public static boolean isCatalyst(FormationType type, ItemStack stack) {
        return type == FormationType.FIVE_SWORD_KILLING
                ? stack.is(ModItems.SPIRIT_STONE_MEDIUM.get())
                : stack.is(ModItems.SPIRIT_STONE_LOW.get());
    }

    /**
     * Mirrors the mapping in isCatalyst; the two must change together or the hint will name the
     * wrong stone.
     */
    private static Component catalystName(FormationType type) {
        var item = type == FormationType.FIVE_SWORD_KILLING
                ? ModItems.SPIRIT_STONE_MEDIUM.get()
                : ModItems.SPIRIT_STONE_LOW.get();
        return item.getName(new ItemStack(item));
    }

    /**
     * Active time in seconds: 90 for the five-sword formation, 180 for all others.
     */
    public static int durationSeconds(FormationType type) {
        return type == FormationType.FIVE_SWORD_KILLING ? 90 : 180;
    }

    @Override
    public Component getName(ItemStack stack) {
        PortableArrayDiscData.MirrorRead read = PortableArrayDiscData.readMirror(stack);
        if (!read.present()) return Component.translatable("item.martialarts.portable_array_disc.blank");
        if (read.identity().isEmpty()) return Component.translatable("item.martialarts.portable_array_disc.invalid");
        PortableArrayDiscData.Identity identity = read.identity().orElseThrow();
        return Component.translatable(identity.phase() == PortableArrayDiscData.Phase.CHARGED
                ? "item.martialarts.portable_array_disc.charged"
                : "item.martialarts.portable_array_disc.inscribed",
                Component.translatable(identity.formationType().translationKey()));
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display, Consumer<Component> adder, TooltipFlag flag) {
        PortableArrayDiscData.MirrorRead read = PortableArrayDiscData.readMirror(stack);
        if (!read.present()) {
            adder.accept(Component.translatable("tooltip.martialarts.portable_array_disc.blank").withStyle(ChatFormatting.AQUA));
            adder.accept(Component.translatable("tooltip.martialarts.portable_array_disc.inscribe_cost", INSCRIPTION_ESSENCE_COST, INSCRIPTION_BRUSH_DAMAGE).withStyle(ChatFormatting.GRAY));
            adder.accept(Component.translatable("tooltip.martialarts.portable_array_disc.allowed").withStyle(ChatFormatting.DARK_GRAY));
            return;
        }
        if (read.identity().isEmpty()) {
            adder.accept(Component.translatable("tooltip.martialarts.portable_array_disc.invalid").withStyle(ChatFormatting.RED));
            adder.accept(Component.translatable("tooltip.martialarts.portable_array_disc.cleanse").withStyle(ChatFormatting.GRAY));
            return;
        }
        PortableArrayDiscData.Identity identity = read.identity().orElseThrow();
        FormationType type = identity.formationType();
        adder.accept(Component.translatable("tooltip.martialarts.portable_array_disc.formation", Component.translatable(type.translationKey()))
                .withStyle(identity.phase() == PortableArrayDiscData.Phase.CHARGED ? ChatFormatting.GOLD : ChatFormatting.AQUA));
        if (identity.phase() == PortableArrayDiscData.Phase.INSCRIBED) {
            adder.accept(Component.translatable("tooltip.martialarts.portable_array_disc.charge", catalystName(type)).withStyle(ChatFormatting.GRAY));
        } else {
            adder.accept(Component.translatable("tooltip.martialarts.portable_array_disc.ready", durationSeconds(type)).withStyle(ChatFormatting.GREEN));
            adder.accept(Component.translatable("tooltip.martialarts.portable_array_disc.strength").withStyle(ChatFormatting.GRAY));
        }
        adder.accept(Component.translatable("tooltip.martialarts.portable_array_disc.limits").withStyle(ChatFormatting.DARK_GRAY));
        adder.accept(Component.translatable("tooltip.martialarts.portable_array_disc.expiry", 90).withStyle(ChatFormatting.DARK_GRAY));
        adder.accept(Component.translatable("tooltip.martialarts.portable_array_disc.cancel").withStyle(ChatFormatting.DARK_GRAY));
    }

    @Override
    public boolean isFoil(ItemStack stack) {
        // Glint shows only when the mirrored identity is charged; blank and unreadable discs fall
        // back to the default foil rule.
        return PortableArrayDiscData.readMirror(stack).identity().map(identity -> identity.phase() == PortableArrayDiscData.Phase.CHARGED).orElse(false) || super.isFoil(stack);
    }
}
