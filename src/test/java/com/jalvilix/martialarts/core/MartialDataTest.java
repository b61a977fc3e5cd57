/*
 * Checks the MartialData record: saving and loading, the network codec, migration and clamping of
 * old cultivation saves, XP levelling and caps, karma bands, and the quest board. encode() and
 * decode() run MAP_CODEC against NBT and throw on any codec error. Comparing two encoded tags
 * therefore checks every saved field at once. trainedPlayer() fills most parts of the record
 * through commands and direct field writes, so the round trips have something to lose.
 */
package com.jalvilix.martialarts.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvilix.martialarts.Host;
import com.mojang.authlib.GameProfile;
import io.netty.buffer.Unpooled;
import java.util.List;
import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import org.junit.jupiter.api.Test;

class MartialDataTest {
    private static Tag encode(MartialData data) {
        // getOrThrow makes an encoding error fail the test instead of yielding a partial tag.
        return MartialData.MAP_CODEC.codec().encodeStart(NbtOps.INSTANCE, data).getOrThrow();
    }

    private static MartialData decode(Tag tag) {
        return MartialData.MAP_CODEC.codec().parse(NbtOps.INSTANCE, tag).getOrThrow();
    }

    /** A player whose martial data touches every part of the saved record. */
    private static MartialData trainedPlayer() {
        // Reset comes first so the player starts from defaults. The realm is set before the stage
        // and qi, matching the order the cultivation commands need.
        for (String line : List.of("/martialarts reset", "/martialarts stats set body 30", "/martialarts stats xp comprehension 10",
                "/martialarts style crane", "/martialarts technique give crane_sweep", "/martialarts method give iron_body",
                "/martialarts karma -40", "/martialarts gender female", "/martialarts cultivation realm 2",
                "/martialarts cultivation stage late", "/martialarts cultivation qi 5000",
                "/martialarts technique mastery crane_sweep small_success", "/martialarts insight give all")) {
            Host.run(line);
        }
        MartialData d = MartialData.get(Host.player());
        // Quest progress, completions, discoveries, recipes, a cooldown and enlightenment are
        // written directly because no command line above sets them.
        d.setQuestProgress("HUNT_ZOMBIES", 3);
        d.markQuestCompleted("GATHER_WHEAT", 4);
        d.pillsDiscovered.add("martialarts:ki_pill");
        d.recipes.add("martialarts:iron_sword");
        d.cooldownUntil.put(Technique.CRANE_SWEEP, 1234L);
        d.enlightenedTicks = 77;
        return d;
    }

    @Test
    void savedPlayerDataLoadsBackIntoAFreshPlayer() {
        ServerPlayer dev = Host.player();
        MartialData d = trainedPlayer();
        // Health is lowered to 75% so the health comparison after loading is not just two full
        // bars.
        BodyHealthService.spendFractionNonlethal(dev, 0.25);

        TagValueOutput out = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, dev.level().registryAccess());
        dev.save(out);
        ServerPlayer copy = new ServerPlayer(Host.server(), Host.level(), new GameProfile(UUID.randomUUID(), "T1Copy"),
                ClientInformation.createDefault());
        // The copy is a new player with a random profile. Only the saved tag can carry the data
        // across.
        copy.load(TagValueInput.create(ProblemReporter.DISCARDING, dev.level().registryAccess(), out.buildResult()));

