package com.jalvilix.martialarts.core;

import com.jalvilix.martialarts.artifact.FlyingSwordFlight;
import com.jalvilix.martialarts.artifact.LegendaryInheritanceService;
import com.jalvilix.martialarts.artifact.StarfoldService;
import com.jalvilix.martialarts.family.PlayerLineageService;
import com.jalvilix.martialarts.formation.FormationKnowledge;
import com.jalvilix.martialarts.formation.VoidPassageService;
import com.jalvilix.martialarts.network.Payloads;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ProjectileWeaponItem;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.damagesource.DamageContainer;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The server's event hub: hands the host's player, damage, death and server events on to the
 * services that hold the logic, and bridges combat damage into the cultivation Body pool.
 */
@EventBusSubscriber(modid = "martialarts")
public final class ServerEvents {
    /**
     * Ticks of continuous eligibility before one saturated natural recovery pulse, as in vanilla's
     * saturated regeneration.
     */
    private static final int NATURAL_RECOVERY_TICKS = 10;
    /**
     * Ticks between the later strikes of the storm and the pulls of the singularity: once a second,
     * as the lineage calls below and the spiritual rain's pulses.
     */
    private static final int ULTIMATE_PULSE_TICKS = 20;
    private static final PlayerFeedback.FeedbackKey AIR_STEP_DEPLETED_FEEDBACK =
            PlayerFeedback.key("air_step", "depleted");

    /** Per player: continuously eligible ticks counted toward the next natural recovery pulse. */
    private static final Map<UUID, Integer> NATURAL_RECOVERY = new HashMap<>();
    /** Per player: attack charge read before vanilla resets it, with the game tick it was read. */
    private static final Map<UUID, FistCharge> FIST_CHARGES = new HashMap<>();

    private ServerEvents() {}

    private record FistCharge(float strength, long gameTime) {}

