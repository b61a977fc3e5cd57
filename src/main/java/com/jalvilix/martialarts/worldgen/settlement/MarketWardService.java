/*
 * Enforces a ward around market-town sites listed in the structure reclaim data. It seals flight
 * unless a market warden has granted a permit, marks attackers of residents or players as wanted
 * and punishes them while they stay, and keeps the site itself in repair. The per-tick entry point
 * walks every online player to track the site they stand in, sends a notice only when the site or
 * permit state changes, and strips flight. Every 20 game ticks it maintains each site whose core
 * chunk is loaded: a budgeted two-pass chunk cleanup, core and pylon restoration, hostile
 * repulsion and a particle pulse. Permit and wanted state live in MarketWardData, while the static
 * maps here are runtime caches keyed by player UUID or site id, and clearRuntime resets them.
 */
package com.jalvilix.martialarts.worldgen.settlement;

import com.jalvilix.martialarts.block.CultivationArrayBlock;
import com.jalvilix.martialarts.block.ModBlocks;
import com.jalvilix.martialarts.core.AuraAlignmentService;
import com.jalvilix.martialarts.core.BodyHealthService;
import com.jalvilix.martialarts.core.MartialData;
import com.jalvilix.martialarts.core.OwnedCompanions;
import com.jalvilix.martialarts.core.PlayerFeedback;
import com.jalvilix.martialarts.entity.CivilianEntity;
import com.jalvilix.martialarts.entity.GrandmasterEntity;
import com.jalvilix.martialarts.entity.GuardEntity;
import com.jalvilix.martialarts.entity.ImmortalMasterEntity;
import com.jalvilix.martialarts.entity.MasterEntity;
import com.jalvilix.martialarts.entity.MerchantEntity;
import com.jalvilix.martialarts.entity.NpcFactionPolicy;
import com.jalvilix.martialarts.entity.ScholarEntity;
import com.jalvilix.martialarts.entity.SpiritBeastEcology;
import com.jalvilix.martialarts.formation.PeacekeepingWardService;
import com.jalvilix.martialarts.worldgen.reclaim.StructureReclaimData;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

public final class MarketWardService
{
    public static final String MARKET_STRUCTURE = "martialarts:jade_market_town";
    /**
     * Horizontal margin in blocks added around a site's bounds for flight sealing, crime
     * detection, hostile repulsion and the boundary display.
     */
    public static final int OUTER_MARGIN = 10;
    public static final int AUTHORED_FORMATION_MASTERY = 1600;
    /**
     * Permit lifetime added to the current game time; at 20 ticks per second this is 20 minutes,
     * the figure passed to the granted message.
     */
    public static final long FLIGHT_PERMIT_TICKS = 24000L;
    /**
     * Packed RGB colour used for every ward dust particle.
     */
    private static final int WARD_COLOR = 0xF4D06F;
    /**
     * Site id each player stood in on the last tick; removed as soon as they are outside every
     * site.
     */
    private static final Map<UUID, String> ACTIVE_SITE = new HashMap<>();
    /**
     * Last "siteId:permit" notice per player, so the entry message is sent only when that pair
     * changes.
     */
    private static final Map<UUID, String> LAST_NOTICE = new HashMap<>();
    /**
     * Per site id, packed chunk keys that finished the first cleanup pass; held in memory only, so
     * cleanup starts over after clearRuntime.
     */
    private static final Map<String, Set<Long>> FIRST_PASS_CHUNKS = new HashMap<>();
    /**
     * Per site id, packed chunk keys that also finished the second cleanup pass.
     */
    private static final Map<String, Set<Long>> SANITIZED_CHUNKS = new HashMap<>();
    /**
     * Chunk cleanups allowed per maintenance pulse, counted across both passes together.
     */
    private static final int SANITIZE_CHUNKS_PER_PULSE = 2;
    private static final PlayerFeedback.FeedbackKey FLIGHT_FEEDBACK =
        PlayerFeedback.key("market_ward", "flight");
    private static final PlayerFeedback.FeedbackKey CRIME_FEEDBACK =
        PlayerFeedback.key("market_ward", "crime");

