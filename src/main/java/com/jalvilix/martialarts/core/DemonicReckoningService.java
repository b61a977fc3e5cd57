/*
 * Runs two altar actions for cultivators of realm 3 or higher: a three-wave combat challenge (the
 * Reckoning) and a paid Strength and Speed rite, both driven by NeoForge event handlers on the
 * server. A sneak right-click on the altar wood routes by held item into tryStart or
 * tryUseCrimsonRite; both pass a chain of checks, reserve a cooldown in DemonicRiteData, save it,
 * and only then take their costs. A started challenge lives in the static ACTIVE map, and its mobs
 * carry persistent tags with its id and expiry, which the damage, death and entity-tick handlers
 * use to find it. The server tick handler, every 20 ticks, fails expired or suppressed challenges,
 * spawns the next wave once one is cleared, and after wave 3 records progress, saves, and then
 * pays rewards. The static state is tied to one server instance by bind and cleared when the
 * server stops.
 */
package com.jalvilix.martialarts.core;

import com.jalvilix.martialarts.block.ModBlocks;
import com.jalvilix.martialarts.entity.ModEntities;
import com.jalvilix.martialarts.entity.NightEncounterService;
import com.jalvilix.martialarts.item.HeartDemonShardItem;
import com.jalvilix.martialarts.item.ModItems;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.EventHooks;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;

@EventBusSubscriber(modid = "martialarts")
public final class DemonicReckoningService {
	private static final Logger LOGGER = LogUtils.getLogger();

	/**
	 * Minimum realm for starting a Reckoning, for using the rite, and for each player who shares
	 * in a completion reward.
	 */
	public static final int REQUIRED_REALM = 3;
	/**
	 * Reserved for the initiator when the challenge starts, and reserved separately for each
	 * helper at completion before that helper is rewarded.
	 */
	public static final long RECKONING_COOLDOWN_TICKS = 72_000L; // Three days shared across both paths.
	public static final long CRIMSON_RITE_COOLDOWN_TICKS = 24_000L; // One full day.
	public static final int CRIMSON_RITE_ESSENCE_COST = 40;
	/**
	 * Also gates the rite: it is refused when current deviation plus 15 would reach 100, so
	 * deviation must be 84 or lower.
	 */
	public static final int CRIMSON_RITE_DEVIATION = 15;
	public static final int CRIMSON_RITE_DURATION_TICKS = 1_800; // 90 seconds.
	public static final int COMPLETION_ESSENCE_REWARD = 48;
	/**
	 * Added on a Crimson Defiance completion; tryStart uses the same sum against 100 to warn that
	 * completion would cause a crisis.
	 */
	public static final int COMPLETION_DEVIATION = 18;
	/**
	 * A fraction of the health summed over every mob spawned in all waves, with a floor of 20
	 * applied in contributionQualifies.
	 */
	public static final double MINIMUM_CONTRIBUTION = 0.08D;

	/**
	 * Boolean flag in a mob's persistent data that marks it as a challenge mob. isReckoningMob
	 * tests it, and so does the remnant scan in tryStart.
	 */
	private static final String RECKONING_TAG = "MartialReckoningMob";
	/**
	 * Stores the ActiveReckoning id as a string. This is how every event handler maps a mob back
	 * to its entry in ACTIVE.
	 */
	private static final String RECKONING_ID_TAG = "MartialReckoningId";
	/**
	 * Absolute overworld game time after which onEntityTick discards the mob, even when its
	 * challenge is no longer in memory.
	 */
	private static final String RECKONING_EXPIRES_TAG = "MartialReckoningExpires";
	/**
	 * Applies both to the ActiveReckoning entry and to the expiry tag stamped on every mob it
	 * spawns.
	 */
	private static final long ACTIVE_LIFETIME_TICKS = 18_000L; // Fifteen minutes.
	private static final long NEXT_WAVE_DELAY_TICKS = 100L; // Five seconds.
	/**
	 * Server-wide cap on entries in ACTIVE, checked before any cost is taken.
	 */
	private static final int MAX_ACTIVE_RECKONINGS = 8;
	/**
	 * Caps the distinct players in the damage map; a player already in the map keeps accumulating
	 * damage past the cap.
	 */
	private static final int MAX_CONTRIBUTORS = 16;
	/**
	 * Party size is clamped to 1..5 both when an ActiveReckoning is built and in enemiesInWave.
	 */
	private static final int MAX_PARTY_SCALING = 5;
	/**
	 * Number of random positions findSpawnPos tries for one mob before it gives up and returns
	 * null.
	 */
	private static final int SPAWN_ATTEMPTS_PER_MOB = 16;
	/**
	 * No two challenges in one dimension may have anchors closer than this. It is also the
	 * horizontal half-width of the box searched for leftover tagged mobs.
	 */
	private static final double LOCAL_RECKONING_RADIUS = 160.0D;
	/**
	 * Radius around the anchor centre for earning damage credit, for receiving rewards, and for
	 * hearing announcements.
	 */
	private static final double CONTRIBUTION_RADIUS = 80.0D;

	/**
	 * Chosen from the initiator's cultivation path by modeFor. It selects the enemy types, the
	 * completion bookkeeping and reward, and which path a player must follow to share in the
	 * reward.
	 */
	public enum Mode {
		CRIMSON_DEFIANCE,
		RIGHTEOUS_CLEANSING
	}

	/**
	 * Validated in the compact constructor, so every instance has an item, a positive count and a
	 * non-blank display name.
	 */
	public record Requirement(Item item, int count, String name) {
		public Requirement {
			if (item == null) throw new IllegalArgumentException("A reckoning item is required");
			if (count <= 0) throw new IllegalArgumentException("A reckoning count must be positive");
			if (name == null || name.isBlank()) throw new IllegalArgumentException("A reckoning name is required");
		}
	}

	/**
	 * A copy of exactly the portion taken from one slot, so rollbackMaterials can return the same
	 * counts.
	 */
	private record RemovedStack(ItemStack stack) {}
	/**
	 * Eligible players are collected as these first, and rewards are paid only after progress has
	 * been saved.
	 */
	private record RewardTarget(ServerPlayer player, boolean initiator) {}