    // --- player lifecycle ------------------------------------------------------------------

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        MartialData data = MartialData.get(player);
        refreshPlayer(player, data);
        // A player without a character is sent to the creation screen.
        if (!data.hasCreatedCharacter()) {
            PacketDistributor.sendToPlayer(player, new Payloads.OpenCharacterCreationPayload(false));
        }
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) refreshPlayer(player, MartialData.get(player));
    }

    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) syncOwnerData(player);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        DuelManager.onLogout(player);
        TrackingTechniqueState.disconnect(player);
        LockOnState.forget(player, false);
        Cultivation.clear(player);
        ImmortalTechniqueState.clear(player);
        SpiritualRainTechnique.clear(player);
        FlyingSwordFlight.clear(player);
        StarfoldService.clear(player);
        LegendaryInheritanceService.clear(player);
        LegendaryArtifactRuntime.clear(player);
        WingsState.forget(player);
        AirStepState.clear(player);
        FoundationFlightState.clear(player);
        AuraChargeState.clear(player);
        QiInspectionService.forget(player);
        BodyHealthService.clearTransient(player);
        clearNaturalBodyRecovery(player);
        FIST_CHARGES.remove(player.getUUID());
        PlayerFeedback.clear(player);
    }

    /**
     * Rebuilds the attribute modifiers (which also sets up the Body pool of a legacy save), puts
     * back the transient flight modifiers, and sends the owner-only data that has no initial sync.
     */
    private static void refreshPlayer(ServerPlayer player, MartialData data) {
        StatEffects.recalc(player);
        FoundationFlightState.initialize(player, data, LegendaryArtifactRuntime.movementSuppressed(player));
        syncOwnerData(player);
    }

    private static void syncOwnerData(ServerPlayer player) {
        MartialData.sync(player);
        FormationKnowledge.sync(player);
        AccessorySlot.sync(player);
    }

    // --- ticks -----------------------------------------------------------------------------

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)
                || !(player.level() instanceof ServerLevel level)) return;
        MartialData data = MartialData.get(player);
        boolean dirty = Cultivation.tick(player, data, player.tickCount);
        dirty |= SpiritualRainTechnique.tick(player, data);
        dirty |= TechniqueMastery.tickAuraInsight(player, data);
        LockOnState.tick(player);
        ImmortalTechniqueState.tick(player, level);
        TrackingTechniqueState.tick(player);
        FlyingSwordFlight.tick(player);
        StarfoldService.tick(player);
        LegendaryArtifactRuntime.tick(player);
        FoundationFlightState.reconcile(player, data, LegendaryArtifactRuntime.movementSuppressed(player));
        tickWings(player);
        tickAirStep(player);
        tickUltimates(player, level);
        // Each lineage call counts 20 growth ticks.
        if (player.tickCount % 20 == 0) PlayerLineageService.tickPlayer(player);
        if (data.auraOn && player.isAlive() && !player.isSpectator()) AuraFX.emitAmbient(player, level, data);
        MobEffectInstance regeneration = player.getEffect(MobEffects.REGENERATION);
        if (regeneration != null) tickBodyRegeneration(player, regeneration);
        tickNaturalBodyRecovery(player);
        if (dirty || data.regenDirty) {
            data.regenDirty = false;
            MartialData.sync(player);
        }
    }

    /** Counts the wings down, ending them at zero, and keeps fall distance at zero during the grace. */
    private static void tickWings(ServerPlayer player) {
        WingsState.State wings = WingsState.of(player);
        if (wings.ticksLeft > 0 && --wings.ticksLeft == 0) WingsState.end(player);
        if (wings.fallGrace > 0) {
            wings.fallGrace--;
            player.fallDistance = 0.0F;
        }
    }

    /**
     * A fresh intent lifts the player along the accepted look; once the intent lapses or is let
     * go after a step, the boost is spent and the depletion cooldown starts.
     */
    private static void tickAirStep(ServerPlayer player) {
        AirStepState.State step = AirStepState.of(player);
        if (AirStepState.hasFreshIntent(player, step)) {
            player.setDeltaMovement(step.look);
            player.hurtMarked = true;
            player.fallDistance = 0.0F;
            step.wasFlying = true;
        } else if (step.wasFlying) {
            AirStepState.startDepletionCooldown(player, step);
            PlayerFeedback.transition(player, AIR_STEP_DEPLETED_FEEDBACK, step.depletionCooldownUntil,
                    PlayerFeedback.Priority.WARNING,
                    Component.translatable("message.martialarts.air_step_depleted"));
        }
    }

    /**
     * Counts the ultimates down. The storm and the singularity strike every pulse with their
     * techniques' blow values, scaled by the power taken when they began.
     */
    private static void tickUltimates(ServerPlayer player, ServerLevel level) {
        UltimateState.State ultimate = UltimateState.of(player);
        if (ultimate.rebirthTicks > 0) ultimate.rebirthTicks--;
        if (ultimate.bloodMoonTicks > 0) ultimate.bloodMoonTicks--;
        if (ultimate.stormTicks > 0 && --ultimate.stormTicks % ULTIMATE_PULSE_TICKS == 0) {
            // Heaven's Judgment's blow: 8 damage and Slowness III to all within 6 + 2 per limit break.
            Technique storm = Technique.THUNDER_HEAVENS_JUDGMENT;
            double reach = 6.0D + ultimate.stormLb * 2.0D;
            DamageSource source = storm.damage(player, level);
            AABB area = player.getBoundingBox().inflate(reach, 3.0D, reach);
            for (LivingEntity target : storm.targets(player, level, area)) {
                if (target.hurtServer(level, source, 8.0F * ultimate.stormPower)) {
                    storm.strikeLightning(level, target.position(), true);
                    target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 40, 2));
                }
            }
        }
        if (ultimate.singularityTicks > 0 && --ultimate.singularityTicks % ULTIMATE_PULSE_TICKS == 0) {
            // Void Oblivion's own blow deals nothing, so the singularity pulls with the void's
            // Event Horizon blow, centred on the rift.
            Technique pull = Technique.EVENT_HORIZON;
            Vec3 centre = ultimate.singularityCenter;
            DamageSource source = pull.damage(player, level);
            AABB area = new AABB(centre, centre).inflate(6.5D, 2.5D, 6.5D);
            for (LivingEntity target : pull.targets(player, level, area)) {
                Vec3 toward = centre.subtract(target.position()).normalize();
                pull.hurtAndKnockback(target, level, source, 14.0F * ultimate.singularityPower, 2.2D,
                        -toward.x, -toward.z, 0.3D);
            }
        }
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        DuelManager.tick(server);
        LegendaryInheritanceService.tick(server);
        VoidPassageService.tick(server);
        if (server.getTickCount() % 20 == 0) PlayerLineageService.tickBirths(server);
        // Last, so messages queued during this tick are flushed in it.
        PlayerFeedback.tick(server);
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        SpiritualRainTechnique.clearAll();
        TrackingTechniqueState.clearTransientCombat();
        FlyingSwordFlight.clearRuntime();
        LegendaryInheritanceService.clearRuntime();
        VoidPassageService.clearRuntime();
        NATURAL_RECOVERY.clear();
        FIST_CHARGES.clear();
        PlayerFeedback.clearAll();
    }

    // --- Body regeneration -----------------------------------------------------------------

    /** Regeneration repairs one Body point on vanilla's cadence: every 50 ticks, halved per amplifier. */
    public static void tickBodyRegeneration(ServerPlayer player, MobEffectInstance regeneration) {
        int interval = 50 >> regeneration.getAmplifier();
        if (interval > 0 && regeneration.getDuration() % interval != 0) return;
        BodyHealthService.heal(player, 1.0D);
    }

    /**
     * A fed, saturated player with a hurt Body recovers after ten continuously eligible ticks of
     * their own, spending saturation as vanilla's saturated regeneration does.
     */
    public static void tickNaturalBodyRecovery(ServerPlayer player) {
        var food = player.getFoodData();
        boolean eligible = player.isAlive() && food.getFoodLevel() >= 20 && food.getSaturationLevel() > 0.0F
                && BodyHealthService.current(player) < BodyHealthService.maximum(player);
        if (!eligible) {
            NATURAL_RECOVERY.remove(player.getUUID());
            return;
        }
        int ticks = NATURAL_RECOVERY.merge(player.getUUID(), 1, Integer::sum);
        if (ticks < NATURAL_RECOVERY_TICKS) return;
        NATURAL_RECOVERY.remove(player.getUUID());
        float spent = Math.min(food.getSaturationLevel(), 6.0F);
        BodyHealthService.heal(player, spent / 6.0F);
        food.addExhaustion(spent);
    }

    public static void clearNaturalBodyRecovery(ServerPlayer player) {
        NATURAL_RECOVERY.remove(player.getUUID());
    }

    // --- damage ----------------------------------------------------------------------------

    /** Weapons, tools and launchers keep their own damage; anything else punches with the realm fist. */
    public static boolean isCultivationFistHeldItem(ItemStack stack) {
        return !stack.has(DataComponents.WEAPON) && !stack.has(DataComponents.TOOL)
                && !(stack.getItem() instanceof ProjectileWeaponItem);
    }

    /** Vanilla resets the attack charge before the target is hurt, so it is read here first. */
    @SubscribeEvent
    public static void onAttack(AttackEntityEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            FIST_CHARGES.put(player.getUUID(), new FistCharge(player.getAttackStrengthScale(0.5F),
                    player.level().getGameTime()));
        }
    }

    @SubscribeEvent
    public static void onProjectileImpact(ProjectileImpactEvent event) {
        if (LegendaryArtifactRuntime.tryAbsorbProjectileImpact(event.getProjectile(),
                event.getRayTraceResult().getLocation())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        DamageSource source = event.getSource();
        ServerPlayer attacker = source.getEntity() instanceof ServerPlayer player ? player : null;
        ServerPlayer victim = event.getEntity() instanceof ServerPlayer player ? player : null;
        // Neither duellist may strike the other during the countdown.
        if (attacker != null && victim != null && DuelManager.isCountingDown(victim, attacker)) {
            event.setCanceled(true);
            return;
        }
        float amount = event.getAmount();
        if (attacker != null) {
            amount = realmFist(attacker, event.getEntity(), source, amount)
                    * PlayerLineageService.outgoingMultiplier(attacker)
                    * CombatRuntime.martialDamageMultiplier(attacker, attacker.level().getGameTime());
        }
        if (victim != null) {
            if (!source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
                amount *= PlayerLineageService.incomingMultiplier(victim)
                        * (1.0F - MartialData.get(victim).naturalDefense())
                        * (1.0F - ForgedArmorDefense.reductionFor(victim));
            }
            amount = LegendaryArtifactRuntime.mitigateIncoming(victim, source, amount);
            if (duelRules(event, attacker, victim, amount)) return;
            if (LegendaryArtifactRuntime.tryLotusRebirth(victim, source, amount)) {
                event.setCanceled(true);
                return;
            }
        }
        event.setAmount(amount);
        if (victim != null && amount > 0.0F) {
            Cultivation.interrupt(victim, true);
            StarfoldService.cancelForDamage(victim);
            LegendaryInheritanceService.cancelForDamage(victim);
        }
        routeCombatDamageToBody(event);
    }

    /**
     * The cultivation fist, rescaled for the struck entity, is a floor under a direct melee hit
     * made with a fist-held item; its force follows the attack charge read when the attack began.
     */
    private static float realmFist(ServerPlayer attacker, LivingEntity target, DamageSource source, float amount) {
        FistCharge charge = FIST_CHARGES.remove(attacker.getUUID());
        if (charge == null || charge.gameTime() != attacker.level().getGameTime()
                || source.getDirectEntity() != attacker || !source.is(DamageTypes.PLAYER_ATTACK)
                || !isCultivationFistHeldItem(attacker.getMainHandItem())) return amount;
        return Math.max(amount, (float) EffectiveHealthCarrier.runtimeDamageFloor(target,
                MartialData.get(attacker).cultivationUnarmedDamage(charge.strength())));
    }

    /**
     * Returns true when the hit was consumed by the duel: a blow that would drop an opponent below
     * the end threshold wins the bout instead. A hit on a duellist from anyone else is interference.
     */
    private static boolean duelRules(LivingIncomingDamageEvent event, ServerPlayer attacker,
                                     ServerPlayer victim, float amount) {
        if (attacker != null && attacker != victim) {
            TrackingTechniqueState.recordPvpContact(attacker, victim);
            if (DuelManager.isOpponent(victim, attacker)) {
                boolean bodyRoute = BodyHealthService.routesToBody(event.getSource());
                double left = bodyRoute
                        ? BodyHealthService.current(victim) - BodyHealthService.previewBodyDamage(victim, amount)
                        : victim.getHealth() + victim.getAbsorptionAmount() - amount;
                if (left >= DuelManager.END_THRESHOLD) return false;
                event.setCanceled(true);
                DuelManager.endByStrike(attacker, victim);
                return true;
            }
        }
        if (DuelManager.isDueling(victim) && event.getSource().getEntity() != null
                && event.getSource().getEntity() != victim) {
            DuelManager.endByInterference(victim);
        }
        return false;
    }

    /**
     * Body-routed damage to a player keeps vanilla absorption first; what absorption leaves is
     * debited from the qi shield and then the Body, so vanilla Life takes none of it. A hit that
     * breaks the Body drops Life to zero, so vanilla's death or totem check decides after Pre.
     */
    public static void routeCombatDamageToBody(LivingIncomingDamageEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)
                || !BodyHealthService.routesToBody(event.getSource())) return;
        DamageSource source = event.getSource();
        event.getContainer().addModifier(DamageContainer.Reduction.ABSORPTION, (container, absorbed) -> {
            float remaining = Math.max(0.0F, container.getNewDamage() - absorbed);
            BodyHealthData body = BodyHealthService.get(player);
            boolean hadBody = body.currentUnits() > 0L;
            double taken = BodyHealthService.absorbDuringDamage(player, body, source, remaining);
            if (hadBody && body.currentUnits() <= 0L) player.setHealth(0.0F);
            return absorbed + (float) taken;
        });
    }

    @SubscribeEvent
    public static void onDamageDealt(LivingDamageEvent.Post event) {
        if (event.getEntity() instanceof ServerPlayer victim) {
            BodyHealthService.finishDamage(victim, event.getSource());
        }
        if (event.getSource().getEntity() instanceof ServerPlayer attacker && attacker != event.getEntity()) {
            LegendaryInheritanceService.recordBossDamage(attacker, event.getEntity(), event.getInflictedDamage());
            if (UltimateState.of(attacker).bloodMoonTicks > 0) bloodMoonDrain(attacker, event.getEntity());
        }
    }

    /**
     * Under the blood moon each strike drains as Blood Moon Ascension's blow: Wither II on the
     * target, 3 healed.
     */
    private static void bloodMoonDrain(ServerPlayer attacker, LivingEntity target) {
        if (!(target.level() instanceof ServerLevel level)) return;
        target.addEffect(new MobEffectInstance(MobEffects.WITHER, 120, 1));
        Technique.BLOOD_MOON_ASCENSION.bloodBurst(level, target);
        Technique.healBody(attacker, 3.0F);
    }

    // --- death -----------------------------------------------------------------------------

    /**
     * An armed Phoenix rebirth takes the place of one death, restoring the caster as the
     * technique did; at the default priority, so the low-priority death handlers see it cancelled.
     */
    @SubscribeEvent
    public static void onRebirth(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        UltimateState.State ultimate = UltimateState.of(player);
        if (ultimate.rebirthTicks <= 0) return;
        ultimate.rebirthTicks = 0;
        Technique.restoreBodyAndLife(player);
        event.setCanceled(true);
    }

    /** Low priority, as for sect kills, so a death cancelled earlier does not count. */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onDeath(LivingDeathEvent event) {
        if (event.isCanceled()) return;
        LivingEntity dead = event.getEntity();
        ServerPlayer killer = event.getSource().getEntity() instanceof ServerPlayer player ? player : null;
        if (dead instanceof ServerPlayer player) {
            DuelManager.endByDeath(player);
            TrackingTechniqueState.forget(player);
        }
        if (killer != null && killer != dead) Quests.onKill(killer, dead);
        LegendaryInheritanceService.recordBossDeath(dead, killer);
    }
}
