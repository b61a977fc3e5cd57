/*
 * Builds a fixed, ordered catalogue of guide categories and entries once, when the class is
 * initialized. Plain entries get translation keys from a category id, an entry id and a pattern
 * string, where each letter of the pattern becomes one body block. Dynamic entries are generated
 * from technique, immortal technique, formation and pill formula lists and carry the object they
 * describe. Each entry's order is its index in the final list. Lookups are linear scans over the
 * two immutable lists.
 */
package com.jalvilix.martialarts.client.screen;

import com.jalvilix.martialarts.block.entity.PillRecipes;
import com.jalvilix.martialarts.core.ImmortalTechnique;
import com.jalvilix.martialarts.core.Technique;
import com.jalvilix.martialarts.formation.FormationType;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.network.chat.Component;

/**
 * Metadata for the cultivation guide. Long prose remains in language keys;
 * dynamic entries carry the technique, formation or formula they describe.
 */
public final class CultivationGuideIndex {

    /**
     * Common prefix for every translation key built here, so category "start" gets the title key
     * screen.martialarts.guide.category.start.
     */
    public static final String KEY = "screen.martialarts.guide.";

    /**
     * Each constant matches one pattern letter in blocks(): p, b, t and w.
     */
    public enum BlockKind { PARAGRAPH, BULLET, TIP, WARNING }

    /**
     * NONE marks prose-only entries. The other kinds are set either through the five-argument add
     * or by the generator methods for techniques, formations and formulas.
     */
    public enum DynamicKind {
        NONE, CONTROLS, MARTIAL_TECHNIQUE, IMMORTAL_TECHNIQUE,
        FORMATION, FORMULA, ORE_GALLERY, FORESTRY_GALLERY
    }

    /**
     * Order matches the category's position in CATEGORIES, and accent is a MartialUiTheme colour.
     * Record equality compares all three components, which is what entries(Category) relies on.
     */
    public record Category(String id, int order, int accent) {
        public Component title() {
            return Component.translatable(KEY + "category." + id);
        }

        /**
         * Same key as title() with a ".short" suffix, for narrow layouts.
         */
        public Component compactTitle() {
            return Component.translatable(KEY + "category." + id + ".short");
        }
    }

    public record Block(BlockKind kind, String translationKey) {}

    /**
     * In entries built by this class, at most one of technique, immortalTechnique, formation and
     * formula is non-null, and it matches dynamicKind.
     */
    public record Entry(
            String id,
            Category category,
            int order,
            String titleKey,
            String summaryKey,
            List<Block> blocks,
            DynamicKind dynamicKind,
            Technique technique,
            ImmortalTechnique immortalTechnique,
            FormationType formation,
            PillRecipes.Formula formula
    ) {
        public Entry {
            // Stores an unmodifiable copy, so later changes to the caller's list do not reach the
            // entry. List.copyOf also rejects a null list or null elements.
            blocks = List.copyOf(blocks);
        }

        public Component title() {
            // Formula entries are built with an empty titleKey, so their title comes from the
            // result item's display name instead.
            if (formula != null) return formula.resultStack().getHoverName();
            return Component.translatable(titleKey);
        }

        public Component summary() {
            return Component.translatable(summaryKey);
        }

        public boolean isFormation() {
            return formation != null;
        }

        public boolean isFormula() {
            return formula != null;
        }

        public boolean isTechnique() {
            return technique != null;
        }

        public boolean isImmortalTechnique() {
            return immortalTechnique != null;
        }
    }

    /**
     * Declared before ENTRIES on purpose. Static fields initialize in textual order, and
     * buildEntries() resolves categories through this list. If the order were reversed, the list
     * would still be null during that lookup.
     */
    public static final List<Category> CATEGORIES = List.of(
            category("start", 0, MartialUiTheme.CODEX_CINNABAR),
            category("cultivation", 1, MartialUiTheme.CYAN),
            category("martial_arts", 2, MartialUiTheme.CODEX_CINNABAR_LIGHT),
            category("formations", 3, MartialUiTheme.VIOLET),
            category("artifice", 4, MartialUiTheme.CODEX_BRONZE),
            category("alchemy", 5, MartialUiTheme.JADE),
            category("artifacts", 6, MartialUiTheme.GOLD),
            category("beasts", 7, MartialUiTheme.VERMILION),
            category("world", 8, MartialUiTheme.BLUE),
            category("society", 9, MartialUiTheme.CODEX_JADE),
            category("building", 10, MartialUiTheme.CODEX_PARCHMENT_DARK),
            category("reference", 11, MartialUiTheme.CODEX_MUTED));

