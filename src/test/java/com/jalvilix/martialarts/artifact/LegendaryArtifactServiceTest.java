/*
 * Drives the legendary artifact service end to end against the live host server: granting,
 * claiming, unbinding, invalidating and activating a Swallowing Heaven Gourd, and reading an
 * inheritance ledger back through its codec. Each artifact test starts from withoutArtifacts,
 * which empties the player's inventory and invalidates every artifact recorded for them. The
 * AfterEach repeats that for Dev, so one test's grant never occupies the gourd slot that the next
 * test expects to be free. Results are checked through the Failure codes the service returns,
 * which also fixes the order in which the service runs its checks.
 */
package com.jalvilix.martialarts.artifact;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvilix.martialarts.Host;
import com.jalvilix.martialarts.artifact.LegendaryArtifactService.AbilitySlot;
import com.jalvilix.martialarts.artifact.LegendaryArtifactService.Failure;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class LegendaryArtifactServiceTest {
    /**
     * The type that every grant, claim and activation in this class uses, so the
     * one-per-owner-and-type rule links those tests.
     */
    private static final LegendaryArtifactType GOURD = LegendaryArtifactTypes.SWALLOWING_HEAVEN_GOURD;

    @Test
    void grantDeliversOneCanonicalArtifactPerOwnerAndType() {
        ServerPlayer dev = withoutArtifacts(Host.player());
        LegendaryArtifactService.GrantResult grant = LegendaryArtifactService.grant(dev, GOURD);
        assertTrue(grant.delivered());
        // The stack is found in Dev's inventory rather than taken from the grant result, and its
        // stored record must name the same artifact id that the grant returned.
        ItemStack gourd = LegendaryArtifactService.findCanonicalCarried(dev, GOURD).orElseThrow().stack();
        assertTrue(LegendaryArtifactService.validate(server(), gourd).isCanonicalFor(dev.getUUID()));
        assertEquals(grant.artifactId(), LegendaryArtifactService.validate(server(), gourd).record().orElseThrow().artifactId());
        // A second grant of the same type to the same owner is refused while the first artifact is
        // still valid.
        assertEquals(Failure.OWNER_ALREADY_HAS_TYPE, LegendaryArtifactService.grant(dev, GOURD).failure());
    }

    @Test
    void anUnboundArtifactBindsToItsFirstCarrierAndUnbindStalesItsCopies() {
        ServerPlayer dev = withoutArtifacts(Host.player());
        ServerPlayer ana = withoutArtifacts(Host.otherPlayer("Ana"));
        ItemStack stack = LegendaryArtifactService.mintUnbound(server(), GOURD).stack();
        // A freshly minted stack has no owner yet, so validate reports UNBOUND until someone
        // claims it.
        assertEquals(Failure.UNBOUND, LegendaryArtifactService.validate(server(), stack).failure());

        LegendaryArtifactService.ClaimResult claim = LegendaryArtifactService.claimOrGetOwner(ana, stack, GOURD);
        assertTrue(claim.newlyBound());
        assertEquals(Optional.of(ana.getUUID()), claim.owner());
        // Once Ana holds the binding, Dev's claim is refused, but it still reports Ana as the
        // owner.
        LegendaryArtifactService.ClaimResult foreign = LegendaryArtifactService.claimOrGetOwner(dev, stack, GOURD);
        assertEquals(Failure.NOT_OWNER, foreign.failure());
        assertEquals(Optional.of(ana.getUUID()), foreign.owner());

        UUID id = claim.record().orElseThrow().artifactId();
        assertTrue(LegendaryArtifactService.unbind(server(), id).success());
        // After unbind the stack's copy no longer matches the record, so the same stack now fails
        // as STALE_REVISION instead of UNBOUND, while inspect shows the record still exists with
        // no owner.
        assertEquals(Failure.STALE_REVISION, LegendaryArtifactService.validate(server(), stack).failure());
        assertTrue(LegendaryArtifactService.inspect(server(), id).orElseThrow().ownerId().isEmpty());
    }

    @Test
    void invalidationIsPermanentAndFreesTheOwnersTypeSlot() {
        ServerPlayer dev = withoutArtifacts(Host.player());
        UUID id = LegendaryArtifactService.grant(dev, GOURD).artifactId();
        ItemStack gourd = LegendaryArtifactService.findCanonicalCarried(dev, GOURD).orElseThrow().stack();
        assertTrue(LegendaryArtifactService.invalidate(server(), id).success());
        assertEquals(Failure.STALE_REVISION, LegendaryArtifactService.validate(server(), gourd).failure());
        // After invalidation each later operation on that id fails as INVALIDATED, which differs
        // from the NOT_FOUND given for an id that was never issued.
        assertEquals(Failure.INVALIDATED, LegendaryArtifactService.recover(server(), id).failure());
        assertEquals(Failure.INVALIDATED, LegendaryArtifactService.unbind(server(), id).failure());
        assertEquals(Failure.INVALIDATED, LegendaryArtifactService.resetCooldowns(server(), id).failure());
        assertEquals(Failure.NOT_FOUND, LegendaryArtifactService.recover(server(), UUID.randomUUID()).failure());
        // The invalidated gourd no longer counts against Dev, so this grant succeeds where a
        // second grant would otherwise fail with OWNER_ALREADY_HAS_TYPE.
        assertTrue(LegendaryArtifactService.grant(dev, GOURD).success());
    }

    @Test
    void activationNeedsRealmAttunementChargeAndAnElapsedCooldown() {
        ServerPlayer dev = withoutArtifacts(Host.player());
        // Realm 0 is set before granting so that the first activation fails on realm. NOT_ATTUNED
        // then follows at realm 1, which shows that realm is checked before attunement.
        Host.run("/martialarts cultivation realm 0");
        UUID id = LegendaryArtifactService.grant(dev, GOURD).artifactId();
        ItemStack gourd = LegendaryArtifactService.findCanonicalCarried(dev, GOURD).orElseThrow().stack();
        assertEquals(Failure.REALM_TOO_LOW, activate(dev, gourd, AbilitySlot.PRIMARY, 0.0D));
        Host.run("/martialarts cultivation realm 1");
        assertEquals(Failure.NOT_ATTUNED, activate(dev, gourd, AbilitySlot.PRIMARY, 0.0D));
        assertTrue(LegendaryArtifactService.attune(dev, gourd).success());

        // Once attuned at realm 1, the primary slot fires. Firing it again at once fails on
        // COOLDOWN, and resetCooldowns clears that so that a third use succeeds.
        assertEquals(Failure.NONE, activate(dev, gourd, AbilitySlot.PRIMARY, 0.0D));
        assertEquals(Failure.COOLDOWN, activate(dev, gourd, AbilitySlot.PRIMARY, 0.0D));
        // The secondary slot is asked for a cost of 1.0, the only cost above 0.0 in this test, and
        // it fails on charge.
        assertEquals(Failure.INSUFFICIENT_CHARGE, activate(dev, gourd, AbilitySlot.SECONDARY, 1.0D));
        assertTrue(LegendaryArtifactService.resetCooldowns(server(), id).success());
        assertEquals(Failure.NONE, activate(dev, gourd, AbilitySlot.PRIMARY, 0.0D));
        // Activations leave the stack canonical, so use does not stale it the way unbind and
        // invalidate do.
        assertTrue(LegendaryArtifactService.validate(server(), gourd).canonical());
    }

    /**
     * UUID.fromString reads lower- and upper-case hex as the same id, so the two keys below name
     * one player. Loading must keep the record with the later updated_at_ms (200 over 100) and so
     * mask 0b011.
     */
    @Test
    void anInheritanceLedgerKeyingOnePlayerTwiceLoadsTheNewerRecord() {
        UUID player = UUID.randomUUID();
        CompoundTag active = new CompoundTag();
        active.put(player.toString(), inheritance(0b001, 100L));
        active.put(player.toString().toUpperCase(Locale.ROOT), inheritance(0b011, 200L));
        CompoundTag saved = new CompoundTag();
        saved.put("active", active);
        LegendaryInheritanceData loaded = LegendaryInheritanceData.CODEC.parse(NbtOps.INSTANCE, saved).getOrThrow();
        assertEquals(0b011, loaded.active(player).orElseThrow().bossProofMask());
    }

    /** Other tests grant Dev artifacts too, so none of this class outlives its test. */
    @AfterEach
    void invalidateDevsArtifacts() {
        withoutArtifacts(Host.player());
    }

    private static MinecraftServer server() {
        return Host.server();
    }

    private static Failure activate(ServerPlayer actor, ItemStack stack, AbilitySlot slot, double cost) {
        // Every activation in this class passes the same 60_000L and false, so only the slot and
        // the cost differ between calls, and only the Failure code is kept.
        return LegendaryArtifactService.tryActivate(actor, stack, slot, 60_000L, cost, false).failure();
    }

    /** One player's stored inheritance record, as a save holds it. */
    private static CompoundTag inheritance(int proofs, long updatedAtMillis) {
        CompoundTag record = new CompoundTag();
        // Each record gets its own random cycle id, so the two duplicate entries differ in cycle
        // id, mask and timestamp.
        record.putString("cycle_id", UUID.randomUUID().toString());
        record.putInt("boss_proof_mask", proofs);
        record.putLong("updated_at_ms", updatedAtMillis);
        return record;
    }

    /** The player with an empty inventory and every artifact they own invalidated. */
    static ServerPlayer withoutArtifacts(ServerPlayer player) {
        player.getInventory().clearContent();
        // Ownership is read from the saved artifact data, not from the inventory, so artifacts
        // held outside the cleared inventory are invalidated too.
        for (LegendaryArtifactData.ArtifactRecord record : LegendaryArtifactData.get(server()).artifactsOwnedBy(player.getUUID())) {
            LegendaryArtifactService.invalidate(server(), record.artifactId());
        }
        return player;
    }
}
