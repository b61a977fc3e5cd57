/*
 * Keeps a server-side ledger of legendary artifacts that outranks the item stacks carrying them,
 * and decides every bind, use, charge, refinement, death recovery and admin change against it.
 * Each stack holds a compact identity (artifact id, type, owner, revision) that validate compares
 * with the ledger row, so a copy with an older revision or a different owner is not canonical.
 * Rows are immutable records: every change builds a copy, stores it with data.put and then
 * rewrites or refreshes the stack. Binding, unbinding, recovery and invalidation bump the revision
 * and so leave older copies stale, while charge, cooldown and rename changes keep it. Every public
 * entry point either calls requireServerThread itself or goes through validate, which does.
 */
package com.jalvilix.martialarts.artifact;

import com.jalvilix.martialarts.core.AccessorySlot;
import com.jalvilix.martialarts.core.MartialData;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import net.minecraft.core.component.DataComponents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemContainerContents;

import org.jspecify.annotations.Nullable;

/**
 * Server-thread service facade for the authoritative legendary artifact
 * ledger.
 */
public final class LegendaryArtifactService {
  /** Game ticks of foreign refinement required to erase a binding. */
  public static final int REFINEMENT_TICKS = 72_000;

  /**
   * Overworld ticks after the last activity of a refinement session before
   * another refiner may take over.
   */
  public static final int REFINEMENT_SESSION_TIMEOUT_TICKS = 20 * 60 * 10;

  /** Activation channels owned by a validated artifact record. */
  public enum AbilitySlot { PRIMARY, SECONDARY }

  /**
   * Failure reasons shared by every result record. NONE marks success, and ClaimResult also
   * accepts NOT_OWNER. When several defects apply at once, the order of the tests in
   * structuralFailure decides which one is reported.
   */
  public enum Failure {
    NONE,
    BLANK,
    MALFORMED_IDENTITY,
    WRONG_ITEM,
    UNKNOWN_TYPE,
    UNKNOWN_ARTIFACT,
    TYPE_MISMATCH,
    STALE_REVISION,
    OWNER_MISMATCH,
    UNBOUND,
    NOT_OWNER,
    OWNER_ALREADY_HAS_TYPE,
    OWNER_TYPE_CONFLICT,
    CORRUPT_STATE,
    REALM_TOO_LOW,
    ABILITY_UNAVAILABLE,
    RECOVERY_PENDING,
    INVALIDATED,
    NOT_ATTUNED,
    COOLDOWN,
    INSUFFICIENT_CHARGE,
    ITEM_UNAVAILABLE,
    NOT_MEDITATING,
    REFINEMENT_LOCKED,
    NOT_FOREIGN,
    NOT_FOUND,
    TRANSACTION_REJECTED
  }

  /** Canonical validation result.  {@code record} is present only when the
   *  stack's compact identity names a known ledger entry. */
  public record ValidationResult(Failure failure,
      Optional<LegendaryArtifactData.ArtifactRecord> record,
      Optional<LegendaryArtifactIdentity> identity) {
    /**
     * Both conditions are needed because validate keeps the record for structural failures such as
     * STALE_REVISION, so a present record alone does not mean the stack matches the ledger.
     */
    public boolean canonical() { return failure == Failure.NONE && record.isPresent(); }
    /**
     * Adds the ownership test on top of canonical(); an unbound row never passes, because validate
     * already reports UNBOUND for it.
     */
    public boolean isCanonicalFor(UUID carrier) {
      return canonical() && record.get().isOwner(carrier);
    }
  }

  /** Result of binding a blank stack or tolerating a foreign stack. */
  public record ClaimResult(Failure failure, Optional<UUID> owner,
      Optional<LegendaryArtifactData.ArtifactRecord> record, boolean newlyBound) {
    /**
     * NOT_OWNER counts as accepted: a foreign carrier may hold a bound stack, and the result then
     * reports the canonical owner without any transfer.
     */
    public boolean accepted() { return failure == Failure.NONE || failure == Failure.NOT_OWNER; }
  }

  public record MintResult(Failure failure, ItemStack stack,
      Optional<LegendaryArtifactData.ArtifactRecord> record) {
    /**
     * Requires a non-empty stack as well, since every failure path returns ItemStack.EMPTY.
     */
    public boolean success() { return failure == Failure.NONE && !stack.isEmpty(); }
  }

  /**
   * When failure is NONE, delivered and recoveryPending are always opposite; on every failure both
   * are false.
   */
  public record GrantResult(Failure failure, UUID artifactId, boolean delivered, boolean recoveryPending) {
    public boolean success() { return failure == Failure.NONE; }
  }

  /**
   * replacedArtifact holds the combat attunement this call displaced. It is empty when none
   * existed, when the same artifact was attuned again, and for types that do not occupy combat
   * attunement.
   */
  public record AttunementResult(Failure failure, UUID artifactId, Optional<UUID> replacedArtifact) {
    public boolean success() { return failure == Failure.NONE; }
  }

  /** Mutation/denial result for any validated ability channel. */
  public record ActivationResult(Failure failure, UUID artifactId, double consumedCharge,
      long readyAtMillis, Optional<LegendaryArtifactData.ArtifactRecord> record) {
    public boolean success() { return failure == Failure.NONE; }
    /**
     * Clamped at zero, so a past deadline, or the 0 that activationFailure uses when there is no
     * record, gives 0. Example: readyAt 5,000 and now 3,500 give 1,500.
     */
    public long remainingMillis(long now) { return Math.max(0L, readyAtMillis - now); }
  }

  /**
   * On every failure previousCharge and charge are equal; chargeFailure uses 0 for both when no
   * row exists.
   */
  public record ChargeResult(Failure failure, double previousCharge, double charge,
      Optional<LegendaryArtifactData.ArtifactRecord> record) {
    public boolean success() { return failure == Failure.NONE; }
  }

  /**
   * PROGRESS and COMPLETE come with failure NONE, LOCKED with REFINEMENT_LOCKED, and REJECTED with
   * the reason for the refusal.
   */
  public enum RefinementState { INACTIVE, PROGRESS, LOCKED, COMPLETE, REJECTED }

  public record RefinementResult(RefinementState state, Failure failure,
      int progressTicks, int requiredTicks, @Nullable UUID sessionOwner) {
    public boolean complete() { return state == RefinementState.COMPLETE; }
  }

  /**
   * trueOwner and artifactId are null exactly when the disposition is KEEP_DROP, as built by
   * recoveryKeep.
   */
  public record RecoveryResult(CanonicalSoulboundArtifact.RecoveryDisposition disposition,
      Failure failure, @Nullable UUID trueOwner, @Nullable UUID artifactId) {}

  /** A canonical copy located by item identity, not by inventory slot. */
  public record CarriedArtifact(ItemStack stack, LegendaryArtifactData.ArtifactRecord record) {}

  public record AdminResult(Failure failure, Optional<LegendaryArtifactData.ArtifactRecord> record) {
    public boolean success() { return failure == Failure.NONE; }
  }

  public enum AuditSeverity { INFO, WARNING, ERROR }

  public record AuditIssue(AuditSeverity severity, @Nullable UUID artifactId,
      String code, String detail) {}

  /** A side-effect-free consistency report. */
  public record AuditReport(int artifactCount, int boundCount, int recoveryPendingCount,
      int invalidatedCount, List<AuditIssue> issues) {
    /**
     * Every issue that audit adds has severity ERROR, so a report from audit is healthy exactly
     * when its issue list is empty.
     */
    public boolean healthy() {
      return issues.stream().noneMatch(issue -> issue.severity() == AuditSeverity.ERROR);
    }
  }

  private LegendaryArtifactService() {}