    private MarketWardService()
    {
    }

    /**
     * Looks up the site around the player's block position in the player's own level.
     */
    public static StructureReclaimData.Site siteAt(final ServerPlayer player, final int margin)
    {
        return siteAt(player.level(), player.blockPosition(), margin);
    }

    public static StructureReclaimData.Site siteAt(final ServerLevel level,
                                                   final BlockPos position,
                                                   final int margin)
    {
        // Queries sites in this dimension within the margin of the position and keeps the first
        // one returned, or null when there is none.
        return StructureReclaimData.get(level.getServer())
            .marketWardSitesNear(level.dimension().identifier().toString(), position, margin, 1).stream()
            .findFirst()
            .orElse(null);
    }

    /**
     * Same lookup, narrowed to a vertical window used for crimes: from 4 below the site floor to
     * 24 above its top, so with minY 60 and maxY 80 only y 56 to 104 counts.
     */
    private static StructureReclaimData.Site conductSiteAt(final ServerLevel level,
                                                           final BlockPos position,
                                                           final int margin)
    {
        final StructureReclaimData.Site site = siteAt(level, position, margin);
        return site != null && position.getY() >= site.bounds().minY() - 4
            && position.getY() <= site.bounds().maxY() + 24 ? site : null;
    }

    /**
     * Creative and spectator players are never blocked; the peacekeeping ward is checked first,
     * then the market site with the outer margin, where flight is blocked unless a permit is still
     * valid at the current game time.
     */
    public static boolean blocksFlight(final ServerPlayer player)
    {
        if (player.isCreative() || player.isSpectator()) return false;
        if (PeacekeepingWardService.blocksFlight(player)) return true;
        final StructureReclaimData.Site site = siteAt(player, OUTER_MARGIN);
        if (site == null) return false;
        final long now = player.level().getGameTime();
        return !MarketWardData.get(player.level().getServer()).hasPermit(player.getUUID(), site.siteId(), now);
    }

    /**
     * Returns false only when the warden is not a leader and market warden, is not on a server
     * level, or is not standing inside a site with zero margin. Once a site is found it returns
     * true even when the permit is refused, because a reply has been sent.
     */
    public static boolean tryGrantFlightPermit(final ServerPlayer player, final GuardEntity warden)
    {
        if (!warden.isLeader() || !warden.isMarketWarden()
            || !(warden.level() instanceof ServerLevel level)) return false;
        final StructureReclaimData.Site site = siteAt(level, warden.blockPosition(), 0);
        if (site == null) return false;
        final MarketWardData data = MarketWardData.get(level.getServer());
        final long now = level.getGameTime();
        // The wanted check comes before the alignment check, so a wanted player gets the wanted
        // message whatever their aura.
        if (data.isWanted(player.getUUID(), site.siteId()))
        {
            PlayerFeedback.status(player, FLIGHT_FEEDBACK, "wanted", PlayerFeedback.Priority.WARNING,
                Component.translatable("message.martialarts.market_ward_permit_wanted"));
            return true;
        }
        if (!AuraAlignmentService.appearsOrthodox(player, warden))
        {
            PlayerFeedback.status(player, FLIGHT_FEEDBACK, "rejected", PlayerFeedback.Priority.WARNING,
                Component.translatable("message.martialarts.market_ward_permit_rejected"));
            return true;
        }
        // Permit expires at now plus 24000 ticks.
        data.grantPermit(player.getUUID(), site.siteId(), now + FLIGHT_PERMIT_TICKS, now);
        // The feedback key includes the site id, so permits from different sites are tracked as
        // separate statuses.
        PlayerFeedback.status(player, FLIGHT_FEEDBACK, site.siteId() + ":permit",
            PlayerFeedback.Priority.CONFIRMATION,
            Component.translatable("message.martialarts.market_ward_permit_granted", 20L));
        return true;
    }

