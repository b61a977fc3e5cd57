/*
 * Client-side handlers for server payloads. Each one defers its work through ctx.enqueueWork, so
 * it runs on the client game thread rather than the network thread. It then opens or refreshes a
 * screen, forwards the data to a client state holder, or spawns aura particles. Most screen
 * handlers replace the current screen outright. The merchant, formation gallery, sect and
 * beast-keeper handlers first check whether that screen is already open and update it in place.
 * The state handlers feed ClientCultivationMap, ClientLockOnState, ClientQiInspectionState and
 * ClientQiSenseState.
 */
package com.jalvilix.martialarts.client;

import com.jalvilix.martialarts.client.screen.AlchemistJournalScreen;
import com.jalvilix.martialarts.client.screen.ArtificerJournalScreen;
import com.jalvilix.martialarts.client.screen.BeastKeeperScreen;
import com.jalvilix.martialarts.client.screen.CharacterCreationScreen;
import com.jalvilix.martialarts.client.screen.ChildScreen;
import com.jalvilix.martialarts.client.screen.CivilianScreen;
import com.jalvilix.martialarts.client.screen.CultivationGuideScreen;
import com.jalvilix.martialarts.client.screen.FormationGalleryScreen;
import com.jalvilix.martialarts.client.screen.ImmortalScreen;
import com.jalvilix.martialarts.client.screen.MasterDialogScreen;
import com.jalvilix.martialarts.client.screen.MerchantScreen;
import com.jalvilix.martialarts.client.screen.ProtectorScreen;
import com.jalvilix.martialarts.client.screen.QuestScreen;
import com.jalvilix.martialarts.client.screen.ScholarScreen;
import com.jalvilix.martialarts.client.screen.SectScreen;
import com.jalvilix.martialarts.client.screen.StarfoldScreen;
import com.jalvilix.martialarts.client.screen.VoidPassageScreen;
import com.jalvilix.martialarts.core.FightingStyle;
import com.jalvilix.martialarts.network.AuraParticlePackets;
import com.jalvilix.martialarts.network.BeastTamingPackets;
import com.jalvilix.martialarts.network.CultivationMapPackets;
import com.jalvilix.martialarts.network.Payloads;
import com.jalvilix.martialarts.network.QiInspectionPackets;
import com.jalvilix.martialarts.network.SectPackets;