  /**
   * Creates a blank unbound item and its empty-owner ledger row.
   */
  public static MintResult mintUnbound(MinecraftServer server, LegendaryArtifactType type) {
    // Throws IllegalStateException from any other thread, before any ledger or stack work.
    requireServerThread(server);
    // An empty Optional from createStack is reported as ITEM_UNAVAILABLE before any id is drawn or
    // any row is stored.
    var created = type.createStack();
    if (created.isEmpty()) {
      return new MintResult(Failure.ITEM_UNAVAILABLE, ItemStack.EMPTY, Optional.empty());
    }
    var data = LegendaryArtifactData.get(server);
    // freshId retries random UUIDs until the ledger has no row for one, so a new row cannot
    // overwrite an existing artifact.
    UUID id = freshId(data);
    long now = System.currentTimeMillis();
    // New rows start at revision 1, the lowest value nextRevision accepts, with both cooldown
    // deadlines at 0 (ready now), zero charge and the owner name "Unbound".
    var record = new LegendaryArtifactData.ArtifactRecord(id, type.id(), Optional.empty(),
        "Unbound", 1L,
        LegendaryArtifactData.Lifecycle.PORTABLE, 0L, 0L, 0.0D, now);
    data.put(record);
    // Written with attuned false, since an unbound row has no owner whose attunement could name
    // it.
    LegendaryArtifactIdentity.write(created.get(), record, false);
    return new MintResult(Failure.NONE, created.get(), Optional.of(record));
  }

  /**
   * Mints an owned artifact and delivers it to the inventory or ender chest.
   * Failed delivery leaves the ledger row recovery pending.
   */
  public static GrantResult grant(ServerPlayer owner, LegendaryArtifactType type) {
    MinecraftServer server = owner.level().getServer();
    requireServerThread(server);
    var data = LegendaryArtifactData.get(server);
    // A refusal from canOwn is reported as OWNER_ALREADY_HAS_TYPE, together with the id that
    // ownedArtifact finds for this owner and type.
    if (!data.canOwn(owner.getUUID(), type.id(), null)) {
      UUID existing = data.ownedArtifact(owner.getUUID(), type.id()).orElse(new UUID(0L, 0L));
      return new GrantResult(Failure.OWNER_ALREADY_HAS_TYPE, existing, false, false);
    }
    var created = type.createStack();
    if (created.isEmpty()) return new GrantResult(Failure.ITEM_UNAVAILABLE, new UUID(0L, 0L), false, false);
    UUID id = freshId(data);
    long now = System.currentTimeMillis();
    var record = new LegendaryArtifactData.ArtifactRecord(id, type.id(), Optional.of(owner.getUUID()),
        owner.getGameProfile().name(), 1L,
        LegendaryArtifactData.Lifecycle.PORTABLE, 0L, 0L, 0.0D, now);
    // The identity goes onto the stack and the row into the ledger before delivery is tried, so an
    // undelivered stack still leaves a row behind.
    LegendaryArtifactIdentity.write(created.get(), record, false);
    data.put(record);

    // insert places a copy, so created.get() itself is never handed to the player.
    boolean delivered = insert(owner, created.get());
    // On failed delivery the row is stored again as RECOVERY_PENDING at the same revision;
    // restorePending later builds a stack from it, and that stack matches because the revision was
    // not bumped.
    if (!delivered) {
      var pending = copy(record, record.ownerId(), record.ownerName(), record.revision(),
          LegendaryArtifactData.Lifecycle.RECOVERY_PENDING, record.primaryReadyAtMillis(),
          record.secondaryReadyAtMillis(), record.storedCharge(), now);
      data.put(pending);
    }
    return new GrantResult(Failure.NONE, id, delivered, !delivered);
  }

  /**
   * Binds a blank or unbound stack to the carrier.  For a bound stack it
   * returns the canonical owner without transferring ownership.
   */
  public static ClaimResult claimOrGetOwner(ServerPlayer carrier, ItemStack stack,
      LegendaryArtifactType expected) {
    MinecraftServer server = carrier.level().getServer();
    requireServerThread(server);
    // Artifact types are compared by reference; a stack of another legendary item fails with
    // WRONG_ITEM before the ledger is read.
    if (!(stack.getItem() instanceof LegendaryArtifactItem item) || item.artifactType() != expected) {
      return claimFailure(Failure.WRONG_ITEM);
    }
    var data = LegendaryArtifactData.get(server);
    var read = LegendaryArtifactIdentity.read(stack);
    // A stack without any identity is blank: it gets a fresh ledger row owned by the carrier and
    // the result is marked newlyBound.
    if (!read.present()) {
      if (!data.canOwn(carrier.getUUID(), expected.id(), null)) {
        return claimFailure(Failure.OWNER_ALREADY_HAS_TYPE);
      }
      UUID id = freshId(data);
      long now = System.currentTimeMillis();
      var record = new LegendaryArtifactData.ArtifactRecord(id, expected.id(),
          Optional.of(carrier.getUUID()), carrier.getGameProfile().name(),
          1L, LegendaryArtifactData.Lifecycle.PORTABLE,
          0L, 0L, 0.0D, now);
      data.put(record);
      LegendaryArtifactIdentity.write(stack, record, data.isAttuned(carrier.getUUID(), id));
      return new ClaimResult(Failure.NONE, record.ownerId(), Optional.of(record), true);
    }
    // An identity that is present but unreadable gives MALFORMED_IDENTITY, distinct from BLANK, so
    // a damaged stack is refused here rather than bound as a new artifact.
    if (read.identity().isEmpty()) return claimFailure(Failure.MALFORMED_IDENTITY);
    var identity = read.identity().get();
    if (!identity.typeId().equals(expected.id())) return claimFailure(Failure.TYPE_MISMATCH);
    var record = data.artifact(identity.artifactId());
    if (record == null) return claimFailure(Failure.UNKNOWN_ARTIFACT);
    // requireBoundOwner is false: unlike in validate, an unbound row passes here so it can be
    // bound below, while every other structural defect refuses and reports the row's current
    // owner.
    Failure structural = structuralFailure(data, item, identity, record, false);
    if (structural != Failure.NONE) return new ClaimResult(structural, record.ownerId(), Optional.of(record), false);

    // Unbound row: binding bumps the revision, so the stack is rewritten with the new identity and
    // any refinement session left on the row is dropped.
    if (record.ownerId().isEmpty()) {
      if (!data.canOwn(carrier.getUUID(), record.typeId(), record.artifactId())) {
        return new ClaimResult(Failure.OWNER_ALREADY_HAS_TYPE, Optional.empty(), Optional.of(record), false);
      }
      long now = System.currentTimeMillis();
      var bound = copy(record, Optional.of(carrier.getUUID()), carrier.getGameProfile().name(),
          nextRevision(record.revision()), LegendaryArtifactData.Lifecycle.PORTABLE,
          record.primaryReadyAtMillis(), record.secondaryReadyAtMillis(), record.storedCharge(), now);
      data.put(bound);
      data.removeRefinement(bound.artifactId());
      LegendaryArtifactIdentity.write(stack, bound, data.isAttuned(carrier.getUUID(), bound.artifactId()));
      return new ClaimResult(Failure.NONE, bound.ownerId(), Optional.of(bound), true);
    }

    // The owner's profile name differs from the stored one: the name is updated without a revision
    // bump, so other copies stay canonical, and this stack is rewritten with the new name.
    if (record.isOwner(carrier.getUUID()) && !record.ownerName().equals(carrier.getGameProfile().name())) {
      record = copy(record, record.ownerId(), carrier.getGameProfile().name(), record.revision(),
          record.lifecycle(), record.primaryReadyAtMillis(), record.secondaryReadyAtMillis(),
          record.storedCharge(), System.currentTimeMillis());
      data.put(record);
      LegendaryArtifactIdentity.write(stack, record, data.isAttuned(carrier.getUUID(), record.artifactId()));
    } else {
      // A foreign carrier never renames the record; only the stack's display
      // state is refreshed from the ledger.
      refreshStackMirror(server, stack);
    }
    // Bound to someone else: NOT_OWNER together with the true owner id, which ClaimResult.accepted
    // still treats as acceptance.
    Failure owner = record.isOwner(carrier.getUUID()) ? Failure.NONE : Failure.NOT_OWNER;
    return new ClaimResult(owner, record.ownerId(), Optional.of(record), false);
  }

