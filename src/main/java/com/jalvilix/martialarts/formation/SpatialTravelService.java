/*
 * Decides whether players may travel by formation, plans non-overlapping landing spots around a
 * destination block, lets event listeners veto the plan, and then moves the whole group or none of
 * it. A typical caller uses canTravel for each player and findLandings to get one landing per
 * traveller. It may call findLandings again and compare with sameLandingPlan, then calls preflight
 * and finally teleportBatch. teleportBatch records every origin before moving anyone, moves one
 * chosen entity last, and on the first refused teleport sends the already-moved travellers back in
 * reverse order. liveOwnedVoidEndpoint and level resolve a stored void endpoint to a loaded,
 * intact formation; no state is kept between calls.
 */
package com.jalvilix.martialarts.formation;

import com.jalvilix.martialarts.core.AirStepState;
import com.jalvilix.martialarts.core.Cultivation;
import com.jalvilix.martialarts.core.DuelManager;
import com.jalvilix.martialarts.core.ImmortalTechniqueState;
import com.jalvilix.martialarts.core.LegendaryArtifactRuntime;
import com.jalvilix.martialarts.core.LockOnState;
import com.jalvilix.martialarts.core.PlayerFeedback;
import com.jalvilix.martialarts.core.TrackingTechniqueState;
import com.jalvilix.martialarts.core.UltimateState;
import com.jalvilix.martialarts.core.WingsState;
import com.jalvilix.martialarts.worldgen.smallworld.DimensionSafety;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Leashable;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityTeleportEvent;

/** Plans, validates and performs formation teleports for a group of travellers, rolling back on failure. */
public final class SpatialTravelService {
	/**
	 * Status key under which canTravel sends its blocked-travel warning.
	 */
	private static final PlayerFeedback.FeedbackKey PERSONAL_TRAVEL_FEEDBACK =
			PlayerFeedback.key("spatial_travel", "personal_blocked");

	/**
	 * Planned arrival for one entity: the feet position and the collision box reserved there
	 * during planning.
	 */
	public record Landing(LivingEntity entity, double x, double y, double z, AABB box) { }
	/**
	 * moved counts entities teleported before the batch stopped (all of them on success);
	 * rolledBack counts how many of those were returned successfully.
	 */
	public record BatchTeleportResult(boolean success, int moved, int rolledBack) { }

	/**
	 * Snapshot taken before any move so rollback can restore the level, position, facing, velocity
	 * and fall distance.
	 */
	private record Origin(LivingEntity entity, ServerLevel level, double x, double y, double z,
			float yRot, float xRot, Vec3 movement, double fallDistance) { }

	private SpatialTravelService() { }

	/**
	 * Travel is allowed only when none of these holds: dead, spectating, sleeping, riding or
	 * carried, hurt within the current hurt animation, in recent PvP, duelling, artifact-locked or
	 * movement-suppressed, or leashed in either direction.
	 */
	public static boolean canTravel(ServerPlayer player, boolean explain) {
		boolean blocked = !player.isAlive() || player.isSpectator() || player.isSleeping()
				|| player.isPassenger() || !player.getPassengers().isEmpty() || player.hurtTime > 0
				|| TrackingTechniqueState.inRecentPvpCombat(player)
				|| DuelManager.isDueling(player)
				|| LegendaryArtifactRuntime.blocksAllActions(player)
				|| LegendaryArtifactRuntime.movementSuppressed(player)
				|| hasLeashRelationship(player);
		if (blocked && explain) {
			PlayerFeedback.status(player, PERSONAL_TRAVEL_FEEDBACK, PlayerFeedback.Priority.WARNING,
					Component.translatable("message.martialarts.void_passage_personal_blocked"));
		}
		return !blocked;
	}

	/**
	 * && binds tighter than ||, so this is true if the entity is itself leashed, or if any
	 * leashable is leashed to it.
	 */
	public static boolean hasLeashRelationship(Entity entity) {
		return entity instanceof Leashable leashable && leashable.isLeashed()
				|| !Leashable.leashableLeashedTo(entity).isEmpty();
	}