	private static final DustParticleOptions CRIMSON_DUST = new DustParticleOptions(0x9E153F, 1.25F);
	private static final PlayerFeedback.FeedbackKey RECKONING_COOLDOWN_FEEDBACK =
			PlayerFeedback.key("reckoning", "cooldown");
	private static final PlayerFeedback.FeedbackKey RITE_COOLDOWN_FEEDBACK =
			PlayerFeedback.key("reckoning", "crimson_rite_cooldown");
	/**
	 * Insertion-ordered, so the tick handler visits challenges oldest first. Keyed by
	 * ActiveReckoning.id, the same value written into mob tags.
	 */
	private static final LinkedHashMap<UUID, ActiveReckoning> ACTIVE = new LinkedHashMap<>();
	/**
	 * The server instance that the static map belongs to; bind clears the map when a different
	 * instance appears.
	 */
	private static MinecraftServer ownerServer;

	/**
	 * Runtime state of one challenge, held only in ACTIVE. Nothing in this class writes it to
	 * disk, so it is lost when clearRuntime runs.
	 */
	private static final class ActiveReckoning {
		/**
		 * Random per challenge; written into every spawned mob's tag and used as the ACTIVE key.
		 */
		private final UUID id = UUID.randomUUID();
		private final UUID ownerId;
		private final ResourceKey<Level> dimension;
		private final BlockPos anchor;
		private final Mode mode;
		private final int partySize;
		private final long expiresAt;
		/**
		 * UUIDs of the current wave's mobs still alive. onDeath drains it, and an empty set is
		 * what lets the next wave be scheduled.
		 */
		private final LinkedHashSet<UUID> livingMobs = new LinkedHashSet<>();
		/**
		 * Total damage per player across all waves, capped per player at 1,000,000.
		 */
		private final LinkedHashMap<UUID, Double> damage = new LinkedHashMap<>();
		/**
		 * Players who landed any killing blow; one kill is enough to qualify for the reward.
		 */
		private final LinkedHashSet<UUID> killingBlows = new LinkedHashSet<>();
		/**
		 * Current wave, from 1 to 3. It is incremented only after the previous wave is cleared,
		 * and rolled back if the next wave cannot spawn.
		 */
		private int wave = 1;
		/**
		 * Long.MAX_VALUE means no wave is pending. onDeath sets a real time when the wave empties,
		 * and spawnWave resets it to MAX_VALUE.
		 */
		private long nextWaveAt = Long.MAX_VALUE;
		/**
		 * Grows with every spawned mob, so the contribution threshold rises across waves; failed
		 * spawns add nothing.
		 */
		private double totalEnemyHealth;
		/**
		 * Limits the no-ground warning to once per stall; reset when a wave spawns successfully.
		 */
		private boolean noSpaceWarningSent;

		private ActiveReckoning(ServerPlayer owner, BlockPos anchor, Mode mode, int partySize, long now) {
			this.ownerId = owner.getUUID();
			this.dimension = owner.level().dimension();
			this.anchor = anchor.immutable();
			this.mode = mode;
			// Example: a count of 7 nearby players is stored as 5, and 0 is stored as 1.
			this.partySize = Math.max(1, Math.min(MAX_PARTY_SCALING, partySize));
			// The expiry is fixed at creation and is never extended by wave progress.
			this.expiresAt = saturatingAdd(now, ACTIVE_LIFETIME_TICKS);
		}

		private void addDamage(UUID playerId, double amount) {
			// Non-positive, NaN and infinite amounts are ignored, so totals stay finite and
			// positive.
			if (!Double.isFinite(amount) || amount <= 0.0D) return;
			// Never grow collection sizes from an attacker-controlled identifier.
			if (!damage.containsKey(playerId) && damage.size() >= MAX_CONTRIBUTORS) return;
			// Adds to an existing entry and saturates at one million, so repeated hits cannot
			// overflow or become infinite.
			damage.merge(playerId, amount, (left, right) -> Math.min(1_000_000.0D, left + right));
		}
	}

	private DemonicReckoningService() {}

	/**
	 * Builds a new list on each call. Its order decides both the order of removal in
	 * reserveMaterials and the wording of requirementsText.
	 */
	public static List<Requirement> requirements() {
		return List.of(
				new Requirement(ModItems.EMPYREAN_ALLOY_INGOT.get(), 4, "Empyrean Alloy Ingots"),
				new Requirement(ModItems.SPIRIT_STONE_TOP.get(), 2, "Top Spirit Stones"),
				new Requirement(ModItems.SPIRIT_ESSENCE.get(), 24, "Spirit Essence")
		);
	}

