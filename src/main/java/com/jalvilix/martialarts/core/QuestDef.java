/*
 * Defines a fixed catalogue of hunt and gather quests, each with a board kind, a tier from 1 to 3,
 * a target registry id or item tag, a required count, and copper, XP, stat and karma rewards.
 * Callers turn a power level into a tier with tierOf, then ask offersFor for three offers.
 * offersFor filters the catalogue through pool and draws from it with a Random seeded from day,
 * player, tier and board, so repeated calls with the same inputs return the same offers.
 * matchesGather tests an item stack against a gather quest's target, and byName and titleKey map a
 * constant to and from its name and translation key.
 */
package com.jalvilix.martialarts.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public enum QuestDef {
    // ── Tier 1 pool ──
    HUNT_ZOMBIES(QuestType.HUNT, "minecraft:zombie", 6, 1, 27, MartialData.Stat.BODY, 20, 0),
    /**
     * Arguments read in order: quest type, target id, required count, tier, copper reward, reward
     * stat, XP reward, karma bonus. These pool entries use the constructors without a board kind,
     * so they all land on the VILLAGE board.
     */
    HUNT_SKELETONS(QuestType.HUNT, "minecraft:skeleton", 6, 1, 27, MartialData.Stat.ENDURANCE, 20, 0),
    HUNT_BOARS(QuestType.HUNT, "martialarts:spirit_boar", 3, 1, 27, MartialData.Stat.BODY, 20, 0),
    GATHER_WHEAT(QuestType.GATHER, "minecraft:wheat", 16, 1, 18, MartialData.Stat.ENDURANCE, 15, 0),
    GATHER_RICE(QuestType.GATHER, "martialarts:common_rice_grain", 8, 1, 27, MartialData.Stat.QI, 20, 0),
    /**
     * Because a tag is given, matchesGather accepts any item in the lesser beast meat tag and
     * never compares against the "martialarts:beast_meat" id.
     */
    GATHER_MEAT(QuestType.GATHER, "martialarts:beast_meat", ModItemTags.LESSER_BEAST_MEATS,
            "quest_target.martialarts.lesser_beast_meats", 4, 1, 27, MartialData.Stat.BODY, 20, 0),

    // ── Tier 2 pool ──
    HUNT_WOLVES(QuestType.HUNT, "martialarts:dire_wolf", 4, 2, 81, MartialData.Stat.BODY, 40, 0),
    /**
     * The same target id can appear in several constants (this one and HUNT_MANY_ROGUES). They
     * differ only in count, tier and rewards, and each one is still a separate quest.
     */
    HUNT_ROGUES(QuestType.HUNT, "martialarts:rogue_disciple", 5, 2, 81, MartialData.Stat.BODY, 40, 2),
    HUNT_CREEPERS(QuestType.HUNT, "minecraft:creeper", 5, 2, 81, MartialData.Stat.ENDURANCE, 40, 0),
    GATHER_SPIRIT_RICE(QuestType.GATHER, "martialarts:spirit_rice_grain", 8, 2, 81, MartialData.Stat.QI, 40, 0),
    GATHER_GINSENG(QuestType.GATHER, "martialarts:ginseng_mature", 6, 2, 81, MartialData.Stat.QI, 40, 0),
    GATHER_SPIRIT_IRON(QuestType.GATHER, "martialarts:spirit_iron_ingot", 4, 2, 81, MartialData.Stat.ENDURANCE, 40, 0),

    // ── Tier 3 pool ──
    HUNT_STONE_BEASTS(QuestType.HUNT, "martialarts:stone_beast", 3, 3, 243, MartialData.Stat.BODY, 80, 0),
    HUNT_MANY_ROGUES(QuestType.HUNT, "martialarts:rogue_disciple", 10, 3, 243, MartialData.Stat.BODY, 80, 3),
    HUNT_DIRE_PACK(QuestType.HUNT, "martialarts:dire_wolf", 8, 3, 243, MartialData.Stat.ENDURANCE, 80, 0),
    GATHER_PRIMAL(QuestType.GATHER, "martialarts:primal_meat", ModItemTags.PRIMAL_BEAST_MEATS,
            "quest_target.martialarts.primal_beast_meats", 3, 3, 243, MartialData.Stat.BODY, 80, 0),
    GATHER_ESSENCE(QuestType.GATHER, "martialarts:spirit_essence", 6, 3, 243, MartialData.Stat.QI, 80, 0),
    GATHER_MYTHRIL(QuestType.GATHER, "martialarts:mythril_ingot", 3, 3, 243, MartialData.Stat.ENDURANCE, 80, 0),

    // ── Village contracts ──
    VILLAGE_BREAK_ROGUE_CELL(QuestBoardKind.VILLAGE, QuestType.HUNT, "martialarts:rogue_disciple",
            4, 1, 45, MartialData.Stat.BODY, 30, 3),
    /**
     * Naming the board kind explicitly here gives the same board as the tier pools above. pool(1,
     * VILLAGE) therefore holds the six tier 1 pool entries plus the two tier 1 village contracts,
     * eight in all.
     */
    VILLAGE_DRIVE_OFF_DEMONIC_ACOLYTES(QuestBoardKind.VILLAGE, QuestType.HUNT, "martialarts:demonic_cultivator",
            2, 1, 45, MartialData.Stat.QI, 30, 3),
    VILLAGE_HUNT_BANDIT_LEADERS(QuestBoardKind.VILLAGE, QuestType.HUNT, "martialarts:bandit_leader",
            2, 2, 108, MartialData.Stat.BODY, 50, 6),
    VILLAGE_PURGE_DEMONIC_CULTIVATORS(QuestBoardKind.VILLAGE, QuestType.HUNT, "martialarts:demonic_cultivator",
            3, 2, 135, MartialData.Stat.QI, 55, 7),
    VILLAGE_FELL_BANDIT_GRANDMASTER(QuestBoardKind.VILLAGE, QuestType.HUNT, "martialarts:bandit_grandmaster",
            1, 3, 270, MartialData.Stat.BODY, 95, 10),
    VILLAGE_BREAK_DEMONIC_ELDERS(QuestBoardKind.VILLAGE, QuestType.HUNT, "martialarts:demonic_cultivator",
            5, 3, 297, MartialData.Stat.QI, 100, 12),

    // ── Bandit contracts ──
    BANDIT_CLEAR_ZOMBIES(QuestBoardKind.BANDIT, QuestType.HUNT, "minecraft:zombie",
            8, 1, 36, MartialData.Stat.ENDURANCE, 24, 0),
    /**
     * A karma bonus of -1 is stored and returned by karmaBonus() as is, so bandit and demonic
     * entries carry negative values while village and market entries are zero or positive.
     */
    BANDIT_STEAL_WHEAT(QuestBoardKind.BANDIT, QuestType.GATHER, "minecraft:wheat",
            16, 1, 36, MartialData.Stat.ENDURANCE, 24, -1),
    BANDIT_BEAST_RATIONS(QuestBoardKind.BANDIT, QuestType.GATHER, "martialarts:spirit_boar_meat",
            ModItemTags.LESSER_BEAST_MEATS, "quest_target.martialarts.lesser_beast_meats",
            4, 1, 36, MartialData.Stat.BODY, 24, 0),
    /**
     * Bandit contracts number exactly four per tier, one more than the minimum of three that
     * offersFor requires from the requested tier.
     */
    BANDIT_TEST_GUARD(QuestBoardKind.BANDIT, QuestType.HUNT, "martialarts:guard",
            2, 1, 45, MartialData.Stat.BODY, 30, -4),
    BANDIT_BREAK_PATROL(QuestBoardKind.BANDIT, QuestType.HUNT, "martialarts:guard",
            4, 2, 108, MartialData.Stat.BODY, 48, -6),
    BANDIT_HUNT_DIRE_WOLVES(QuestBoardKind.BANDIT, QuestType.HUNT, "martialarts:dire_wolf",
            5, 2, 108, MartialData.Stat.BODY, 48, 0),
    BANDIT_SPIRIT_IRON_TITHE(QuestBoardKind.BANDIT, QuestType.GATHER, "martialarts:spirit_iron_ingot",
            4, 2, 108, MartialData.Stat.ENDURANCE, 48, -1),
    BANDIT_GUNPOWDER_CACHE(QuestBoardKind.BANDIT, QuestType.GATHER, "minecraft:gunpowder",
            12, 2, 99, MartialData.Stat.ENDURANCE, 45, -1),
    BANDIT_BEHEAD_WATCH(QuestBoardKind.BANDIT, QuestType.HUNT, "martialarts:guard_leader",
            1, 3, 270, MartialData.Stat.BODY, 90, -10),
    BANDIT_PRIMAL_RATIONS(QuestBoardKind.BANDIT, QuestType.GATHER, "martialarts:stone_beast_meat",
            ModItemTags.PRIMAL_BEAST_MEATS, "quest_target.martialarts.primal_beast_meats",
            3, 3, 270, MartialData.Stat.BODY, 90, 0),
    BANDIT_ESSENCE_SCORE(QuestBoardKind.BANDIT, QuestType.GATHER, "martialarts:spirit_essence",
            6, 3, 270, MartialData.Stat.QI, 90, -1),
    BANDIT_MYTHRIL_SCORE(QuestBoardKind.BANDIT, QuestType.GATHER, "martialarts:mythril_ingot",
            3, 3, 270, MartialData.Stat.ENDURANCE, 90, -1),

    // ── Demonic contracts ──
    DEMONIC_REAP_SKELETONS(QuestBoardKind.DEMONIC, QuestType.HUNT, "minecraft:skeleton",
            10, 1, 54, MartialData.Stat.QI, 30, 0),
    DEMONIC_SPIDER_EYE_TRIBUTE(QuestBoardKind.DEMONIC, QuestType.GATHER, "minecraft:spider_eye",
            8, 1, 54, MartialData.Stat.QI, 30, -1),
    DEMONIC_BEAST_FLESH(QuestBoardKind.DEMONIC, QuestType.GATHER, "martialarts:spirit_boar_meat",
            ModItemTags.LESSER_BEAST_MEATS, "quest_target.martialarts.lesser_beast_meats",
            4, 1, 54, MartialData.Stat.BODY, 30, 0),
    DEMONIC_TEST_WATCH(QuestBoardKind.DEMONIC, QuestType.HUNT, "martialarts:guard",
            2, 1, 72, MartialData.Stat.BODY, 36, -5),
    DEMONIC_SILENCE_CIVILIANS(QuestBoardKind.DEMONIC, QuestType.HUNT, "martialarts:civilian",
            3, 1, 72, MartialData.Stat.BODY, 36, -6),
    DEMONIC_PLUNDER_MERCHANTS(QuestBoardKind.DEMONIC, QuestType.HUNT, "martialarts:merchant",
            2, 1, 81, MartialData.Stat.QI, 40, -7),
    DEMONIC_REAP_WATCH(QuestBoardKind.DEMONIC, QuestType.HUNT, "martialarts:guard",
            5, 2, 162, MartialData.Stat.BODY, 60, -8),
    DEMONIC_APE_FANG_TRIBUTE(QuestBoardKind.DEMONIC, QuestType.GATHER, "martialarts:demon_ape_fang",
            3, 2, 162, MartialData.Stat.BODY, 60, 0),
    DEMONIC_ESSENCE_TITHE(QuestBoardKind.DEMONIC, QuestType.GATHER, "martialarts:spirit_essence",
            8, 2, 162, MartialData.Stat.QI, 60, -1),
    DEMONIC_EMBERHEART_TRIBUTE(QuestBoardKind.DEMONIC, QuestType.GATHER, "martialarts:emberheart_bloom_mature",
            3, 2, 162, MartialData.Stat.ENDURANCE, 60, -1),
    DEMONIC_CULL_SCHOLARS(QuestBoardKind.DEMONIC, QuestType.HUNT, "martialarts:scholar",
            3, 2, 180, MartialData.Stat.QI, 66, -10),
    DEMONIC_BREAK_WARD_CAPTAINS(QuestBoardKind.DEMONIC, QuestType.HUNT, "martialarts:guard_leader",
            1, 2, 180, MartialData.Stat.BODY, 66, -12),
    DEMONIC_FELL_GUARD_LEADERS(QuestBoardKind.DEMONIC, QuestType.HUNT, "martialarts:guard_leader",
            2, 3, 324, MartialData.Stat.BODY, 110, -15),
    /**
     * This tag-based entry is matched only by tag membership. Its label key is stored exactly as
     * given and returned by gatherLabelKey().
     */
    DEMONIC_SIGNATURE_TRIBUTE(QuestBoardKind.DEMONIC, QuestType.GATHER, "martialarts:stone_beast_heartstone",
            ModItemTags.SIGNATURE_BEAST_MATERIALS, "merchant.martialarts.order.signature_beast_materials",
            1, 3, 324, MartialData.Stat.QI, 110, 0),
    DEMONIC_MYTHRIL_TRIBUTE(QuestBoardKind.DEMONIC, QuestType.GATHER, "martialarts:mythril_ingot",
            4, 3, 324, MartialData.Stat.ENDURANCE, 110, -1),
    DEMONIC_STARVEIN_TRIBUTE(QuestBoardKind.DEMONIC, QuestType.GATHER, "martialarts:starvein_fern_mature",
            2, 3, 324, MartialData.Stat.QI, 110, -1),
    DEMONIC_FELL_VILLAGE_PROTECTORS(QuestBoardKind.DEMONIC, QuestType.HUNT, "martialarts:cultivator_protector",
            1, 3, 378, MartialData.Stat.BODY, 120, -18),
    DEMONIC_SLAY_ORTHODOX_MASTERS(QuestBoardKind.DEMONIC, QuestType.HUNT, "martialarts:master",
            2, 3, 378, MartialData.Stat.QI, 120, -20),

    // ── Market orders ──
    MARKET_CLEAR_ZOMBIES(QuestBoardKind.MARKET, QuestType.HUNT, "minecraft:zombie",
            6, 1, 36, MartialData.Stat.BODY, 24, 1),
    /**
     * Market orders have six entries in each of tiers 1, 2 and 3, the same as the demonic board.
     */
    MARKET_GRAIN_DELIVERY(QuestBoardKind.MARKET, QuestType.GATHER, "minecraft:wheat",
            24, 1, 36, MartialData.Stat.ENDURANCE, 24, 1),
    MARKET_RICE_DELIVERY(QuestBoardKind.MARKET, QuestType.GATHER, "martialarts:common_rice_grain",
            12, 1, 45, MartialData.Stat.QI, 24, 1),
    MARKET_LESSER_MEAT_DELIVERY(QuestBoardKind.MARKET, QuestType.GATHER, "martialarts:spirit_boar_meat",
            ModItemTags.LESSER_BEAST_MEATS, "quest_target.martialarts.lesser_beast_meats",
            4, 1, 45, MartialData.Stat.BODY, 24, 0),
    MARKET_REPEL_ROGUE_DISCIPLES(QuestBoardKind.MARKET, QuestType.HUNT, "martialarts:rogue_disciple",
            4, 1, 54, MartialData.Stat.BODY, 30, 3),
    MARKET_EXPEL_DEMONIC_ACOLYTES(QuestBoardKind.MARKET, QuestType.HUNT, "martialarts:demonic_cultivator",
            2, 1, 63, MartialData.Stat.QI, 30, 4),
    MARKET_CLEAR_ROGUES(QuestBoardKind.MARKET, QuestType.HUNT, "martialarts:rogue_disciple",
            5, 2, 108, MartialData.Stat.BODY, 50, 3),
    MARKET_SPIRIT_RICE_DELIVERY(QuestBoardKind.MARKET, QuestType.GATHER, "martialarts:spirit_rice_grain",
            8, 2, 108, MartialData.Stat.QI, 50, 1),
    MARKET_GINSENG_DELIVERY(QuestBoardKind.MARKET, QuestType.GATHER, "martialarts:ginseng_mature",
            6, 2, 108, MartialData.Stat.QI, 50, 1),
    MARKET_SPIRIT_IRON_DELIVERY(QuestBoardKind.MARKET, QuestType.GATHER, "martialarts:spirit_iron_ingot",
            4, 2, 108, MartialData.Stat.ENDURANCE, 50, 1),
    MARKET_BREAK_BANDIT_LEADERS(QuestBoardKind.MARKET, QuestType.HUNT, "martialarts:bandit_leader",
            2, 2, 135, MartialData.Stat.BODY, 55, 7),
    MARKET_PURGE_DEMONIC_CULTIVATORS(QuestBoardKind.MARKET, QuestType.HUNT, "martialarts:demonic_cultivator",
            3, 2, 162, MartialData.Stat.QI, 60, 8),
    MARKET_CLEAR_STONE_BEASTS(QuestBoardKind.MARKET, QuestType.HUNT, "martialarts:stone_beast",
            3, 3, 270, MartialData.Stat.BODY, 90, 0),
    MARKET_PRIMAL_MEAT_DELIVERY(QuestBoardKind.MARKET, QuestType.GATHER, "martialarts:stone_beast_meat",
            ModItemTags.PRIMAL_BEAST_MEATS, "quest_target.martialarts.primal_beast_meats",
            3, 3, 270, MartialData.Stat.BODY, 90, 0),
    MARKET_ESSENCE_DELIVERY(QuestBoardKind.MARKET, QuestType.GATHER, "martialarts:spirit_essence",
            6, 3, 270, MartialData.Stat.QI, 90, 1),
    MARKET_MYTHRIL_DELIVERY(QuestBoardKind.MARKET, QuestType.GATHER, "martialarts:mythril_ingot",
            3, 3, 270, MartialData.Stat.ENDURANCE, 90, 1),
    MARKET_FELL_BANDIT_GRANDMASTER(QuestBoardKind.MARKET, QuestType.HUNT, "martialarts:bandit_grandmaster",
            1, 3, 297, MartialData.Stat.BODY, 100, 12),
    MARKET_BREAK_DEMONIC_ELDERS(QuestBoardKind.MARKET, QuestType.HUNT, "martialarts:demonic_cultivator",
            5, 3, 324, MartialData.Stat.QI, 110, 15);

    /**
     * HUNT entries never match an item stack in matchesGather. Only GATHER entries are tested
     * against items.
     */
    public enum QuestType {
        HUNT,
        GATHER
    }

    private final QuestBoardKind boardKind;
    private final QuestType type;
    /**
     * Registry id string such as "minecraft:wheat". matchesGather compares it with an item's
     * registry key only when gatherTag is null.
     */
    private final String targetId;
    /**
     * Null for every entry built through the tagless constructors. When it is set, it replaces the
     * targetId comparison in matchesGather.
     */
    private final TagKey<Item> gatherTag;
    private final String gatherLabelKey;
    private final int count;
    /**
     * Ranges from 1 to 3 across the shown constants. pool selects entries by exact equality with
     * this value.
     */
    private final int tier;
    private final int rewardCopper;
    private final MartialData.Stat rewardStat;
    private final int rewardXp;
    /**
     * Signed. Positive, zero and negative values all occur across the boards.
     */
    private final int karmaBonus;

    /**
     * Shorthand for the tier pool entries: the board becomes VILLAGE, and both the tag and the
     * label key become null.
     */
    QuestDef(QuestType type, String targetId, int count, int tier, int rewardCopper,
             MartialData.Stat rewardStat, int rewardXp, int karmaBonus) {
        this(QuestBoardKind.VILLAGE, type, targetId, null, null, count, tier, rewardCopper, rewardStat, rewardXp, karmaBonus);
    }

    /**
     * Same VILLAGE default as above, but keeps a gather tag and its label key for the tag-matched
     * pool entries.
     */
    QuestDef(QuestType type, String targetId, TagKey<Item> gatherTag, String gatherLabelKey,
             int count, int tier, int rewardCopper, MartialData.Stat rewardStat, int rewardXp, int karmaBonus) {
        this(QuestBoardKind.VILLAGE, type, targetId, gatherTag, gatherLabelKey, count, tier, rewardCopper, rewardStat, rewardXp, karmaBonus);
    }

    /**
     * Sets the board explicitly and leaves the tag and label key null, so matching falls back to
     * targetId.
     */
    QuestDef(QuestBoardKind boardKind, QuestType type, String targetId, int count, int tier,
             int rewardCopper, MartialData.Stat rewardStat, int rewardXp, int karmaBonus) {
        this(boardKind, type, targetId, null, null, count, tier, rewardCopper, rewardStat, rewardXp, karmaBonus);
    }

    /**
     * Canonical constructor that the other three delegate to. It stores every value unchanged,
     * with no range or null checks.
     */
    QuestDef(QuestBoardKind boardKind, QuestType type, String targetId, TagKey<Item> gatherTag,
             String gatherLabelKey, int count, int tier, int rewardCopper, MartialData.Stat rewardStat,
             int rewardXp, int karmaBonus) {
        this.boardKind = boardKind;
        this.type = type;
        this.targetId = targetId;
        this.gatherTag = gatherTag;
        this.gatherLabelKey = gatherLabelKey;
        this.count = count;
        this.tier = tier;
        this.rewardCopper = rewardCopper;
        this.rewardStat = rewardStat;
        this.rewardXp = rewardXp;
        this.karmaBonus = karmaBonus;
    }

    public QuestBoardKind boardKind() { return boardKind; }

    public QuestType type() { return type; }
    public String targetId() { return targetId; }
    public TagKey<Item> gatherTag() { return gatherTag; }
    public String gatherLabelKey() { return gatherLabelKey; }
    public int count() { return count; }
    public int tier() { return tier; }
    public int rewardCopper() { return rewardCopper; }
    public MartialData.Stat rewardStat() { return rewardStat; }
    public int rewardXp() { return rewardXp; }
    public int karmaBonus() { return karmaBonus; }
    /**
     * Lowercases with Locale.ROOT so the key does not depend on the host locale. For example,
     * HUNT_ZOMBIES becomes "quest.martialarts.hunt_zombies".
     */
    public String titleKey() { return "quest.martialarts." + name().toLowerCase(Locale.ROOT); }

    /**
     * Returns false for HUNT quests and for empty stacks before anything else is tested. After
     * that, tag membership decides when a tag exists. Otherwise the item's registry key, converted
     * to a string, must equal targetId exactly.
     */
    public boolean matchesGather(ItemStack stack) {
        if (type != QuestType.GATHER || stack.isEmpty()) return false;
        if (gatherTag != null) return stack.is(gatherTag);
        return BuiltInRegistries.ITEM.getKey(stack.getItem()).toString().equals(targetId);
    }

    /**
     * Case-sensitive linear search over values(). An unknown name, or a null name, returns null
     * instead of throwing the way valueOf would.
     */
    public static QuestDef byName(String name) {
        for (QuestDef q : values()) {
            if (q.name().equals(name)) return q;
        }
        return null;
    }

    /**
     * Maps a power level onto tiers: 59 gives 1, 60 and 139 give 2, and 140 or more gives 3.
     * Negative levels fall into tier 1.
     */
    public static int tierOf(int powerLevel) {
        if (powerLevel < 60) return 1;
        if (powerLevel < 140) return 2;
        return 3;
    }

    /**
     * 3-slot village board for a power tier: two quests from the tier's own
     * pool and a third from the tier below (or from the own pool at tier 1).
     * Seeded from the game day and the player, so offers stay stable for a day.
     */
    public static List<QuestDef> offersFor(long day, UUID player, int tier) {
        return offersFor(day, player, tier, QuestBoardKind.VILLAGE);
    }

    /**
     * Offers are drawn from pool(t, boardKind). The first two come from the requested tier, and
     * the third comes from the tier below, or from the remaining own entries at tier 1. The same
     * day, player, tier and board always rebuild the same Random sequence and so return the same
     * list.
     */
    public static List<QuestDef> offersFor(long day, UUID player, int tier, QuestBoardKind boardKind) {
        // A missing player or board kind yields an empty immutable list rather than an exception.
        if (player == null || boardKind == null) return List.of();
        // Clamps the tier to between 1 and 3, so a tier of 0 acts as 1 and a tier of 5 acts as 3.
        int t = Math.max(1, Math.min(3, tier));
        // The hash is widened to long before multiplying by 7919. For example, day 10, hash 5 and
        // tier 2 give 310 + 39595 + 2, plus the board's salt.
        Random r = new Random(day * 31 + player.hashCode() * 7919L + t + boardKind.offerSeedSalt());
        // Both lists are copied into new ArrayLists so the remove calls below can change them.
        List<QuestDef> own = new ArrayList<>(pool(t, boardKind));
        List<QuestDef> alt = new ArrayList<>(pool(Math.max(1, t - 1), boardKind));
        // Three entries from the own tier are required because, at tier 1, the third offer is also
        // drawn from that list after two have already been removed.
        if (own.size() < 3 || alt.isEmpty()) {
            throw new IllegalStateException("Quest board pool is undersized: " + boardKind.id() + " tier " + t);
        }

        List<QuestDef> offers = new ArrayList<>(3);
        // Removing each pick from own ensures the second draw cannot repeat the first.
        offers.add(own.remove(r.nextInt(own.size())));
        offers.add(own.remove(r.nextInt(own.size())));
        // At tier 1 the source is own minus the two picks, and at higher tiers alt holds only tier
        // t-1 entries. In both cases the third pick cannot equal either of the first two.
        List<QuestDef> thirdSource = t == 1 ? own : alt;
        QuestDef third = thirdSource.get(r.nextInt(thirdSource.size()));
        while (offers.contains(third)) {
            third = thirdSource.get(r.nextInt(thirdSource.size()));
        }
        offers.add(third);
        // Returns an unmodifiable list with the own-tier offers first and the third offer last.
        return List.copyOf(offers);
    }

    /**
     * Returns a new mutable list, in declaration order, of entries whose tier and board both match
     * exactly. The list is empty when nothing matches, for example for tier 4.
     */
    public static List<QuestDef> pool(int tier, QuestBoardKind boardKind) {
        List<QuestDef> out = new ArrayList<>();
        for (QuestDef q : values()) {
            if (q.tier == tier && q.boardKind == boardKind) out.add(q);
        }
        return out;
    }
}