	/**
	 * Returns one landing per traveller in list order, or an empty list if any traveller has no
	 * spot; there is no partial plan. Candidates stay at the centre's Y, so no vertical search is
	 * made.
	 */
	public static List<Landing> findLandings(ServerLevel level, BlockPos center,
			List<? extends LivingEntity> travelers) {
		List<BlockPos> positions = new ArrayList<>();
		// 25 candidate columns in a 5x5 square centred on the destination.
		for (int dx = -2; dx <= 2; dx++) {
			for (int dz = -2; dz <= 2; dz++) {
				positions.add(center.offset(dx, 0, dz));
			}
		}
		// Sorted by squared horizontal distance: the centre (0) first, then the four side
		// neighbours (1), then the diagonals (2), and so on. List.sort is stable, so ties keep
		// insertion order, e.g. (-1,0), (0,-1), (0,1), (1,0).
		positions.sort(Comparator.comparingInt(pos -> {
			int dx = pos.getX() - center.getX();
			int dz = pos.getZ() - center.getZ();
			return dx * dx + dz * dz;
		}));
		List<Landing> result = new ArrayList<>();
		List<AABB> reserved = new ArrayList<>();
		for (LivingEntity entity : travelers) {
			Landing found = null;
			for (BlockPos pos : positions) {
				double x = pos.getX() + 0.5;
				// Feet go 0.08 above the floor block's top rather than exactly on it.
				double y = pos.getY() + 0.08;
				double z = pos.getZ() + 0.5;
				// Players are checked with the standing-pose box, so a crouching or swimming
				// player still needs full standing room; other entities keep their current box,
				// moved to the spot.
				AABB box = entity instanceof ServerPlayer
						? entity.getDimensions(Pose.STANDING).makeBoundingBox(x, y, z)
						: entity.getBoundingBox().move(x - entity.getX(), y - entity.getY(), z - entity.getZ());
				// Earlier travellers' boxes are passed in, so two travellers never receive
				// overlapping spots.
				if (!safeLanding(level, pos, entity, box, reserved)) {
					continue;
				}
				found = new Landing(entity, x, y, z, box);
				reserved.add(box);
				break;
			}
			// One traveller without a spot abandons the whole plan.
			if (found == null) return List.of();
			result.add(found);
		}
		return List.copyOf(result);
	}