	/**
	 * True only when the centre block is altar wood and all four horizontal neighbours are spirit
	 * seal blocks; the blocks above and below are not checked.
	 */
	public static boolean hasReckoningAltar(LevelReader level, BlockPos center) {
		if (!level.getBlockState(center).is(ModBlocks.ALTAR_WOOD.get())) return false;
		for (Direction direction : Direction.Plane.HORIZONTAL) {
			if (!level.getBlockState(center.relative(direction)).is(ModBlocks.SPIRIT_SEAL_BLOCK.get())) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Example: a party of 1 gives 3, 1 and 1 enemies for waves 1 to 3; a party of 2 gives 4, 1, 1;
	 * a party of 3 or more gives 5, 2, 1. Wave numbers outside 1..3 give 0.
	 */
	public static int enemiesInWave(int wave, int nearbyPartySize) {
		int party = Math.max(1, Math.min(MAX_PARTY_SCALING, nearbyPartySize));
		return switch (wave) {
			case 1 -> 3 + Math.min(2, party - 1);
			case 2 -> party >= 3 ? 2 : 1;
			case 3 -> 1;
			default -> 0;
		};
	}

	/**
	 * A killing blow qualifies on its own. Otherwise damage must reach the larger of 20 and 8% of
	 * total enemy health, and a non-finite or non-positive total always fails.
	 */
	public static boolean contributionQualifies(double damage, double totalEnemyHealth, boolean killingBlow) {
		if (killingBlow) return true;
		if (!Double.isFinite(damage) || !Double.isFinite(totalEnemyHealth) || totalEnemyHealth <= 0.0D) {
			return false;
		}
		// Example: a total of 400 requires 32 damage; a total of 150 gives 12, so the floor of 20
		// applies instead.
		return damage >= Math.max(20.0D, totalEnemyHealth * MINIMUM_CONTRIBUTION);
	}

	/**
	 * Any path other than DEMONIC maps to RIGHTEOUS_CLEANSING. tryStart has already rejected paths
	 * other than ORTHODOX and DEMONIC.
	 */
	public static Mode modeFor(MartialData data) {
		return data.cultivationPath == MartialData.CultivationPath.DEMONIC
				? Mode.CRIMSON_DEFIANCE
				: Mode.RIGHTEOUS_CLEANSING;
	}

	/**
	 * Sends three translated onboarding lines; the first receives two numeric arguments.
	 */
	public static void sendOnboarding(ServerPlayer player) {
		player.sendSystemMessage(Component.translatable("message.martialarts.demonic_onboarding_essence",
				12, Math.round(100.0F)));
		player.sendSystemMessage(Component.translatable("message.martialarts.demonic_onboarding_heart_demon"));
		player.sendSystemMessage(Component.translatable("message.martialarts.demonic_onboarding_reckoning"));
	}

	/**
	 * LOWEST priority lets other handlers act first. A cancellation from any of them, or a denied
	 * block use, stops this handler.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void onAltarUse(PlayerInteractEvent.RightClickBlock event) {
		if (!(event.getEntity() instanceof ServerPlayer player) || !(event.getLevel() instanceof ServerLevel level)) return;
		// Only a main-hand sneak-use by a non-spectator on altar wood continues. Anything else
		// falls through to normal block interaction.
		if (event.isCanceled()
				|| event.getHand() != InteractionHand.MAIN_HAND
				|| player.isSpectator()
				|| !player.isSecondaryUseActive()
				|| event.getUseBlock().isFalse()
				|| !level.getBlockState(event.getPos()).is(ModBlocks.ALTAR_WOOD.get())) return;
		ItemStack held = player.getMainHandItem();
		// Cancelling with a server success result stops vanilla block or item use; the held item
		// decides which action runs.
		if (held.is(ModItems.SPIRIT_STONE_TOP.get())) {
			event.setCanceled(true);
			event.setCancellationResult(InteractionResult.SUCCESS_SERVER);
			tryStart(player, level, event.getPos());
		} else if (held.is(ModItems.HEART_DEMON_SHARD.get())) {
			event.setCanceled(true);
			event.setCancellationResult(InteractionResult.SUCCESS_SERVER);
			tryUseCrimsonRite(player, level, event.getPos(), held);
		}
	}

	/**
	 * Checks run from cheapest to most committing: location, altar shape, realm and path, world
	 * rules, duel and lantern state, server and local limits, spawn room, cooldown and materials.
	 * After the cooldown is reserved, each later failure undoes what was already committed.
	 */
	private static void tryStart(ServerPlayer player, ServerLevel level, BlockPos anchor) {
		// Throws if called off the server thread, and resets static state when the server instance
		// has changed.
		bind(level.getServer());
		MartialData martial = MartialData.get(player);
		if (level.dimension() != Level.OVERWORLD) {
			player.sendSystemMessage(Component.literal("The Reckoning answers only beneath the Overworld sky."));
			return;
		}
		if (!hasReckoningAltar(level, anchor)) {
			player.sendSystemMessage(Component.literal("Incomplete Reckoning Altar: place one Spirit Seal Block "
					+ "on each of the four sides of the Altar Wood."));
			return;
		}
		if (!martial.cultivationLearned || martial.realm < REQUIRED_REALM) {
			player.sendSystemMessage(Component.literal("The Reckoning requires Core Formation (Realm "
					+ REQUIRED_REALM + ")."));
			return;
		}
		if (martial.cultivationPath != MartialData.CultivationPath.ORTHODOX
				&& martial.cultivationPath != MartialData.CultivationPath.DEMONIC) {
			player.sendSystemMessage(Component.literal("This altar answers only the orthodox and demonic "
					+ "inheritances; your Gluttonous Dao must seek power through the hunt."));
			return;
		}
		if (level.getDifficulty() == Difficulty.PEACEFUL || !level.isSpawningMonsters()) {
			player.sendSystemMessage(Component.literal("The Reckoning cannot manifest while hostile spawning is disabled."));
			return;
		}
		if (DuelManager.isDueling(player)) {
			player.sendSystemMessage(Component.literal("Finish your current duel before invoking a Reckoning."));
			return;
		}
		if (SpiritLanternWard.isProtected(level, anchor)) {
			player.sendSystemMessage(Component.literal("A nearby Spirit Lantern suppresses the Reckoning Altar."));
			return;
		}
		if (ACTIVE.size() >= MAX_ACTIVE_RECKONINGS) {
			player.sendSystemMessage(Component.literal("Too many Reckonings are active on this server; try again after one resolves."));
			return;
		}
		// Each player may own at most one active challenge at a time.
		if (ACTIVE.values().stream().anyMatch(reckoning -> reckoning.ownerId.equals(player.getUUID()))) {
			player.sendSystemMessage(Component.literal("Your existing Reckoning must resolve before another can begin."));
			return;
		}
		// Distance is compared squared, so the limit is 160 blocks in 3D between anchors in the
		// same dimension.
		if (ACTIVE.values().stream().anyMatch(reckoning ->
				reckoning.dimension == level.dimension() && reckoning.anchor.distSqr(anchor) < LOCAL_RECKONING_RADIUS * LOCAL_RECKONING_RADIUS)) {
			player.sendSystemMessage(Component.literal("Another Reckoning already disturbs the qi within 160 blocks."));
			return;
		}
		// Tagged mobs from an earlier challenge still in the area, even ones whose challenge is
		// gone, block a new start until onEntityTick discards them.
		AABB localArea = new AABB(anchor).inflate(LOCAL_RECKONING_RADIUS, 48.0D, LOCAL_RECKONING_RADIUS);
		if (!level.getEntitiesOfClass(LivingEntity.class, localArea, DemonicReckoningService::isReckoningMob).isEmpty()) {
			player.sendSystemMessage(Component.literal("Remnants of an interrupted Reckoning still occupy this area."));
			return;
		}
		// Before the costs below are committed, require that the first wave has room to stand.
		if (findSpawnPos(level, anchor, level.getRandom()) == null) {
			player.sendSystemMessage(Component.literal("The altar needs open, loaded ground roughly 9-16 blocks away for its challengers."));
			return;
		}

		DemonicRiteData progression = DemonicRiteData.get(level.getServer());
		long now = level.getServer().overworld().getGameTime();
		// Creative (instabuild) players skip the cooldown, the materials and the reservation.
		if (!player.getAbilities().instabuild && !progression.canBeginReckoning(player.getUUID(), now)) {
			PlayerFeedback.cooldownTicks(player, RECKONING_COOLDOWN_FEEDBACK, progression.reckoningReadyAt(player.getUUID()),
					PlayerFeedback.Priority.WARNING, seconds -> Component.literal("Reckoning altar recovery: " + seconds + "s"));
			return;
		}
		if (!player.getAbilities().instabuild && !hasAllMaterials(player)) {
			player.sendSystemMessage(Component.literal("Reckoning offerings required: " + requirementsText() + "."));
			return;
		}
		// Creative players get an empty reservation, which makes every later rollback call a no-op
		// for them.
		Optional<DemonicRiteData.Reservation> reservation = player.getAbilities().instabuild
				? Optional.empty()
				: progression.reserveReckoning(player.getUUID(), now, RECKONING_COOLDOWN_TICKS);
		if (!player.getAbilities().instabuild && reservation.isEmpty()) {
			player.sendSystemMessage(Component.literal("The bounded Reckoning ledger could not reserve this attempt."));
			return;
		}
		// The cooldown is saved before items are taken; if saving fails, the reservation is rolled
		// back in memory and nothing is charged.
		if (!player.getAbilities().instabuild && !flushProgress(level.getServer(), "reckoning reservation")) {
			reservation.ifPresent(progression::rollback);
			player.sendSystemMessage(Component.literal("The Reckoning ledger could not be saved; no offering was taken."));
			return;
		}

		// reserveMaterials checks again and returns null when the inventory changed since
		// hasAllMaterials; creative players get an empty list.
		List<RemovedStack> removed = player.getAbilities().instabuild ? List.of() : reserveMaterials(player);
		if (removed == null) {
			reservation.ifPresent(progression::rollback);
			player.sendSystemMessage(Component.literal("Your offerings changed before the altar could claim them."));
			return;
		}

		Mode mode = modeFor(martial);
		// Party size is measured once at start and fixed for all three waves.
		int partySize = nearbyPartySize(level, player, anchor);
		ActiveReckoning active = new ActiveReckoning(player, anchor, mode, partySize, now);
		// Inserted before spawning, so the new mobs' id already resolves in ACTIVE for
		// onEntityTick, onDamage and onDeath.
		ACTIVE.put(active.id, active);
		int spawned = spawnWave(level, active);
		// When no mob spawns, the entry is removed, the items are returned, and the cooldown is
		// rolled back and saved again; the result of that save is not checked.
		if (spawned <= 0) {
			ACTIVE.remove(active.id);
			rollbackMaterials(player, removed);
			reservation.ifPresent(progression::rollback);
			flushProgress(level.getServer(), "failed reckoning rollback");
			player.sendSystemMessage(Component.literal("No challenger could enter safely; the offerings were returned."));
			return;
		}

		// Karma disclosure happens only once the challenge has actually begun.
		if (mode == Mode.CRIMSON_DEFIANCE) discloseDemonicPath(player, martial);
		String objective = mode == Mode.CRIMSON_DEFIANCE
				? "Crimson Defiance: defeat the righteous hunting party"
				: "Righteous Cleansing: defeat the marauder incursion";
		announce(level, anchor, Component.literal("[Reckoning Altar] " + objective
				+ ". Wave 1/3 has begun. Deal at least " + Math.round(MINIMUM_CONTRIBUTION * 100)
				+ "% of total enemy health or land a killing blow; the challenge expires in 15 minutes."));
		// Uses the same sum that would reach 100 at completion, warning before the deviation is
		// applied.
		if (mode == Mode.CRIMSON_DEFIANCE && martial.qiDeviation + COMPLETION_DEVIATION >= 100) {
			player.sendSystemMessage(Component.literal("Warning: your current Qi Deviation means a successful "
					+ "Defiance will trigger a crisis and scatter its Baleful Essence reward. Stabilize before "
					+ "the final wave if possible."));
		}
		level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, anchor.getX() + 0.5, anchor.getY() + 1.2,
				anchor.getZ() + 0.5, 48, 1.0, 0.8, 1.0, 0.045);
		level.playSound(null, anchor, SoundEvents.WITHER_SPAWN, SoundSource.HOSTILE, 0.75F,
				mode == Mode.CRIMSON_DEFIANCE ? 0.7F : 1.15F);
	}

	/**
	 * Check order is altar, path and realm, shard ownership, lantern, unlocked rite, cooldown,
	 * stability and essence. The cooldown is then reserved and saved before any cost is applied.
	 * The shard is only checked and is never consumed.
	 */
	private static void tryUseCrimsonRite(ServerPlayer player, ServerLevel level, BlockPos anchor, ItemStack shard) {
		bind(level.getServer());
		MartialData martial = MartialData.get(player);
		if (level.dimension() != Level.OVERWORLD || !hasReckoningAltar(level, anchor)) {
			player.sendSystemMessage(Component.literal("The Crimson Reaving Rite requires a complete Reckoning Altar in the Overworld."));
			return;
		}
		if (martial.cultivationPath != MartialData.CultivationPath.DEMONIC || martial.realm < REQUIRED_REALM) {
			player.sendSystemMessage(Component.literal("Only a Core Formation demonic cultivator can perform this rite."));
			return;
		}
		if (!HeartDemonShardItem.isUsableBy(shard, player)) {
			player.sendSystemMessage(Component.literal("This Heart-Demon Shard is bound to another soul."));
			return;
		}
		if (SpiritLanternWard.isProtected(level, anchor)) {
			player.sendSystemMessage(Component.literal("A nearby Spirit Lantern suppresses the Crimson Reaving Rite."));
			return;
		}
		DemonicRiteData progression = DemonicRiteData.get(level.getServer());
		long now = level.getServer().overworld().getGameTime();
		// No progress record is treated the same as a locked rite.
		DemonicRiteData.Progress progress = progression.progress(player.getUUID()).orElse(null);
		if (progress == null || !progress.crimsonReavingUnlocked()) {
			player.sendSystemMessage(Component.literal("The shard knows no Crimson Reaving Rite. Earn it by completing Crimson Defiance."));
			return;
		}
		if (!progression.canUseCrimsonRite(player.getUUID(), now)) {
			PlayerFeedback.cooldownTicks(player, RITE_COOLDOWN_FEEDBACK, progression.riteReadyAt(player.getUUID()),
					PlayerFeedback.Priority.WARNING,
					seconds -> Component.literal("Crimson Reaving Rite recovery: " + seconds + "s"));
			return;
		}
		// Refused during an active deviation crisis, or when 15 more deviation would reach 100.
		if (martial.deviationCrisisTicks > 0 || martial.qiDeviation + CRIMSON_RITE_DEVIATION >= 100) {
			player.sendSystemMessage(Component.literal("Your meridians are too unstable; settle Qi Deviation below 85 first."));
			return;
		}
		if (martial.balefulEssence < CRIMSON_RITE_ESSENCE_COST) {
			player.sendSystemMessage(Component.literal("Crimson Reaving requires " + CRIMSON_RITE_ESSENCE_COST
					+ " Baleful Essence (you hold " + martial.balefulEssence + ")."));
			return;
		}
		Optional<DemonicRiteData.Reservation> reservation = progression.reserveCrimsonRite(
				player.getUUID(), now, CRIMSON_RITE_COOLDOWN_TICKS);
		// A failed reservation returns without a message.
		if (reservation.isEmpty()) return;
		// If the save fails, the reserved cooldown is rolled back and no essence, health or
		// deviation is taken.
		if (!flushProgress(level.getServer(), "crimson rite reservation")) {
			progression.rollback(reservation.get());
			player.sendSystemMessage(Component.literal("The rite's cooldown could not be saved; no essence was taken."));
			return;
		}

		martial.balefulEssence -= CRIMSON_RITE_ESSENCE_COST;
		// Karma drops by 5 and is floored at -200.
		martial.karma = Math.max(-200, martial.karma - 5);
		BodyHealthService.spendFractionNonlethal(player, 0.08D);
		DemonicCultivation.addDeviation(player, martial, CRIMSON_RITE_DEVIATION);
		player.addEffect(new MobEffectInstance(MobEffects.STRENGTH, CRIMSON_RITE_DURATION_TICKS, 0));
		player.addEffect(new MobEffectInstance(MobEffects.SPEED, CRIMSON_RITE_DURATION_TICKS, 0));
		// Flags regeneration for recalculation, then sync pushes the changed data to the client.
		martial.regenDirty = true;
		MartialData.sync(player);
		level.sendParticles(CRIMSON_DUST, player.getX(), player.getY() + 1.0, player.getZ(),
				64, 0.75, 1.0, 0.75, 0.055);
		level.playSound(null, player.blockPosition(), SoundEvents.WITHER_AMBIENT, SoundSource.PLAYERS, 0.8F, 1.25F);
		player.sendSystemMessage(Component.literal("Crimson Reaving surges for 90 seconds: Strength I and Speed I. "
				+ "Cost: " + CRIMSON_RITE_ESSENCE_COST + " Baleful Essence, " + "8% max health, "
				+ CRIMSON_RITE_DEVIATION + " Qi Deviation, and 5 Karma."));
	}

	/**
	 * Credits damage only when the source's causing entity is a server player, the target is a
	 * tagged mob of a live challenge, and the player is in the same dimension within 80 blocks of
	 * the anchor centre.
	 */
	@SubscribeEvent
	public static void onDamage(LivingDamageEvent.Post event) {
		if (!(event.getSource().getEntity() instanceof ServerPlayer player)) return;
		if (event.getInflictedDamage() <= 0.0F) return;
		ActiveReckoning active = activeFor(event.getEntity());
		if (active == null || player.level().dimension() != active.dimension
				|| player.distanceToSqr(Vec3.atCenterOf(active.anchor)) > CONTRIBUTION_RADIUS * CONTRIBUTION_RADIUS) return;
		active.addDamage(player.getUUID(), event.getInflictedDamage());
	}

	/**
	 * Removes the mob from its wave and credits the killer if the killer is a player. When the
	 * wave empties, the next wave is scheduled 100 ticks ahead.
	 */
	@SubscribeEvent
	public static void onDeath(LivingDeathEvent event) {
		ActiveReckoning active = activeFor(event.getEntity());
		if (active == null) return;
		active.livingMobs.remove(event.getEntity().getUUID());
		if (event.getSource().getEntity() instanceof ServerPlayer player) {
			active.killingBlows.add(player.getUUID());
		}
		// Deaths of mobs spawned in an earlier wave also land here; only an empty livingMobs set
		// schedules a wave.
		if (active.livingMobs.isEmpty()) {
			long now = event.getEntity().level().getServer().overworld().getGameTime();
			active.nextWaveAt = saturatingAdd(now, NEXT_WAVE_DELAY_TICKS);
		}
	}

	/**
	 * Runs every server tick but does work only when overworld game time is a multiple of 20. Each
	 * challenge is either failed, left waiting, completed after wave 3, or given its next wave.
	 */
	@SubscribeEvent
	public static void onServerTick(ServerTickEvent.Post event) {
		MinecraftServer server = event.getServer();
		bind(server);
		long now = server.overworld().getGameTime();
		// Example: a wave cleared at tick 1005 sets nextWaveAt to 1105, and the first tick that
		// passes the check is 1120.
		if (now % 20L != 0L || ACTIVE.isEmpty()) return;
		Iterator<Map.Entry<UUID, ActiveReckoning>> iterator = ACTIVE.entrySet().iterator();
		while (iterator.hasNext()) {
			ActiveReckoning active = iterator.next().getValue();
			ServerLevel level = server.getLevel(active.dimension);
			// A missing level drops the entry without discarding mobs; their expiry tag handles
			// cleanup later.
			if (level == null || now >= active.expiresAt
					|| level.getDifficulty() == Difficulty.PEACEFUL
					|| SpiritLanternWard.isProtected(level, active.anchor)) {
				if (level != null) {
					fail(level, active, now >= active.expiresAt
							? "The Reckoning expired."
							: "The Reckoning was suppressed.");
				}
				// Removal goes through the iterator, so the map is modified safely while it is
				// being iterated.
				iterator.remove();
				continue;
			}
			if (!active.livingMobs.isEmpty() || now < active.nextWaveAt) continue;
			// Reaching this point on wave 3 means the final wave is cleared, so the challenge
			// completes and is removed.
			if (active.wave >= 3) {
				complete(server, level, active, now);
				iterator.remove();
				continue;
			}
			active.wave++;
			int spawned = spawnWave(level, active);
			if (spawned > 0) {
				active.noSpaceWarningSent = false;
				announce(level, active.anchor, Component.literal(
						"[Reckoning Altar] Wave " + active.wave + "/3 has entered the arena."));
			} else {
				// The wave number is restored so the same wave is retried. nextWaveAt is reset
				// because spawnWave set it to MAX_VALUE.
				active.wave--;
				active.nextWaveAt = saturatingAdd(now, NEXT_WAVE_DELAY_TICKS);
				if (!active.noSpaceWarningSent) {
					active.noSpaceWarningSent = true;
					announce(level, active.anchor,
							Component.literal("[Reckoning Altar] The next wave cannot find safe loaded ground; clear the arena."));
				}
			}
		}
	}

	/**
	 * Runs every 100 of the mob's own ticks. It discards a tagged mob whose expiry is missing or
	 * passed, whose id is malformed, or whose challenge is no longer in ACTIVE, for example after
	 * clearRuntime.
	 */
	@SubscribeEvent
	public static void onEntityTick(EntityTickEvent.Post event) {
		if (!(event.getEntity() instanceof Mob mob) || mob.tickCount % 100 != 0) return;
		if (!(mob.level() instanceof ServerLevel level) || !isReckoningMob(mob)) return;
		CompoundTag tag = mob.getPersistentData();
		long expires = tag.getLong(RECKONING_EXPIRES_TAG).orElse(0L);
		UUID id = reckoningId(mob);
		if (expires <= 0L || level.getServer().overworld().getGameTime() >= expires
				|| id == null || !ACTIVE.containsKey(id)) {
			mob.discard();
		}
	}

	@SubscribeEvent
	public static void onServerStopped(ServerStoppedEvent event) {
		clearRuntime();
	}

	/**
	 * Drops every in-memory challenge; mobs left in the world are then discarded by onEntityTick.
	 */
	public static void clearRuntime() {
		ACTIVE.clear();
		ownerServer = null;
	}

	/**
	 * Each wanted mob gets its own spawn search, and every failure just lowers the count. The
	 * return value is the number of mobs actually added to the level.
	 */
	private static int spawnWave(ServerLevel level, ActiveReckoning active) {
		int wanted = enemiesInWave(active.wave, active.partySize);
		int spawned = 0;
		RandomSource random = level.getRandom();
		EntityType<? extends Mob> type = enemyType(active.mode, active.wave);
		for (int index = 0; index < wanted; index++) {
			BlockPos pos = findSpawnPos(level, active.anchor, random);
			if (pos == null) continue;
			Mob mob = type.create(level, EntitySpawnReason.TRIGGERED);
			if (mob == null) continue;
			mob.snapTo(pos.getX() + 0.5D, pos.getY(), pos.getZ() + 0.5D,
					random.nextFloat() * 360.0F, 0.0F);
			// Discarded when its box overlaps blocks at the chosen spot, before spawn finalization
			// runs.
			if (!level.noCollision(mob, mob.getBoundingBox())) {
				mob.discard();
				continue;
			}
			EventHooks.finalizeMobSpawn(mob, level, level.getCurrentDifficultyAt(pos),
					EntitySpawnReason.TRIGGERED, null);
			// Tags are written before addFreshEntity, so the mob carries them from the moment it
			// joins the level.
			markMob(mob, active);
			if (!level.addFreshEntity(mob)) {
				mob.discard();
				continue;
			}
			active.livingMobs.add(mob.getUUID());
			// Each mob contributes at least 1 health to the threshold total.
			active.totalEnemyHealth += Math.max(1.0D, mob.getMaxHealth());
			spawned++;
		}
		active.nextWaveAt = Long.MAX_VALUE;
		return spawned;
	}

	/**
	 * The default branch covers wave 3 and any higher number.
	 */
	private static EntityType<? extends Mob> enemyType(Mode mode, int wave) {
		if (mode == Mode.CRIMSON_DEFIANCE) {
			return switch (wave) {
				case 1 -> ModEntities.GUARD.get();
				case 2 -> ModEntities.GUARD_LEADER.get();
				default -> ModEntities.GRANDMASTER.get();
			};
		}
		return switch (wave) {
			case 1 -> ModEntities.ROGUE_DISCIPLE.get();
			case 2 -> ModEntities.BANDIT_LEADER.get();
			default -> ModEntities.BANDIT_GRANDMASTER.get();
		};
	}

	/**
	 * Tags the mob with this challenge's id and expiry and makes it persistent, so it does not
	 * despawn before the wave resolves.
	 */
	private static void markMob(Mob mob, ActiveReckoning active) {
		HostileSpawnOrigin.markAuthoredSynthetic(mob, "demonic_reckoning");
		CompoundTag tag = mob.getPersistentData();
		tag.putBoolean(RECKONING_TAG, true);
		tag.putString(RECKONING_ID_TAG, active.id.toString());
		tag.putLong(RECKONING_EXPIRES_TAG, active.expiresAt);
		mob.setPersistenceRequired();
		if (active.wave == 3) {
			mob.setCustomName(Component.literal(active.mode == Mode.CRIMSON_DEFIANCE
					? "Heavenly Reckoning Grandmaster" : "Marauder Grandmaster"));
			mob.setCustomNameVisible(true);
		}
	}

	/**
	 * Picks a random point on a ring 9 to 16 blocks from the anchor centre and stands it on the
	 * top non-leaf motion-blocking surface. Example: angle 0 and radius 12 give x = floor(anchorX
	 * + 12.5) with z unchanged.
	 */
	private static BlockPos findSpawnPos(ServerLevel level, BlockPos anchor, RandomSource random) {
		for (int attempt = 0; attempt < SPAWN_ATTEMPTS_PER_MOB; attempt++) {
			double angle = random.nextDouble() * Math.PI * 2.0D;
			double radius = 9.0D + random.nextDouble() * 7.0D;
			int x = Mth.floor(anchor.getX() + 0.5D + Math.cos(angle) * radius);
			int z = Mth.floor(anchor.getZ() + 0.5D + Math.sin(angle) * radius);
			BlockPos probe = new BlockPos(x, anchor.getY(), z);
			// The column's chunk must be loaded before its height is read.
			if (!level.hasChunkAt(probe)) continue;
			int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
			BlockPos pos = new BlockPos(x, y, z);
			// Rejects spots outside the border, more than 8 blocks above or below the anchor,
			// warded by a lantern, or with fluid or collision at feet or head; the floor below
			// must be sturdy on top.
			if (!level.hasChunkAt(pos) || !level.getWorldBorder().isWithinBounds(pos)
					|| Math.abs(y - anchor.getY()) > 8
					|| SpiritLanternWard.isProtected(level, pos)
					|| !level.getFluidState(pos).isEmpty()
					|| !level.getFluidState(pos.above()).isEmpty()
					|| !level.getBlockState(pos).getCollisionShape(level, pos).isEmpty()
					|| !level.getBlockState(pos.above()).getCollisionShape(level, pos.above()).isEmpty()
					|| !level.getBlockState(pos.below()).isFaceSturdy(level, pos.below(), Direction.UP)) {
				continue;
			}
			return pos;
		}
		return null;
	}

	/**
	 * Candidates are the owner, then damage dealers, then killers, with duplicates removed. Each
	 * must be present and eligible, and its progress recorded, before one save; rewards are paid
	 * only after that save succeeds.
	 */
	private static void complete(MinecraftServer server, ServerLevel level, ActiveReckoning active, long now) {
		DemonicRiteData progression = DemonicRiteData.get(server);
		Set<UUID> candidates = new LinkedHashSet<>();
		candidates.add(active.ownerId);
		candidates.addAll(active.damage.keySet());
		candidates.addAll(active.killingBlows);
		List<RewardTarget> rewards = new ArrayList<>();
		for (UUID playerId : candidates) {
			ServerPlayer player = server.getPlayerList().getPlayer(playerId);
			// The player must be online, in this same level, a valid survival target, and within
			// 80 blocks of the anchor.
			if (player == null || player.level() != level || !NightEncounterService.isValidSurvivalTarget(player)) continue;
			if (player.distanceToSqr(Vec3.atCenterOf(active.anchor)) > CONTRIBUTION_RADIUS * CONTRIBUTION_RADIUS) continue;
			MartialData martial = MartialData.get(player);
			boolean correctPath = active.mode == Mode.CRIMSON_DEFIANCE
					? martial.cultivationPath == MartialData.CultivationPath.DEMONIC
					: martial.cultivationPath == MartialData.CultivationPath.ORTHODOX;
			if (!correctPath || martial.realm < REQUIRED_REALM) continue;
			boolean qualifies = contributionQualifies(active.damage.getOrDefault(playerId, 0.0D),
					active.totalEnemyHealth, active.killingBlows.contains(playerId));
			if (!qualifies) {
				if (playerId.equals(active.ownerId)) {
					player.sendSystemMessage(Component.literal("The Reckoning closes without inheritance: you did "
							+ "not meet the 8% contribution or killing-blow requirement."));
				}
				continue;
			}
			boolean initiator = playerId.equals(active.ownerId);
			// Helpers must have their own Reckoning cooldown available to share in the reward.
			if (!initiator && progression.reserveReckoning(playerId, now, RECKONING_COOLDOWN_TICKS).isEmpty()) {
				player.sendSystemMessage(Component.literal("You helped complete the Reckoning, but your "
						+ "personal three-day reward window is still recovering."));
				continue;
			}
			// An initiator with no progress record is skipped unless in creative mode.
			if (initiator && progression.progress(playerId).isEmpty() && !player.getAbilities().instabuild) {
				continue;
			}
			boolean recorded = active.mode == Mode.CRIMSON_DEFIANCE
					? progression.completeDemonic(playerId, now)
					: progression.completeCleansing(playerId, now);
			// Only players whose completion call returned true are rewarded.
			if (recorded) rewards.add(new RewardTarget(player, initiator));
		}
		if (rewards.isEmpty()) {
			announce(level, active.anchor, Component.literal("[Reckoning Altar] The final enemy falls, "
					+ "but no eligible cultivator earns the altar's inheritance."));
			return;
		}
		if (!flushProgress(server, "reckoning completion")) {
			announce(level, active.anchor, Component.literal("[Reckoning Altar] Completion could not be saved; "
					+ "material rewards were withheld to prevent duplication."));
			return;
		}
		for (RewardTarget reward : rewards) awardCompletion(reward.player(), active.mode);
		announce(level, active.anchor, Component.literal("[Reckoning Altar] The three waves are defeated. "
				+ "Eligible contributors have received their bounded rewards."));
		level.playSound(null, active.anchor, SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, 1.25F, 0.75F);
		level.sendParticles(ParticleTypes.END_ROD, active.anchor.getX() + 0.5, active.anchor.getY() + 1.2,
				active.anchor.getZ() + 0.5, 70, 1.3, 1.1, 1.3, 0.05);
	}

	/**
	 * Grants fixed stat XP and recalculates stats if any level was gained. Crimson Defiance then
	 * adds essence up to capacity and applies deviation.
	 */
	private static void awardCompletion(ServerPlayer player, Mode mode) {
		MartialData martial = MartialData.get(player);
		int levels = 0;
		levels += martial.addXp(MartialData.Stat.BODY, 120);
		levels += martial.addXp(MartialData.Stat.QI, 120);
		levels += martial.addXp(MartialData.Stat.ENDURANCE, 120);
		levels += martial.addXp(MartialData.Stat.COMPREHENSION, 240);
		if (levels > 0) StatEffects.recalc(player);
		if (mode == Mode.CRIMSON_DEFIANCE) {
			int capacity = DemonicCultivation.essenceCapacity(martial);
			int before = martial.balefulEssence;
			// Example: capacity 100 and 70 held gives 100, so only 30 is retained.
			martial.balefulEssence = Math.min(capacity, martial.balefulEssence + COMPLETION_ESSENCE_REWARD);
			DemonicCultivation.addDeviation(player, martial, COMPLETION_DEVIATION);
			// Measured after addDeviation, so any essence change made there is reflected; clamped
			// at zero.
			int retained = Math.max(0, martial.balefulEssence - before);
			if (martial.deviationCrisisTicks > 0) {
				player.sendSystemMessage(Component.literal("Crimson Defiance complete, but the resulting deviation "
						+ "crisis scattered its essence reward. You still comprehend the Crimson Reaving Rite."));
			} else {
				player.sendSystemMessage(Component.literal("Crimson Defiance complete: +" + retained
						+ " Baleful Essence and +" + COMPLETION_DEVIATION
						+ " Qi Deviation. You comprehend the Crimson Reaving Rite."));
			}
			player.sendSystemMessage(Component.literal("Sneak-use your own Heart-Demon Shard on a complete "
					+ "Reckoning Altar. The shard is only a focus and is not consumed."));
		} else {
			player.sendSystemMessage(Component.literal("Righteous Cleansing complete: the defeated marauders "
					+ "restore Karma through their normal kill rewards, and the altar grants martial and "
					+ "comprehension insight."));
		}
		martial.regenDirty = true;
		MartialData.sync(player);
	}

	/**
	 * Mobs are discarded and nothing is refunded; the caller removes the entry from ACTIVE.
	 */
	private static void fail(ServerLevel level, ActiveReckoning active, String reason) {
		discardLoadedMobs(level, active);
		announce(level, active.anchor, Component.literal("[Reckoning Altar] " + reason
				+ " Offerings and the three-day attempt remain spent."));
	}

	/**
	 * Only entities that level.getEntity finds are discarded; any others keep their tags until
	 * onEntityTick removes them.
	 */
	private static void discardLoadedMobs(ServerLevel level, ActiveReckoning active) {
		for (UUID mobId : active.livingMobs) {
			Entity entity = level.getEntity(mobId);
			if (entity != null) entity.discard();
		}
		active.livingMobs.clear();
	}

	private static void discloseDemonicPath(ServerPlayer player, MartialData martial) {
		boolean wasEvil = martial.isEvil();
		// Karma is lowered to at most -30; values already lower are kept.
		martial.karma = Math.min(martial.karma, -30);
		martial.regenDirty = true;
		MartialData.sync(player);
		if (!wasEvil) {
			player.sendSystemMessage(Component.literal("The altar exposes your inverted meridians to the "
					+ "righteous world. Your Karma reaches the evil threshold; villagers flee, orthodox "
					+ "services close, and guards now hunt you."));
		}
	}

	/**
	 * Counts every valid survival target within 48 blocks of the anchor centre, the owner
	 * included, then clamps the count to 1..5.
	 */
	private static int nearbyPartySize(ServerLevel level, ServerPlayer owner, BlockPos anchor) {
		double radiusSqr = 48.0D * 48.0D;
		int count = 0;
		Vec3 center = Vec3.atCenterOf(anchor);
		for (ServerPlayer player : level.players()) {
			if (NightEncounterService.isValidSurvivalTarget(player)
					&& player.distanceToSqr(center) <= radiusSqr) {
				count++;
			}
		}
		return Math.max(1, Math.min(MAX_PARTY_SCALING, count));
	}

	/**
	 * Reaches only players in this level within 80 blocks of the anchor centre.
	 */
	private static void announce(ServerLevel level, BlockPos anchor, Component message) {
		Vec3 center = Vec3.atCenterOf(anchor);
		for (ServerPlayer player : level.players()) {
			if (player.distanceToSqr(center) <= CONTRIBUTION_RADIUS * CONTRIBUTION_RADIUS) {
				player.sendSystemMessage(message);
			}
		}
	}

	private static boolean hasAllMaterials(ServerPlayer player) {
		for (Requirement requirement : requirements()) {
			if (countItem(player, requirement.item()) < requirement.count()) return false;
		}
		return true;
	}

	/**
	 * Sums matching stacks over every slot of the player's inventory container.
	 */
	private static int countItem(ServerPlayer player, Item item) {
		int count = 0;
		for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
			ItemStack stack = player.getInventory().getItem(slot);
			if (stack.is(item)) count = Math.min(Integer.MAX_VALUE, count + stack.getCount());
		}
		return count;
	}