  /**
   * Checks a stack's identity against the ledger without changing either.
   */
  public static ValidationResult validate(MinecraftServer server, ItemStack stack) {
    requireServerThread(server);
    // Checks run from cheapest to the ledger lookup: item class, identity presence, identity
    // parse, row existence, then structuralFailure with a bound owner required.
    if (!(stack.getItem() instanceof LegendaryArtifactItem item)) {
      return validationFailure(Failure.WRONG_ITEM);
    }
    var read = LegendaryArtifactIdentity.read(stack);
    if (!read.present()) return validationFailure(Failure.BLANK);
    if (read.identity().isEmpty()) return validationFailure(Failure.MALFORMED_IDENTITY);
    var identity = read.identity().get();
    var data = LegendaryArtifactData.get(server);
    var record = data.artifact(identity.artifactId());
    // UNKNOWN_ARTIFACT keeps the parsed identity, so callers can still report the id the stack
    // claims through identityId.
    if (record == null) {
      return new ValidationResult(Failure.UNKNOWN_ARTIFACT, Optional.empty(), Optional.of(identity));
    }
    Failure failure = structuralFailure(data, item, identity, record, true);
    // The record is returned even when failure is not NONE; attune and tryActivate use this to
    // tell NOT_OWNER from other failures, and refreshStackMirror works from it on any failure that
    // still found a row.
    return new ValidationResult(failure, Optional.of(record), Optional.of(identity));
  }

