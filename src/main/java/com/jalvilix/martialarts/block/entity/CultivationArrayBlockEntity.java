/*
 * Drives a formation core block: a player's activation scans the surrounding blocks for a
 * completed pattern, then records its type, owner, crystal tier and access key. A server tick
 * counts down build grace on every tick. Every 20 ticks it re-checks the sect binding, the pattern
 * and the pylon tier, decides whether the formation may run, registers or unregisters it with
 * FormationNetwork, and calls pulse, which dispatches to the per-formation effect and returns
 * extra fuel to charge. Fuel-powered formations also drain fuel on every tick at the rate pulse
 * sets. Authorization, sect binding, access seals and breach progress decide who the field treats
 * as an intruder. All of this state except the network registration and the maze target set is
 * persisted through saveAdditional and loadAdditional.
 */
package com.jalvilix.martialarts.block.entity;

import com.jalvilix.martialarts.block.CultivationArrayBlock;
import com.jalvilix.martialarts.block.ModBlocks;
import com.jalvilix.martialarts.core.Cultivation;
import com.jalvilix.martialarts.core.DemonicCultivation;
import com.jalvilix.martialarts.core.MartialData;
import com.jalvilix.martialarts.core.PlayerFeedback;
import com.jalvilix.martialarts.core.Technique;
import com.jalvilix.martialarts.entity.SpiritBeastEcology;
import com.jalvilix.martialarts.formation.FormationKnowledge;
import com.jalvilix.martialarts.formation.FormationNetwork;
import com.jalvilix.martialarts.formation.FormationStudyService;
import com.jalvilix.martialarts.formation.FormationType;
import com.jalvilix.martialarts.formation.PeacekeepingWardService;
import com.jalvilix.martialarts.item.FormationAccessTokenItem;
import com.jalvilix.martialarts.item.ModItems;
import com.jalvilix.martialarts.sect.SectBoundaryService;
import com.jalvilix.martialarts.sect.SectData;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.RangedAttackMob;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Two flags describe the core: formed means the pattern was last seen complete, and indexed means
 * it is registered in FormationNetwork and currently running. A core can be formed but not indexed
 * when it lacks fuel, crystal pylons or a qualifying owner, or when a rival core of the same kind
 * sits too close.
 */
public final class CultivationArrayBlockEntity extends BlockEntity {
    /**
     * addFuel and loadAdditional both clamp to this cap. A top spirit stone is worth exactly this
     * much, so it can only be added to a core holding no fuel at all.
     */
    public static final int MAX_FUEL_TICKS = 144_000; // 120 minutes
    /**
     * Per-pulse hit cap for the five-sword strike, which takes the nearest mobs first.
     */
    public static final int FIVE_SWORD_MAX_TARGETS = 3;
    public static final int HEAVEN_REVEAL_VERTICAL_RADIUS = 6;
    public static final int HEAVEN_REVEAL_MAX_TARGETS = 8;
    public static final int HEAVEN_REVEAL_DURATION_TICKS = 60;
    public static final int HEAVEN_REVEAL_EXTRA_FUEL_PER_TARGET = 2;
    public static final int TEMPEST_VERTICAL_RADIUS = 6;
    public static final int TEMPEST_OWNER_RADIUS = 24;
    public static final int TEMPEST_MAX_TARGETS = 8;
    /**
     * Charged once per hit on a tempest pulse, so a full volley of 8 hits costs 64 extra fuel
     * ticks.
     */
    public static final int TEMPEST_EXTRA_FUEL_PER_TARGET = 8;
    /**
     * Tempest damage is base plus this per-realm bonus. For example, an owner at realm 6 deals 5.0
     * + 0.5 × 6 = 8.0 per hit.
     */
    public static final float TEMPEST_BASE_DAMAGE = 5.0F;
    public static final float TEMPEST_REALM_DAMAGE = 0.50F;
    public static final int PRISON_VERTICAL_RADIUS = 8;
    public static final int PRISON_MAX_TARGETS = 24;
    public static final int PRISON_EXTRA_FUEL_PER_TARGET = 2;
    /**
     * Caps the prison's extra cost. With 2 per target this is reached at 24 bound mobs, which is
     * also the PRISON_MAX_TARGETS limit.
     */
    public static final int PRISON_MAX_EXTRA_FUEL = 48;
    /**
     * Each pull step first adds PRISON_PULL toward the core, then scales the horizontal speed down
     * to this cap. A mob's own movement therefore cannot carry it outward faster than 0.08 per
     * tick.
     */
    public static final double PRISON_HORIZONTAL_SPEED_CAP = 0.08D;
    public static final double PRISON_PULL = 0.12D;
    public static final int THUNDER_VERTICAL_RADIUS = 12;
    public static final int THUNDER_OWNER_RADIUS = 28;
    /**
     * Up to 4 primaries, each chaining to at most 2 more, gives 4 × 3 = 12 hits, which equals
     * THUNDER_MAX_TARGETS. The hit count stops both loops once it reaches that limit.
     */
    public static final int THUNDER_PRIMARY_TARGETS = 4;
    public static final int THUNDER_CHAINS_PER_PRIMARY = 2;
    public static final int THUNDER_MAX_TARGETS = 12;
    public static final int THUNDER_CHAIN_RADIUS = 5;
    /**
     * A full 12-hit thunder pulse costs 12 × 30 = 360 extra fuel ticks.
     */
    public static final int THUNDER_EXTRA_FUEL_PER_TARGET = 30;
    /**
     * Primary damage is 10 + 1.5 per realm and chain damage is 6 + 0.75 per realm. At realm 4 that
     * is 16 for a primary and 9 for a chained mob.
     */
    public static final float THUNDER_PRIMARY_BASE_DAMAGE = 10.0F;
    public static final float THUNDER_PRIMARY_REALM_DAMAGE = 1.50F;
    public static final float THUNDER_CHAIN_BASE_DAMAGE = 6.0F;
    public static final float THUNDER_CHAIN_REALM_DAMAGE = 0.75F;
    public static final int MOON_MIRROR_VERTICAL_RADIUS = 10;
    public static final int MOON_MIRROR_MAX_TARGETS = 32;
    /**
     * Length of the weakness applied to ranged mobs that the maze holds. Both the 20-tick bewilder
     * pulse and the 5-tick maintenance pass reapply it.
     */
    public static final int MOON_MIRROR_EFFECT_TICKS = 40;
    public static final int MOON_MIRROR_EXTRA_FUEL_PER_TARGET = 1;
    public static final int BLOOD_LOTUS_VERTICAL_RADIUS = 10;
    public static final int BLOOD_LOTUS_MAX_TARGETS = 16;
    public static final int BLOOD_LOTUS_EXTRA_FUEL_PER_TARGET = 4;
    /**
     * With 4 per target, this cap is reached at the 16-target limit.
     */
    public static final int BLOOD_LOTUS_MAX_EXTRA_FUEL = 64;
    public static final float BLOOD_LOTUS_PRESSURE_DAMAGE = 3.0F;
    public static final int SOUL_REAVING_VERTICAL_RADIUS = 10;
    public static final int SOUL_REAVING_OWNER_RADIUS = 28;
    public static final int SOUL_REAVING_MAX_TARGETS = 6;
    public static final int SOUL_REAVING_EXTRA_FUEL_PER_TARGET = 32;
    /**
     * Soul reaving damage is 12 + 1.5 per realm. A realm 2 owner deals 15 per hit.
     */
    public static final float SOUL_REAVING_BASE_DAMAGE = 12.0F;
    public static final float SOUL_REAVING_REALM_DAMAGE = 1.50F;

    /**
     * Keys passed to PlayerFeedback.status to group messages by channel. Each call also passes a
     * token that identifies the particular state being reported.
     */
    private static final PlayerFeedback.FeedbackKey ACTIVATION_REQUIREMENT_FEEDBACK = PlayerFeedback.key("formation", "activation_requirement");
    private static final PlayerFeedback.FeedbackKey ACTIVATION_INTERFERENCE_FEEDBACK = PlayerFeedback.key("formation", "activation_interference");
    private static final PlayerFeedback.FeedbackKey ACTIVATION_RESULT_FEEDBACK = PlayerFeedback.key("formation", "activation_result");
    private static final PlayerFeedback.FeedbackKey STUDY_TARGET_FEEDBACK = PlayerFeedback.key("formation", "study_target");
    private static final PlayerFeedback.FeedbackKey OWNERSHIP_FEEDBACK = PlayerFeedback.key("formation", "ownership");
    private static final PlayerFeedback.FeedbackKey STATUS_FEEDBACK = PlayerFeedback.key("formation", "core_status");
    private static final PlayerFeedback.FeedbackKey HEAVEN_REVEAL_STATUS_FEEDBACK
        = PlayerFeedback.key("formation", "heaven_reveal_status");

    /**
     * Remaining fuel in ticks, kept within 0 to MAX_FUEL_TICKS. Formations powered by crystal
     * pylons ignore it: hasPower checks crystalTier for them instead.
     */
    private int fuelTicks;
    private boolean formed;
    /**
     * Null whenever the core is unformed. tryForm, loadAdditional and the periodic pattern check
     * are the places that set or clear it.
     */
    private FormationType formationType;
    /**
     * A blank id means nobody owns the core. The id is compared as a UUID string and parsed back
     * into a UUID by owner().
     */
    private String ownerId = "";
    private String ownerName = "Unbound";
    /**
     * indexedType remembers which type was registered, so setIndexed can unregister and
     * re-register when formationType changes while the core stays active.
     */
    private boolean indexed;
    private FormationType indexedType;
    /**
     * Starts at 0, so the first tick after placement or loading runs the full check at once. It is
     * reset to 20 after each check.
     */
    private int checkCountdown;
    /**
     * Incremented once per pulse. Many effects use its parity, or its remainder by 3, to act on
     * every second or third pulse only, which means every 40 or 60 ticks.
     */
    private int pulseCount;
    /**
     * Shared rotation index for the tempest and soul-reaving strikes. It records where the next
     * pulse starts in the distance-sorted target list.
     */
    private int combatTargetCursor;
    /**
     * UUIDs of the mobs picked by the last maze pulse. The 5-tick maintenance pass re-steers them
     * between pulses. The set is not saved, and setIndexed clears it when the core unregisters.
     */
    private final Set<UUID> moonMirrorTargets = new HashSet<>();
    /**
     * Fuel ticks drained per tick while a fuel-powered formation runs. The periodic check resets
     * it to 1, and the gathering, ward and earth-fire pulses raise it.
     */
    private int activeConsumers;
    private int crystalTier;
    /**
     * Random UUID string created on demand. Guest seal tokens must carry the same key to pass
     * isAuthorized, so replacing it revokes every seal issued earlier.
     */
    private String accessKey = "";
    private String boundSectId = "";
    private String boundSectName = "";
    private SectData.Rank sectEntryRank = SectData.Rank.SERVANT;
    private boolean securityBreached;
    private int breachProgress;
    /**
     * One bit per FormationType ordinal, marking patterns recently worked on near this core. The
     * bits only count while buildGraceTicks is above zero, and the tick clears the mask when the
     * countdown ends.
     */
    private int buildFormationMask;
    private int buildGraceTicks;