	/**
	 * Returns null, with any items already taken returned, when a requirement cannot be fully met.
	 * On success, returns the copies of what was taken, in slot order.
	 */
	private static List<RemovedStack> reserveMaterials(ServerPlayer player) {
		if (!hasAllMaterials(player)) return null;
		List<RemovedStack> removed = new ArrayList<>();
		for (Requirement requirement : requirements()) {
			int remaining = requirement.count();
			for (int slot = 0; slot < player.getInventory().getContainerSize() && remaining > 0; slot++) {
				ItemStack stack = player.getInventory().getItem(slot);
				if (!stack.is(requirement.item())) continue;
				int take = Math.min(remaining, stack.getCount());
				removed.add(new RemovedStack(stack.copyWithCount(take)));
				stack.shrink(take);
				remaining -= take;
			}
			if (remaining > 0) {
				rollbackMaterials(player, removed);
				return null;
			}
		}
		player.inventoryMenu.broadcastChanges();
		return removed;
	}

	/**
	 * Inventory overflow goes to the ender chest and any leftover is dropped at the player, so
	 * nothing is silently lost.
	 */
	private static void rollbackMaterials(ServerPlayer player, List<RemovedStack> removed) {
		for (RemovedStack fragment : removed) {
			ItemStack remainder = fragment.stack().copy();
			player.getInventory().add(remainder);
			if (!remainder.isEmpty()) remainder = player.getEnderChestInventory().addItem(remainder);
			if (!remainder.isEmpty()) player.drop(remainder, false);
		}
		player.inventoryMenu.broadcastChanges();
	}