  /**
   * Finds a validated artifact owned and carried by {@code player}.  The
   * inventory and accessory slot are checked directly, and one level of a
   * container stored in the accessory item is covered.
   */
  public static Optional<CarriedArtifact> findCanonicalCarried(ServerPlayer player,
      LegendaryArtifactType expected) {
    requireServerThread(player.level().getServer());
    // Order only decides which copy is returned when more than one validates: inventory slots
    // first, then the accessory itself, then the items inside it. The ender chest is not searched
    // here, unlike in containsCurrent.
    for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
      Optional<CarriedArtifact> found = matchingCarried(player, expected,
          player.getInventory().getItem(slot));
      if (found.isPresent()) return found;
    }
    ItemStack accessory = AccessorySlot.get(player);
    Optional<CarriedArtifact> direct = matchingCarried(player, expected, accessory);
    if (direct.isPresent()) return direct;
    // Only one nesting level is covered; an accessory without the CONTAINER component yields EMPTY
    // and the loop below runs zero times.
    ItemContainerContents contents = accessory.getOrDefault(DataComponents.CONTAINER,
        ItemContainerContents.EMPTY);
    for (int slot = 0; slot < contents.getSlots(); slot++) {
      Optional<CarriedArtifact> found = matchingCarried(player, expected,
          contents.getStackInSlot(slot));
      if (found.isPresent()) return found;
    }
    return Optional.empty();
  }

  public static Optional<UUID> attunedArtifact(MinecraftServer server, UUID owner) {
    requireServerThread(server);
    // Returns the ledger's attunement entry for the owner without checking whether that artifact
    // is still canonical.
    return LegendaryArtifactData.get(server).attuned(owner);
  }

  public static AttunementResult attune(ServerPlayer owner, ItemStack stack) {
    var server = owner.level().getServer();
    var validation = validate(server, stack);
    if (!validation.isCanonicalFor(owner.getUUID())) {
      // A canonical stack owned by someone else becomes NOT_OWNER; any other validation failure is
      // passed through unchanged.
      Failure failure = validation.canonical() ? Failure.NOT_OWNER : validation.failure();
      return new AttunementResult(failure, identityId(validation), Optional.empty());
    }
    var record = validation.record().get();
    var type = LegendaryArtifactType.byId(record.typeId()).orElse(null);
    if (type == null) return new AttunementResult(Failure.UNKNOWN_TYPE, record.artifactId(), Optional.empty());

    MartialData martial = MartialData.get(owner);
    // The owner's realm from MartialData must reach the type's requiredRealm before any attunement
    // change.
    if (martial.realm < type.requiredRealm()) {
      return new AttunementResult(Failure.REALM_TOO_LOW, record.artifactId(), Optional.empty());
    }
    var data = LegendaryArtifactData.get(server);
    // Types that do not occupy combat attunement succeed without touching the attunement map; only
    // the stack's display is refreshed.
    if (!type.occupiesCombatAttunement()) {
      refreshStackMirror(server, stack);
      return new AttunementResult(Failure.NONE, record.artifactId(), Optional.empty());
    }

    // Read before overwriting so the displaced artifact can be reported; audit reads attunements()
    // keyed by owner, so each owner holds one entry that setAttuned replaces.
    Optional<UUID> replaced = data.attuned(owner.getUUID());
    data.setAttuned(owner.getUUID(), record.artifactId());
    LegendaryArtifactIdentity.refreshView(stack, record, true);
    // Filtering out the same id keeps attuning the current artifact again from reporting a
    // replacement.
    return new AttunementResult(Failure.NONE, record.artifactId(),
        replaced.filter(id -> !id.equals(record.artifactId())));
  }

  public static void clearAttunement(ServerPlayer owner) {
    requireServerThread(owner.level().getServer());
    // Passes null as the artifact argument, where unbind, invalidate and refinement completion
    // name the artifact whose bond they clear.
    LegendaryArtifactData.get(owner.level().getServer()).clearAttuned(owner.getUUID(), null);
  }

  /**
   * Re-validates a stack, applies the cooldown to the requested slot, and
   * consumes the charge before returning success.  Negative cooldowns are
   * treated as zero.
   */
  public static ActivationResult tryActivate(ServerPlayer actor, ItemStack stack, AbilitySlot slot,
      long cooldownMillis, double chargeCost, boolean consumeAllCharge) {
    var server = actor.level().getServer();
    var validation = validate(server, stack);
    UUID attemptedId = identityId(validation);
    if (!validation.isCanonicalFor(actor.getUUID())) {
      // Same mapping as in attune: a canonical stack of another owner becomes NOT_OWNER, any other
      // failure passes through with the id the stack claims.
      Failure failure = validation.canonical() ? Failure.NOT_OWNER : validation.failure();
      return activationFailure(failure, attemptedId, validation.record());
    }
    var record = validation.record().get();
    var type = LegendaryArtifactType.byId(record.typeId()).orElse(null);
    if (type == null) return activationFailure(Failure.UNKNOWN_TYPE, record.artifactId(), validation.record());
    if (!type.supports(slot)) {
      return activationFailure(Failure.ABILITY_UNAVAILABLE, record.artifactId(), validation.record());
    }
    if (MartialData.get(actor).realm < type.requiredRealm()) {
      return activationFailure(Failure.REALM_TOO_LOW, record.artifactId(), validation.record());
    }

    var data = LegendaryArtifactData.get(server);
    // Combat-attuning types also require this exact artifact to be the actor's attuned one; other
    // types skip this check.
    if (type.occupiesCombatAttunement() && !data.isAttuned(actor.getUUID(), record.artifactId())) {
      return activationFailure(Failure.NOT_ATTUNED, record.artifactId(), validation.record());
    }

    long now = System.currentTimeMillis();
    // Each slot has its own deadline in wall-clock milliseconds from System.currentTimeMillis, so
    // a cooldown runs out by real time, independent of game ticks.
    long currentReady = slot == AbilitySlot.PRIMARY
        ? record.primaryReadyAtMillis() : record.secondaryReadyAtMillis();
    if (currentReady > now) {
      // No charge is consumed while the slot is cooling down.
      return new ActivationResult(Failure.COOLDOWN, record.artifactId(), 0.0D, currentReady, Optional.of(record));
    }

    // NaN, infinities and negative costs are refused before any charge is taken, so a caller's bad
    // cost can never raise the stored charge or make it NaN.
    if (!Double.isFinite(chargeCost) || chargeCost < 0.0D) {
      return activationFailure(Failure.INSUFFICIENT_CHARGE, record.artifactId(), validation.record());
    }
    // consumeAllCharge drains the whole stored charge, while the sufficiency test below still uses
    // chargeCost. Example: stored 8, cost 3 and consumeAllCharge give consumed 8 and remaining 0.
    double consumed = consumeAllCharge ? record.storedCharge() : chargeCost;
    // The 1e-7 tolerance absorbs floating-point drift: stored 4.99999995 with cost 5.0 passes, and
    // the max below turns remaining -0.00000005 into 0.
    if (record.storedCharge() + 1.0e-7D < chargeCost) {
      return activationFailure(Failure.INSUFFICIENT_CHARGE, record.artifactId(), validation.record());
    }
    double remaining = Math.max(0.0D, record.storedCharge() - consumed);
    // safeDeadline treats a negative cooldown as zero and saturates at Long.MAX_VALUE instead of
    // overflowing.
    long newReady = safeDeadline(now, cooldownMillis);
    // The revision is unchanged, so the stack's identity stays valid and only its view is
    // refreshed; the other slot keeps its own deadline.
    var updated = copy(record, record.ownerId(), record.ownerName(), record.revision(),
        record.lifecycle(),
        slot == AbilitySlot.PRIMARY ? newReady : record.primaryReadyAtMillis(),
        slot == AbilitySlot.SECONDARY ? newReady : record.secondaryReadyAtMillis(),
        remaining, now);
    data.put(updated);
    LegendaryArtifactIdentity.refreshView(stack, updated, data.isAttuned(actor.getUUID(), updated.artifactId()));
    return new ActivationResult(Failure.NONE, updated.artifactId(), consumed, newReady, Optional.of(updated));
  }

  /**
   * Validates the stack and cooldowns, then runs the mutation.  Only when it
   * succeeds are the primary and, when {@code secondaryCooldownMillis >= 0},
   * the secondary cooldowns set and the artifact attuned.  The mutation is
   * never invoked if a validation or cooldown gate fails.
   */
  public static ActivationResult activateAndAttuneTransactional(
      ServerPlayer actor, ItemStack stack, long primaryCooldownMillis,
      long secondaryCooldownMillis, BooleanSupplier compensatedMutation) {
    var server = actor.level().getServer();
    var validation = validate(server, stack);
    UUID attemptedId = identityId(validation);
    if (!validation.isCanonicalFor(actor.getUUID())) {
      Failure failure = validation.canonical() ? Failure.NOT_OWNER : validation.failure();
      return activationFailure(failure, attemptedId, validation.record());
    }
    var record = validation.record().get();
    var type = LegendaryArtifactType.byId(record.typeId()).orElse(null);
    if (type == null) return activationFailure(Failure.UNKNOWN_TYPE, record.artifactId(), validation.record());
    // A secondaryCooldownMillis of zero or more means both channels are set, so both must be
    // supported; a negative value leaves the secondary channel untouched.
    if (!type.supports(AbilitySlot.PRIMARY)
        || (secondaryCooldownMillis >= 0L && !type.supports(AbilitySlot.SECONDARY))) {
      return activationFailure(Failure.ABILITY_UNAVAILABLE, record.artifactId(), validation.record());
    }
    if (MartialData.get(actor).realm < type.requiredRealm()) {
      return activationFailure(Failure.REALM_TOO_LOW, record.artifactId(), validation.record());
    }

    long now = System.currentTimeMillis();
    // Gates on the later deadline among the channels in play. Example: primary ready 1,000,
    // secondary 5,000, now 3,000: with a secondary cooldown requested, ready is 5,000 and COOLDOWN
    // is returned; with a negative one only the primary counts and the call passes.
    long ready = Math.max(record.primaryReadyAtMillis(),
        secondaryCooldownMillis >= 0L ? record.secondaryReadyAtMillis() : 0L);
    if (ready > now) return new ActivationResult(Failure.COOLDOWN, record.artifactId(), 0.0D, ready, Optional.of(record));
    // The mutation runs only after every gate passes; a null supplier or a false result gives
    // TRANSACTION_REJECTED and nothing is written. No attunement check comes first, since success
    // is what attunes the artifact.
    if (compensatedMutation == null || !compensatedMutation.getAsBoolean()) {
      return activationFailure(Failure.TRANSACTION_REJECTED, record.artifactId(), validation.record());
    }

    // Both deadlines start from the same now; no charge is consumed on this path.
    long primary = safeDeadline(now, primaryCooldownMillis);
    long secondary = secondaryCooldownMillis >= 0L
        ? safeDeadline(now, secondaryCooldownMillis) : record.secondaryReadyAtMillis();
    var updated = copy(record, record.ownerId(), record.ownerName(), record.revision(),
        record.lifecycle(), primary, secondary, record.storedCharge(), now);
    var data = LegendaryArtifactData.get(server);
    data.put(updated);
    // Attunement is set only after the mutation succeeded and the new deadlines were stored, and
    // it replaces any other combat artifact of the actor.
    if (type.occupiesCombatAttunement()) data.setAttuned(actor.getUUID(), updated.artifactId());
    // Types outside combat attunement are always shown as attuned here.
    LegendaryArtifactIdentity.refreshView(stack, updated,
        !type.occupiesCombatAttunement() || data.isAttuned(actor.getUUID(), updated.artifactId()));
    // readyAtMillis reports the later of the two deadlines that now apply.
    return new ActivationResult(Failure.NONE, updated.artifactId(), 0.0D,
        Math.max(primary, secondary), Optional.of(updated));
  }

  /** Increases charge using a caller-provided dynamic cap and never exceeds the type cap. */
  public static ChargeResult addCharge(MinecraftServer server, UUID artifactId, long expectedRevision,
      double amount, double dynamicCap) {
    requireServerThread(server);
    var data = LegendaryArtifactData.get(server);
    var record = data.artifact(artifactId);
    if (record == null) return chargeFailure(Failure.NOT_FOUND);
    // expectedRevision guards against a caller acting on an outdated read: a mismatch gives
    // STALE_REVISION with the current charge and no change. Charge changes never bump the
    // revision, so only binding, recovery and similar changes make it stale.
    if (record.revision() != expectedRevision) {
      return new ChargeResult(Failure.STALE_REVISION, record.storedCharge(), record.storedCharge(), Optional.of(record));
    }
    // A row that is not usable reports INVALIDATED for that lifecycle and RECOVERY_PENDING for any
    // other.
    if (!record.usable()) {
      return new ChargeResult(record.lifecycle() == LegendaryArtifactData.Lifecycle.INVALIDATED
          ? Failure.INVALIDATED : Failure.RECOVERY_PENDING, record.storedCharge(), record.storedCharge(), Optional.of(record));
    }
    var type = LegendaryArtifactType.byId(record.typeId()).orElse(null);
    if (type == null) return new ChargeResult(Failure.UNKNOWN_TYPE, record.storedCharge(), record.storedCharge(), Optional.of(record));
    // The same corruption test as in structuralFailure, apart from the revision, so charge is
    // never added on top of a bad stored value.
    if (!Double.isFinite(record.storedCharge()) || record.storedCharge() < 0.0D
        || record.storedCharge() > type.hardChargeCap()
        || record.primaryReadyAtMillis() < 0L || record.secondaryReadyAtMillis() < 0L) {
      return new ChargeResult(Failure.CORRUPT_STATE, record.storedCharge(), record.storedCharge(), Optional.of(record));
    }
    // amount must be finite and positive; dynamicCap must be finite but may be 0, which caps the
    // result at 0.
    if (!Double.isFinite(amount) || amount <= 0.0D || !Double.isFinite(dynamicCap) || dynamicCap < 0.0D) {
      return new ChargeResult(Failure.INSUFFICIENT_CHARGE, record.storedCharge(), record.storedCharge(), Optional.of(record));
    }
    // Example: hard cap 100, dynamic cap 60, stored 50, amount 20 give a cap of 60 and next 60.
    // Stored 70 with dynamic cap 60 and amount 5 also gives 60, so a dynamic cap below the stored
    // charge lowers it.
    double effectiveCap = Math.max(0.0D, Math.min(type.hardChargeCap(), dynamicCap));
    double next = Math.min(effectiveCap, record.storedCharge() + amount);
    // The revision is kept so existing stacks stay canonical; the stack view is not rewritten
    // here.
    var updated = copy(record, record.ownerId(), record.ownerName(), record.revision(),
        record.lifecycle(), record.primaryReadyAtMillis(), record.secondaryReadyAtMillis(),
        next, System.currentTimeMillis());
    data.put(updated);
    return new ChargeResult(Failure.NONE, record.storedCharge(), next, Optional.of(updated));
  }

  public static ChargeResult setCharge(MinecraftServer server, UUID artifactId, long expectedRevision,
      double requestedCharge) {
    requireServerThread(server);
    var data = LegendaryArtifactData.get(server);
    var record = data.artifact(artifactId);
    if (record == null) return chargeFailure(Failure.NOT_FOUND);
    if (record.revision() != expectedRevision) {
      return new ChargeResult(Failure.STALE_REVISION, record.storedCharge(), record.storedCharge(), Optional.of(record));
    }
    if (!record.usable()) {
      return new ChargeResult(record.lifecycle() == LegendaryArtifactData.Lifecycle.INVALIDATED
          ? Failure.INVALIDATED : Failure.RECOVERY_PENDING, record.storedCharge(), record.storedCharge(), Optional.of(record));
    }
    var type = LegendaryArtifactType.byId(record.typeId()).orElse(null);
    if (type == null) return new ChargeResult(Failure.UNKNOWN_TYPE, record.storedCharge(), record.storedCharge(), Optional.of(record));
    // A requested value that is not finite, below 0 or above the hard cap is refused as
    // CORRUPT_STATE rather than clamped; any other value is stored exactly.
    if (!Double.isFinite(requestedCharge) || requestedCharge < 0.0D || requestedCharge > type.hardChargeCap()) {
      return new ChargeResult(Failure.CORRUPT_STATE, record.storedCharge(), record.storedCharge(), Optional.of(record));
    }
    var updated = copy(record, record.ownerId(), record.ownerName(), record.revision(), record.lifecycle(),
        record.primaryReadyAtMillis(), record.secondaryReadyAtMillis(), requestedCharge, System.currentTimeMillis());
    data.put(updated);
    return new ChargeResult(Failure.NONE, record.storedCharge(), requestedCharge, Optional.of(updated));
  }

  /**
   * Publishes canonical mutable display state onto a stack without changing the
   * compact binding.
   */
  public static void refreshStackMirror(MinecraftServer server, ItemStack stack) {
    requireServerThread(server);
    var validation = validate(server, stack);
    // Proceeds whenever validation found a row, even on a failure such as STALE_REVISION; only the
    // view is rewritten, so a stale stack stays non-canonical.
    if (validation.record().isEmpty() || validation.identity().isEmpty()) return;
    var record = validation.record().get();
    // The attuned display follows the ledger owner, not whoever happens to hold the stack.
    boolean attuned = record.ownerId().isPresent()
        && LegendaryArtifactData.get(server).isAttuned(record.ownerId().get(), record.artifactId());
    LegendaryArtifactIdentity.refreshView(stack, record, attuned);
  }

  /**
   * Adds one tick of refinement progress for a meditating foreign refiner
   * holding the artifact in the main hand.  Another refiner's session locks
   * the artifact until it has been idle for the timeout.  On completion the
   * binding is erased and the stack rewritten as unbound.
   */
  public static RefinementResult advanceForeignRefinement(ServerPlayer refiner, ItemStack stack,
      boolean verifiedActiveMeditationForElapsedInterval) {
    var server = refiner.level().getServer();
    requireServerThread(server);
    // The caller must vouch for meditation over the elapsed interval; this is checked before
    // anything else.
    if (!verifiedActiveMeditationForElapsedInterval) {
      return refinementRejected(Failure.NOT_MEDITATING);
    }
    // Reference comparison: the exact stack object must be in the main hand, so an equal copy held
    // elsewhere fails.
    if (refiner.getMainHandItem() != stack) return refinementRejected(Failure.WRONG_ITEM);
    var validation = validate(server, stack);
    // Uses canonical() rather than isCanonicalFor, since the refiner must not be the owner;
    // unbound rows and the refiner's own artifact are refused next.
    if (!validation.canonical()) return refinementRejected(validation.failure());
    var artifact = validation.record().get();
    if (artifact.ownerId().isEmpty()) return refinementRejected(Failure.UNBOUND);
    if (artifact.isOwner(refiner.getUUID())) return refinementRejected(Failure.NOT_FOREIGN);

    var data = LegendaryArtifactData.get(server);
    // A refiner whom canOwn refuses for this type is turned away with OWNER_ALREADY_HAS_TYPE
    // before any session is touched.
    if (!data.canOwn(refiner.getUUID(), artifact.typeId(), artifact.artifactId())) {
      return refinementRejected(Failure.OWNER_ALREADY_HAS_TYPE);
    }

    // Game ticks of the overworld, not wall-clock time, so the session timeout counts server
    // ticks.
    long now = server.overworld().getGameTime();
    var state = data.refinement(artifact.artifactId());
    // A session recorded against an older revision is discarded, because the artifact has been
    // bound, recovered or otherwise changed since, and progress starts again.
    if (state != null && state.revision() != artifact.revision()) {
      data.removeRefinement(artifact.artifactId());
      state = null;
    }
    if (state != null && !state.refinerId().equals(refiner.getUUID())) {
      // Example: another refiner last active at tick 5,000; at 16,999 the gap of 11,999 is below
      // 12,000 and the result is LOCKED with their progress. At 17,000 their session is dropped
      // and this refiner starts from 1, as putRefinement below overwrites it.
      if (now - state.lastActiveGameTick() < REFINEMENT_SESSION_TIMEOUT_TICKS) {
        return new RefinementResult(RefinementState.LOCKED, Failure.REFINEMENT_LOCKED,
            state.progressTicks(), REFINEMENT_TICKS, state.refinerId());
      }
      state = null;
    }

    int carried = state == null ? 0 : state.progressTicks();
    // Each call adds one tick regardless of how long the interval was; min keeps progress at most
    // REFINEMENT_TICKS.
    int progress = Math.min(REFINEMENT_TICKS, carried + 1);
    // Stored progress therefore always stays below REFINEMENT_TICKS, the bound that audit checks
    // for invalid_refinement_progress.
    if (progress < REFINEMENT_TICKS) {
      data.putRefinement(artifact.artifactId(), new LegendaryArtifactData.RefinementRecord(
          refiner.getUUID(), artifact.revision(), progress, now));
      return new RefinementResult(RefinementState.PROGRESS, Failure.NONE,
          progress, REFINEMENT_TICKS, refiner.getUUID());
    }

    var previousOwner = artifact.ownerId();
    // Completion releases the artifact rather than binding it to the refiner: a new revision,
    // empty owner, PORTABLE, cooldowns and charge carried over. The bump makes every other copy
    // stale, and a later claimOrGetOwner can bind this stack.
    var unbound = copy(artifact, Optional.empty(), "Unbound",
        nextRevision(artifact.revision()), LegendaryArtifactData.Lifecycle.PORTABLE,
        artifact.primaryReadyAtMillis(), artifact.secondaryReadyAtMillis(),
        artifact.storedCharge(), System.currentTimeMillis());
    data.put(unbound);
    data.removeRefinement(unbound.artifactId());
    // Only the previous owner's attunement to this artifact is cleared.
    previousOwner.ifPresent(owner -> data.clearAttuned(owner, unbound.artifactId()));
    LegendaryArtifactIdentity.write(stack, unbound, false);
    return new RefinementResult(RefinementState.COMPLETE, Failure.NONE,
        REFINEMENT_TICKS, REFINEMENT_TICKS, refiner.getUUID());
  }

  /** Queues soulbound death recovery only after strict validation and drops any refinement session. */
  public static RecoveryResult queueDeathRecovery(ServerPlayer carrier, ItemStack stack) {
    var server = carrier.level().getServer();
    requireServerThread(server);
    // Runs its own checks instead of validate, in a different order, and every refusal returns
    // KEEP_DROP with the reason and no owner.
    if (!(stack.getItem() instanceof LegendaryArtifactItem item)) {
      return recoveryKeep(Failure.WRONG_ITEM);
    }
    var read = LegendaryArtifactIdentity.read(stack);
    if (!read.present() || read.identity().isEmpty()) {
      return recoveryKeep(read.present() ? Failure.MALFORMED_IDENTITY : Failure.BLANK);
    }
    var identity = read.identity().get();
    var data = LegendaryArtifactData.get(server);
    var record = data.artifact(identity.artifactId());
    if (record == null) return recoveryKeep(Failure.UNKNOWN_ARTIFACT);
    // Conflict and invalidation are tested before type and revision here, unlike in
    // structuralFailure.
    if (data.conflicted(record.artifactId())) return recoveryKeep(Failure.OWNER_TYPE_CONFLICT);
    if (record.lifecycle() == LegendaryArtifactData.Lifecycle.INVALIDATED) return recoveryKeep(Failure.INVALIDATED);
    if (!record.typeId().equals(identity.typeId()) || !item.artifactType().id().equals(record.typeId())) {
      return recoveryKeep(Failure.TYPE_MISMATCH);
    }
    var type = LegendaryArtifactType.byId(record.typeId()).orElse(null);
    if (type == null) return recoveryKeep(Failure.UNKNOWN_TYPE);
    // Corruption rules are the same as in structuralFailure: positive revision, finite charge
    // within [0, hard cap], non-negative deadlines.
    if (record.revision() <= 0L || !Double.isFinite(record.storedCharge()) || record.storedCharge() < 0.0D
        || record.storedCharge() > type.hardChargeCap()
        || record.primaryReadyAtMillis() < 0L || record.secondaryReadyAtMillis() < 0L) {
      return recoveryKeep(Failure.CORRUPT_STATE);
    }
    if (record.ownerId().isEmpty()) return recoveryKeep(Failure.UNBOUND);
    // Already pending: a stack at or below the ledger revision, such as a copy written before the
    // queue bumped it, is reported REMOVE_ALREADY_PENDING with the owner; only a stack claiming a
    // newer revision is kept.
    if (record.lifecycle() == LegendaryArtifactData.Lifecycle.RECOVERY_PENDING) {
      if (identity.revision() > record.revision()) return recoveryKeep(Failure.STALE_REVISION);
      return new RecoveryResult(CanonicalSoulboundArtifact.RecoveryDisposition.REMOVE_ALREADY_PENDING,
          Failure.RECOVERY_PENDING, record.ownerId().get(), record.artifactId());
    }
    // Otherwise the stack must match the current revision and owner exactly before anything is
    // queued.
    if (identity.revision() != record.revision() || !identity.ownerId().equals(record.ownerId())) {
      return recoveryKeep(Failure.STALE_REVISION);
    }

    // Queuing bumps the revision so every copy still in the world becomes stale; restorePending
    // later rebuilds one stack at this revision.
    var pending = copy(record, record.ownerId(), record.ownerName(), nextRevision(record.revision()),
        LegendaryArtifactData.Lifecycle.RECOVERY_PENDING, record.primaryReadyAtMillis(),
        record.secondaryReadyAtMillis(), record.storedCharge(), System.currentTimeMillis());
    data.put(pending);
    data.removeRefinement(record.artifactId());
    return new RecoveryResult(CanonicalSoulboundArtifact.RecoveryDisposition.REMOVE_QUEUED,
        Failure.NONE, pending.ownerId().get(), pending.artifactId());
  }

  /**
   * Restores queued artifacts: copies still carried are marked portable, missing
   * ones are re-created and delivered.
   */
  public static int restorePending(ServerPlayer owner) {
    var server = owner.level().getServer();
    requireServerThread(server);
    var data = LegendaryArtifactData.get(server);
    int restored = 0;
    // Each pending row is handled on its own; a skipped row stays pending for a later call, and
    // the return value counts only rows made PORTABLE.
    for (var pending : data.pendingFor(owner.getUUID())) {
      if (data.conflicted(pending.artifactId())) continue;
      // A copy matching this revision and owner is still in the inventory, ender chest or
      // accessory (one nesting level deep): only the lifecycle flips and no new stack is made.
      if (containsCurrent(owner, pending)) {
        var portable = copy(pending, pending.ownerId(), pending.ownerName(), pending.revision(),
            LegendaryArtifactData.Lifecycle.PORTABLE, pending.primaryReadyAtMillis(),
            pending.secondaryReadyAtMillis(), pending.storedCharge(), System.currentTimeMillis());
        data.put(portable);
        restored++;
        continue;
      }
      var type = LegendaryArtifactType.byId(pending.typeId()).orElse(null);
      if (type == null) continue;
      var stack = type.createStack();
      if (stack.isEmpty()) continue;
      // The new stack carries the pending row's identity with the revision unchanged, so it
      // validates once the row is PORTABLE again.
      LegendaryArtifactIdentity.write(stack.get(), pending, data.isAttuned(owner.getUUID(), pending.artifactId()));
      // If neither the inventory nor the ender chest has room, the row stays pending and the built
      // stack is not used.
      if (!insert(owner, stack.get())) continue;
      var portable = copy(pending, pending.ownerId(), pending.ownerName(), pending.revision(),
          LegendaryArtifactData.Lifecycle.PORTABLE, pending.primaryReadyAtMillis(),
          pending.secondaryReadyAtMillis(), pending.storedCharge(), System.currentTimeMillis());
      data.put(portable);
      restored++;
    }
    return restored;
  }

  /** Admin recovery: queues the artifact for restoration to its owner. */
  public static AdminResult recover(MinecraftServer server, UUID artifactId) {
    requireServerThread(server);
    var data = LegendaryArtifactData.get(server);
    var record = data.artifact(artifactId);
    if (record == null) return adminFailure(Failure.NOT_FOUND);
    if (record.lifecycle() == LegendaryArtifactData.Lifecycle.INVALIDATED) {
      return new AdminResult(Failure.INVALIDATED, Optional.of(record));
    }
    if (record.ownerId().isEmpty()) return new AdminResult(Failure.UNBOUND, Optional.of(record));
    // Queues recovery without a stack: the revision bump makes every existing copy stale, and the
    // owner's next restorePending rebuilds one. A row already pending is queued again with another
    // bump.
    var updated = copy(record, record.ownerId(), record.ownerName(), nextRevision(record.revision()),
        LegendaryArtifactData.Lifecycle.RECOVERY_PENDING, record.primaryReadyAtMillis(),
        record.secondaryReadyAtMillis(), record.storedCharge(), System.currentTimeMillis());
    data.put(updated);
    data.removeRefinement(artifactId);
    return new AdminResult(Failure.NONE, Optional.of(updated));
  }

  /** Clears ownership and attunement while retaining the artifact. */
  public static AdminResult unbind(MinecraftServer server, UUID artifactId) {
    requireServerThread(server);
    var data = LegendaryArtifactData.get(server);
    var record = data.artifact(artifactId);
    if (record == null) return adminFailure(Failure.NOT_FOUND);
    if (record.lifecycle() == LegendaryArtifactData.Lifecycle.INVALIDATED) {
      return new AdminResult(Failure.INVALIDATED, Optional.of(record));
    }
    // The previous owner's attunement is cleared first; the revision bump then leaves existing
    // copies stale, and materializeForAdmin can build a fresh unbound stack.
    record.ownerId().ifPresent(previous -> data.clearAttuned(previous, artifactId));
    var updated = copy(record, Optional.empty(), "Unbound",
        nextRevision(record.revision()), LegendaryArtifactData.Lifecycle.PORTABLE,
        record.primaryReadyAtMillis(), record.secondaryReadyAtMillis(),
        record.storedCharge(), System.currentTimeMillis());
    data.put(updated);
    data.removeRefinement(artifactId);
    return new AdminResult(Failure.NONE, Optional.of(updated));
  }

  /** Permanently invalidates the ledger identity and clears its bond. */
  public static AdminResult invalidate(MinecraftServer server, UUID artifactId) {
    requireServerThread(server);
    var data = LegendaryArtifactData.get(server);
    var record = data.artifact(artifactId);
    if (record == null) return adminFailure(Failure.NOT_FOUND);
    record.ownerId().ifPresent(owner -> data.clearAttuned(owner, artifactId));
    // The owner is kept but the row becomes INVALIDATED; recover, unbind, resetCooldowns and
    // materializeForAdmin refuse it afterwards. Because the revision is bumped, older stacks fail
    // validation as STALE_REVISION, which structuralFailure tests before INVALIDATED.
    var updated = copy(record, record.ownerId(), record.ownerName(), nextRevision(record.revision()),
        LegendaryArtifactData.Lifecycle.INVALIDATED, record.primaryReadyAtMillis(),
        record.secondaryReadyAtMillis(), record.storedCharge(), System.currentTimeMillis());
    data.put(updated);
    data.removeRefinement(artifactId);
    return new AdminResult(Failure.NONE, Optional.of(updated));
  }

  public static AdminResult resetCooldowns(MinecraftServer server, UUID artifactId) {
    requireServerThread(server);
    var data = LegendaryArtifactData.get(server);
    var record = data.artifact(artifactId);
    if (record == null) return adminFailure(Failure.NOT_FOUND);
    if (record.lifecycle() == LegendaryArtifactData.Lifecycle.INVALIDATED) {
      return new AdminResult(Failure.INVALIDATED, Optional.of(record));
    }
    // Deadlines of 0 mean ready at once; the revision is kept so carried stacks stay canonical.
    var updated = copy(record, record.ownerId(), record.ownerName(), record.revision(), record.lifecycle(),
        0L, 0L, record.storedCharge(), System.currentTimeMillis());
    data.put(updated);
    return new AdminResult(Failure.NONE, Optional.of(updated));
  }

  public static Optional<LegendaryArtifactData.ArtifactRecord> inspect(MinecraftServer server, UUID artifactId) {
    requireServerThread(server);
    // Returns the raw row in any lifecycle, without validation.
    return Optional.ofNullable(LegendaryArtifactData.get(server).artifact(artifactId));
  }

  /** Creates a stack for an existing ledger record for admin use. */
  public static MintResult materializeForAdmin(MinecraftServer server, UUID artifactId) {
    requireServerThread(server);
    var data = LegendaryArtifactData.get(server);
    var record = data.artifact(artifactId);
    if (record == null) return new MintResult(Failure.NOT_FOUND, ItemStack.EMPTY, Optional.empty());
    if (record.lifecycle() == LegendaryArtifactData.Lifecycle.INVALIDATED) {
      return new MintResult(Failure.INVALIDATED, ItemStack.EMPTY, Optional.of(record));
    }
    // Pending rows are refused here and left to restorePending.
    if (record.lifecycle() == LegendaryArtifactData.Lifecycle.RECOVERY_PENDING) {
      return new MintResult(Failure.RECOVERY_PENDING, ItemStack.EMPTY, Optional.of(record));
    }
    var type = LegendaryArtifactType.byId(record.typeId()).orElse(null);
    if (type == null) return new MintResult(Failure.UNKNOWN_TYPE, ItemStack.EMPTY, Optional.of(record));
    var stack = type.createStack();
    if (stack.isEmpty()) return new MintResult(Failure.ITEM_UNAVAILABLE, ItemStack.EMPTY, Optional.of(record));
    boolean attuned = record.ownerId().isPresent()
        && data.isAttuned(record.ownerId().get(), record.artifactId());
    // The stack takes the row's current revision, so it is canonical at once; other copies at that
    // revision stay canonical too, since nothing is bumped.
    LegendaryArtifactIdentity.write(stack.get(), record, attuned);
    return new MintResult(Failure.NONE, stack.get(), Optional.of(record));
  }

  /** Reports consistency defects in the ledger without changing state. */
  public static AuditReport audit(MinecraftServer server) {
    requireServerThread(server);
    var data = LegendaryArtifactData.get(server);
    var issues = new ArrayList<AuditIssue>();
    int bound = 0;
    int pending = 0;
    int invalidated = 0;
    // One pass over the rows; a row can count as bound and also as pending or invalidated.
    for (var record : data.artifacts()) {
      if (record.ownerId().isPresent()) bound++;
      if (record.lifecycle() == LegendaryArtifactData.Lifecycle.RECOVERY_PENDING) pending++;
      if (record.lifecycle() == LegendaryArtifactData.Lifecycle.INVALIDATED) invalidated++;
      if (LegendaryArtifactType.byId(record.typeId()).isEmpty()) {
        issues.add(issue(AuditSeverity.ERROR, record, "unknown_type", record.typeId().toString()));
      }
      if (record.revision() <= 0L) {
        issues.add(issue(AuditSeverity.ERROR, record, "invalid_revision", Long.toString(record.revision())));
      }
      // The hard-cap test runs only for a finite, non-negative charge of a known type, so a row
      // gets at most one charge issue.
      if (!Double.isFinite(record.storedCharge()) || record.storedCharge() < 0.0D) {
        issues.add(issue(AuditSeverity.ERROR, record, "invalid_charge", Double.toString(record.storedCharge())));
      } else {
        LegendaryArtifactType.byId(record.typeId()).ifPresent(type -> {
          if (record.storedCharge() > type.hardChargeCap()) {
            issues.add(issue(AuditSeverity.ERROR, record, "charge_above_hard_cap",
                record.storedCharge() + " > " + type.hardChargeCap()));
          }
        });
      }
      if (record.primaryReadyAtMillis() < 0L || record.secondaryReadyAtMillis() < 0L) {
        issues.add(issue(AuditSeverity.ERROR, record, "negative_cooldown", "deadline below zero"));
      }
      if (record.lifecycle() == LegendaryArtifactData.Lifecycle.RECOVERY_PENDING && record.ownerId().isEmpty()) {
        issues.add(issue(AuditSeverity.ERROR, record, "unowned_recovery", "pending without owner"));
      }
      if (data.conflicted(record.artifactId())) {
        issues.add(issue(AuditSeverity.ERROR, record, "duplicate_owner_type",
            record.ownerName() + " owns more than one " + record.typeId()));
      }
    }
    // Refinement keys are strings; a key that does not parse as a UUID is reported without an
    // artifact id.
    for (var refinement : data.refinements()) {
      UUID id;
      try {
        id = UUID.fromString(refinement.getKey());
      } catch (IllegalArgumentException ignored) {
        issues.add(new AuditIssue(AuditSeverity.ERROR, null, "malformed_refinement_key", refinement.getKey()));
        continue;
      }
      var artifact = data.artifact(id);
      // A session must belong to an existing, bound, PORTABLE row at the same revision; operations
      // that bump the revision remove sessions, so a mismatch is reported as orphaned.
      if (artifact == null || artifact.revision() != refinement.getValue().revision()
          || artifact.lifecycle() != LegendaryArtifactData.Lifecycle.PORTABLE
          || artifact.ownerId().isEmpty()) {
        issues.add(new AuditIssue(AuditSeverity.ERROR, id, "orphaned_refinement",
            "session does not match a bound portable revision"));
      }
      // Completion removes the session instead of storing REFINEMENT_TICKS, so a stored value of
      // REFINEMENT_TICKS or more, or below zero, is invalid.
      if (refinement.getValue().progressTicks() < 0
          || refinement.getValue().progressTicks() >= REFINEMENT_TICKS) {
        issues.add(new AuditIssue(AuditSeverity.ERROR, id, "invalid_refinement_progress",
            Integer.toString(refinement.getValue().progressTicks())));
      }
    }
    // Entries map an owner id string to an artifact id string; a parse failure in either is caught
    // by the same handler and reported as malformed.
    for (var attunement : data.attunements().entrySet()) {
      try {
        UUID owner = UUID.fromString(attunement.getKey());
        UUID artifact = UUID.fromString(attunement.getValue());
        var record = data.artifact(artifact);
        // An attunement must point to a row still owned by that owner and not invalidated.
        if (record == null || !record.isOwner(owner)
            || record.lifecycle() == LegendaryArtifactData.Lifecycle.INVALIDATED) {
          issues.add(new AuditIssue(AuditSeverity.ERROR, artifact, "orphaned_attunement",
              "attunement does not match canonical owner"));
        }
      } catch (IllegalArgumentException ignored) {
        issues.add(new AuditIssue(AuditSeverity.ERROR, null, "malformed_attunement",
            attunement.getKey() + " -> " + attunement.getValue()));
      }
    }
    // List.copyOf gives the report an unmodifiable issue list.
    return new AuditReport(data.artifacts().size(), bound, pending, invalidated, List.copyOf(issues));
  }

  private static Optional<CarriedArtifact> matchingCarried(ServerPlayer player,
      LegendaryArtifactType expected, ItemStack stack) {
    // The type is compared by reference before validate, so unrelated stacks cost no ledger
    // lookup; validate and isCanonicalFor enforce ownership.
    if (stack.isEmpty() || !(stack.getItem() instanceof LegendaryArtifactItem item)
        || item.artifactType() != expected) {
      return Optional.empty();
    }
    var validation = validate(player.level().getServer(), stack);
    if (!validation.isCanonicalFor(player.getUUID())) return Optional.empty();
    return Optional.of(new CarriedArtifact(stack, validation.record().get()));
  }

  /**
   * Shared by validate and claimOrGetOwner; the order of tests decides the reported failure, so a
   * row that was invalidated after this stack was written reports STALE_REVISION.
   * requireBoundOwner false lets an unbound row pass.
   */
  private static Failure structuralFailure(LegendaryArtifactData data, LegendaryArtifactItem item,
      LegendaryArtifactIdentity identity, LegendaryArtifactData.ArtifactRecord record,
      boolean requireBoundOwner) {
    // The item's type, the stack identity's type and the row's type must all agree.
    if (!item.artifactType().id().equals(identity.typeId()) || !record.typeId().equals(identity.typeId())) {
      return Failure.TYPE_MISMATCH;
    }
    var type = LegendaryArtifactType.byId(record.typeId()).orElse(null);
    if (type == null) return Failure.UNKNOWN_TYPE;
    if (record.revision() != identity.revision()) return Failure.STALE_REVISION;
    // Optional equality: an empty owner matches only an empty owner, so an unbound stack matches
    // only an unbound row.
    if (!record.ownerId().equals(identity.ownerId())) return Failure.OWNER_MISMATCH;
    if (data.conflicted(record.artifactId())) return Failure.OWNER_TYPE_CONFLICT;
    if (record.revision() <= 0L || !Double.isFinite(record.storedCharge()) || record.storedCharge() < 0.0D
        || record.storedCharge() > type.hardChargeCap()
        || record.primaryReadyAtMillis() < 0L || record.secondaryReadyAtMillis() < 0L) {
      return Failure.CORRUPT_STATE;
    }
    if (record.lifecycle() == LegendaryArtifactData.Lifecycle.INVALIDATED) return Failure.INVALIDATED;
    if (record.lifecycle() == LegendaryArtifactData.Lifecycle.RECOVERY_PENDING) {
      return Failure.RECOVERY_PENDING;
    }
    if (requireBoundOwner && record.ownerId().isEmpty()) return Failure.UNBOUND;
    return Failure.NONE;
  }

  private static UUID freshId(LegendaryArtifactData data) {
    UUID id;
    do {
      id = UUID.randomUUID();
    } while (data.artifact(id) != null);
    return id;
  }

  /**
   * Example: 1 becomes 2; 0, a negative value or Long.MAX_VALUE throws rather than producing a
   * revision that structuralFailure would flag as CORRUPT_STATE.
   */
  private static long nextRevision(long revision) {
    if (revision <= 0L || revision == Long.MAX_VALUE) {
      throw new IllegalStateException("Legendary artifact revision exhausted: " + revision);
    }
    return revision + 1L;
  }

  /**
   * Example: now 1,000 and cooldown -5 give 1,000; a cooldown of Long.MAX_VALUE gives
   * Long.MAX_VALUE instead of wrapping to a negative deadline that would count as corrupt.
   */
  private static long safeDeadline(long now, long cooldownMillis) {
    long duration = Math.max(0L, cooldownMillis);
    if (duration > Long.MAX_VALUE - now) return Long.MAX_VALUE;
    return now + duration;
  }

  /**
   * Keeps the artifact id and type fixed; every other field must be passed, so each caller states
   * which ones change.
   */
  private static LegendaryArtifactData.ArtifactRecord copy(
      LegendaryArtifactData.ArtifactRecord source, Optional<UUID> owner, String ownerName,
      long revision, LegendaryArtifactData.Lifecycle lifecycle, long primaryReady,
      long secondaryReady, double charge, long updatedAt) {
    return new LegendaryArtifactData.ArtifactRecord(source.artifactId(), source.typeId(), owner,
        ownerName, revision, lifecycle, primaryReady, secondaryReady, charge, updatedAt);
  }

  /**
   * Works on a copy, because Inventory.add shrinks the stack it is given and the ender chest
   * returns what it could not hold; success means nothing is left over, and the caller's stack is
   * never changed.
   */
  private static boolean insert(ServerPlayer player, ItemStack stack) {
    ItemStack remaining = stack.copy();
    player.getInventory().add(remaining);
    if (!remaining.isEmpty()) remaining = player.getEnderChestInventory().addItem(remaining);
    return remaining.isEmpty();
  }

  /**
   * Unlike findCanonicalCarried, this search includes the ender chest and compares identity fields
   * with the given row instead of validating against the ledger.
   */
  private static boolean containsCurrent(ServerPlayer player, LegendaryArtifactData.ArtifactRecord record) {
    return contains(player.getInventory(), record)
        || contains(player.getEnderChestInventory(), record)
        || contains(AccessorySlot.get(player), record);
  }

  private static boolean contains(Container container, LegendaryArtifactData.ArtifactRecord record) {
    for (int slot = 0; slot < container.getContainerSize(); slot++) {
      if (contains(container.getItem(slot), record)) return true;
    }
    return false;
  }

  /**
   * Matches the stack itself or one item inside its CONTAINER component, on artifact id, type,
   * revision and owner.
   */
  private static boolean contains(ItemStack stack, LegendaryArtifactData.ArtifactRecord record) {
    var direct = LegendaryArtifactIdentity.read(stack);
    if (direct.identity().filter(identity ->
        identity.artifactId().equals(record.artifactId())
            && identity.typeId().equals(record.typeId())
            && identity.revision() == record.revision()
            && identity.ownerId().equals(record.ownerId())).isPresent()) {
      return true;
    }
    ItemContainerContents contents = stack.getOrDefault(DataComponents.CONTAINER, ItemContainerContents.EMPTY);
    for (int slot = 0; slot < contents.getSlots(); slot++) {
      var nested = LegendaryArtifactIdentity.read(contents.getStackInSlot(slot));
      if (nested.identity().filter(identity ->
          identity.artifactId().equals(record.artifactId())
              && identity.typeId().equals(record.typeId())
              && identity.revision() == record.revision()
              && identity.ownerId().equals(record.ownerId())).isPresent()) {
        return true;
      }
    }
    return false;
  }

  private static UUID identityId(ValidationResult validation) {
    return validation.identity().map(LegendaryArtifactIdentity::artifactId).orElse(new UUID(0L, 0L));
  }

  private static ClaimResult claimFailure(Failure failure) {
    return new ClaimResult(failure, Optional.empty(), Optional.empty(), false);
  }

  private static ValidationResult validationFailure(Failure failure) {
    return new ValidationResult(failure, Optional.empty(), Optional.empty());
  }

  private static ActivationResult activationFailure(Failure failure, UUID artifactId,
      Optional<LegendaryArtifactData.ArtifactRecord> record) {
    // The reported deadline is the later of the row's two deadlines, or 0 when there is no row.
    long ready = record.map(value -> Math.max(value.primaryReadyAtMillis(), value.secondaryReadyAtMillis())).orElse(0L);
    return new ActivationResult(failure, artifactId, 0.0D, ready, record);
  }

  private static ChargeResult chargeFailure(Failure failure) {
    return new ChargeResult(failure, 0.0D, 0.0D, Optional.empty());
  }

  private static RefinementResult refinementRejected(Failure failure) {
    // No progress and no session owner are reported for a refusal.
    return new RefinementResult(RefinementState.REJECTED, failure, 0, REFINEMENT_TICKS, null);
  }

  private static RecoveryResult recoveryKeep(Failure failure) {
    return new RecoveryResult(CanonicalSoulboundArtifact.RecoveryDisposition.KEEP_DROP, failure, null, null);
  }

  private static AdminResult adminFailure(Failure failure) {
    return new AdminResult(failure, Optional.empty());
  }

  private static AuditIssue issue(AuditSeverity severity, LegendaryArtifactData.ArtifactRecord record,
      String code, String detail) {
    return new AuditIssue(severity, record.artifactId(), code, detail);
  }

  private static void requireServerThread(MinecraftServer server) {
    // isSameThread is true only on the server's own thread; anything else throws before the ledger
    // is read.
    if (!server.isSameThread()) {
      throw new IllegalStateException("Legendary artifact ledger accessed off the server thread");
    }
  }
}