	/**
	 * Plans match only if each index holds the same entity (by UUID) at identical coordinates;
	 * boxes are not compared. Double.compare treats 0.0 and -0.0 as different.
	 */
	public static boolean sameLandingPlan(List<Landing> expected, List<Landing> actual) {
		if (expected.size() != actual.size()) return false;
		for (int i = 0; i < expected.size(); i++) {
			Landing first = expected.get(i);
			Landing second = actual.get(i);
			if (!first.entity().getUUID().equals(second.entity().getUUID())
					|| Double.compare(first.x(), second.x()) != 0
					|| Double.compare(first.y(), second.y()) != 0
					|| Double.compare(first.z(), second.z()) != 0) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Fails if the dimension route is blocked, or if for any landing a listener cancels either
	 * event or redirects the standard teleport target. The planned boxes were checked only at the
	 * original coordinates. It stops at the first failure, so events for earlier landings have
	 * already been posted.
	 */
	public static boolean preflight(ServerPlayer activator, List<Landing> landings,
			ServerLevel sourceLevel, BlockPos sourcePos, ServerLevel destinationLevel, BlockPos destinationPos) {
		if (DimensionSafety.blocksPortableRoute(sourceLevel.dimension(), destinationLevel.dimension())) return false;
		for (Landing landing : landings) {
			EntityTeleportEvent.TeleportCommand standard = new EntityTeleportEvent.TeleportCommand(
					landing.entity(), destinationLevel, landing.x(), landing.y(), landing.z());
			NeoForge.EVENT_BUS.post(standard);
			if (standard.isCanceled()
					|| Double.compare(standard.getTargetX(), landing.x()) != 0
					|| Double.compare(standard.getTargetY(), landing.y()) != 0
					|| Double.compare(standard.getTargetZ(), landing.z()) != 0) {
				return false;
			}
			VoidPassageTeleportEvent.Pre custom = new VoidPassageTeleportEvent.Pre(activator, landing.entity(),
					sourceLevel, sourcePos, destinationLevel, destinationPos,
					new Vec3(landing.x(), landing.y(), landing.z()), landings.size());
			NeoForge.EVENT_BUS.post(custom);
			if (custom.isCanceled()) return false;
		}
		return true;
	}

	/**
	 * Dismounts the traveller and stops item use; for players it also closes the open container
	 * and clears cultivation, flight, technique, lock-on and artifact states. teleportBatch calls
	 * this on every traveller after arrival.
	 */
	public static void prepareTraveler(LivingEntity traveler) {
		traveler.stopRiding();
		traveler.stopUsingItem();
		if (traveler instanceof ServerPlayer player) {
			player.closeContainer();
			Cultivation.interrupt(player, false);
			AirStepState.clear(player);
			WingsState.clear(player);
			ImmortalTechniqueState.clear(player);
			UltimateState.clear(player);
			LockOnState.clear(player, true);
			LegendaryArtifactRuntime.clear(player);
		}
	}

	public static boolean teleport(Landing landing, ServerLevel destinationLevel) {
		// The traveller is its own commitLast, so the batch's membership check always passes for a
		// non-null landing.
		return teleportBatch(List.of(landing), destinationLevel, landing.entity()).success();
	}

	/**
	 * Moves every traveller, with {@code commitLast} moved after all others.
	 * If any teleport is refused, the travellers already moved are returned
	 * to their origins in reverse order.
	 */
	public static BatchTeleportResult teleportBatch(List<Landing> landings, ServerLevel destinationLevel,
			LivingEntity commitLast) {
		// Invalid input fails before any teleport, with nothing moved or rolled back.
		if (landings == null || landings.isEmpty() || destinationLevel == null || commitLast == null) {
			return new BatchTeleportResult(false, 0, 0);
		}
		List<Origin> origins = new ArrayList<>(landings.size());
		Set<UUID> identities = new HashSet<>();
		boolean foundCommitLast = false;
		// Each entity must be in a server level and appear only once (a repeated UUID fails the
		// batch); all origins are captured here, before anything moves.
		for (Landing landing : landings) {
			if (landing == null || landing.entity() == null
					|| !(landing.entity().level() instanceof ServerLevel sourceLevel)
					|| !identities.add(landing.entity().getUUID())) {
				return new BatchTeleportResult(false, 0, 0);
			}
			LivingEntity entity = landing.entity();
			origins.add(new Origin(entity, sourceLevel, entity.getX(), entity.getY(), entity.getZ(),
					entity.getYRot(), entity.getXRot(), entity.getDeltaMovement(), entity.fallDistance));
			if (entity.getUUID().equals(commitLast.getUUID())) foundCommitLast = true;
		}
		// commitLast is matched by UUID and must be one of the travellers.
		if (!foundCommitLast) return new BatchTeleportResult(false, 0, 0);

		// Others keep their list order and commitLast is appended; e.g. landings A, B, C with
		// commitLast A move as B, C, A.
		List<Landing> moveOrder = new ArrayList<>(landings.size());
		for (Landing landing : landings) {
			if (!landing.entity().getUUID().equals(commitLast.getUUID())) moveOrder.add(landing);
		}
		for (Landing landing : landings) {
			if (landing.entity().getUUID().equals(commitLast.getUUID())) {
				moveOrder.add(landing);
				// UUIDs were proven unique above, so at most one landing matches.
				break;
			}
		}

		List<Origin> moved = new ArrayList<>(landings.size());
		for (Landing landing : moveOrder) {
			LivingEntity entity = landing.entity();
			// Cannot throw here, because the validation loop recorded an origin for every entity.
			Origin origin = originFor(origins, entity.getUUID());
			boolean accepted = entity.teleportTo(destinationLevel, landing.x(), landing.y(), landing.z(),
					Set.of(), entity.getYRot(), entity.getXRot(), false);
			// The refused entity is not in moved, so moved.size() counts only those that actually
			// left before the failure.
			if (!accepted) {
				int rolledBack = rollback(moved);
				return new BatchTeleportResult(false, moved.size(), rolledBack);
			}
			moved.add(origin);
		}
		for (Landing landing : landings) {
			// The destination is queried by UUID because a cross-dimension teleport can replace
			// the entity object; the original reference is used if none is found.
			Entity arrived = destinationLevel.getEntity(landing.entity().getUUID());
			LivingEntity traveler = arrived instanceof LivingEntity living ? living : landing.entity();
			prepareTraveler(traveler);
			// Zeroing momentum and fall distance keeps travellers from carrying velocity or fall
			// damage into the arrival; the portal cooldown follows.
			traveler.setDeltaMovement(Vec3.ZERO);
			traveler.fallDistance = 0.0;
			traveler.setPortalCooldown();
		}
		return new BatchTeleportResult(true, landings.size(), 0);
	}

	private static Origin originFor(List<Origin> origins, UUID entityId) {
		for (Origin origin : origins) {
			if (origin.entity().getUUID().equals(entityId)) return origin;
		}
		throw new IllegalStateException("Missing spatial-travel origin for " + entityId);
	}

	/**
	 * Returns travellers newest-first; velocity and fall distance are restored only for entities
	 * whose return teleport succeeded, and only those are counted.
	 */
	private static int rollback(List<Origin> moved) {
		int restored = 0;
		for (int index = moved.size() - 1; index >= 0; index--) {
			Origin origin = moved.get(index);
			boolean returned = origin.entity().teleportTo(origin.level(), origin.x(), origin.y(), origin.z(),
					Set.of(), origin.yRot(), origin.xRot(), false);
			if (returned) {
				origin.entity().setDeltaMovement(origin.movement());
				origin.entity().fallDistance = origin.fallDistance();
				restored++;
			}
		}
		return restored;
	}

	/**
	 * Yields the endpoint only if the id is not blank, the endpoint exists, is owned by ownerId,
	 * is undamaged and has a live link, and its dimension resolves to a level that allows void
	 * endpoints with the endpoint's chunk loaded. The VOID_PASSAGE pattern there must also be
	 * fully loaded and complete; otherwise the result is null.
	 */
	public static VoidPassageData.Endpoint liveOwnedVoidEndpoint(MinecraftServer server,
			UUID ownerId, String endpointId) {
		if (endpointId == null || endpointId.isBlank()) return null;
		VoidPassageData data = VoidPassageData.get(server);
		VoidPassageData.Endpoint endpoint = data.endpoint(endpointId);
		if (endpoint == null || !endpoint.isOwner(ownerId) || data.isDamaged(endpointId)
				|| !data.hasLiveLink(endpoint)) return null;
		ServerLevel level = level(server, endpoint.dimension());
		if (level == null || !DimensionSafety.allowsVoidEndpoint(level.dimension())
				|| !level.hasChunkAt(endpoint.pos())) return null;
		FormationType.PatternCheck check = FormationType.VOID_PASSAGE.check(level, endpoint.pos());
		return check.fullyLoaded() && check.complete() ? endpoint : null;
	}

	/**
	 * A malformed dimension string is caught and gives null; a well-formed but unknown dimension
	 * also gives null via getLevel.
	 */
	public static ServerLevel level(MinecraftServer server, String dimension) {
		try {
			Identifier id = Identifier.parse(dimension);
			return server.getLevel(ResourceKey.create(Registries.DIMENSION, id));
		} catch (RuntimeException malformed) {
			return null;
		}
	}

	/**
	 * The box's max corner is pulled in by 1e-6 so a face lying exactly on a block boundary does
	 * not pull in the next block; e.g. maxX 11.0 maps to block 10, not 11.
	 */
	private static boolean safeLanding(ServerLevel level, BlockPos pos, LivingEntity entity,
			AABB box, List<AABB> reserved) {
		BlockPos min = BlockPos.containing(box.minX, box.minY, box.minZ);
		BlockPos max = BlockPos.containing(box.maxX - 1.0e-6, box.maxY - 1.0e-6, box.maxZ - 1.0e-6);
		// Both corners must be inside the build height and the world border, and the covered
		// chunks must be loaded.
		if (level.isOutsideBuildHeight(min) || level.isOutsideBuildHeight(max)
				|| !level.getWorldBorder().isWithinBounds(min) || !level.getWorldBorder().isWithinBounds(max)
				|| !boxChunksLoaded(level, min, max)) return false;
		// The block under the landing column must offer a sturdy top face and must not be magma or
		// fire.
		BlockState support = level.getBlockState(pos.below());
		if (!support.isFaceSturdy(level, pos.below(), Direction.UP)
				|| support.is(Blocks.MAGMA_BLOCK) || support.is(BlockTags.FIRE)) return false;
		// Every block the box touches must hold no fluid and no hazardous block.
		for (BlockPos occupied : BlockPos.betweenClosed(min, max)) {
			if (!level.getFluidState(occupied).isEmpty()
					|| unsafeArrivalBlock(level.getBlockState(occupied))) return false;
		}
		// Entity and block collision comes first, then overlap with boxes already reserved for
		// other travellers.
		if (!level.noCollision(entity, box)) return false;
		for (AABB other : reserved) if (other.intersects(box)) return false;
		return true;
	}

	private static boolean unsafeArrivalBlock(BlockState state) {
		return state.is(BlockTags.FIRE) || state.is(Blocks.NETHER_PORTAL)
				|| state.is(Blocks.END_PORTAL) || state.is(Blocks.END_GATEWAY)
				|| state.is(Blocks.CAMPFIRE) || state.is(Blocks.SOUL_CAMPFIRE)
				|| state.is(Blocks.CACTUS) || state.is(Blocks.POWDER_SNOW)
				|| state.is(Blocks.SWEET_BERRY_BUSH);
	}

	/**
	 * Chunks are full-height columns, so checking the four horizontal corners covers every chunk
	 * touched by a box narrower than a chunk.
	 */
	private static boolean boxChunksLoaded(ServerLevel level, BlockPos min, BlockPos max) {
		return level.hasChunkAt(min) && level.hasChunkAt(new BlockPos(min.getX(), min.getY(), max.getZ()))
				&& level.hasChunkAt(new BlockPos(max.getX(), min.getY(), min.getZ())) && level.hasChunkAt(max);
	}
}