	/**
	 * Produces "4 Empyrean Alloy Ingots, 2 Top Spirit Stones, 24 Spirit Essence".
	 */
	private static String requirementsText() {
		List<String> parts = new ArrayList<>();
		for (Requirement requirement : requirements()) {
			parts.add(requirement.count() + " " + requirement.name());
		}
		return String.join(", ", parts);
	}

	private static ActiveReckoning activeFor(Entity entity) {
		UUID id = reckoningId(entity);
		return id == null ? null : ACTIVE.get(id);
	}

	/**
	 * A missing tag reads as an empty string, which UUID.fromString rejects, so the result is
	 * null.
	 */
	private static UUID reckoningId(Entity entity) {
		if (!isReckoningMob(entity)) return null;
		String value = entity.getPersistentData().getString(RECKONING_ID_TAG).orElse("");
		try {
			return UUID.fromString(value);
		} catch (IllegalArgumentException malformed) {
			return null;
		}
	}

	public static boolean isReckoningMob(Entity entity) {
		return entity instanceof LivingEntity
				&& entity.getPersistentData().getBoolean(RECKONING_TAG).orElse(false);
	}

	/**
	 * Saves the overworld data storage and waits for it. Any runtime exception is logged and
	 * reported as false, so callers can roll back.
	 */
	private static boolean flushProgress(MinecraftServer server, String operation) {
		try {
			server.overworld().getDataStorage().saveAndJoin();
			return true;
		} catch (RuntimeException persistenceFailure) {
			LOGGER.error("Demonic rite progress could not persist during {}", operation, persistenceFailure);
			return false;
		}
	}

	/**
	 * Negative inputs are treated as 0. Example: now = Long.MAX_VALUE - 50 with a duration of 100
	 * returns Long.MAX_VALUE instead of wrapping to a negative value.
	 */
	private static long saturatingAdd(long now, long duration) {
		long safeNow = Math.max(0L, now);
		long safeDuration = Math.max(0L, duration);
		return Long.MAX_VALUE - safeNow < safeDuration ? Long.MAX_VALUE : safeNow + safeDuration;
	}

	/**
	 * Throws off the server thread, and resets the static state when a different server instance
	 * calls in.
	 */
	private static void bind(MinecraftServer server) {
		if (!server.isSameThread()) {
			throw new IllegalStateException("Demonic Reckoning accessed off the server thread");
		}
		if (ownerServer != null && ownerServer != server) clearRuntime();
		ownerServer = server;
	}
}