    public static final List<Entry> ENTRIES = buildEntries();

    private CultivationGuideIndex() {}

    /**
     * Throws for an unknown id. Because add() calls this, a misspelled category id makes class
     * initialization fail rather than producing an orphan entry.
     */
    public static Category category(String id) {
        return CATEGORIES.stream().filter(category -> category.id().equals(id)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Unknown category " + id));
    }

    /**
     * Unlike category(String), this returns null when no entry has the id, so callers must check
     * the result.
     */
    public static Entry entry(String id) {
        return ENTRIES.stream().filter(entry -> entry.id().equals(id)).findFirst().orElse(null);
    }

    /**
     * Results keep list order, which is also ascending by each entry's order value.
     */
    public static List<Entry> entries(Category category) {
        return ENTRIES.stream().filter(entry -> entry.category().equals(category)).toList();
    }

    /**
     * Private overload, distinguished only by its extra parameters, used to build CATEGORIES.
     */
    private static Category category(String id, int order, int accent) {
        return new Category(id, order, accent);
    }

    /**
     * The sequence of add calls and loops sets the display order. Each new entry takes
     * entries.size() as its order, so order always equals the final index.
     */
    private static List<Entry> buildEntries() {
        List<Entry> entries = new ArrayList<>();

        // For example, "pbbbbbbt" expands to eight blocks: a paragraph, six bullets and a tip.
        // Their keys run from ...entry.first_day.body.0 to body.7.
        add(entries, "start", "first_day", "pbbbbbbt");
        add(entries, "start", "controls", "pt", DynamicKind.CONTROLS);
        add(entries, "start", "hud_body_life", "pppwt");
        add(entries, "start", "interface_wardrobe", "pppt");
        add(entries, "start", "finding_help", "ppbbt");
        add(entries, "start", "suggested_progression", "pbbbbbbt");
        add(entries, "start", "glossary", "pbbbbbbbb");

        add(entries, "cultivation", "body_life", "pppwt");
        add(entries, "cultivation", "realms_stages", "pppbt");
        add(entries, "cultivation", "meditation_breakthroughs", "pppbt");
        add(entries, "cultivation", "ambient_qi", "pppbt");
        add(entries, "cultivation", "stats_power", "pppbt");
        add(entries, "cultivation", "qi_sense", "pppbt");
        add(entries, "cultivation", "air_step", "ppbt");
        add(entries, "cultivation", "foundation_flight", "pppbt");
        add(entries, "cultivation", "orthodox_demonic", "pbbbbpppppwtww");
        add(entries, "cultivation", "demonic_cultivation", "ppppwt");
        add(entries, "cultivation", "gluttony_path", "pbbbbppppppwwt");
        add(entries, "cultivation", "gluttony_provision_gourd", "pppwt");
        add(entries, "cultivation", "death_respawn", "ppt");

        add(entries, "martial_arts", "styles", "pbbbbt");
        add(entries, "martial_arts", "technique_slots", "ppbt");
        add(entries, "martial_arts", "technique_mastery", "pppbt");
        // One generated entry per Technique constant, in declaration order, placed between the
        // mastery and immortal arts prose entries.
        for (Technique technique : Technique.values()) {
            entries.add(techniqueEntry(technique, entries.size()));
        }
        add(entries, "martial_arts", "immortal_arts", "pppbt");
        // Uses presentationOrder() rather than declaration order. Each entry id is the lower-cased
        // constant name.
        for (ImmortalTechnique technique : ImmortalTechnique.presentationOrder()) {
            entries.add(immortalTechniqueEntry(technique, entries.size()));
        }
        add(entries, "martial_arts", "weather_comprehension", "ppbt");
        add(entries, "martial_arts", "combat_targeting", "ppbt");
        add(entries, "martial_arts", "hundredfold_harvest", "pppwt");
        add(entries, "martial_arts", "reckoning_altar", "ppppwt");
        add(entries, "martial_arts", "realm_power_gap", "pppwt");

        add(entries, "formations", "formation_start", "ppbbbt");
        add(entries, "formations", "trace_persistence", "pppwt");
        add(entries, "formations", "fuel_maintenance", "pppbt");
        add(entries, "formations", "formation_mastery", "pppbt");
        add(entries, "formations", "portable_arrays", "pppwt");
        add(entries, "formations", "formation_gallery", "ppbt");
        add(entries, "formations", "forbidden_formations", "pppwt");
        // Formation entries follow researchOrder() and come after all prose entries in the
        // formations category.
        for (FormationType type : FormationType.researchOrder()) {
            entries.add(formationEntry(type, entries.size()));
        }

        add(entries, "artifice", "artificer_paths", "pbbbbbt");
        add(entries, "artifice", "spirit_forge", "pppwt");
        add(entries, "artifice", "alloy_ladder", "pppbt");
        add(entries, "artifice", "forged_equipment", "pppbtppp");
        add(entries, "artifice", "flying_swords", "pppbt");
        add(entries, "artifice", "puppets", "pppbt");
        add(entries, "artifice", "puppet_grades", "pppbt");
        add(entries, "artifice", "puppet_professions", "pbbbbbwt");
        add(entries, "artifice", "vein_master", "pppbt");
        add(entries, "artifice", "storage", "ppbt");
        add(entries, "artifice", "spirit_vessels", "pppwt");
        add(entries, "artifice", "vessel_modules", "pbbbbt");
        add(entries, "artifice", "artificer_journal", "ppt");

        add(entries, "alchemy", "herb_stages", "pppwt");
        add(entries, "alchemy", "qi_density_growth", "pppbt");
        add(entries, "alchemy", "spirit_rice", "ppbt");
        add(entries, "alchemy", "pill_furnace", "pppwt");
        add(entries, "alchemy", "spiritual_flames", "pbbbt");
        add(entries, "alchemy", "spiritual_rain", "pppbt");
        add(entries, "alchemy", "alchemist_journal", "ppt");
        // One entry per formula, in the order PillRecipes.formulas() returns them.
        for (PillRecipes.Formula formula : PillRecipes.formulas()) {
            entries.add(formulaEntry(formula, entries.size()));
        }

        add(entries, "artifacts", "legendary_rules", "pppwt");
        add(entries, "artifacts", "natural_inheritance", "pppwt");
        add(entries, "artifacts", "swallowing_gourd", "pppt");
        add(entries, "artifacts", "imperial_seal", "pppt");
        add(entries, "artifacts", "nirvana_lotus", "pppt");
        add(entries, "artifacts", "myriad_disc", "pppwt");
        add(entries, "artifacts", "starfold_compass", "pppwt");
        add(entries, "artifacts", "seven_story_pagoda", "pppwt");
        add(entries, "artifacts", "ordinary_artifacts", "ppbbt");

        add(entries, "beasts", "beast_threat", "pppwtt");
        add(entries, "beasts", "ecology_aggression", "pppbtt");
        add(entries, "beasts", "land_beasts", "pbbbbt");
        add(entries, "beasts", "ocean_beasts", "pbbbbt");
        add(entries, "beasts", "koi_variants", "pbbwwt");
        add(entries, "beasts", "wave_four_ground", "pbbbbbbbbbt");
        add(entries, "beasts", "wave_four_sky", "pbbbbwt");
        add(entries, "beasts", "wave_four_encounters", "pbbbbbbt");
        add(entries, "beasts", "wave_four_materials", "pbbbbt");
        add(entries, "beasts", "divine_beasts", "pbbbbwt");
        add(entries, "beasts", "beast_drops", "pppbt");
        add(entries, "beasts", "beast_taming", "pppwt");
        add(entries, "beasts", "keeper_ledger", "ppbbt");
        add(entries, "beasts", "beast_bag", "pppbt");
        add(entries, "beasts", "bloodlines_future", "pbbww");

        add(entries, "world", "custom_biomes", "pbbbt");
        // Gallery entries keep their own prose blocks. The dynamic kind only tells the screen to
        // add generated content.
        add(entries, "world", "spiritual_forestry", "ppbbbbbt", DynamicKind.FORESTRY_GALLERY);
        add(entries, "world", "night_encounters", "pppwt");
        add(entries, "world", "structures_npcs", "pppbt");
        add(entries, "world", "ores_stones", "pppbt", DynamicKind.ORE_GALLERY);
        add(entries, "world", "small_worlds", "pppwt");
        add(entries, "world", "earthvein_grotto", "pppt");
        add(entries, "world", "hundred_herb_garden", "pppt");
        add(entries, "world", "shattered_sword_realm", "pppt");
        add(entries, "world", "cultivation_map", "pppwt");
        add(entries, "world", "new_chunks", "ppwt");

        add(entries, "society", "npcs_mentors", "ppbbt");
        add(entries, "society", "quests", "pppbt");
        add(entries, "society", "merchants_currency", "pppwt");
        add(entries, "society", "sects", "pppbt");
        add(entries, "society", "sect_ranks", "pbbbbbbt");
        add(entries, "society", "sect_contribution", "pppbt");
        add(entries, "society", "sect_exchange", "pppbt");
        add(entries, "society", "sect_boundaries", "pppwt");
        add(entries, "society", "sect_multiplayer", "pppwt");
        add(entries, "society", "friendly_duels", "ppppwt");
        add(entries, "society", "player_marriage", "ppbbwt");
        add(entries, "society", "player_lineage", "pppbbwwt");

        add(entries, "building", "eastern_blocks", "pbbbbt");
        add(entries, "building", "courtyard_details", "pbbbbt");
        add(entries, "building", "workstations", "pbbbbt");
        add(entries, "building", "obtaining_blocks", "ppbt");

        add(entries, "reference", "all_controls", "pt", DynamicKind.CONTROLS);
        add(entries, "reference", "status_effects", "pppbt");
        add(entries, "reference", "recipe_lookup", "ppbt");
        add(entries, "reference", "troubleshooting", "pbbbbbbt");
        add(entries, "reference", "experimental_features", "pbbbbbww");

        // Returns an unmodifiable snapshot, so ENTRIES cannot be changed after initialization.
        return List.copyOf(entries);
    }

    /**
     * Shorthand for a prose-only entry with DynamicKind.NONE.
     */
    private static void add(List<Entry> target, String categoryId, String id, String pattern) {
        add(target, categoryId, id, pattern, DynamicKind.NONE);
    }

    private static void add(List<Entry> target, String categoryId, String id, String pattern, DynamicKind kind) {
        Category category = category(categoryId);
        // For id "controls" this gives screen.martialarts.guide.entry.controls, which then takes
        // .title, .summary and .body.N suffixes.
        String base = KEY + "entry." + id;
        target.add(new Entry(id, category, target.size(), base + ".title", base + ".summary",
                blocks(base, pattern), kind, null, null, null, null));
    }

    /**
     * Technique entries have no body blocks. Their title and summary keys come straight from the
     * technique, and the entry id is prefixed with "technique." so it cannot clash with prose ids.
     */
    private static Entry techniqueEntry(Technique technique, int order) {
        return new Entry("technique." + technique.commandName(), category("martial_arts"), order,
                technique.translationKey(), technique.descriptionKey(), List.of(),
                DynamicKind.MARTIAL_TECHNIQUE, technique, null, null, null);
    }

    private static Entry immortalTechniqueEntry(ImmortalTechnique technique, int order) {
        // Locale.ROOT keeps the lower-cased id the same whatever the default locale is.
        return new Entry("immortal_technique." + technique.name().toLowerCase(Locale.ROOT),
                category("martial_arts"), order, technique.translationKey(), technique.descriptionKey(),
                List.of(), DynamicKind.IMMORTAL_TECHNIQUE, null, technique, null, null);
    }

    private static Entry formationEntry(FormationType type, int order) {
        // Every formation entry shares the four block keys under
        // screen.martialarts.guide.dynamic.formation.body.0 to body.3. The summary uses the
        // formation's effect key.
        return new Entry("formation." + type.presentationId(), category("formations"), order,
                type.translationKey(), type.effectKey(), blocks(KEY + "dynamic.formation", "ppwt"),
                DynamicKind.FORMATION, null, null, type, null);
    }

    private static Entry formulaEntry(PillRecipes.Formula formula, int order) {
        // The title key is deliberately empty because title() uses the formula's result stack. The
        // summary key comes from the alchemist journal namespace rather than the guide prefix.
        return new Entry("formula." + formula.id(), category("alchemy"), order, "",
                "screen.martialarts.alchemist_journal.formula.effect." + formula.id(),
                blocks(KEY + "dynamic.formula", "ppt"), DynamicKind.FORMULA,
                null, null, null, formula);
    }

    /**
     * The block at position i gets the key base + ".body." + i, so the pattern length must match
     * the number of body keys in the language files.
     */
    private static List<Block> blocks(String base, String pattern) {
        List<Block> result = new ArrayList<>(pattern.length());
        for (int index = 0; index < pattern.length(); index++) {
            BlockKind kind = switch (pattern.charAt(index)) {
                case 'p' -> BlockKind.PARAGRAPH;
                case 'b' -> BlockKind.BULLET;
                case 't' -> BlockKind.TIP;
                case 'w' -> BlockKind.WARNING;
                // Any letter other than p, b, t or w throws. Because this runs during static
                // initialization, one bad pattern breaks loading of the whole class.
                default -> throw new IllegalArgumentException("Unknown guide block kind");
            };
            result.add(new Block(kind, base + ".body." + index));
        }
        return result;
    }
}