        MartialData loaded = MartialData.get(copy);
        assertNotSame(d, loaded);
        // The encoded tags are equal, so every saved field came back, not only the ones asserted
        // below.
        assertEquals(encode(d), encode(loaded));
        assertEquals(30, loaded.bodyLevel);
        assertEquals(FightingStyle.CRANE, loaded.style);
        assertEquals(2, loaded.realm);
        assertEquals(MartialData.CultivationStage.LATE.id(), loaded.minorStage);
        assertEquals(5000L, loaded.qi);
        assertEquals(List.of("HUNT_ZOMBIES:3"), loaded.activeQuests);
        assertEquals(1234L, loaded.cooldownUntil.get(Technique.CRANE_SWEEP));
        assertEquals(BodyHealthService.get(dev).currentUnits(), BodyHealthService.get(copy).currentUnits());
        assertEquals(BodyHealthService.get(dev).maximumUnits(), BodyHealthService.get(copy).maximumUnits());
    }

    @Test
    void syncedDataReadsBackOnTheClientSide() {
        MartialData d = trainedPlayer();
        // Cooldowns and runtime timers stay on the server: the buffer does not carry them.
        d.cooldownUntil.clear();
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer());
        MartialData.STREAM_CODEC.encode(buf, d);
        MartialData synced = MartialData.STREAM_CODEC.decode(buf);
        // Nothing left in the buffer means the decoder read exactly what the encoder wrote.
        assertEquals(0, buf.readableBytes());
        assertEquals(encode(d), encode(synced));
    }

    @Test
    void loadingClampsAndMigratesOldCultivationSaves() {
        // Legacy saves begin as a default record. The old cultivation compound is then placed
        // under "social".
        CompoundTag legacy = (CompoundTag) encode(new MartialData());
        CompoundTag oldCultivation = new CompoundTag();
        oldCultivation.putInt("realm", 1);
        oldCultivation.putLong("qi", 600);
        CompoundTag social = new CompoundTag();
        social.put("cultivation", oldCultivation);
        legacy.put("social", social);
        // No version: half of the old realm-1 threshold is half of the whole minor-stage ladder.
        MartialData migrated = decode(legacy);
        // With no progression_version, realm 1 with 600 qi is read as an old save. It loads as
        // LATE stage with 13,000 qi on the orthodox path.
        assertEquals(MartialData.CultivationStage.LATE.id(), migrated.minorStage);
        assertEquals(13_000L, migrated.qi);
        assertEquals(MartialData.CultivationPath.ORTHODOX, migrated.cultivationPath);

        CompoundTag outOfRange = new CompoundTag();
        // Each value is beyond its limit: realm 9, stage 7, deviation 150 and essence 10,000. On
        // load they become MAX_REALM (the world peak), deviation 100, and essence equal to the
        // demonic capacity.
        outOfRange.putInt("realm", 9);
        outOfRange.putInt("minor_stage", 7);
        outOfRange.putInt("progression_version", 3);
        outOfRange.putLong("qi", 50);
        outOfRange.putInt("qi_deviation", 150);
        outOfRange.putInt("baleful_essence", 10_000);
        // The path is stored as a lowercase string and is read back as DEMONIC.
        outOfRange.putString("path", "demonic");
        social.put("cultivation", outOfRange);
        MartialData clamped = decode(legacy);
        assertEquals(MartialData.MAX_REALM, clamped.realm);
        assertTrue(clamped.isWorldPeak());
        assertEquals(0L, clamped.qi);
        assertEquals(100, clamped.qiDeviation);
        assertEquals(DemonicCultivation.essenceCapacity(clamped), clamped.balefulEssence);
        assertEquals(MartialData.CultivationPath.DEMONIC, clamped.cultivationPath);
    }

    @Test
    void xpLevelsUpToTheCapAndIsNotBankedThere() {
        // Level 1 needs 20 XP and level 2 needs 61.
        assertEquals(20, MartialData.xpForNextLevel(1));
        assertEquals(61, MartialData.xpForNextLevel(2));
        MartialData d = new MartialData();
        // Adding 50 XP at level 1 spends 20 to reach level 2. The other 30 is less than the 61
        // needed next, so one level is returned and 30 XP remains.
        assertEquals(1, d.addXp(MartialData.Stat.BODY, 50));
        assertEquals(30, d.bodyXp);
        assertEquals(0, d.addXp(MartialData.Stat.BODY, 0));
        // Adding 1,000,000 XP at level 2 climbs 8 levels to CAP_UNTRAINED. The remainder is
        // dropped, so XP reads 0.
        assertEquals(8, d.addXp(MartialData.Stat.BODY, 1_000_000));
        assertEquals(MartialData.CAP_UNTRAINED, d.bodyLevel);
        assertEquals(0, d.bodyXp);
        // At the cap, more XP gives no levels and is not stored.
        assertEquals(0, d.addXp(MartialData.Stat.BODY, 500));
        assertEquals(0, d.bodyXp);

        // Having a style raises the cap to CAP_STYLED.
        d.style = FightingStyle.TIGER;
        d.addXp(MartialData.Stat.BODY, 10_000_000);
        assertEquals(MartialData.CAP_STYLED, d.bodyLevel);
        // Each stat gets its own cap from the iron body method, one limit break and realm 2. Body
        // reaches 75, qi stays at CAP_STYLED, and comprehension reaches 85.
        d.methods.add(TrainingMethod.IRON_BODY);
        d.limitBreaks = 1;
        d.realm = 2;
        assertEquals(75, d.cap(MartialData.Stat.BODY));
        assertEquals(MartialData.CAP_STYLED, d.cap(MartialData.Stat.QI));
        assertEquals(50 + 25 + 10, d.cap(MartialData.Stat.COMPREHENSION));
    }

    @Test
    void methodAndEnlightenmentBonusesStack() {
        MartialData d = new MartialData();
        d.methods.add(TrainingMethod.CHI_BREATHING);
        // Chi breathing scales qi XP: 20 becomes 30. Of that, 20 reaches level 2 and 10 remains.
        d.addXp(MartialData.Stat.QI, 20);
        assertEquals(2, d.chiLevel);
        assertEquals(10, d.chiXp);
        // Body XP is not scaled by chi breathing, so 10 stays 10.
        d.addXp(MartialData.Stat.BODY, 10);
        assertEquals(10, d.bodyXp);
        d.enlightenedTicks = 5;
        // While enlightenedTicks is above zero, body XP doubles. The 5 becomes 10, which adds to
        // the 10 already held and makes exactly the 20 needed for level 2.
        d.addXp(MartialData.Stat.BODY, 5);
        assertEquals(2, d.bodyLevel);
        assertEquals(0, d.bodyXp);
    }

    @Test
    void karmaAlignmentBands() {
        MartialData d = new MartialData();
        // Sample values sit on each side of the band edges. 0 and above is good, -1 to -29 is
        // neutral, and -30 and below is evil. isEvil is true only in the evil band.
        int[] karma = {200, 0, -1, -29, -30, -200};
        String[] band = {"good", "good", "neutral", "neutral", "evil", "evil"};
        for (int i = 0; i < karma.length; i++) {
            d.karma = karma[i];
            assertEquals("alignment.martialarts." + band[i], d.alignmentKey(), "karma " + karma[i]);
            assertEquals(band[i].equals("evil"), d.isEvil(), "karma " + karma[i]);
        }
    }

    @Test
    void questBoardHoldsThreeAndParsesProgress() {
        MartialData d = new MartialData();
        d.setQuestProgress("HUNT_ZOMBIES", 1);
        d.setQuestProgress("GATHER_WHEAT", 0);
        // This entry is added with no ":progress" suffix, and its progress reads as 0.
        d.activeQuests.add("HUNT_BOARS");
        // The board already holds three quests, so a fourth is not added.
        d.setQuestProgress("HUNT_WOLVES", 2);
        assertEquals(3, d.activeQuests.size());
        assertFalse(d.hasQuest("HUNT_WOLVES"));
        // Updating a quest already on the board rewrites its entry in place, keeping slot 0.
        d.setQuestProgress("HUNT_ZOMBIES", 4);
        assertEquals("HUNT_ZOMBIES:4", d.activeQuests.get(0));
        assertEquals(0, d.questProgress("HUNT_BOARS"));
        // A suffix that is not a number also reads as progress 0.
        d.activeQuests.set(1, "GATHER_WHEAT:x");
        assertEquals(0, d.questProgress("GATHER_WHEAT"));
        // Removal keeps the order of the remaining entries.
        d.removeQuest("HUNT_ZOMBIES");
        assertEquals(List.of("GATHER_WHEAT:x", "HUNT_BOARS"), d.activeQuests);

        // Both quests are marked completed, but only the later mark, GATHER_WHEAT with 4, reads as
        // completed afterwards.
        d.markQuestCompleted("HUNT_ZOMBIES", 3);
        d.markQuestCompleted("GATHER_WHEAT", 4);
        assertFalse(d.isQuestCompleted("HUNT_ZOMBIES", 3));
        assertTrue(d.isQuestCompleted("GATHER_WHEAT", 4));
    }
}