    public static void recordViolence(final ServerPlayer attacker, final LivingEntity victim)
    {
        // && binds tighter than ||, so this returns on self-harm or when the victim is neither a
        // protected resident nor a player.
        if (!(victim.level() instanceof ServerLevel level) || victim == attacker
            || !isProtectedResident(victim) && !(victim instanceof ServerPlayer)) return;
        // The victim's position decides the site, using the vertical crime window, so violence far
        // above or below the town is not recorded.
        final StructureReclaimData.Site site = conductSiteAt(level, victim.blockPosition(),
            OUTER_MARGIN);
        if (site == null) return;
        final MarketWardData data = MarketWardData.get(level.getServer());
        data.markWanted(attacker.getUUID(), site.siteId(), level.getGameTime());
        PlayerFeedback.status(attacker, CRIME_FEEDBACK, site.siteId() + ":wanted",
            PlayerFeedback.Priority.CRITICAL,
            Component.translatable("message.martialarts.market_ward_violence"));
    }

    public static void tick(final MinecraftServer server)
    {
        // Overworld game time is used as the clock for players in every dimension.
        final long now = server.overworld().getGameTime();
        for (final ServerPlayer player : server.getPlayerList().getPlayers())
        {
            if (!(player.level() instanceof ServerLevel level)) continue;
            final StructureReclaimData.Site site = siteAt(level, player.blockPosition(), OUTER_MARGIN);
            final String previous = ACTIVE_SITE.get(player.getUUID());
            // The player is outside every site, so both runtime entries are dropped, and any
            // wanted mark is cleared once the player is away from the recorded site or that site
            // no longer exists.
            if (site == null)
            {
                ACTIVE_SITE.remove(player.getUUID());
                LAST_NOTICE.remove(player.getUUID());
                final MarketWardData.Access access = MarketWardData.get(server).access(player.getUUID());
                if (access != null && access.wanted())
                {
                    final StructureReclaimData.Site wantedSite =
                        StructureReclaimData.get(server).site(access.siteId());
                    // near checks horizontal bounds and dimension only, so height above the site
                    // does not matter here.
                    if (wantedSite == null || !near(level, player.blockPosition(), wantedSite, OUTER_MARGIN))
                    {
                        MarketWardData.get(server).clearWanted(player.getUUID(), now);
                        PlayerFeedback.status(player, CRIME_FEEDBACK, "escaped",
                            PlayerFeedback.Priority.CONFIRMATION,
                            Component.translatable("message.martialarts.market_ward_escaped"));
                    }
                }
                continue;
            }
            ACTIVE_SITE.put(player.getUUID(), site.siteId());
            final boolean permit = MarketWardData.get(server).hasPermit(player.getUUID(), site.siteId(), now);
            // Map.put returns the previous notice, so the message fires on first entry, on moving
            // to another site, and when the permit starts or expires, for example "site_a:false"
            // turning into "site_a:true".
            final String notice = site.siteId() + ":" + permit;
            if (!notice.equals(LAST_NOTICE.put(player.getUUID(), notice)))
            {
                PlayerFeedback.status(player, FLIGHT_FEEDBACK, notice,
                    permit ? PlayerFeedback.Priority.CONFIRMATION : PlayerFeedback.Priority.WARNING,
                    Component.translatable(permit ? "message.martialarts.market_ward_enter_permitted"
                        : "message.martialarts.market_ward_enter_sealed"));
            }
            // Flight is stripped on every tick the player lacks a permit, and onUpdateAbilities
            // sends the changed ability flags to the client.
            if (!permit && !player.isCreative() && !player.isSpectator())
            {
                if (player.getAbilities().flying)
                {
                    player.getAbilities().flying = false;
                    player.onUpdateAbilities();
                }
                if (player.isFallFlying()) player.stopFallFlying();
            }
            // Only a wanted mark for this same site triggers punishment.
            if (MarketWardData.get(server).isWanted(player.getUUID(), site.siteId()))
            {
                punishOffender(player, level);
            }
            // The boundary is shown once a second and only while the player's aura is on.
            if (now % 20L == 0L && MartialData.get(player).auraOn)
            {
                revealBoundary(player, level, site);
            }
        }
        // Site maintenance runs once every 20 ticks for all dimensions.
        if (now % 20L == 0L)
        {
            final StructureReclaimData reclaim = StructureReclaimData.get(server);
            for (final ServerLevel level : server.getAllLevels())
            {
                final String dimension = level.dimension().identifier().toString();
                for (final StructureReclaimData.Site site : reclaim.marketWardSites(dimension))
                {
                    // Core chunk of the bounds centre; with minX 100 and maxX 180 the centre is
                    // 140 and 140 >> 4 gives chunk 8.
                    final int coreChunkX = (site.bounds().minX() + site.bounds().maxX()) / 2 >> 4;
                    final int coreChunkZ = (site.bounds().minZ() + site.bounds().maxZ()) / 2 >> 4;
                    // getChunkNow does not load chunks, so sites whose core chunk is unloaded are
                    // skipped on this pulse.
                    if (level.getChunkSource().getChunkNow(coreChunkX, coreChunkZ) == null) continue;
                    sanitizeLoadedMarketChunks(level, site);
                    restoreWardCore(level, site);
                    repelHostiles(level, site);
                    pulseWardEye(level, site);
                }
            }
        }
    }