import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public class ClientHooks {

    /**
     * Builds the dialog with the forTeacher factory. The style id is resolved through
     * FightingStyle.byId and the teacher kind is passed through unchanged.
     */
    public static void openMasterDialog(Payloads.OpenDialogPayload p, IPayloadContext ctx) {
        ctx.enqueueWork(() -> Minecraft.getInstance().gui.setScreen(
            MasterDialogScreen.forTeacher(p.entityId(), FightingStyle.byId(p.styleId()),
                    p.teacherKind())));
    }

    public static void openScholar(Payloads.OpenScholarPayload p, IPayloadContext ctx) {
        ctx.enqueueWork(() -> Minecraft.getInstance().gui.setScreen(new ScholarScreen(p.entityId())));
    }

    public static void openMerchant(Payloads.OpenMerchantPayload p, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            Minecraft minecraft = Minecraft.getInstance();
            Screen current = minecraft.gui.screen();
            // If a merchant screen is already open and updateStock accepts the payload, that
            // screen is kept. A false result, or any other open screen, falls through to a fresh
            // MerchantScreen built from the same payload.
            if (current instanceof MerchantScreen merchant && merchant.updateStock(p)) {
                return;
            }
            minecraft.gui.setScreen(new MerchantScreen(p));
        });
    }

    /**
     * The payload's contents are not used here; the screen is built with no arguments.
     */
    public static void openCharacterCreation(Payloads.OpenCharacterCreationPayload p, IPayloadContext ctx) {
        ctx.enqueueWork(() -> Minecraft.getInstance().gui.setScreen(new CharacterCreationScreen()));
    }

    public static void openCivilian(Payloads.OpenCivilianPayload p, IPayloadContext ctx) {
        ctx.enqueueWork(() -> Minecraft.getInstance().gui.setScreen(new CivilianScreen(p)));
    }

    public static void openChild(Payloads.OpenChildPayload p, IPayloadContext ctx) {
        ctx.enqueueWork(() -> Minecraft.getInstance().gui.setScreen(new ChildScreen(p)));
    }

    public static void openQuests(Payloads.OpenQuestsPayload p, IPayloadContext ctx) {
        ctx.enqueueWork(() -> Minecraft.getInstance().gui.setScreen(new QuestScreen(p)));
    }

    public static void openProtector(Payloads.OpenProtectorPayload p, IPayloadContext ctx) {
        ctx.enqueueWork(() -> Minecraft.getInstance().gui.setScreen(new ProtectorScreen(p)));
    }

    public static void updateProtectorDirection(Payloads.ProtectorDirectionResultPayload p, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            Minecraft minecraft = Minecraft.getInstance();
            Screen current = minecraft.gui.screen();
            // The result is applied only while the open screen is a ProtectorScreen for the same
            // entity. If the player has closed it or opened another protector, the row is silently
            // dropped.
            if (current instanceof ProtectorScreen screen && screen.matches(p.entityId())) {
                screen.updateDirection(p.row());
            }
        });
    }

    public static void openImmortal(Payloads.OpenImmortalPayload p, IPayloadContext ctx) {
        ctx.enqueueWork(() -> Minecraft.getInstance().gui.setScreen(new ImmortalScreen(p)));
    }

    public static void openVoidPassage(Payloads.OpenVoidPassagePayload p, IPayloadContext ctx) {
        ctx.enqueueWork(() -> Minecraft.getInstance().gui.setScreen(new VoidPassageScreen(p)));
    }

    public static void openStarfold(Payloads.OpenStarfoldPayload p, IPayloadContext ctx) {
        ctx.enqueueWork(() -> Minecraft.getInstance().gui.setScreen(new StarfoldScreen(p)));
    }

    public static void openArtificerJournal(Payloads.OpenArtificerJournalPayload p, IPayloadContext ctx) {
        ctx.enqueueWork(() -> Minecraft.getInstance().gui.setScreen(new ArtificerJournalScreen(p)));
    }

    public static void openAlchemistJournal(Payloads.OpenAlchemistJournalPayload p, IPayloadContext ctx) {
        ctx.enqueueWork(() -> Minecraft.getInstance().gui.setScreen(new AlchemistJournalScreen(p)));
    }

    public static void openFormationManual(Payloads.OpenFormationManualPayload p, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            Minecraft minecraft = Minecraft.getInstance();
            Screen current = minecraft.gui.screen();
            // An open gallery is updated in place instead of being rebuilt. Any other screen, or
            // no screen, is replaced by a new gallery.
            if (current instanceof FormationGalleryScreen manual) {
                manual.update(p);
            } else {
                minecraft.gui.setScreen(new FormationGalleryScreen(p));
            }
        });
    }

    /**
     * As with character creation, the payload is ignored and the guide opens empty.
     */
    public static void openCultivationGuide(Payloads.OpenCultivationGuidePayload p, IPayloadContext ctx) {
        ctx.enqueueWork(() -> Minecraft.getInstance().gui.setScreen(new CultivationGuideScreen()));
    }

    public static void openSect(SectPackets.OpenSectPayload p, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            Minecraft minecraft = Minecraft.getInstance();
            Screen current = minecraft.gui.screen();
            // Uses the same reuse rule as the formation gallery: an open SectScreen is updated,
            // otherwise a new one is opened.
            if (current instanceof SectScreen screen) screen.update(p);
            else minecraft.gui.setScreen(new SectScreen(p));
        });
    }

    public static void openBeastKeeper(BeastTamingPackets.OpenLedgerPayload p, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            Minecraft minecraft = Minecraft.getInstance();
            Screen current = minecraft.gui.screen();
            // Uses the same reuse rule for the beast-keeper ledger.
            if (current instanceof BeastKeeperScreen screen) screen.update(p);
            else minecraft.gui.setScreen(new BeastKeeperScreen(p));
        });
    }

    /**
     * Snapshot, delta and waypoint-result packets all go to overloads of
     * ClientCultivationMap.accept. Each is deferred, so the map only changes on the game thread.
     */
    public static void syncCultivationMap(CultivationMapPackets.Snapshot p, IPayloadContext ctx) {
        ctx.enqueueWork(() -> ClientCultivationMap.accept(p));
    }

    public static void updateCultivationMap(CultivationMapPackets.Delta p, IPayloadContext ctx) {
        ctx.enqueueWork(() -> ClientCultivationMap.accept(p));
    }

    public static void finishCultivationWaypoint(CultivationMapPackets.WaypointResult p, IPayloadContext ctx) {
        ctx.enqueueWork(() -> ClientCultivationMap.accept(p));
    }

    /**
     * Spawns particles around the source entity on this client only. Kind 0 draws a light ambient
     * swirl; any other kind draws a double ring and a burst of end-rod sparks.
     */
    public static void showAuraParticles(AuraParticlePackets.Visual packet, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            Minecraft minecraft = Minecraft.getInstance();
            // Nothing is drawn in three cases: there is no level, the source id is not loaded
            // here, or the source is the local player in first-person view, where the particles
            // would sit around the camera.
            if (minecraft.level == null) return;
            Entity source = minecraft.level.getEntity(packet.sourceEntityId());
            if (source == null) return;
            boolean local = source == minecraft.player;
            if (local && minecraft.options.getCameraType().isFirstPerson()) return;

            // Dust is larger for kind 1 (1.65) than for every other kind (1.35).
            DustParticleOptions dust = new DustParticleOptions(packet.rgb(),
                    packet.kind() == 1 ? 1.65f : 1.35f);
            // The seed mixes entity id, tickCount and kind. The same source, tick and kind always
            // scatter identically, while other entities or ticks get different positions. The
            // constant only spreads kind across the seed bits.
            Random random = new Random(((long) source.getId() << 32) ^ (source.tickCount * 31L)
                    ^ (packet.kind() * 0x9E3779B9L));
            if (packet.kind() == 0) {
                // Radius grows with strength up to a cap. For example, strength 36 gives 0.70 +
                // 0.30 = 1.00, and any strength of 72 or more reaches the 1.30 ceiling.
                double radius = 0.70D + Math.min(0.6D, packet.strength() / 120.0D);
                int samples = 2;
                // Adds two dust motes per packet. Each sits at a random angle on that circle and a
                // random height of up to 2 blocks above the entity's Y, with small random sideways
                // drift and a fixed upward drift.
                for (int i = 0; i < samples; i++) {
                    double angle = random.nextDouble() * Math.PI * 2.0D;
                    minecraft.level.addParticle(dust,
                            source.getX() + Math.cos(angle) * radius,
                            source.getY() + random.nextDouble() * 2.0D,
                            source.getZ() + Math.sin(angle) * radius,
                            (random.nextDouble() - 0.5D) * 0.02D, 0.015D,
                            (random.nextDouble() - 0.5D) * 0.02D);
                }
                // Strength 25 or more adds one rising end-rod spark, but only on every fourth tick
                // of the source. It therefore appears on at most a quarter of packets.
                if (packet.strength() >= 25 && (source.tickCount % 4) == 0) {
                    minecraft.level.addParticle(ParticleTypes.END_ROD,
                            source.getX() + (random.nextDouble() - 0.5D) * 0.6D,
                            source.getY() + 0.1D,
                            source.getZ() + (random.nextDouble() - 0.5D) * 0.6D,
                            0.0D, 0.025D, 0.0D);
                }
                return;
            }

            // Outward speed scales with strength but never drops below 1. Strength 60 gives 1.0;
            // strength 250 gives 2.5.
            double scale = Math.max(1.0D, packet.strength() / 100.0D);
            int ringParticles = 40;
            // Uses 40 evenly spaced points on a 0.72-block ring, each emitted at two heights. That
            // makes 80 dust particles, each pushed radially outward by its own cos and sin.
            for (int i = 0; i < ringParticles; i++) {
                double angle = Math.PI * 2.0D * i / ringParticles;
                double x = Math.cos(angle);
                double z = Math.sin(angle);
                for (double y : new double[]{0.18D, 1.05D}) {
                    minecraft.level.addParticle(dust,
                            source.getX() + x * 0.72D,
                            source.getY() + y,
                            source.getZ() + z * 0.72D,
                            x * 0.055D * scale, 0.006D, z * 0.055D * scale);
                }
            }
            // Adds 12 end-rod sparks on a tighter 0.55 ring, cycling through heights 0.35, 0.70
            // and 1.05 via i % 3, also pushed outward.
            for (int i = 0; i < 12; i++) {
                double angle = Math.PI * 2.0D * i / 12.0D;
                minecraft.level.addParticle(ParticleTypes.END_ROD,
                        source.getX() + Math.cos(angle) * 0.55D,
                        source.getY() + 0.35D + (i % 3) * 0.35D,
                        source.getZ() + Math.sin(angle) * 0.55D,
                        Math.cos(angle) * 0.035D * scale,
                        0.012D,
                        Math.sin(angle) * 0.035D * scale);
            }
        });
    }

    public static void syncLockOn(Payloads.LockOnSyncPayload p, IPayloadContext ctx) {
        // Only the id is stored; ClientLockOnState resolves it to an entity on each lookup.
        ctx.enqueueWork(() -> ClientLockOnState.set(p.entityId()));
    }

    public static void syncQiInspection(QiInspectionPackets.Sync packet, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            // The same packet feeds both states. The sense state only takes kind-2 packets for its
            // focused target, as a health reading.
            ClientQiInspectionState.accept(packet);
            ClientQiSenseState.acceptInspection(packet);
        });
    }

    public static void syncQiSenseHealth(QiInspectionPackets.FocusedHealthSync packet, IPayloadContext ctx) {
        ctx.enqueueWork(() -> ClientQiSenseState.acceptFocusedHealth(packet));
    }
}