    public CultivationArrayBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.CULTIVATION_ARRAY.get(), pos, state);
    }

    /**
     * Fuel ticks a spirit stone adds. At the base drain of 1 per tick, a low stone's 6,000 ticks
     * last 5 minutes; a top stone's 144,000 fill the whole tank.
     */
    public static int fuelValue(Item item) {
        if (item == ModItems.SPIRIT_STONE_LOW.get()) return 6_000;
        if (item == ModItems.SPIRIT_STONE_MEDIUM.get()) return 24_000;
        if (item == ModItems.SPIRIT_STONE_HIGH.get()) return 72_000;
        if (item == ModItems.SPIRIT_STONE_TOP.get()) return 144_000;
        return 0;
    }

    /**
     * The whole amount is refused if it would overflow the cap, with no partial fill. The test is
     * written as a subtraction so the sum is never formed. For example, with 140,000 stored, a low
     * stone (6,000) is rejected because only 4,000 fits.
     */
    public boolean addFuel(int ticks) {
        if (ticks <= 0 || ticks > MAX_FUEL_TICKS - fuelTicks) return false;
        fuelTicks += ticks;
        setChanged();
        return true;
    }

    public int fuelTicks() { return fuelTicks; }

    public boolean acceptsConsumableFuel() {
        return !isPermanentCrystalFormation(formationType);
    }

    /**
     * Reports network registration, not merely a complete pattern, so it is false for a formed
     * core that lacks power or has a rival nearby.
     */
    public boolean isActive() { return indexed; }

    public FormationType formationType() { return formationType; }

    public boolean isFormed() { return formed && formationType != null; }

    /**
     * Marks the candidate pattern as under construction and restarts the 12,000-tick grace. A
     * builder other than the owner must be online and allowed to manage the core. A core already
     * formed as a different type refuses the note, and patterns that need no core are ignored.
     */
    public boolean noteBuildActivity(ServerLevel level, FormationType candidate,
                                     UUID builderId) {
        if (candidate == null || !candidate.requiresCore() || builderId == null) return false;
        if (!ownerId.isBlank() && !ownerId.equals(builderId.toString())) {
            ServerPlayer builder = level.getServer().getPlayerList().getPlayer(builderId);
            if (builder == null || !canManageFormation(builder)) return false;
        }
        if (isFormed() && formationType != candidate) return false;
        buildFormationMask |= 1 << candidate.ordinal();
        buildGraceTicks = 12_000;
        setChanged();
        return true;
    }

    /**
     * True only while the grace countdown runs and this candidate's bit is set.
     */
    public boolean hasBuildGrace(FormationType candidate) {
        return candidate != null && buildGraceTicks > 0
            && (buildFormationMask & (1 << candidate.ordinal())) != 0;
    }

    /**
     * Called when a formed pattern breaks. It replaces the whole mask with only the broken type
     * and restarts the grace, so a repair of that type counts as build activity.
     */
    private void beginRepairGrace(ServerLevel level, FormationType previous) {
        if (previous == null || !previous.requiresCore()) return;
        buildFormationMask = 1 << previous.ordinal();
        buildGraceTicks = 12_000;
    }

    private void clearBuildGrace() {
        buildFormationMask = 0;
        buildGraceTicks = 0;
    }

    public boolean isLargeFormation() { return isPermanentCrystalFormation(formationType); }

    /**
     * Security formations are the ones that can be breached and can have access seals bound. They
     * are all permanent crystal formations plus the sect foundation and the blood-lotus ward.
     */
    public boolean isSecurityFormation() {
        return isLargeFormation()
            || formationType == FormationType.SECT_FOUNDATION
            || formationType == FormationType.BLOOD_LOTUS_REJECTION_WARD;
    }

    public boolean isSecurityBreached() { return securityBreached; }

    public int crystalTier() { return crystalTier; }

    public int fieldRadius() { return radiusFor(formationType, crystalTier); }

    public float gatheringPeakMultiplier() {
        return gatheringPeakMultiplier(formationType, crystalTier);
    }

    /**
     * The spacing that FormationNetwork.hasOtherWithin enforces between cores. Crystal formations
     * use their field radius but at least 24; for example, a tier-1 grand gathering array gets
     * max(24, 32) = 32. Other types use their own minimum separation, and an unformed core uses 0.
     */
    private int separationRadius() {
        return isPermanentCrystalFormation(formationType)
            ? Math.max(24, fieldRadius()) : formationType == null ? 0 : formationType.minimumSeparation();
    }

    public String ownerId() { return ownerId; }

    public String ownerName() { return ownerName; }

    public boolean isOwner(ServerPlayer player) {
        return player != null && !ownerId.isBlank() && ownerId.equals(player.getUUID().toString());
    }

    public String accessKey() {
        return accessKey;
    }

    public String boundSectId() { return boundSectId; }

    public String boundSectName() { return boundSectName; }

    public SectData.Rank sectEntryRank() { return sectEntryRank; }

    public boolean hasSectBinding() { return !boundSectId.isBlank(); }

    /**
     * Returns null rather than throwing when the stored id is not a valid UUID. loadAdditional
     * relies on this to drop bindings it cannot read.
     */
    public UUID boundSectUuid() {
        if (boundSectId.isBlank()) return null;
        try {
            return UUID.fromString(boundSectId);
        } catch (IllegalArgumentException malformed) {
            return null;
        }
    }

    /**
     * Decides who the field leaves alone. Without a sect binding, that is the owner or anyone
     * holding a seal with the current access key. Once bound, the owner has no automatic pass:
     * entry is decided by SectBoundaryService's rank check, with a matching seal as the only other
     * route.
     */
    public boolean isAuthorized(ServerPlayer player) {
        if (player == null) return false;
        boolean guestSeal = !accessKey.isBlank()
            && FormationAccessTokenItem.playerHasSeal(player, accessKey);
        if (!hasSectBinding()) return isOwner(player) || guestSeal;
        return SectBoundaryService.hasEntryRank(this, player) || guestSeal;
    }

    /**
     * Management rights follow the same split: the owner alone while unbound, and
     * SectBoundaryService's judgement once bound.
     */
    public boolean canManageFormation(ServerPlayer player) {
        if (player == null) return false;
        if (!hasSectBinding()) return isOwner(player);
        return SectBoundaryService.canManage(this, player);
    }

    /**
     * Ties a sect to an active, unbreached sect foundation that has no binding yet. Only the owner
     * can do it, and the entry rank starts at SERVANT.
     */
    public boolean bindFoundationSeat(ServerPlayer founder, UUID sectId,
                                      String sectName) {
        if (founder == null || sectId == null || !isOwner(founder)
            || hasSectBinding() || !isFormed()
            || formationType != FormationType.SECT_FOUNDATION || !isActive()
            || securityBreached) return false;
        setSectBinding(sectId, sectName, SectData.Rank.SERVANT);
        return true;
    }

    /**
     * The first binding of a boundary ward needs the owner. Later calls must name the sect already
     * bound and come from someone who can manage the core, so they can change the name or entry
     * rank but never move the ward to another sect.
     */
    public boolean bindSectBoundary(ServerPlayer actor, UUID sectId,
                                    String sectName,
                                    SectData.Rank entryRank) {
        if (actor == null || sectId == null || entryRank == null
            || !isFormed() || !isSectBoundaryFormation(formationType)
            || securityBreached) return false;
        if (hasSectBinding()) {
            UUID existing = boundSectUuid();
            if (!sectId.equals(existing) || !canManageFormation(actor))
                return false;
        } else if (!isOwner(actor)) {
            return false;
        }
        setSectBinding(sectId, sectName, entryRank);
        return true;
    }

    /**
     * Changes only the minimum rank for a bound territory formation. The sect id and the access
     * key stay as they are.
     */
    public boolean configureSectEntryRank(ServerPlayer actor,
                                          SectData.Rank entryRank) {
        if (entryRank == null || !hasSectBinding() || !canManageFormation(actor)
            || !isSectTerritoryFormation(formationType)) return false;
        sectEntryRank = entryRank;
        setChanged();
        return true;
    }

    /**
     * The expected sect must match the current binding, so a stale caller cannot clear a binding
     * that was replaced since. The access key is kept.
     */
    public boolean clearSectBinding(UUID expectedSect) {
        if (expectedSect == null || !expectedSect.equals(boundSectUuid()))
            return false;
        boundSectId = "";
        boundSectName = "";
        sectEntryRank = SectData.Rank.SERVANT;
        setChanged();
        return true;
    }

    /**
     * A blank name is stored as an empty string and a null rank falls back to SERVANT. A key is
     * created if none exists, so seals can be issued for the bound core.
     */
    private void setSectBinding(UUID sectId, String sectName,
                                SectData.Rank entryRank) {
        boundSectId = sectId.toString();
        boundSectName = sectName == null ? "" : sectName.strip();
        sectEntryRank = entryRank == null ? SectData.Rank.SERVANT : entryRank;
        if (accessKey.isBlank()) accessKey = UUID.randomUUID().toString();
        setChanged();
    }

    /**
     * Writes the current access key into the token, together with the owner's name, the dimension
     * id and the core position. With rotate set, a fresh key is generated first, so seals bound
     * earlier stop passing isAuthorized. The owner is never null past the first check, because
     * canManageFormation rejects null.
     */
    public boolean bindAccessSeal(ServerPlayer owner, ItemStack token,
                                  boolean rotate) {
        if (!isSecurityFormation() || !canManageFormation(owner)) return false;
        if (accessKey.isBlank() || rotate) accessKey = UUID.randomUUID().toString();
        FormationAccessTokenItem.bind(token, accessKey, ownerName,
            owner.level().dimension().identifier().toString(), worldPosition);
        setChanged();
        return true;
    }

    /**
     * Negative amounts count as zero, and progress never rises past the requirement. On reaching
     * it, the core is marked breached and unregistered, and the tick keeps it from running until
     * tryForm succeeds again. A breached or non-security core returns its progress unchanged.
     */
    public int addBreachProgress(int amount) {
        if (!isSecurityFormation() || securityBreached) return breachProgress;
        breachProgress = Math.min(requiredBreachProgress(),
            breachProgress + Math.max(0, amount));
        if (breachProgress >= requiredBreachProgress()) {
            securityBreached = true;
            if (level instanceof ServerLevel serverLevel) setIndexed(serverLevel, false);
        }
        setChanged();
        return breachProgress;
    }

    /**
     * Tier 0 and tier 1 both need 100 + 75 = 175 points; tier 4 needs 100 + 300 = 400.
     */
    public int requiredBreachProgress() {
        return 100 + Math.max(1, crystalTier) * 75;
    }

    public int requiredBreachMastery() {
        return formationType == null ? Integer.MAX_VALUE : formationType.requiredMastery() + 200;
    }

    /**
     * Picks one of the pattern's nodes as the current weak point. The seed mixes the access key's
     * hash, the breach progress and the core coordinates, so the chosen node moves each time
     * progress changes. floorMod keeps the index inside the node list even when the seed is
     * negative.
     */
    public BlockPos breachWeakPoint() {
        if (!isSecurityFormation() || formationType.nodes().isEmpty())
            return worldPosition;
        int seed = accessKey.hashCode() * 31 + breachProgress * 17
            + worldPosition.getX() * 13 + worldPosition.getZ();
        int index = Math.floorMod(seed, formationType.nodes().size());
        return formationType.nodes().get(index).at(worldPosition);
    }

    public int breachProgress() { return breachProgress; }

    public static boolean isPermanentCrystalFormation(FormationType type) {
        return type == FormationType.GRAND_SPIRIT_GATHERING
            || type == FormationType.SECT_BOUNDARY_WARD
            || type == FormationType.MARKET_PEACEKEEPING_WARD;
    }

    public static boolean supportsGatheringDensity(FormationType type) {
        return type == FormationType.SPIRIT_GATHERING
            || type == FormationType.GRAND_SPIRIT_GATHERING;
    }

    /** Every four density points, rounded up, add one tier, capped at tier 4. */
    public static int compactDensityTierForPoints(int points) {
        // For example, 1 to 4 points give tier 1, 5 points give (5 + 3) / 4 = 2, and 13 or more
        // reach the cap of 4.
        if (points <= 0) return 0;
        return Math.min(4, (points + 3) / 4);
    }

    public static int gatheringConsumerRadius(int crystalTier) {
        return radiusFor(FormationType.SPIRIT_GATHERING, crystalTier);
    }

    /**
     * The small array climbs 1.25 per tier, from 4.00 at tier 0 to 9.00 at tier 4. The grand array
     * treats tier 0 as tier 1 and runs from 10 to 16. Every other type returns the neutral 1.0.
     */
    public static float gatheringPeakMultiplier(FormationType type, int tier) {
        int boundedTier = Math.max(0, Math.min(4, tier));
        if (type == FormationType.SPIRIT_GATHERING) {
            return switch (boundedTier) {
                case 0 -> 4.00F;
                case 1 -> 5.25F;
                case 2 -> 6.50F;
                case 3 -> 7.75F;
                default -> 9.00F;
            };
        }
        if (type == FormationType.GRAND_SPIRIT_GATHERING) {
            return switch (Math.max(1, boundedTier)) {
                case 1 -> 10.00F;
                case 2 -> 12.00F;
                case 3 -> 14.00F;
                default -> 16.00F;
            };
        }
        return 1.0F;
    }

    /**
     * The small array returns its peak, so its field is flat. The grand array's edge is 2.0 plus
     * 0.5 per tier (tier 3 gives 3.5), well below its peak of 14.
     */
    public static float gatheringEdgeMultiplier(FormationType type, int tier) {
        if (type == FormationType.SPIRIT_GATHERING) {
            return gatheringPeakMultiplier(type, tier);
        }
        if (type == FormationType.GRAND_SPIRIT_GATHERING) {
            return 2.0F + Math.max(1, Math.min(4, tier)) * 0.5F;
        }
        return 1.0F;
    }

    public static boolean isSectBoundaryFormation(FormationType type) {
        return type == FormationType.SECT_BOUNDARY_WARD
            || type == FormationType.MARKET_PEACEKEEPING_WARD
            || type == FormationType.BLOOD_LOTUS_REJECTION_WARD;
    }

    public static boolean isSectTerritoryFormation(FormationType type) {
        return type == FormationType.SECT_FOUNDATION
            || isSectBoundaryFormation(type);
    }

    /**
     * The small array grows from radius 4 at tier 0 to 8 at tier 4. The large arrays clamp their
     * tier to 1–4, so an unpowered tier-0 core still reports the tier-1 radius. Other types use
     * their fixed effect radius, and null gives 0.
     */
    public static int radiusFor(FormationType type, int tier) {
        if (type == FormationType.SPIRIT_GATHERING) {
            return 4 + Math.max(0, Math.min(4, tier));
        }
        int safeTier = Math.max(1, Math.min(4, tier));
        if (type == FormationType.GRAND_SPIRIT_GATHERING) {
            return switch (safeTier) {
                case 1 -> 32;
                case 2 -> 48;
                case 3 -> 64;
                default -> 96;
            };
        }
        if (type == FormationType.SECT_BOUNDARY_WARD) {
            return switch (safeTier) {
                case 1 -> 48;
                case 2 -> 64;
                case 3 -> 96;
                default -> 128;
            };
        }
        if (type == FormationType.MARKET_PEACEKEEPING_WARD) {
            return switch (safeTier) {
                case 1 -> 56;
                case 2 -> 72;
                case 3 -> 96;
                default -> 128;
            };
        }
        return type == null ? 0 : type.effectRadius();
    }

    /**
     * Activation from a player interaction. It checks in order: a protected market ward core,
     * ownership, the first completed pattern, and the player's formation knowledge. A success
     * re-forms the core under this player, detects its tier, and then reports the first
     * requirement still unmet. Registration happens here only when nothing is missing; otherwise
     * the next 20-tick check registers it once the conditions hold.
     */
    public void tryForm(ServerPlayer player) {
        if (!(level instanceof ServerLevel serverLevel)) return;
        // A core that worldgen placed as a market ward is refused outright, so players cannot
        // re-form or take over the settlement's ward.
        var naturalMarket = com.jalvilix.martialarts.worldgen.settlement
            .MarketWardService.siteAt(serverLevel, worldPosition, 0);
        if (naturalMarket != null
            && com.jalvilix.martialarts.worldgen.settlement
            .MarketWardService.isWardCore(naturalMarket, worldPosition)) {
            com.jalvilix.martialarts.core.PlayerFeedback.status(player,
                com.jalvilix.martialarts.core.PlayerFeedback.key("market_ward", "core"),
                naturalMarket.siteId(),
                com.jalvilix.martialarts.core.PlayerFeedback.Priority.WARNING,
                Component.translatable("message.martialarts.market_ward_core_protected",
                    1600));
            return;
        }
        FormationKnowledge knowledge = FormationKnowledge.get(player);

        // Someone who is neither owner nor manager is turned away. A manager who is not the owner
        // passes here, and a successful activation then makes them the owner.
        if (!ownerId.isBlank() && !ownerId.equals(player.getUUID().toString())
            && !canManageFormation(player)) {
            com.jalvilix.martialarts.core.PlayerFeedback.status(player,
                OWNERSHIP_FEEDBACK,
                ownerId, com.jalvilix.martialarts.core.PlayerFeedback.Priority.WARNING,
                Component.translatable("message.martialarts.formation_owned", ownerName));
            return;
        }

        FormationType completed = null;
        // Scans types in enum order and stops at the first complete pattern. If several patterns
        // happen to be complete around one core, the earliest constant wins.
        for (FormationType candidate : FormationType.values()) {
            if (candidate.requiresCore()
                && candidate.check(serverLevel, worldPosition).complete()) {
                completed = candidate;
                break;
            }
        }
        // With no complete pattern, the player's guided target is studied instead. A coreless
        // target only opens its manual. Otherwise the build activity is noted, the core is
        // unformed and unregistered, and the guide overlay is shown for the target.
        if (completed == null) {
            FormationType target = knowledge.guideFormation();
            if (!target.requiresCore()) {
                com.jalvilix.martialarts.core.PlayerFeedback.status(player,
                    STUDY_TARGET_FEEDBACK,
                    target, com.jalvilix.martialarts.core.PlayerFeedback.Priority.WARNING,
                    Component.translatable("message.martialarts.void_passage_coreless"));
                FormationStudyService.openManual(player, target, null);
                return;
            }
            noteBuildActivity(serverLevel, target, player.getUUID());
            FormationType.PatternCheck check = target.check(serverLevel, worldPosition);
            formed = false;
            formationType = null;
            setIndexed(serverLevel, false);
            setChanged();
            FormationStudyService.recordStudy(player, target, check, null);
            target.showGuide(player, serverLevel, worldPosition, knowledge.knows(target));
            return;
        }

        // A completed pattern the player neither knows nor may research is treated like an
        // unfinished one: it is unformed and recorded as study. It is not activated.
        if (!knowledge.knows(completed) && !knowledge.canResearch(completed)) {
            noteBuildActivity(serverLevel, completed, player.getUUID());
            formed = false;
            formationType = null;
            setIndexed(serverLevel, false);
            setChanged();
            FormationStudyService.recordStudy(player, completed,
                completed.check(serverLevel, worldPosition), null);
            return;
        }

        // Unregisters before the type changes, so a later setIndexed(true) registers the new type
        // instead of keeping the old registration.
        setIndexed(serverLevel, false);
        formationType = completed;
        formed = true;
        clearBuildGrace();
        // Ownership always passes to the activating player, and a re-formed core starts with no
        // breach.
        ownerId = player.getUUID().toString();
        ownerName = player.getGameProfile().name();
        securityBreached = false;
        breachProgress = 0;
        // Crystal formations and the small gathering array read their tier from the pylons now.
        // Other types are fixed at tier 0. Security and territory formations get an access key if
        // they lack one.
        if (isPermanentCrystalFormation(completed)) {
            crystalTier = detectCrystalTier(serverLevel);
            if (accessKey.isBlank()) accessKey = UUID.randomUUID().toString();
        } else {
            crystalTier = completed == FormationType.SPIRIT_GATHERING
                ? detectCrystalTier(serverLevel) : 0;
            if (isSectTerritoryFormation(completed)
                && accessKey.isBlank()) {
                accessKey = UUID.randomUUID().toString();
            }
        }
        knowledge.discoverFormation(completed);
        FormationKnowledge.sync(player);

        setChanged();
        serverLevel.playSound(null, worldPosition, SoundEvents.BEACON_ACTIVATE,
            SoundSource.BLOCKS, 1.0F, 1.35F);
        serverLevel.sendParticles(new DustParticleOptions(completed.color(), 1.35F),
            worldPosition.getX() + 0.5D, worldPosition.getY() + 1.1D,
            worldPosition.getZ() + 0.5D, 40, 1.4D, 0.25D, 1.4D, 0.02D);

        // Only the first unmet condition is reported: missing pylons, then missing fuel, then a
        // rival core too close. Only the final branch registers the core and announces its field
        // radius.
        if (isPermanentCrystalFormation(completed) && crystalTier <= 0) {
            com.jalvilix.martialarts.core.PlayerFeedback.status(player,
                ACTIVATION_REQUIREMENT_FEEDBACK,
                "crystal_pylons:" + completed.getSerializedName(),
                com.jalvilix.martialarts.core.PlayerFeedback.Priority.WARNING,
                Component.translatable(
                "message.martialarts.feedback.formation.needs_crystal_pylons"));
        } else if (!isPermanentCrystalFormation(completed) && fuelTicks <= 0) {
            com.jalvilix.martialarts.core.PlayerFeedback.status(player,
                ACTIVATION_REQUIREMENT_FEEDBACK,
                "fuel:" + completed.getSerializedName(),
                com.jalvilix.martialarts.core.PlayerFeedback.Priority.WARNING,
                Component.translatable("message.martialarts.feedback.formation.needs_fuel"));
        } else if (FormationNetwork.hasOtherWithin(serverLevel, worldPosition, completed,
            separationRadius())) {
            com.jalvilix.martialarts.core.PlayerFeedback.status(player,
                ACTIVATION_INTERFERENCE_FEEDBACK,
                completed.getSerializedName() + ":" + separationRadius(),
                com.jalvilix.martialarts.core.PlayerFeedback.Priority.WARNING,
                Component.translatable("message.martialarts.formation_interference",
                Component.translatable(completed.translationKey()), separationRadius()));
        } else {
            setIndexed(serverLevel, true);
            com.jalvilix.martialarts.core.PlayerFeedback.status(player,
                ACTIVATION_RESULT_FEEDBACK,
                completed.getSerializedName() + ":" + fieldRadius(),
                com.jalvilix.martialarts.core.PlayerFeedback.Priority.CONFIRMATION,
                Component.translatable("message.martialarts.formation_activated",
                Component.translatable(completed.translationKey()), fieldRadius()));
            if (completed == FormationType.VERDANT_BREATH) {
                reportHeavenRevealingStatus(player);
            }
        }
        // Every path that reaches this point ends by opening the manual with the current pattern
        // check.
        FormationStudyService.openManual(player, completed,
            completed.check(serverLevel, worldPosition));
    }

    /**
     * Builds one status line by precedence: unformed, missing pylons, missing fuel, running,
     * blocked by a demonic-only owner rule, a dormant owner, and otherwise interference from a
     * nearby core. A running gathering array wraps its line with tier, peak multiplier and radius.
     */
    public void reportStatus(ServerPlayer player) {
        Component status;
        if (!formed || formationType == null) {
            status = Component.translatable("message.martialarts.formation_core_unformed");
        } else if (isPermanentCrystalFormation(formationType) && crystalTier <= 0) {
            status = Component.translatable("message.martialarts.formation_needs_crystal_pylons");
        } else if (!isPermanentCrystalFormation(formationType) && fuelTicks <= 0) {
            status = Component.translatable("message.martialarts.formation_needs_fuel");
        } else if (indexed) {
            status = isPermanentCrystalFormation(formationType)
                ? Component.translatable("message.martialarts.formation_status_permanent",
                Component.translatable(formationType.translationKey()), crystalTier,
                fieldRadius(), ownerName)
                : Component.translatable("message.martialarts.formation_status_active",
                Component.translatable(formationType.translationKey()), fuelTicks / 20, ownerName);
            if (supportsGatheringDensity(formationType)) {
                String multiplier = String.format(java.util.Locale.ROOT, "%.2f",
                    gatheringPeakMultiplier());
                status = Component.translatable("message.martialarts.formation_density_status",
                    status, crystalTier, multiplier, fieldRadius());
            }
            if (formationType == FormationType.VERDANT_BREATH) {
                reportHeavenRevealingStatus(player);
            }
        } else if (formationType == FormationType.SOUL_REAVING_CRIMSON_ARRAY
            && level instanceof ServerLevel serverLevel
            && !sacrificialOwnerEligible(serverLevel)) {
            status = Component.translatable(
                "message.martialarts.formation_sacrificial_demonic_only");
        } else if (level instanceof ServerLevel dormantLevel
            && !ownerConditionSatisfied(dormantLevel)) {
            status = Component.translatable("message.martialarts.formation_owner_dormant",
                Component.translatable(formationType.translationKey()), ownerName);
        } else {
            status = Component.translatable("message.martialarts.formation_interference",
                Component.translatable(formationType.translationKey()), separationRadius());
        }
        // The token combines type, indexed flag, fuel seconds and tier, for example
        // "spirit_gathering:true:300:2". A changed state therefore produces a different token.
        String token = (formationType == null ? "unformed" : formationType.getSerializedName())
            + ":" + indexed + ":" + fuelTicks / 20 + ":" + crystalTier;
        com.jalvilix.martialarts.core.PlayerFeedback.status(player, STATUS_FEEDBACK, token,
            com.jalvilix.martialarts.core.PlayerFeedback.Priority.CONFIRMATION, status);
        if (level instanceof ServerLevel serverLevel) {
            FormationKnowledge knowledge = FormationKnowledge.get(player);
            // An unformed core shows the player's guided formation instead, and a pattern check
            // runs only for types that use a core.
            FormationType focus = formationType == null
                ? knowledge.guideFormation() : formationType;
            FormationType.PatternCheck check = focus == null || !focus.requiresCore()
                ? null : focus.check(serverLevel, worldPosition);
            FormationStudyService.openManual(player, focus, check);
        }
    }

    /**
     * Per-tick driver. The grace countdown runs every tick. The heavy checks and the pulse run
     * every 20 ticks. The prison pull and maze upkeep run every 5 game ticks, and fuel drains
     * every tick. setChanged is called at most once, at the end, and only when persisted state
     * changed.
     */
    public static void serverTick(ServerLevel level, BlockPos pos, BlockState state,
                                  CultivationArrayBlockEntity core) {
        // A worldgen market ward core only keeps its block lit. It never registers itself and
        // skips all the other logic.
        if (com.jalvilix.martialarts.worldgen.settlement.MarketWardService
            .isNaturalWardCore(level, pos)) {
            core.setIndexed(level, false);
            if (!state.getValue(com.jalvilix.martialarts.block.CultivationArrayBlock.ACTIVE)) {
                level.setBlock(pos, state.setValue(
                    com.jalvilix.martialarts.block.CultivationArrayBlock.ACTIVE, true), 3);
            }
            return;
        }
        boolean persistentChanged = false;
        // The countdown marks the entity dirty only every 20 ticks and when it expires, instead of
        // on every tick. Expiry also drops the mask, matching what loadAdditional does with zero
        // grace.
        if (core.buildGraceTicks > 0) {
            core.buildGraceTicks--;
            if (core.buildGraceTicks == 0) {
                core.buildFormationMask = 0;
                persistentChanged = true;
            } else if (core.buildGraceTicks % 20 == 0) {
                persistentChanged = true;
            }
        }
        if (--core.checkCountdown <= 0) {
            core.checkCountdown = 20;
            // A sect binding that SectBoundaryService no longer recognizes is cleared, so a
            // deleted sect does not keep controlling entry.
            if (core.hasSectBinding()
                && !SectBoundaryService.bindingExists(core, level)) {
                UUID orphaned = core.boundSectUuid();
                if (orphaned != null && core.clearSectBinding(orphaned)) {
                    persistentChanged = true;
                }
            }
            // If any part of the pattern lies in unloaded chunks, the core neither breaks nor
            // runs. It stays formed until the pattern can be judged again.
            boolean patternLoaded = true;
            if (core.formed && core.formationType != null) {
                FormationType.PatternCheck check = core.formationType.check(level, pos);
                patternLoaded = check.fullyLoaded();
                // A loaded but incomplete pattern unforms the core, resets tier and breach, and
                // opens a repair grace for the broken type.
                if (patternLoaded && !check.complete()) {
                    FormationType damagedType = core.formationType;
                    core.beginRepairGrace(level, damagedType);
                    core.formed = false;
                    core.formationType = null;
                    core.crystalTier = 0;
                    core.securityBreached = false;
                    core.breachProgress = 0;
                    persistentChanged = true;
                }
            }
            // The pylon tier is re-read on each check, so adding or removing pylons changes tier,
            // radius and power within 20 ticks.
            if (core.formed && (isPermanentCrystalFormation(core.formationType)
                || core.formationType == FormationType.SPIRIT_GATHERING)) {
                int detectedTier = core.detectCrystalTier(level);
                if (detectedTier != core.crystalTier) {
                    core.crystalTier = detectedTier;
                    persistentChanged = true;
                }
            }
            // Running needs all of these: a loaded and formed pattern, power, no breach, the owner
            // condition for this type, and no rival core of the same kind within the separation
            // radius.
            boolean shouldRun = patternLoaded && core.formed && core.formationType != null
                && core.hasPower() && !core.securityBreached
                && core.ownerConditionSatisfied(level)
                && !FormationNetwork.hasOtherWithin(level, pos, core.formationType,
                core.separationRadius());
            core.setIndexed(level, shouldRun);
            // Reset before the pulse so that types whose pulse does not set a consumer count drain
            // at the base rate of 1.
            core.activeConsumers = 1;
            if (shouldRun) {
                int effectCost = core.pulse(level);
                // The pulse's extra cost comes out of fuel only for fuel-powered types, floored at
                // zero. Crystal formations pay nothing.
                if (effectCost > 0 && !isPermanentCrystalFormation(core.formationType)) {
                    core.fuelTicks = Math.max(0, core.fuelTicks - effectCost);
                    persistentChanged = true;
                }
            }
        }

        // The prison pull and the maze upkeep run between pulses, so bound mobs keep being dragged
        // inward and distracted every 5 ticks rather than once a second.
        if (core.indexed && core.hasPower()
            && core.formationType == FormationType.NINEFOLD_EARTH_LOCKING_PRISON
            && level.getGameTime() % 5L == 0L) {
            core.pullEarthPrisonTargets(level);
        }
        if (core.indexed && core.hasPower()
            && core.formationType == FormationType.MOON_MIRROR_BEWILDERING_MAZE
            && level.getGameTime() % 5L == 0L) {
            core.maintainMoonMirrorTargets(level);
        }

        // Base drain scales with activeConsumers. For example, three meditators at a gathering
        // array drain 3 per tick, so a low stone's 6,000 ticks last 2,000 ticks (100 seconds).
        // Reaching zero unregisters the core on that same tick.
        if (core.indexed && !isPermanentCrystalFormation(core.formationType)
            && core.fuelTicks > 0) {
            core.fuelTicks = Math.max(0, core.fuelTicks - Math.max(1, core.activeConsumers));
            if (core.fuelTicks == 0L || level.getGameTime() % 20L == 0L) {
                persistentChanged = true;
            }
            if (core.fuelTicks == 0) core.setIndexed(level, false);
        }
        // Keeps the block's ACTIVE state in step with indexed, writing only when they differ.
        boolean lit = state.getValue(CultivationArrayBlock.ACTIVE);
        if (lit != core.indexed) {
            level.setBlock(pos, state.setValue(CultivationArrayBlock.ACTIVE, core.indexed), 3);
        }
        if (persistentChanged) core.setChanged();
    }

    /**
     * Runs one effect pulse, once per 20-tick check while the core runs, and returns the extra
     * fuel ticks it cost. Some types act only on every second or third pulse and return 0
     * otherwise. Verdant breath bills 2 per revealed mob and the five-sword strike 40 per hit.
     */
    private int pulse(ServerLevel level) {
        pulseCount++;
        return switch (formationType) {
            case SPIRIT_GATHERING -> {
                activeConsumers = Math.max(1, countMeditators(level));
                gatheringMist(level);
                yield 0;
            }
            case EIGHT_GATE_WARD -> {
                activeConsumers = Math.max(1, applyWard(level));
                wardBoundary(level);
                yield 0;
            }
            case EARTH_FIRE -> {
                // The earth fire drains 1 for itself plus one per active furnace or forge nearby,
                // so at most 5 per tick.
                activeConsumers = 1 + countEarthFireStations(level);
                earthFireEmbers(level);
                yield 0;
            }
            case SECT_FOUNDATION -> { enforceSectBoundary(level); yield 0; }
            case VERDANT_BREATH -> pulseCount % 2 == 0 ? revealHostileEchoes(level) * 2 : 0;
            case FIVE_SWORD_KILLING -> pulseCount % 2 == 0 ? strikeHostiles(level) * 40 : 0;
            case VOID_PASSAGE -> 0;
            case GRAND_SPIRIT_GATHERING -> {
                grandGatheringMist(level);
                yield 0;
            }
            case SECT_BOUNDARY_WARD -> { enforceSectBoundary(level); yield 0; }
            case MARKET_PEACEKEEPING_WARD -> {
                enforceSectBoundary(level);
                PeacekeepingWardService.pulse(level, this);
                yield 0;
            }
            case MYRIAD_SWORD_TEMPEST -> strikeMyriadSwordTempest(level) * TEMPEST_EXTRA_FUEL_PER_TARGET;
            case NINEFOLD_EARTH_LOCKING_PRISON -> Math.min(PRISON_MAX_EXTRA_FUEL,
            bindEarthPrisonTargets(level) * PRISON_EXTRA_FUEL_PER_TARGET);
            case NINE_HEAVENS_THUNDER_NET -> pulseCount % 3 == 0
            ? strikeNineHeavensThunderNet(level) * THUNDER_EXTRA_FUEL_PER_TARGET : 0;
            case MOON_MIRROR_BEWILDERING_MAZE -> bewilderMoonMirrorTargets(level) * MOON_MIRROR_EXTRA_FUEL_PER_TARGET;
            case BLOOD_LOTUS_REJECTION_WARD -> Math.min(BLOOD_LOTUS_MAX_EXTRA_FUEL,
            rejectBloodLotusIntruders(level) * BLOOD_LOTUS_EXTRA_FUEL_PER_TARGET);
            case SOUL_REAVING_CRIMSON_ARRAY -> pulseCount % 2 == 0
            ? strikeSoulReavingCrimsonArray(level) * SOUL_REAVING_EXTRA_FUEL_PER_TARGET : 0;
        };
    }

    /**
     * Counts refining pill furnaces and spirit forges in a vertical cylinder of the earth-fire
     * radius, spanning 4 blocks above and below the core. Unloaded positions are skipped, and the
     * scan stops early once 4 stations are found.
     */
    private int countEarthFireStations(ServerLevel level) {
        int radius = FormationType.EARTH_FIRE.effectRadius();
        int stations = 0;
        for (int y = -4; y <= 4; y++) {
            for (int x = -radius; x <= radius; x++) {
                for (int z = -radius; z <= radius; z++) {
                    if (x * x + z * z > radius * radius) continue;
                    BlockPos stationPos = worldPosition.offset(x, y, z);
                    if (!level.hasChunkAt(stationPos)) continue;
                    BlockEntity blockEntity = level.getBlockEntity(stationPos);
                    boolean active = blockEntity instanceof PillFurnaceBlockEntity furnace
                        && furnace.isActivelyRefining()
                        || blockEntity instanceof SpiritForgeBlockEntity forge
                        && forge.isActivelyRefining();
                    if (active && ++stations >= 4) return 4;
                }
            }
        }
        return stations;
    }

    /**
     * Eight particles on a ring whose phase turns 0.37 rad per pulse. Odd indices sit further out
     * at 1.75 instead of 1.3, and every third index shows smoke instead of flame.
     */
    private void earthFireEmbers(ServerLevel level) {
        double phase = pulseCount * 0.37D;
        for (int index = 0; index < 8; index++) {
            double angle = phase + Math.PI * 2.0D * index / 8.0D;
            double radius = 1.3D + (index & 1) * 0.45D;
            level.sendParticles(index % 3 == 0 ? ParticleTypes.SMOKE : ParticleTypes.FLAME,
                worldPosition.getX() + 0.5D + Math.cos(angle) * radius,
                worldPosition.getY() + 0.35D,
                worldPosition.getZ() + 0.5D + Math.sin(angle) * radius,
                1, 0.02D, 0.08D, 0.02D, 0.0D);
        }
    }

    /**
     * Crystal formations need at least one pylon tier; all other types need fuel.
     */
    private boolean hasPower() {
        return isPermanentCrystalFormation(formationType) ? crystalTier > 0 : fuelTicks > 0;
    }

    /**
     * Counts meditating players within the tier-scaled gathering radius (4 to 8), whose feet lie
     * within 4 blocks of the core's centre height. The result sets the fuel drain rate.
     */
    private int countMeditators(ServerLevel level) {
        int radius = gatheringConsumerRadius(crystalTier);
        return level.getEntitiesOfClass(ServerPlayer.class,
            new AABB(worldPosition).inflate(radius, 4.0D, radius),
            player -> Cultivation.isMeditating(player)
                && Math.abs(player.getY() - (worldPosition.getY() + 0.5D)) <= 4.0D
                && horizontalDistanceSqr(player, worldPosition) <= radius * radius).size();
    }

    /**
     * Gives resistance to authorized players and players allied to the owner. The owner must be
     * online in this level, or nobody is protected. The 35-tick effect outlasts the 20-tick gap
     * between pulses, so protection stays continuous while the ward runs. The count feeds the fuel
     * drain rate.
     */
    private int applyWard(ServerLevel level) {
        ServerPlayer owner = owner(level);
        if (owner == null) return 0;
        int radius = FormationType.EIGHT_GATE_WARD.effectRadius();
        List<ServerPlayer> protectedPlayers = level.getEntitiesOfClass(ServerPlayer.class,
            new AABB(worldPosition).inflate(radius, 3.0D, radius),
            nearby -> (isAuthorized(nearby) || owner.isAlliedTo(nearby))
                && horizontalDistanceSqr(nearby, worldPosition) <= radius * radius);
        for (ServerPlayer player : protectedPlayers) {
            player.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, 35, 0, false, false));
        }
        return protectedPlayers.size();
    }

    /**
     * The nearest 8 enemies glow for 60 ticks and lose invisibility. The returned count is doubled
     * by pulse into the fuel charge.
     */
    private int revealHostileEchoes(ServerLevel level) {
        ServerPlayer owner = owner(level);
        if (owner == null || !owner.isAlive() || owner.isSpectator()) return 0;
        List<Mob> targets = heavenRevealingCandidates(level, owner);
        int count = Math.min(HEAVEN_REVEAL_MAX_TARGETS, targets.size());
        for (int index = 0; index < count; index++) {
            Mob target = targets.get(index);
            target.addEffect(new MobEffectInstance(MobEffects.GLOWING,
                HEAVEN_REVEAL_DURATION_TICKS, 0, false, false));
            target.removeEffect(MobEffects.INVISIBILITY);
            level.sendParticles(new DustParticleOptions(formationType.color(), 0.9F),
                target.getX(), target.getY() + target.getBbHeight() * 0.55D,
                target.getZ(), 4, 0.22D, 0.28D, 0.22D, 0.0D);
        }
        if (count > 0) {
            fieldRing(level, formationType.color(), FormationType.VERDANT_BREATH.effectRadius());
        }
        return count;
    }

    /**
     * Recomputed on every call, nearest first; no entity references are retained
     * between pulses.
     */
    private List<Mob> heavenRevealingCandidates(ServerLevel level, ServerPlayer owner) {
        // A mob qualifies when its chunk is loaded, the centre of its bounding box is within the
        // vertical radius, it lies inside the horizontal circle, and it counts as an enemy of the
        // owner.
        int radius = FormationType.VERDANT_BREATH.effectRadius();
        List<Mob> targets = new ArrayList<>(level.getEntitiesOfClass(Mob.class,
            new AABB(worldPosition).inflate(radius, HEAVEN_REVEAL_VERTICAL_RADIUS,
                radius),
            mob -> level.hasChunkAt(mob.blockPosition())
                && Math.abs(mob.getY() + mob.getBbHeight() * 0.5D
                - (worldPosition.getY() + 0.5D)) <= HEAVEN_REVEAL_VERTICAL_RADIUS
                && horizontalDistanceSqr(mob, worldPosition) <= (double) radius * radius
                && isFormationEnemy(owner, mob)));
        targets.sort(Comparator.comparingDouble(
            mob -> mob.distanceToSqr(Vec3.atCenterOf(worldPosition))));
        return targets;
    }

    /**
     * Reports how many mobs the echo could reveal right now. With no owner online in this level
     * the count is 0 and the quiet message is shown.
     */
    private void reportHeavenRevealingStatus(ServerPlayer player) {
        if (!(level instanceof ServerLevel serverLevel)) return;
        ServerPlayer owner = owner(serverLevel);
        int radius = FormationType.VERDANT_BREATH.effectRadius();
        int eligible = owner == null ? 0 : heavenRevealingCandidates(serverLevel, owner).size();
        PlayerFeedback.status(player, HEAVEN_REVEAL_STATUS_FEEDBACK, eligible,
            PlayerFeedback.Priority.PROGRESS,
            eligible <= 0
                ? Component.translatable("message.martialarts.heaven_revealing_echo_quiet",
                    radius)
                : Component.translatable("message.martialarts.heaven_revealing_echo_status",
                    eligible, radius, HEAVEN_REVEAL_MAX_TARGETS));
    }

    /**
     * The owner must be alive, not spectating, and within the effect radius plus 6 blocks. Up to 3
     * of the nearest visible enemies take 8 magic damage, a knockback along the horizontal line
     * between core and target, and a sword-qi trail.
     */
    private int strikeHostiles(ServerLevel level) {
        ServerPlayer owner = owner(level);
        int radius = FormationType.FIVE_SWORD_KILLING.effectRadius();
        double coreX = worldPosition.getX() + 0.5D;
        double coreY = worldPosition.getY() + 0.5D;
        double coreZ = worldPosition.getZ() + 0.5D;
        if (owner == null || !owner.isAlive() || owner.isSpectator()
            || owner.distanceToSqr(coreX, coreY, coreZ) > (radius + 6) * (radius + 6))
            return 0;
        List<Mob> targets = formationEnemies(level, owner, radius,
            FIVE_SWORD_MAX_TARGETS, true);
        targets.sort(Comparator.comparingDouble(mob -> mob.distanceToSqr(coreX, coreY, coreZ)));
        if (targets.isEmpty()) return 0;

        DamageSource source = level.damageSources().magic();
        int hits = 0;
        int targetCount = Math.min(FIVE_SWORD_MAX_TARGETS, targets.size());
        for (int i = 0; i < targetCount; i++) {
            Mob target = targets.get(i);
            // Only hits that land are counted, so the 40-tick fuel charge per hit applies to
            // actual damage and not to attempts.
            if (target.hurtServer(level, source, 8.0F)) {
                hits++;
                double dx = target.getX() - coreX, dz = target.getZ() - coreZ;
                double length = Math.max(0.001D, Math.sqrt(dx * dx + dz * dz));
                target.knockback(0.35D, -dx / length, -dz / length, source, 8.0F);
                drawSwordQiLine(level, target, formationType.color(), 1.15F);
            }
        }
        if (hits > 0) level.playSound(null, worldPosition, SoundEvents.PLAYER_ATTACK_SWEEP,
            SoundSource.BLOCKS, 0.8F, 1.45F);
        return hits;
    }

    /**
     * Needs the owner within 24 blocks. The strike rotates through the sorted targets: with 11
     * targets and the cursor at 0 it hits 0–7 and moves the cursor to 8. The next pulse hits 8, 9,
     * 10 and then 0–4, leaving the cursor at (8 + 8) % 11 = 5.
     */
    private int strikeMyriadSwordTempest(ServerLevel level) {
        ServerPlayer owner = owner(level);
        double coreX = worldPosition.getX() + 0.5D;
        double coreY = worldPosition.getY() + 0.5D;
        double coreZ = worldPosition.getZ() + 0.5D;
        if (owner == null || !owner.isAlive() || owner.isSpectator()
            || owner.distanceToSqr(coreX, coreY, coreZ) > TEMPEST_OWNER_RADIUS
            * TEMPEST_OWNER_RADIUS) return 0;
        int radius = FormationType.MYRIAD_SWORD_TEMPEST.effectRadius();
        List<Mob> targets = formationEnemies(level, owner, radius,
            TEMPEST_VERTICAL_RADIUS, true);
        targets.sort(Comparator.comparingDouble(
            mob -> mob.distanceToSqr(coreX, coreY, coreZ)));
        // With no targets the cursor returns to the nearest mob, so the next group of mobs is
        // struck nearest first.
        if (targets.isEmpty()) {
            combatTargetCursor = 0;
            return 0;
        }

        // Rotate through the sorted targets across pulses.
        int start = Math.floorMod(combatTargetCursor, targets.size());
        int targetCount = Math.min(TEMPEST_MAX_TARGETS, targets.size());
        combatTargetCursor = Math.floorMod(start + targetCount, targets.size());
        float damage = TEMPEST_BASE_DAMAGE + TEMPEST_REALM_DAMAGE
            * Math.max(0, MartialData.get(owner).realm);
        DamageSource source = level.damageSources().magic();
        int hits = 0;
        for (int i = 0; i < targetCount; i++) {
            Mob target = targets.get((start + i) % targets.size());
            if (target.hurtServer(level, source, damage)) {
                hits++;
                drawSwordQiLine(level, target, formationType.color(), 0.95F);
                level.sendParticles(new DustParticleOptions(formationType.color(), 1.1F),
                    target.getX(), target.getY() + target.getBbHeight() * 0.55D,
                    target.getZ(), 6, 0.35D, 0.45D, 0.35D, 0.0D);
            }
        }
        if (hits > 0) {
            level.playSound(null, worldPosition, SoundEvents.PLAYER_ATTACK_SWEEP,
                SoundSource.BLOCKS, 1.0F, 1.70F);
            fieldRing(level, formationType.color(), radius);
        }
        return hits;
    }

    /**
     * Every bound mob gets 30 ticks of slowness (amplifier 3) and weakness (amplifier 1) and, on
     * even pulses, 1 magic damage. The cost is counted per bound mob, whether or not damage lands.
     */
    private int bindEarthPrisonTargets(ServerLevel level) {
        ServerPlayer owner = owner(level);
        if (owner == null || !owner.isAlive() || owner.isSpectator()) return 0;
        List<Mob> targets = earthPrisonTargets(level, owner);
        boolean damagePulse = pulseCount % 2 == 0;
        DamageSource source = level.damageSources().magic();
        for (Mob target : targets) {
            target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 30, 3, false, true));
            target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 30, 1, false, true));
            if (damagePulse) target.hurtServer(level, source, 1.0F);
            level.sendParticles(new DustParticleOptions(formationType.color(), 0.9F),
                target.getX(), target.getY() + 0.15D, target.getZ(), 3, 0.25D, 0.08D, 0.25D, 0.0D);
        }
        if (!targets.isEmpty() && pulseCount % 2 == 0)
            fieldRing(level, formationType.color(), FormationType.NINEFOLD_EARTH_LOCKING_PRISON.effectRadius());
        return targets.size();
    }

    /**
     * Adds a 0.12 push toward the core to each target's current horizontal motion and then caps
     * the horizontal speed at 0.08. Within 0.25 blocks of the centre only the cap applies, so the
     * mob is not jittered back and forth. Vertical motion is left alone, and hurtMarked flags the
     * changed velocity.
     */
    private void pullEarthPrisonTargets(ServerLevel level) {
        ServerPlayer owner = owner(level);
        if (owner == null || !owner.isAlive() || owner.isSpectator()) return;
        double coreX = worldPosition.getX() + 0.5D, coreZ = worldPosition.getZ() + 0.5D;
        for (Mob target : earthPrisonTargets(level, owner)) {
            Vec3 motion = target.getDeltaMovement();
            double towardX = coreX - target.getX(), towardZ = coreZ - target.getZ();
            double distance = Math.sqrt(towardX * towardX + towardZ * towardZ);
            double nextX = motion.x, nextZ = motion.z;
            if (distance > 0.25D) {
                nextX += towardX / distance * PRISON_PULL;
                nextZ += towardZ / distance * PRISON_PULL;
            }
            double horizontalSpeed = Math.sqrt(nextX * nextX + nextZ * nextZ);
            if (horizontalSpeed > PRISON_HORIZONTAL_SPEED_CAP) {
                double scale = PRISON_HORIZONTAL_SPEED_CAP / horizontalSpeed;
                nextX *= scale;
                nextZ *= scale;
            }
            target.setDeltaMovement(nextX, motion.y, nextZ);
            target.hurtMarked = true;
        }
    }

    /**
     * Takes the 24 enemies nearest the core, without a line-of-sight test, and returns them as an
     * immutable copy detached from the sorted working list.
     */
    private List<Mob> earthPrisonTargets(ServerLevel level, ServerPlayer owner) {
        int radius = FormationType.NINEFOLD_EARTH_LOCKING_PRISON.effectRadius();
        List<Mob> targets = formationEnemies(level, owner, radius,
            PRISON_VERTICAL_RADIUS, false);
        double coreX = worldPosition.getX() + 0.5D, coreY = worldPosition.getY() + 0.5D;
        double coreZ = worldPosition.getZ() + 0.5D;
        targets.sort(Comparator.comparingDouble(mob -> mob.distanceToSqr(coreX, coreY, coreZ)));
        return List.copyOf(targets.subList(0,
            Math.min(PRISON_MAX_TARGETS, targets.size())));
    }

    /**
     * Needs the owner within 28 blocks. The 4 nearest visible enemies become primaries. Each
     * primary then arcs to up to 2 further enemies within 5 blocks of it that it can see. Total
     * hits are capped at 12.
     */
    private int strikeNineHeavensThunderNet(ServerLevel level) {
        ServerPlayer owner = owner(level);
        double coreX = worldPosition.getX() + 0.5D, coreY = worldPosition.getY() + 0.5D;
        double coreZ = worldPosition.getZ() + 0.5D;
        if (owner == null || !owner.isAlive() || owner.isSpectator()
            || owner.distanceToSqr(coreX, coreY, coreZ) > THUNDER_OWNER_RADIUS
            * THUNDER_OWNER_RADIUS) return 0;
        int radius = FormationType.NINE_HEAVENS_THUNDER_NET.effectRadius();
        List<Mob> candidates = formationEnemies(level, owner, radius,
            THUNDER_VERTICAL_RADIUS, true);
        candidates.sort(Comparator.comparingDouble(mob -> mob.distanceToSqr(coreX, coreY, coreZ)));
        if (candidates.isEmpty()) return 0;

        int realm = Math.max(0, MartialData.get(owner).realm);
        float primaryDamage = THUNDER_PRIMARY_BASE_DAMAGE
            + THUNDER_PRIMARY_REALM_DAMAGE * realm;
        float chainDamage = THUNDER_CHAIN_BASE_DAMAGE
            + THUNDER_CHAIN_REALM_DAMAGE * realm;
        DamageSource source = level.damageSources().magic();
        // All primaries go into the set before any damage, so a primary is never also taken as a
        // chain target. Chained mobs are added as they are picked, so no mob is chained twice in
        // one pulse.
        Set<UUID> selected = new HashSet<>();
        int hits = 0;
        int primaryCount = Math.min(THUNDER_PRIMARY_TARGETS, candidates.size());
        for (int index = 0; index < primaryCount; index++) {
            selected.add(candidates.get(index).getUUID());
        }
        for (int index = 0; index < primaryCount && hits < THUNDER_MAX_TARGETS; index++) {
            Mob primary = candidates.get(index);
            if (primary.hurtServer(level, source, primaryDamage)) {
                hits++;
                thunderArc(level, coreX, coreY + 0.7D, coreZ, primary);
                primary.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 30, 4, false, true));
            }
            // The box is a coarse pre-filter. The 25.0 squared-distance test keeps chains within
            // THUNDER_CHAIN_RADIUS of the primary, and line of sight is measured from the primary,
            // not from the owner.
            List<Mob> chains = level.getEntitiesOfClass(Mob.class,
                primary.getBoundingBox().inflate(THUNDER_CHAIN_RADIUS, 4.0D,
                    THUNDER_CHAIN_RADIUS),
                mob -> !selected.contains(mob.getUUID()) && isFormationEnemy(owner, mob)
                    && primary.distanceToSqr(mob) <= 25.0D && primary.hasLineOfSight(mob));
            chains.sort(Comparator.comparingDouble(primary::distanceToSqr));
            int chainCount = Math.min(THUNDER_CHAINS_PER_PRIMARY, chains.size());
            for (int chainIndex = 0; chainIndex < chainCount && hits < THUNDER_MAX_TARGETS;
                 chainIndex++) {
                Mob chained = chains.get(chainIndex);
                // Marked as used before the damage roll, so a chain target that absorbs the hit
                // still cannot be picked again by a later primary.
                selected.add(chained.getUUID());
                if (chained.hurtServer(level, source, chainDamage)) {
                    hits++;
                    thunderArc(level, primary.getX(), primary.getY() + primary.getBbHeight()
                        * 0.55D, primary.getZ(), chained);
                    chained.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 30, 4, false, true));
                }
            }
        }
        if (hits > 0) {
            level.playSound(null, worldPosition,
                SoundEvents.TRIDENT_THUNDER.value(), SoundSource.BLOCKS,
                1.35F, 1.25F);
            fieldRing(level, formationType.color(), radius);
        }
        return hits;
    }

    /**
     * Rebuilds the held set from the 32 nearest enemies on each pulse. Each one drops its attack
     * target and walks toward an illusion point circling the core. The point's angle advances 0.43
     * rad per pulse plus a fixed step per index, and its radius cycles 4, 6.5, 9 and 11.5 blocks.
     * Movement is ordered only when the point's chunk is loaded.
     */
    private int bewilderMoonMirrorTargets(ServerLevel level) {
        ServerPlayer owner = owner(level);
        if (owner == null || !owner.isAlive() || owner.isSpectator()) return 0;
        int radius = FormationType.MOON_MIRROR_BEWILDERING_MAZE.effectRadius();
        List<Mob> targets = formationEnemies(level, owner, radius,
            MOON_MIRROR_VERTICAL_RADIUS, false);
        double coreX = worldPosition.getX() + 0.5D, coreY = worldPosition.getY() + 0.5D;
        double coreZ = worldPosition.getZ() + 0.5D;
        targets.sort(Comparator.comparingDouble(mob -> mob.distanceToSqr(coreX, coreY, coreZ)));
        int affected = Math.min(MOON_MIRROR_MAX_TARGETS, targets.size());
        moonMirrorTargets.clear();
        for (int index = 0; index < affected; index++) {
            Mob target = targets.get(index);
            moonMirrorTargets.add(target.getUUID());
            target.setTarget(null);
            double angle = pulseCount * 0.43D + index * 2.399963229728653D;
            double illusionRadius = 4.0D + Math.floorMod(index, 4) * 2.5D;
            double illusionX = coreX + Math.cos(angle) * illusionRadius;
            double illusionZ = coreZ + Math.sin(angle) * illusionRadius;
            BlockPos illusion = BlockPos.containing(illusionX, target.getY(), illusionZ);
            if (level.hasChunkAt(illusion))
                target.getNavigation().moveTo(illusionX, target.getY(), illusionZ, 0.65D);
            if (target instanceof RangedAttackMob) {
                target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, MOON_MIRROR_EFFECT_TICKS, 1, false, true));
            }
            level.sendParticles(new DustParticleOptions(formationType.color(), 0.8F),
                target.getX(), target.getY() + target.getBbHeight() * 0.55D,
                target.getZ(), 4, 0.35D, 0.35D, 0.35D, 0.0D);
        }
        if (affected > 0 && pulseCount % 2 == 0) {
            level.playSound(null, worldPosition, SoundEvents.AMETHYST_BLOCK_RESONATE,
                SoundSource.BLOCKS, 0.9F, 0.75F);
            fieldRing(level, formationType.color(), radius);
        }
        return affected;
    }

    /**
     * Runs between pulses on the set chosen by the last pulse. It drops mobs that vanished,
     * stopped being enemies or left the field, and keeps the rest distracted. Losing the owner
     * empties the set.
     */
    private void maintainMoonMirrorTargets(ServerLevel level) {
        ServerPlayer owner = owner(level);
        if (owner == null || !owner.isAlive() || owner.isSpectator()) {
            moonMirrorTargets.clear();
            return;
        }
        int radius = FormationType.MOON_MIRROR_BEWILDERING_MAZE.effectRadius();
        double centerY = worldPosition.getY() + 0.5D;
        int index = 0;
        for (UUID targetId : List.copyOf(moonMirrorTargets)) {
            Entity entity = level.getEntity(targetId);
            if (!(entity instanceof Mob target) || !isFormationEnemy(owner, target)
                || horizontalDistanceSqr(target, worldPosition) > radius * radius
                || Math.abs(target.getY() + target.getBbHeight() * 0.5D - centerY)
                > MOON_MIRROR_VERTICAL_RADIUS) {
                moonMirrorTargets.remove(targetId);
                continue;
            }
            target.setTarget(null);
            double angle = pulseCount * 0.43D + index++ * 2.399963229728653D;
            double illusionRadius = 4.0D + Math.floorMod(index, 4) * 2.5D;
            double illusionX = worldPosition.getX() + 0.5D + Math.cos(angle) * illusionRadius;
            double illusionZ = worldPosition.getZ() + 0.5D + Math.sin(angle) * illusionRadius;
            BlockPos illusion = BlockPos.containing(illusionX, target.getY(), illusionZ);
            if (level.hasChunkAt(illusion))
                target.getNavigation().moveTo(illusionX, target.getY(), illusionZ, 0.65D);
            if (target instanceof RangedAttackMob) {
                target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS,
                    MOON_MIRROR_EFFECT_TICKS, 1, false, true));
            }
        }
    }

    /**
     * Collects unauthorized players who are not in creative or spectator mode, plus automatic
     * combat threats, inside the field cylinder. The nearest 16 get weakness, slowness, a push
     * along the horizontal line from the core, and darkness for players. Pressure damage lands on
     * even pulses; against players it needs an online owner who is allowed to harm them.
     */
    private int rejectBloodLotusIntruders(ServerLevel level) {
        int radius = FormationType.BLOOD_LOTUS_REJECTION_WARD.effectRadius();
        double coreX = worldPosition.getX() + 0.5D;
        double coreY = worldPosition.getY() + 0.5D;
        double coreZ = worldPosition.getZ() + 0.5D;
        double centerY = worldPosition.getY() + 0.5D;
        AABB field = new AABB(worldPosition).inflate(radius,
            BLOOD_LOTUS_VERTICAL_RADIUS, radius);
        List<LivingEntity> candidates = new ArrayList<>();
        candidates.addAll(level.getEntitiesOfClass(ServerPlayer.class, field,
            player -> player.isAlive() && !player.isSpectator() && !player.isCreative()
                && !isAuthorized(player)
                && horizontalDistanceSqr(player, worldPosition) <= radius * radius
                && Math.abs(player.getY() + player.getBbHeight() * 0.5D - centerY)
                <= BLOOD_LOTUS_VERTICAL_RADIUS));
        candidates.addAll(level.getEntitiesOfClass(Mob.class, field,
            mob -> mob.isAlive() && com.jalvilix.martialarts.entity
                .SpiritBeastEcology.isAutomaticCombatThreat(mob)
                && horizontalDistanceSqr(mob, worldPosition) <= radius * radius
                && Math.abs(mob.getY() + mob.getBbHeight() * 0.5D - centerY)
                <= BLOOD_LOTUS_VERTICAL_RADIUS));
        candidates.sort(Comparator.comparingDouble(
            entity -> entity.distanceToSqr(coreX, coreY, coreZ)));

        int affected = Math.min(BLOOD_LOTUS_MAX_TARGETS, candidates.size());
        ServerPlayer owningPlayer = owner(level);
        DamageSource source = level.damageSources().magic();
        boolean damagePulse = pulseCount % 2 == 0;
        for (int index = 0; index < affected; index++) {
            LivingEntity target = candidates.get(index);
            target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 45, 2, false, true));
            target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 45, 1, false, true));
            if (target instanceof ServerPlayer) {
                target.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 35, 0, false, false));
            }
            boolean damageAllowed = !(target instanceof ServerPlayer intruder)
                || owningPlayer != null && owningPlayer.canHarmPlayer(intruder);
            if (damagePulse && damageAllowed) {
                target.hurtServer(level, source, BLOOD_LOTUS_PRESSURE_DAMAGE);
            }
            double dx = target.getX() - coreX;
            double dz = target.getZ() - coreZ;
            // A target standing on the core's centre gets a fixed +X direction, so the
            // normalization below never divides by almost zero.
            if (dx * dx + dz * dz < 0.001D) {
                dx = 1.0D;
                dz = 0.0D;
            }
            double length = Math.max(0.001D, Math.sqrt(dx * dx + dz * dz));
            target.knockback(0.34D, -dx / length, -dz / length, source, 8.0F);
            level.sendParticles(new DustParticleOptions(formationType.color(), 1.05F),
                target.getX(), target.getY() + target.getBbHeight() * 0.5D,
                target.getZ(), 7, 0.35D, 0.45D, 0.35D, 0.0D);
        }
        if (affected > 0) {
            fieldRing(level, formationType.color(), radius);
            level.playSound(null, worldPosition, SoundEvents.WARDEN_HEARTBEAT,
                SoundSource.BLOCKS, 0.65F, 0.72F);
        }
        return affected;
    }

    /**
     * Needs the owner within 28 blocks, and it uses the same rotating cursor as the tempest with a
     * limit of 6 targets. A hit that kills its target is handed to
     * DemonicCultivation.harvestSacrifice with the owner.
     */
    private int strikeSoulReavingCrimsonArray(ServerLevel level) {
        ServerPlayer owner = owner(level);
        double coreX = worldPosition.getX() + 0.5D, coreY = worldPosition.getY() + 0.5D;
        double coreZ = worldPosition.getZ() + 0.5D;
        if (owner == null || !owner.isAlive() || owner.isSpectator()
            || owner.distanceToSqr(coreX, coreY, coreZ) > SOUL_REAVING_OWNER_RADIUS
            * SOUL_REAVING_OWNER_RADIUS) return 0;
        int radius = FormationType.SOUL_REAVING_CRIMSON_ARRAY.effectRadius();
        List<Mob> targets = formationEnemies(level, owner, radius,
            SOUL_REAVING_VERTICAL_RADIUS, true);
        targets.sort(Comparator.comparingDouble(
            candidate -> candidate.distanceToSqr(coreX, coreY, coreZ)));
        if (targets.isEmpty()) {
            combatTargetCursor = 0;
            return 0;
        }

        int start = Math.floorMod(combatTargetCursor, targets.size());
        int targetCount = Math.min(SOUL_REAVING_MAX_TARGETS, targets.size());
        combatTargetCursor = Math.floorMod(start + targetCount, targets.size());
        float damage = SOUL_REAVING_BASE_DAMAGE + SOUL_REAVING_REALM_DAMAGE
            * Math.max(0, MartialData.get(owner).realm);
        DamageSource source = level.damageSources().magic();
        int hits = 0;
        for (int index = 0; index < targetCount; index++) {
            Mob target = targets.get((start + index) % targets.size());
            if (target.hurtServer(level, source, damage)) {
                hits++;
                if (!target.isAlive()) {
                    DemonicCultivation.harvestSacrifice(owner, target);
                }
                target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 35, 0, false, true));
                drawSoulReavingLine(level, target);
                level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, target.getX(),
                    target.getY() + target.getBbHeight() * 0.5D, target.getZ(),
                    5, 0.28D, 0.42D, 0.28D, 0.01D);
            }
        }
        if (hits > 0) {
            fieldRing(level, formationType.color(), radius);
            level.playSound(null, worldPosition, SoundEvents.WITHER_HURT,
                SoundSource.BLOCKS, 0.9F, 0.68F);
        }
        return hits;
    }

    /**
     * Ten dust points from just above the core to the target's upper body. A sine curl, whose
     * phase shifts with the pulse count, is added to x and subtracted from z so the line twists.
     */
    private void drawSoulReavingLine(ServerLevel level, LivingEntity target) {
        double startX = worldPosition.getX() + 0.5D;
        double startY = worldPosition.getY() + 0.9D;
        double startZ = worldPosition.getZ() + 0.5D;
        double endY = target.getY() + target.getBbHeight() * 0.55D;
        DustParticleOptions dust = new DustParticleOptions(formationType.color(), 0.95F);
        for (int step = 1; step <= 10; step++) {
            double progress = step / 10.0D;
            double curl = Math.sin(progress * Math.PI * 3.0D + pulseCount * 0.4D) * 0.18D;
            double x = startX + (target.getX() - startX) * progress + curl;
            double y = startY + (endY - startY) * progress;
            double z = startZ + (target.getZ() - startZ) * progress - curl;
            level.sendParticles(dust, x, y, z, 1, 0.01D, 0.01D, 0.01D, 0.0D);
        }
    }

    /**
     * Eight points from the start to the target, each jittered at random except the last. The arc
     * therefore always ends exactly on the target.
     */
    private void thunderArc(ServerLevel level, double startX, double startY,
                            double startZ, LivingEntity target) {
        DustParticleOptions dust = new DustParticleOptions(formationType.color(), 1.05F);
        double endY = target.getY() + target.getBbHeight() * 0.55D;
        for (int step = 1; step <= 8; step++) {
            double t = step / 8.0D;
            double jitter = step == 8 ? 0.0D
                : (level.getRandom().nextDouble() - 0.5D) * 0.22D;
            double x = startX + (target.getX() - startX) * t + jitter;
            double y = startY + (endY - startY) * t
                + (step == 8 ? 0.0D : (level.getRandom().nextDouble() - 0.5D) * 0.18D);
            double z = startZ + (target.getZ() - startZ) * t - jitter;
            level.sendParticles(dust, x, y, z, 1, 0.01D, 0.01D, 0.01D, 0.0D);
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, x, y, z,
                1, 0.02D, 0.02D, 0.02D, 0.0D);
        }
    }

    /**
     * The box query is a coarse pre-filter. The predicate then keeps mobs inside the horizontal
     * circle whose bounding-box centre is within the vertical limit and which count as enemies.
     * When requested, line of sight is tested from the owner's eyes, not from the core.
     */
    private List<Mob> formationEnemies(ServerLevel level, ServerPlayer owner, int radius,
                                       int verticalRadius, boolean requireLineOfSight) {
        double centerY = worldPosition.getY() + 0.5D;
        return level.getEntitiesOfClass(Mob.class,
            new AABB(worldPosition).inflate(radius, verticalRadius, radius),
            mob -> horizontalDistanceSqr(mob, worldPosition) <= radius * radius
                && Math.abs(mob.getY() + mob.getBbHeight() * 0.5D - centerY) <= verticalRadius
                && isFormationEnemy(owner, mob)
                && (!requireLineOfSight || owner.hasLineOfSight(mob)));
    }

    /**
     * Eight dust points spaced evenly from just above the core to the target's upper body.
     */
    private void drawSwordQiLine(ServerLevel level, LivingEntity target, int color, float scale) {
        double dx = target.getX() - (worldPosition.getX() + 0.5D);
        double dz = target.getZ() - (worldPosition.getZ() + 0.5D);
        DustParticleOptions swordQi = new DustParticleOptions(color, scale);
        for (int i = 1; i <= 8; i++) {
            double t = i / 8.0D;
            level.sendParticles(swordQi, worldPosition.getX() + 0.5D + dx * t,
                worldPosition.getY() + 0.9D + (target.getY() + target.getBbHeight() * 0.55D
                    - (worldPosition.getY() + 0.9D)) * t,
                worldPosition.getZ() + 0.5D + dz * t, 1, 0.02D, 0.02D, 0.02D, 0.0D);
        }
    }

    /**
     * The small gathering array adds up the points of four pylons 3 blocks out and skips unloaded
     * ones; for example, medium, medium, high and an empty spot give 2 + 2 + 3 = 7, which is tier
     * 2. Every other type needs all four pylons 6 blocks out to be spirit-stone blocks and takes
     * the weakest one: low, top, top, top gives tier 1. A missing or unloaded pylon gives 0.
     */
    private int detectCrystalTier(ServerLevel level) {
        if (formationType == FormationType.SPIRIT_GATHERING) {
            int points = 0;
            for (BlockPos offset : densityPylonOffsets(3)) {
                BlockPos pylon = worldPosition.offset(offset);
                if (!level.hasChunkAt(pylon)) continue;
                points += compactDensityPoints(level.getBlockState(pylon));
            }
            return compactDensityTierForPoints(points);
        }
        int minimum = 4;
        for (BlockPos offset : densityPylonOffsets(6)) {
            BlockPos pylon = worldPosition.offset(offset);
            if (!level.hasChunkAt(pylon)) return 0;
            BlockState state = level.getBlockState(pylon);
            int tier = state.is(ModBlocks.SPIRIT_STONE_BLOCK_LOW.get()) ? 1
                : state.is(ModBlocks.SPIRIT_STONE_BLOCK_MEDIUM.get()) ? 2
                    : state.is(ModBlocks.SPIRIT_STONE_BLOCK_HIGH.get()) ? 3
                        : state.is(ModBlocks.SPIRIT_STONE_BLOCK_TOP.get()) ? 4 : 0;
            if (tier == 0) return 0;
            minimum = Math.min(minimum, tier);
        }
        return minimum;
    }

    /**
     * The four cardinal points on the core's level at the given distance, north first and then
     * clockwise.
     */
    private static List<BlockPos> densityPylonOffsets(int radius) {
        return List.of(new BlockPos(0, 0, -radius), new BlockPos(radius, 0, 0),
            new BlockPos(0, 0, radius), new BlockPos(-radius, 0, 0));
    }

    /**
     * Low spirit stone and the three crystal blocks are worth 1, and higher stone grades 2, 3 and
     * 4. Only the small array's points-based tier uses this scale.
     */
    private static int compactDensityPoints(BlockState state) {
        if (state.is(ModBlocks.SPIRIT_STONE_BLOCK_LOW.get())
            || state.is(ModBlocks.JADE_CRYSTAL_BLOCK.get())
            || state.is(ModBlocks.FROST_CRYSTAL_BLOCK.get())
            || state.is(ModBlocks.EMBER_CRYSTAL_BLOCK.get())) return 1;
        if (state.is(ModBlocks.SPIRIT_STONE_BLOCK_MEDIUM.get())) return 2;
        if (state.is(ModBlocks.SPIRIT_STONE_BLOCK_HIGH.get())) return 3;
        if (state.is(ModBlocks.SPIRIT_STONE_BLOCK_TOP.get())) return 4;
        return 0;
    }

    /**
     * Matches only the four pylon spots of a pylon-tiered formation: same height, on an axis,
     * exactly 3 blocks out for the small array and 6 for the others.
     */
    public boolean isCrystalPylon(BlockPos pos) {
        if (!supportsGatheringDensity(formationType)
            && !isPermanentCrystalFormation(formationType)
            || pos.getY() != worldPosition.getY()) return false;
        int radius = formationType == FormationType.SPIRIT_GATHERING ? 3 : 6;
        int dx = pos.getX() - worldPosition.getX();
        int dz = pos.getZ() - worldPosition.getZ();
        return Math.abs(dx) == radius && dz == 0 || Math.abs(dz) == radius && dx == 0;
    }

    /**
     * Meditators up to 64 blocks above or below count here, far taller than the small array's
     * 4-block band. Each gets qi dust placed 1.8 blocks out from them, on the side away from the
     * core, plus a puff of cloud.
     */
    private void grandGatheringMist(ServerLevel level) {
        int radius = fieldRadius();
        if (pulseCount % 3 == 0) fieldRing(level, formationType.color(), radius);
        List<ServerPlayer> meditators = level.getEntitiesOfClass(ServerPlayer.class,
            new AABB(worldPosition).inflate(radius, 64.0D, radius),
            meditator -> Cultivation.isMeditating(meditator)
                && Math.abs(meditator.getY() - (worldPosition.getY() + 0.5D)) <= 64.0D
                && horizontalDistanceSqr(meditator, worldPosition) <= radius * radius);
        DustParticleOptions qi = new DustParticleOptions(formationType.color(), 0.7F);
        for (ServerPlayer player : meditators) {
            double distance = Math.sqrt(horizontalDistanceSqr(player, worldPosition));
            double inwardX = (worldPosition.getX() + 0.5D - player.getX())
                / Math.max(1.0D, distance);
            double inwardZ = (worldPosition.getZ() + 0.5D - player.getZ())
                / Math.max(1.0D, distance);
            level.sendParticles(qi, player.getX() - inwardX * 1.8D,
                player.getY() + 0.6D, player.getZ() - inwardZ * 1.8D,
                2, 0.25D, 0.30D, 0.25D, 0.0D);
            level.sendParticles(ParticleTypes.CLOUD, player.getX(), player.getY() + 0.2D,
                player.getZ(), 1, 0.45D, 0.12D, 0.45D, 0.002D);
        }
    }

    /**
     * Unauthorized players in survival or adventure mode inside the field are repelled. Damage
     * needs an online owner who may harm them, and is withheld from members of the bound sect.
     * Automatic combat threats are repelled with damage allowed. A bound sect also gets a denial
     * warning per intruder and qi-sense reveal; an unbound core draws its ring every third pulse
     * instead.
     */
    private void enforceSectBoundary(ServerLevel level) {
        int radius = fieldRadius();
        AABB field = new AABB(worldPosition).inflate(radius, 48.0D, radius);
        ServerPlayer owningPlayer = owner(level);
        for (ServerPlayer player : level.getEntitiesOfClass(ServerPlayer.class, field,
            nearby -> !nearby.isSpectator() && !nearby.isCreative()
                && horizontalDistanceSqr(nearby, worldPosition) <= radius * radius
                && !isAuthorized(nearby))) {
            boolean sameSect = hasSectBinding()
                && SectBoundaryService.isBoundSectMember(this, player);
            repelIntruder(level, player, !sameSect && owningPlayer != null
                && owningPlayer.canHarmPlayer(player));
            if (hasSectBinding()) SectBoundaryService.warnEntryDenied(this, player);
        }
        for (Mob mob : level.getEntitiesOfClass(Mob.class, field,
            threat -> threat.isAlive()
                && com.jalvilix.martialarts.entity.SpiritBeastEcology
                .isAutomaticCombatThreat(threat)
                && horizontalDistanceSqr(threat, worldPosition) <= radius * radius)) {
            repelIntruder(level, mob, true);
        }
        if (hasSectBinding()) {
            SectBoundaryService.revealToQiSense(this, level);
        } else if (pulseCount % 3 == 0) {
            fieldRing(level, formationType.color(), radius);
        }
    }

    /**
     * Strength scales with crystal tier. At tier 4: slowness amplifier 2, weakness amplifier 2, 2
     * + 4 × 1.5 = 8 damage on even pulses, and knockback strength 0.18 + 0.16 = 0.34 along the
     * line between core and target.
     */
    private void repelIntruder(ServerLevel level, LivingEntity target,
                               boolean damageAllowed) {
        target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 45,
            crystalTier >= 3 ? 2 : 1, false, true));
        target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 45,
            Math.max(0, crystalTier - 2), false, true));
        DamageSource source = level.damageSources().magic();
        if (damageAllowed && pulseCount % 2 == 0) {
            target.hurtServer(level, source, 2.0F + crystalTier * 1.5F);
        }
        double dx = target.getX() - (worldPosition.getX() + 0.5D);
        double dz = target.getZ() - (worldPosition.getZ() + 0.5D);
        if (dx * dx + dz * dz < 0.001D) {
            dx = 1.0D;
            dz = 0.0D;
        }
        double length = Math.max(0.001D, Math.sqrt(dx * dx + dz * dz));
        target.knockback(0.18D + crystalTier * 0.04D, -dx / length, -dz / length,
            source, 6.0F + crystalTier * 2.0F);
        level.sendParticles(new DustParticleOptions(formationType.color(), 1.0F),
            target.getX(), target.getY() + target.getBbHeight() * 0.5D,
            target.getZ(), 5, 0.35D, 0.45D, 0.35D, 0.0D);
    }

    private static boolean isFormationEnemy(ServerPlayer owner, Mob mob) {
        return mob.isAlive() && Technique.allowedTarget(owner, mob)
            && SpiritBeastEcology.isCombatThreatTo(mob, owner);
    }

    /**
     * Returns the owner only when they are online and in this same level. A malformed stored id
     * yields null instead of throwing.
     */
    private ServerPlayer owner(ServerLevel level) {
        if (ownerId.isBlank()) return null;
        try {
            ServerPlayer player = level.getServer().getPlayerList()
                .getPlayer(UUID.fromString(ownerId));
            return player != null && player.level() == level ? player : null;
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Ward and gathering types need no owner. Every other type needs its owner online in this
     * level, alive and not spectating. The soul-reaving array further requires
     * DemonicCultivation's approval. Four types are satisfied by that presence alone. The tempest,
     * thunder net and soul array need the owner within 24, 28 or 28 blocks, and every remaining
     * type uses the five-sword radius plus 6.
     */
    private boolean ownerConditionSatisfied(ServerLevel level) {
        if (formationType == null || formationType == FormationType.SPIRIT_GATHERING
            || formationType == FormationType.GRAND_SPIRIT_GATHERING
            || formationType == FormationType.SECT_BOUNDARY_WARD
            || formationType == FormationType.MARKET_PEACEKEEPING_WARD
            || formationType == FormationType.BLOOD_LOTUS_REJECTION_WARD
            || formationType == FormationType.SECT_FOUNDATION) return true;
        ServerPlayer owner = owner(level);
        if (owner == null || !owner.isAlive() || owner.isSpectator()) return false;
        if (formationType == FormationType.SOUL_REAVING_CRIMSON_ARRAY
            && !DemonicCultivation.canOperateSacrificialArray(MartialData.get(owner))) {
            return false;
        }
        if (formationType == FormationType.EIGHT_GATE_WARD
            || formationType == FormationType.VERDANT_BREATH
            || formationType == FormationType.NINEFOLD_EARTH_LOCKING_PRISON
            || formationType == FormationType.MOON_MIRROR_BEWILDERING_MAZE) return true;
        if (formationType == FormationType.MYRIAD_SWORD_TEMPEST
            || formationType == FormationType.NINE_HEAVENS_THUNDER_NET
            || formationType == FormationType.SOUL_REAVING_CRIMSON_ARRAY) {
            int ownerRadius = formationType == FormationType.NINE_HEAVENS_THUNDER_NET
                ? THUNDER_OWNER_RADIUS
                : formationType == FormationType.SOUL_REAVING_CRIMSON_ARRAY
                ? SOUL_REAVING_OWNER_RADIUS : TEMPEST_OWNER_RADIUS;
            return owner.distanceToSqr(worldPosition.getX() + 0.5D,
                worldPosition.getY() + 0.5D, worldPosition.getZ() + 0.5D)
                <= ownerRadius * ownerRadius;
        }
        int controlRadius = FormationType.FIVE_SWORD_KILLING.effectRadius() + 6;
        return owner.distanceToSqr(worldPosition.getX() + 0.5D,
            worldPosition.getY() + 0.5D, worldPosition.getZ() + 0.5D)
            <= controlRadius * controlRadius;
    }

    /**
     * Used only for the status message, so reportStatus can explain that the soul-reaving array is
     * dormant because its owner does not qualify.
     */
    private boolean sacrificialOwnerEligible(ServerLevel level) {
        ServerPlayer owningPlayer = owner(level);
        return owningPlayer != null && DemonicCultivation
            .canOperateSacrificialArray(MartialData.get(owningPlayer));
    }

    /**
     * Cloud and dust around the core on each pulse. On even pulses only, four clouds also trail
     * from a random point 6 blocks out toward the centre.
     */
    private void gatheringMist(ServerLevel level) {
        double x = worldPosition.getX() + 0.5D, y = worldPosition.getY() + 0.45D;
        double z = worldPosition.getZ() + 0.5D;
        level.sendParticles(ParticleTypes.CLOUD, x, y, z, 3, 2.0D, 0.16D, 2.0D, 0.005D);
        level.sendParticles(new DustParticleOptions(formationType.color(), 0.7F), x, y + 0.1D, z, 4, 1.8D, 0.12D, 1.8D, 0.0D);
        if (pulseCount % 2 != 0) {
            return;
        }
        double angle = level.getRandom().nextDouble() * Math.PI * 2.0D;
        double outerX = x + Math.cos(angle) * 6.0D, outerZ = z + Math.sin(angle) * 6.0D;
        for (int i = 0; i < 4; i++) {
            double t = i / 4.0D;
            level.sendParticles(ParticleTypes.CLOUD, outerX + (x - outerX) * t,
                y + 0.15D + t * 0.15D, outerZ + (z - outerZ) * t, 1, 0.04D, 0.03D, 0.04D, 0.0D);
        }
    }

    private void wardBoundary(ServerLevel level) {
        if (pulseCount % 2 == 0) {
            fieldRing(level, formationType.color(), formationType.effectRadius());
        }
    }

    /**
     * Twenty dust points evenly spaced on a circle of the given radius, just above the core's
     * floor level.
     */
    private void fieldRing(ServerLevel level, int color, int radius) {
        DustParticleOptions dust = new DustParticleOptions(color, 0.75F);
        int count = 20;
        for (int i = 0; i < count; i++) {
            double angle = Math.PI * 2.0D * i / count;
            level.sendParticles(dust, worldPosition.getX() + 0.5D + Math.cos(angle) * radius,
                worldPosition.getY() + 0.25D, worldPosition.getZ() + 0.5D + Math.sin(angle) * radius,
                1, 0.02D, 0.03D, 0.02D, 0.0D);
        }
    }

    /**
     * Squared distance on the X/Z plane from the block centre. It is compared with radius × radius
     * so no square root is needed.
     */
    private static double horizontalDistanceSqr(Entity entity, BlockPos pos) {
        double dx = entity.getX() - (pos.getX() + 0.5D);
        double dz = entity.getZ() - (pos.getZ() + 0.5D);
        return dx * dx + dz * dz;
    }

    /**
     * Unregisters when deactivating or when the registered type no longer matches, then registers
     * if active, so a type change ends registered under the new type. Calling it repeatedly with
     * the same arguments does nothing. Unregistering also forgets the maze targets.
     */
    private void setIndexed(ServerLevel level, boolean active) {
        if (indexed && (!active || indexedType != formationType)) {
            FormationNetwork.unregister(level, worldPosition);
            indexed = false;
            indexedType = null;
            moonMirrorTargets.clear();
        }
        if (active && formationType != null && !indexed) {
            indexed = true;
            indexedType = formationType;
            FormationNetwork.register(level, worldPosition, formationType);
        }
    }

    @Override
    public void setRemoved() {
        // Drops the network entry when the block entity goes away, so a removed core does not keep
        // blocking rival cores.
        if (indexed && level instanceof ServerLevel serverLevel) {
            FormationNetwork.unregister(serverLevel, worldPosition);
            indexed = false;
            indexedType = null;
        }
        super.setRemoved();
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        fuelTicks = Math.max(0, Math.min(MAX_FUEL_TICKS, input.getIntOr("fuel_ticks", 0)));
        formed = input.getBooleanOr("formed", false);
        formationType = FormationType.byName(input.getStringOr("formation_type", ""));
        if (formed && formationType == null) formationType = FormationType.SPIRIT_GATHERING;
        ownerId = input.getStringOr("owner_id", "");
        // An owned core with no saved name shows "Unknown", and an unowned one "Unbound".
        ownerName = input.getStringOr("owner_name", ownerId.isBlank() ? "Unbound" : "Unknown");
        crystalTier = Math.max(0, Math.min(4, input.getIntOr("crystal_tier", 0)));
        accessKey = input.getStringOr("access_key", "");
        boundSectId = input.getStringOr("bound_sect_id", "");
        boundSectName = input.getStringOr("bound_sect_name", "");
        sectEntryRank = parseSectRank(input.getStringOr("sect_entry_rank",
            SectData.Rank.SERVANT.name().toLowerCase(java.util.Locale.ROOT)));
        if (boundSectUuid() == null) {
            boundSectId = "";
            boundSectName = "";
            sectEntryRank = SectData.Rank.SERVANT;
        }
        securityBreached = input.getBooleanOr("security_breached", false);
        breachProgress = Math.max(0, input.getIntOr("breach_progress", 0));
        // Only bits of types that use a core survive, and a zero grace drops the mask entirely,
        // matching the tick's expiry rule.
        int savedBuildMask = input.getIntOr("build_formation_mask", 0);
        buildFormationMask = 0;
        for (FormationType type : FormationType.values()) {
            if (type.requiresCore()
                && (savedBuildMask & (1 << type.ordinal())) != 0) {
                buildFormationMask |= 1 << type.ordinal();
            }
        }
        buildGraceTicks = Math.max(0, Math.min(12_000,
            input.getIntOr("build_grace_ticks", 0)));
        if (buildGraceTicks == 0) buildFormationMask = 0;
        indexed = false;
        indexedType = null;
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        // Registration state is not written, because loadAdditional always rebuilds it. Sect
        // fields are written only while bound, and the build mask only while its grace runs.
        super.saveAdditional(output);
        output.putInt("fuel_ticks", fuelTicks);
        output.putBoolean("formed", formed);
        if (formationType != null) output.putString("formation_type", formationType.getSerializedName());
        output.putString("owner_id", ownerId);
        output.putString("owner_name", ownerName);
        output.putInt("crystal_tier", crystalTier);
        output.putString("access_key", accessKey);
        if (!boundSectId.isBlank()) {
            output.putString("bound_sect_id", boundSectId);
            output.putString("bound_sect_name", boundSectName);
            output.putString("sect_entry_rank",
                sectEntryRank.name().toLowerCase(java.util.Locale.ROOT));
        }
        output.putBoolean("security_breached", securityBreached);
        output.putInt("breach_progress", breachProgress);
        if (buildFormationMask != 0 && buildGraceTicks > 0) {
            output.putInt("build_formation_mask", buildFormationMask);
            output.putInt("build_grace_ticks", buildGraceTicks);
        }
    }

    /**
     * Accepts the lowercase enum names plus older aliases ("disciple", "sect_master"), ignoring
     * case. Anything unrecognized, including null, becomes SERVANT.
     */
    private static SectData.Rank parseSectRank(String raw) {
        if (raw == null) return SectData.Rank.SERVANT;
        return switch (raw.toLowerCase(java.util.Locale.ROOT)) {
            case "disciple", "outer_disciple" -> SectData.Rank.OUTER_DISCIPLE;
            case "inner_disciple" -> SectData.Rank.INNER_DISCIPLE;
            case "core_disciple" -> SectData.Rank.CORE_DISCIPLE;
            case "elder" -> SectData.Rank.ELDER;
            case "sect_master", "sect_leader" -> SectData.Rank.SECT_LEADER;
            default -> SectData.Rank.SERVANT;
        };
    }
}