    /**
     * The 35-tick effects are reapplied every tick, so they last as long as the player stays
     * wanted inside the site; amplifier 2 is level III.
     */
    private static void punishOffender(final ServerPlayer player, final ServerLevel level)
    {
        player.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 35, 2, false, true));
        player.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 35, 2, false, true));
        player.addEffect(new MobEffectInstance(MobEffects.GLOWING, 35, 0, false, true));
        // Damage and particles are applied only once every 20 ticks.
        if (level.getGameTime() % 20L != 0L) return;
        final MartialData martial = MartialData.get(player);
        // Each realm above the first removes 0.006 from the damage fraction, up to a cap of 0.042
        // reached at realm 8.
        final double resistance = Math.min(0.042D, Math.max(0, martial.realm - 1) * 0.006D);
        final double fraction = 0.065D - resistance;
        // Damage is a fraction of maximum body health, never below 12; with max 400 at realm 5 the
        // fraction is 0.041, giving 16.4, and at realm 8 it is 0.023, giving 9.2, raised to 12.
        final float damage = (float) Math.max(12.0D, BodyHealthService.maximum(player) * fraction);
        player.hurtServer(level, level.damageSources().magic(), damage);
        level.sendParticles(new DustParticleOptions(WARD_COLOR, 1.25F),
            player.getX(), player.getY() + 1.0D, player.getZ(), 18, 0.65D, 0.9D, 0.65D, 0.0D);
    }

    private static void repelHostiles(final ServerLevel level, final StructureReclaimData.Site site)
    {
        // Covers the bounds plus the outer margin horizontally, from 4 below the floor to 49 above
        // the top, with +1 on the horizontal maxima so their blocks are included.
        final AABB area = new AABB(
            site.bounds().minX() - OUTER_MARGIN, site.bounds().minY() - 4.0D, site.bounds().minZ() - OUTER_MARGIN,
            site.bounds().maxX() + OUTER_MARGIN + 1.0D, site.bounds().maxY() + 49.0D,
            site.bounds().maxZ() + OUTER_MARGIN + 1.0D);
        for (final Mob mob : level.getEntitiesOfClass(Mob.class, area, candidate -> candidate.isAlive()
            && isWardEnemy(candidate)))
        {
            // The 45-tick slowness outlasts the 20-tick pulse interval, so repelled mobs stay
            // slowed between pulses.
            mob.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 45, 3, false, true));
            // At least 24 damage per pulse, or 24 percent of sensed maximum health; a mob sensed
            // at 200 takes 48.
            final float damage = (float) Math.max(24.0D, BodyHealthService.sensedMaximum(mob) * 0.24D);
            mob.hurtServer(level, level.damageSources().magic(), damage);
            level.sendParticles(new DustParticleOptions(WARD_COLOR, 1.1F),
                mob.getX(), mob.getY() + mob.getBbHeight() * 0.5D, mob.getZ(), 10, 0.45D, 0.55D, 0.45D, 0.0D);
        }
    }

    private static boolean isWardEnemy(final Mob mob)
    {
        // Bonded beasts are exempt even if their faction or ecology would otherwise mark them as a
        // threat.
        if (OwnedCompanions.isBondedBeast(mob)) return false;
        final NpcFactionPolicy.Faction faction = NpcFactionPolicy.factionOf(mob);
        return faction == NpcFactionPolicy.Faction.BANDIT
            || faction == NpcFactionPolicy.Faction.DEMONIC
            || SpiritBeastEcology.isAutomaticCombatThreat(mob);
    }

    private static void pulseWardEye(final ServerLevel level, final StructureReclaimData.Site site)
    {
        // The +1 puts the pulse at the true centre of the block span rather than at a block
        // corner.
        final double x = (site.bounds().minX() + site.bounds().maxX() + 1.0D) * 0.5D;
        final double z = (site.bounds().minZ() + site.bounds().maxZ() + 1.0D) * 0.5D;
        final double y = site.bounds().minY() + 3.1D;
        level.sendParticles(new DustParticleOptions(WARD_COLOR, 0.9F), x, y, z, 7, 2.4D, 0.12D, 2.4D, 0.0D);
    }

    /** Clears fluids and debris from loaded market chunks, each chunk in two passes, a few chunks per pulse. */
    private static void sanitizeLoadedMarketChunks(final ServerLevel level,
                                                   final StructureReclaimData.Site site)
    {
        // Per-site key sets are created on first use.
        final Set<Long> firstPass = FIRST_PASS_CHUNKS.computeIfAbsent(site.siteId(),
            ignored -> new HashSet<>());
        final Set<Long> sanitized = SANITIZED_CHUNKS.computeIfAbsent(site.siteId(),
            ignored -> new HashSet<>());
        // Arithmetic shift floors negative coordinates, so chunk ranges are correct on both sides
        // of zero.
        final int minChunkX = site.bounds().minX() >> 4;
        final int maxChunkX = site.bounds().maxX() >> 4;
        final int minChunkZ = site.bounds().minZ() >> 4;
        final int maxChunkZ = site.bounds().maxZ() >> 4;
        int remaining = SANITIZE_CHUNKS_PER_PULSE;
        final BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        // Pass 0 takes chunks not yet in firstPass, and pass 1 takes chunks in firstPass not yet
        // sanitized; because the budget is shared, a one-chunk site gets both passes in a single
        // pulse.
        for (int pass = 0; pass < 2 && remaining > 0; pass++)
        {
            for (int chunkX = minChunkX; chunkX <= maxChunkX && remaining > 0; chunkX++)
            for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ && remaining > 0; chunkZ++)
            {
                final long chunkKey = new ChunkPos(chunkX, chunkZ).pack();
                final boolean firstCleanup = pass == 0;
                // Unloaded chunks are skipped without using budget and are retried on later
                // pulses.
                if (level.getChunkSource().getChunkNow(chunkX, chunkZ) == null) continue;
                if (firstCleanup && firstPass.contains(chunkKey)) continue;
                if (!firstCleanup && (!firstPass.contains(chunkKey) || sanitized.contains(chunkKey)))
                {
                    continue;
                }
                // The same three steps run in both passes; the second pass repeats them on each
                // chunk.
                scanRawMarketFluids(level, site, chunkX, chunkZ, cursor);
                clearWardEyeWorldgenDebris(level, site, chunkX, chunkZ, cursor);
                restoreWardFocusPylons(level, site, chunkX, chunkZ);
                if (firstCleanup) firstPass.add(chunkKey); else sanitized.add(chunkKey);
                remaining--;
            }
        }
    }

    /**
     * Scans the site's full height within the part of this chunk that lies inside the bounds,
     * replacing lava or water blocks.
     */
    private static void scanRawMarketFluids(final ServerLevel level,
                                            final StructureReclaimData.Site site,
                                            final int chunkX,
                                            final int chunkZ,
                                            final BlockPos.MutableBlockPos cursor)
    {
        final int minX = Math.max(site.bounds().minX(), chunkX << 4);
        final int maxX = Math.min(site.bounds().maxX(), (chunkX << 4) + 15);
        final int minZ = Math.max(site.bounds().minZ(), chunkZ << 4);
        final int maxZ = Math.min(site.bounds().maxZ(), (chunkZ << 4) + 15);
        for (int y = site.bounds().minY(); y <= site.bounds().maxY(); y++)
        for (int x = minX; x <= maxX; x++)
        for (int z = minZ; z <= maxZ; z++)
        {
            cursor.set(x, y, z);
            final BlockState state = level.getBlockState(cursor);
            if (state.is(Blocks.LAVA) || state.is(Blocks.WATER))
            {
                // Fluid on the floor layer becomes jade bricks, on the layer above it lotus tiles,
                // and anywhere higher air.
                final BlockState replacement = y == site.bounds().minY()
                    ? ModBlocks.JADE_BRICKS.get().defaultBlockState()
                    : y == site.bounds().minY() + 1
                    ? ModBlocks.LOTUS_COURTYARD_TILES.get().defaultBlockState()
                    : Blocks.AIR.defaultBlockState();
                // Flag 3 both notifies neighbours and sends the change to clients.
                level.setBlock(cursor, replacement, 3);
            }
        }
    }

    /**
     * Clears a 13 by 13 square around the integer bounds centre (±6), at floor +2 to +4, clipped
     * to this chunk.
     */
    private static void clearWardEyeWorldgenDebris(final ServerLevel level,
                                                   final StructureReclaimData.Site site,
                                                   final int chunkX,
                                                   final int chunkZ,
                                                   final BlockPos.MutableBlockPos cursor)
    {
        final int centerX = (site.bounds().minX() + site.bounds().maxX()) / 2;
        final int centerZ = (site.bounds().minZ() + site.bounds().maxZ()) / 2;
        final int minX = Math.max(centerX - 6, chunkX << 4);
        final int maxX = Math.min(centerX + 6, (chunkX << 4) + 15);
        final int minZ = Math.max(centerZ - 6, chunkZ << 4);
        final int maxZ = Math.min(centerZ + 6, (chunkZ << 4) + 15);
        final int minY = site.bounds().minY() + 2;
        final int maxY = site.bounds().minY() + 4;
        for (int y = minY; y <= maxY; y++)
        for (int x = minX; x <= maxX; x++)
        for (int z = minZ; z <= maxZ; z++)
        {
            cursor.set(x, y, z);
            // Fixtures are skipped before any block read, so the core and pylons are never removed
            // here.
            if (isWardEyeFixture(site, cursor)) continue;
            final BlockState state = level.getBlockState(cursor);
            // Only leaves or replaceable non-air blocks are removed; other solid blocks stay.
            if (!state.isAir() && (state.is(BlockTags.LEAVES) || state.canBeReplaced()))
            {
                level.setBlock(cursor, Blocks.AIR.defaultBlockState(), 3);
            }
        }
    }

    /**
     * Fixtures are the core block and the four three-block columns at exactly ±6 on both axes,
     * floor +2 to +4.
     */
    private static boolean isWardEyeFixture(final StructureReclaimData.Site site, final BlockPos pos)
    {
        final int centerX = (site.bounds().minX() + site.bounds().maxX()) / 2;
        final int centerZ = (site.bounds().minZ() + site.bounds().maxZ()) / 2;
        if (isWardCore(site, pos)) return true;
        return Math.abs(pos.getX() - centerX) == 6 && Math.abs(pos.getZ() - centerZ) == 6
            && pos.getY() >= site.bounds().minY() + 2 && pos.getY() <= site.bounds().minY() + 4;
    }

    private static void restoreWardFocusPylons(final ServerLevel level,
                                               final StructureReclaimData.Site site,
                                               final int chunkX,
                                               final int chunkZ)
    {
        final int centerX = (site.bounds().minX() + site.bounds().maxX()) / 2;
        final int centerZ = (site.bounds().minZ() + site.bounds().maxZ()) / 2;
        final int baseY = site.bounds().minY() + 2;
        // The four corner pylons; each is restored only by the cleanup of the chunk holding its
        // base, so blocks are set only in that loaded chunk.
        for (final int dx : new int[] { -6, 6 })
        for (final int dz : new int[] { -6, 6 })
        {
            final BlockPos base = new BlockPos(centerX + dx, baseY, centerZ + dz);
            if ((base.getX() >> 4) != chunkX || (base.getZ() >> 4) != chunkZ) continue;
            restoreFixture(level, base, ModBlocks.JADE_BRICKS.get().defaultBlockState());
            restoreFixture(level, base.above(), ModBlocks.SPIRIT_SEAL_BLOCK.get().defaultBlockState());
            restoreFixture(level, base.above(2), ModBlocks.CARVED_JADE.get().defaultBlockState());
        }
    }

    private static void restoreFixture(final ServerLevel level,
                                       final BlockPos pos,
                                       final BlockState expected)
    {
        // BlockState equality includes properties, so a same block with different properties is
        // also replaced.
        if (!level.getBlockState(pos).equals(expected))
        {
            level.setBlock(pos, expected, 3);
        }
    }

    /**
     * Runs on every maintenance pulse, so a broken or deactivated core is replaced within one
     * second while its chunk is loaded.
     */
    private static void restoreWardCore(final ServerLevel level, final StructureReclaimData.Site site)
    {
        final int centerX = (site.bounds().minX() + site.bounds().maxX()) / 2;
        final int centerZ = (site.bounds().minZ() + site.bounds().maxZ()) / 2;
        final BlockPos core = new BlockPos(centerX, site.bounds().minY() + 2, centerZ);
        final BlockState state = level.getBlockState(core);
        // Any block other than an active cultivation array is replaced by one with ACTIVE set to
        // true.
        if (!state.is(ModBlocks.CULTIVATION_ARRAY.get())
            || !state.getValue(CultivationArrayBlock.ACTIVE))
        {
            level.setBlock(core, ModBlocks.CULTIVATION_ARRAY.get().defaultBlockState()
                .setValue(CultivationArrayBlock.ACTIVE, true), 3);
        }
    }

    /**
     * Entity types whose harm inside a site marks the attacker wanted.
     */
    private static boolean isProtectedResident(final LivingEntity entity)
    {
        return entity instanceof GuardEntity || entity instanceof CivilianEntity
            || entity instanceof MerchantEntity || entity instanceof ScholarEntity
            || entity instanceof MasterEntity || entity instanceof GrandmasterEntity
            || entity instanceof ImmortalMasterEntity;
    }

    private static void revealBoundary(final ServerPlayer player, final ServerLevel level,
                                       final StructureReclaimData.Site site)
    {
        // Only boundary samples within the player's qi sense range, measured horizontally, are
        // shown.
        final int sense = MartialData.get(player).qiSenseRange();
        final double senseSqr = (double) sense * sense;
        final int minX = site.bounds().minX() - OUTER_MARGIN;
        final int maxX = site.bounds().maxX() + OUTER_MARGIN;
        final int minZ = site.bounds().minZ() - OUTER_MARGIN;
        final int maxZ = site.bounds().maxZ() + OUTER_MARGIN;
        // Particle height follows the player but is clamped between 1.2 above the floor and 8
        // above the top.
        final double y = Math.max(site.bounds().minY() + 1.2D,
            Math.min(player.getY() + 0.2D, site.bounds().maxY() + 8.0D));
        final DustParticleOptions dust = new DustParticleOptions(WARD_COLOR, 0.85F);
        // 96 samples, 24 per edge, with t running from 0 to 1 inclusive so each edge reaches both
        // corners and corners appear twice.
        for (int sample = 0; sample < 96; sample++)
        {
            final double t = (sample % 24) / 23.0D;
            final int edge = sample / 24;
            // Edges 0 and 1 run along x at minZ and maxZ, while edges 2 and 3 run along z at minX
            // and maxX.
            final double x = edge < 2 ? minX + (maxX - minX) * t
                : edge == 2 ? minX : maxX;
            final double z = edge >= 2 ? minZ + (maxZ - minZ) * t
                : edge == 0 ? minZ : maxZ;
            final double dx = player.getX() - x;
            final double dz = player.getZ() - z;
            if (dx * dx + dz * dz > senseSqr) continue;
            // This overload sends the particle only to this player; +0.5 centres it in the block
            // column.
            level.sendParticles(player, dust, false, false,
                x + 0.5D, y, z + 0.5D, 1, 0.02D, 0.02D, 0.02D, 0.0D);
        }
    }

    private static boolean near(final ServerLevel level, final BlockPos pos,
                                final StructureReclaimData.Site site, final int margin)
    {
        // Matches dimension and horizontal bounds with the margin; height is ignored.
        return site.dimension().equals(level.dimension().identifier().toString())
            && pos.getX() >= site.bounds().minX() - margin && pos.getX() <= site.bounds().maxX() + margin
            && pos.getZ() >= site.bounds().minZ() - margin && pos.getZ() <= site.bounds().maxZ() + margin;
    }

    /**
     * The eye is the 13 by 13 area around the centre from the floor up to floor +4, larger than
     * the fixtures inside it.
     */
    public static boolean isWardEye(final StructureReclaimData.Site site, final BlockPos pos)
    {
        final int centerX = (site.bounds().minX() + site.bounds().maxX()) / 2;
        final int centerZ = (site.bounds().minZ() + site.bounds().maxZ()) / 2;
        return Math.abs(pos.getX() - centerX) <= 6 && Math.abs(pos.getZ() - centerZ) <= 6
            && pos.getY() >= site.bounds().minY() && pos.getY() <= site.bounds().minY() + 4;
    }

    /**
     * Uses zero margin, so only positions inside the bounds can be a site's core.
     */
    public static boolean isNaturalWardCore(final ServerLevel level, final BlockPos pos)
    {
        final StructureReclaimData.Site site = siteAt(level, pos, 0);
        return site != null && isWardCore(site, pos);
    }

    public static boolean isWardCore(final StructureReclaimData.Site site,
                                     final BlockPos pos)
    {
        // The core sits at the integer bounds centre, two blocks above the floor.
        final int centerX = (site.bounds().minX() + site.bounds().maxX()) / 2;
        final int centerZ = (site.bounds().minZ() + site.bounds().maxZ()) / 2;
        return pos.getX() == centerX && pos.getZ() == centerZ
            && pos.getY() == site.bounds().minY() + 2;
    }

    public static boolean isWardProtectedBlock(final StructureReclaimData.Site site,
                                               final BlockPos pos)
    {
        // Protected blocks are the ward eye area plus every loot slot position recorded for the
        // site.
        return isWardEye(site, pos)
            || site.loot().stream().anyMatch(slot -> slot.pos().equals(pos));
    }

    public static AABB box(final StructureReclaimData.Site site)
    {
        // Bounds are inclusive block coordinates, so +1 on each maximum makes the box cover the
        // last block.
        return new AABB(site.bounds().minX(), site.bounds().minY(), site.bounds().minZ(),
            site.bounds().maxX() + 1.0D, site.bounds().maxY() + 1.0D, site.bounds().maxZ() + 1.0D);
    }

    /**
     * Clears only in-memory state; permits and wanted marks in MarketWardData are untouched, and
     * chunk cleanup will run again from the start.
     */
    public static void clearRuntime()
    {
        ACTIVE_SITE.clear();
        LAST_NOTICE.clear();
        FIRST_PASS_CHUNKS.clear();
        SANITIZED_CHUNKS.clear();
    }
}
