/*
 * Holds one player's formation research progress: learned brush symbols, known formations,
 * per-formation validation attempts, mastery and the current brush and formation choice. MAP_CODEC
 * saves it under string names, and STREAM_CODEC syncs it to the client with enum ordinals and
 * bitmasks. Both decoders rebuild the same rules: FLOW is always learned, an unlearned usable
 * brush falls back to EXPERIMENTAL, and counts are never negative. The mutators drive progress:
 * experiment unlocks symbols on fixed stroke counts, discoverFormation adds a researchable
 * formation and grants mastery, and mastery is capped at 1,000,000. compassResearchMode chooses
 * whether guideFormation points at the next research goal or at the player's manual selection.
 */
package com.jalvilix.martialarts.formation;

import com.jalvilix.martialarts.core.ModAttachments;
import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

public final class FormationKnowledge {
    /**
     * Only formation types up to and including SOUL_REAVING_CRIMSON_ARRAY have attempt counts on
     * the network; later types are neither written nor read, so both sides must share the same
     * enum order.
     */
    private static final int NETWORKED_ATTEMPT_TYPE_COUNT = FormationType.SOUL_REAVING_CRIMSON_ARRAY.ordinal() + 1;
    /**
     * Order in which cycleBrushMode steps through brushes; EXPERIMENTAL is always selectable, and
     * the others only once learned.
     */
    private static final List<FormationSymbol> MODE_ORDER = List.of(
            FormationSymbol.EXPERIMENTAL,
            FormationSymbol.FLOW,
            FormationSymbol.GATHERING,
            FormationSymbol.ANCHOR,
            FormationSymbol.FOCUS);

    /**
     * Every field is optional with a default. validation_attempts is a single legacy count that
     * decode folds into the SPIRIT_GATHERING attempts.
     */
    public static final MapCodec<FormationKnowledge> MAP_CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            Codec.STRING.listOf().optionalFieldOf("learned_symbols", List.of("flow"))
                    .forGetter(FormationKnowledge::encodedSymbols),
            Codec.BOOL.optionalFieldOf("spirit_gathering_known", false)
                    .forGetter(FormationKnowledge::knowsSpiritGathering),
            Codec.STRING.listOf().optionalFieldOf("known_formations", List.of())
                    .forGetter(FormationKnowledge::encodedFormations),
            Codec.INT.optionalFieldOf("experimental_strokes", 0).forGetter(k -> k.experimentalStrokes),
            Codec.INT.optionalFieldOf("validation_attempts", 0)
                    .forGetter(FormationKnowledge::validationAttempts),
            Codec.unboundedMap(Codec.STRING, Codec.INT).optionalFieldOf("formation_attempts", Map.of())
                    .forGetter(FormationKnowledge::encodedAttempts),
            Codec.INT.optionalFieldOf("mastery", 0).forGetter(k -> k.mastery),
            Codec.STRING.optionalFieldOf("brush_mode", "experimental")
                    .forGetter(k -> k.brushMode.getSerializedName()),
            Codec.STRING.optionalFieldOf("selected_formation", "spirit_gathering")
                    .forGetter(k -> k.selectedFormation.getSerializedName()),
            Codec.BOOL.optionalFieldOf("compass_research_mode", true)
                    .forGetter(k -> k.compassResearchMode))
            .apply(instance, FormationKnowledge::decode));

    public static final StreamCodec<RegistryFriendlyByteBuf, FormationKnowledge> STREAM_CODEC = StreamCodec.of(
            FormationKnowledge::encodeNetwork, FormationKnowledge::decodeNetwork);

    private final Set<FormationSymbol> learnedSymbols = EnumSet.of(FormationSymbol.FLOW);
    private final Set<FormationType> knownFormations = EnumSet.noneOf(FormationType.class);
    private final Map<FormationType, Integer> formationAttempts = new EnumMap<>(FormationType.class);
    private int experimentalStrokes;
    private int mastery;
    private FormationSymbol brushMode = FormationSymbol.EXPERIMENTAL;
    private FormationType selectedFormation = FormationType.SPIRIT_GATHERING;
    private boolean compassResearchMode = true;

    public record Discovery(FormationSymbol painted, FormationSymbol newlyLearned) {}

    /**
     * Rebuilds a knowledge object from saved fields, dropping unknown names and clamping values so
     * the loaded state obeys the same rules as live state.
     */
    private static FormationKnowledge decode(List<String> symbols, boolean spiritKnown, List<String> formations,
            int strokes, int legacyAttempts, Map<String, Integer> attempts, int mastery, String mode,
            String selected, boolean compass) {
        FormationKnowledge result = new FormationKnowledge();
        // Clearing and re-adding FLOW keeps FLOW learned even when the saved list omits it.
        result.learnedSymbols.clear();
        result.learnedSymbols.add(FormationSymbol.FLOW);
        for (String name : symbols) {
            FormationSymbol symbol = byName(name);
            if (symbol != null && symbol.isUsable()) {
                result.learnedSymbols.add(symbol);
            }
        }
        if (spiritKnown) {
            result.knownFormations.add(FormationType.SPIRIT_GATHERING);
        }
        for (String name : formations) {
            FormationType type = FormationType.byName(name);
            if (type != null) {
                result.knownFormations.add(type);
            }
        }
        // Negative saved counts become 0.
        result.experimentalStrokes = Math.max(0, strokes);
        for (Map.Entry<String, Integer> entry : attempts.entrySet()) {
            FormationType type = FormationType.byName(entry.getKey());
            // Only positive counts are kept, so a missing entry and a zero entry read the same
            // through validationAttempts.
            if (type != null && entry.getValue() != null && entry.getValue() > 0) {
                result.formationAttempts.put(type, entry.getValue());
            }
        }
        if (legacyAttempts > 0) {
            // Keeps the larger of the two counts: a saved spirit_gathering of 3 with a legacy
            // value of 7 gives 7.
            result.formationAttempts.merge(FormationType.SPIRIT_GATHERING, legacyAttempts, Math::max);
        }
        result.mastery = Math.max(0, mastery);
        FormationSymbol selectedMode = byName(mode);
        // && binds tighter than ||, so the brush resets to EXPERIMENTAL when the name is unknown,
        // or when the symbol is usable but not learned; a non-usable symbol is kept as read.
        result.brushMode = selectedMode == null || selectedMode.isUsable() && !result.knows(selectedMode)
                ? FormationSymbol.EXPERIMENTAL : selectedMode;
        FormationType selectedType = FormationType.byName(selected);
        // The selection must be a known formation; otherwise the lowest-ordinal known one is used,
        // and with none known it stays SPIRIT_GATHERING.
        if (selectedType != null && result.knownFormations.contains(selectedType)) {
            result.selectedFormation = selectedType;
        } else if (!result.knownFormations.isEmpty()) {
            result.selectedFormation = result.knownFormations.stream().sorted().findFirst()
                    .orElse(FormationType.SPIRIT_GATHERING);
        }
        result.compassResearchMode = compass;
        return result;
    }

    /**
     * Packs symbols and formations as one bit per ordinal in an int, so each enum must stay within
     * 32 constants; ordinals 0 and 2, for example, give 0b101 = 5.
     */
    private static void encodeNetwork(RegistryFriendlyByteBuf buf, FormationKnowledge value) {
        int symbols = 0;
        for (FormationSymbol symbol : value.learnedSymbols) {
            symbols |= 1 << symbol.ordinal();
        }
        int formations = 0;
        for (FormationType type : value.knownFormations) {
            formations |= 1 << type.ordinal();
        }
        // The write order here must match the read order in decodeNetwork field for field.
        buf.writeVarInt(symbols);
        buf.writeVarInt(formations);
        // Writes a count for every networked type, zeros included, so the client reads a fixed
        // number of entries.
        for (FormationType type : FormationType.values()) {
            if (type.ordinal() >= NETWORKED_ATTEMPT_TYPE_COUNT) {
                break;
            }
            buf.writeVarInt(Math.max(0, value.validationAttempts(type)));
        }
        buf.writeVarInt(Math.max(0, value.experimentalStrokes));
        buf.writeVarInt(Math.max(0, value.mastery));
        buf.writeVarInt(value.brushMode.ordinal());
        buf.writeVarInt(value.selectedFormation.ordinal());
        buf.writeBoolean(value.compassResearchMode);
    }

    /**
     * Reverses encodeNetwork, clamping every count to 0..1,000,000 and replacing out-of-range
     * ordinals with defaults.
     */
    private static FormationKnowledge decodeNetwork(RegistryFriendlyByteBuf buf) {
        FormationKnowledge result = new FormationKnowledge();
        int symbols = buf.readVarInt();
        int formations = buf.readVarInt();
        result.learnedSymbols.clear();
        result.learnedSymbols.add(FormationSymbol.FLOW);
        for (FormationSymbol symbol : FormationSymbol.values()) {
            // Bits for non-usable symbols are ignored, and FLOW is set whatever the mask says.
            if (symbol.isUsable() && (symbols & (1 << symbol.ordinal())) != 0) {
                result.learnedSymbols.add(symbol);
            }
        }
        result.knownFormations.clear();
        for (FormationType type : FormationType.values()) {
            if ((formations & (1 << type.ordinal())) != 0) {
                result.knownFormations.add(type);
            }
        }
        for (FormationType type : FormationType.values()) {
            if (type.ordinal() >= NETWORKED_ATTEMPT_TYPE_COUNT) {
                break;
            }
            int attempts = Math.max(0, Math.min(1_000_000, buf.readVarInt()));
            if (attempts > 0) {
                result.formationAttempts.put(type, attempts);
            }
        }
        result.experimentalStrokes = Math.max(0, Math.min(1_000_000, buf.readVarInt()));
        result.mastery = Math.max(0, Math.min(1_000_000, buf.readVarInt()));
        result.brushMode = enumAt(FormationSymbol.values(), buf.readVarInt(), FormationSymbol.EXPERIMENTAL);
        // Same brush rule as decode: a usable brush the player has not learned falls back to
        // EXPERIMENTAL.
        if (result.brushMode.isUsable() && !result.knows(result.brushMode)) {
            result.brushMode = FormationSymbol.EXPERIMENTAL;
        }
        // Unlike decode, this does not check that the selected formation is known.
        result.selectedFormation = enumAt(FormationType.values(), buf.readVarInt(), FormationType.SPIRIT_GATHERING);
        result.compassResearchMode = buf.readBoolean();
        return result;
    }

    /**
     * Returns fallback for any ordinal outside the array, including negative values.
     */
    private static <T> T enumAt(T[] values, int ordinal, T fallback) {
        return ordinal >= 0 && ordinal < values.length ? values[ordinal] : fallback;
    }

    /**
     * Matches enum constant names case-insensitively; an unknown name gives null instead of an
     * exception.
     */
    private static FormationSymbol byName(String name) {
        try {
            return FormationSymbol.valueOf(name.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Sorted by serialized name, so the same knowledge always saves in the same order.
     */
    private List<String> encodedSymbols() {
        return learnedSymbols.stream().map(FormationSymbol::getSerializedName).sorted().toList();
    }

    private List<String> encodedFormations() {
        // Sorted by enum order before mapping, unlike encodedSymbols, which sorts the names.
        return knownFormations.stream().sorted().map(FormationType::getSerializedName).toList();
    }

    /**
     * A LinkedHashMap keeps the sorted enum order in the saved map.
     */
    private Map<String, Integer> encodedAttempts() {
        Map<String, Integer> encoded = new LinkedHashMap<>();
        formationAttempts.entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .forEach(entry -> encoded.put(entry.getKey().getSerializedName(), entry.getValue()));
        return encoded;
    }

    public static FormationKnowledge get(Player player) {
        return player.getData(ModAttachments.FORMATION_KNOWLEDGE);
    }

    public static void sync(ServerPlayer player) {
        player.syncData(ModAttachments.FORMATION_KNOWLEDGE.get());
    }

    public boolean knows(FormationSymbol symbol) {
        // EXPERIMENTAL always counts as known, even though it is never stored in learnedSymbols.
        return symbol == FormationSymbol.EXPERIMENTAL || learnedSymbols.contains(symbol);
    }

    public Set<FormationSymbol> learnedSymbols() { return Set.copyOf(learnedSymbols); }
    public boolean knowsSpiritGathering() { return knows(FormationType.SPIRIT_GATHERING); }
    public boolean knows(FormationType type) { return knownFormations.contains(type); }
    public Set<FormationType> knownFormations() { return Set.copyOf(knownFormations); }
    public int validationAttempts() { return validationAttempts(FormationType.SPIRIT_GATHERING); }
    public int validationAttempts(FormationType type) { return formationAttempts.getOrDefault(type, 0); }
    public int mastery() { return mastery; }
    public FormationSymbol brushMode() { return brushMode; }
    public FormationType selectedFormation() { return selectedFormation; }

    /**
     * Among unknown formations whose mastery and prerequisites are met, picks the lowest
     * requiredMastery; with a tie, the strict < keeps the one earlier in researchOrder. Returns
     * null when nothing is researchable yet.
     */
    public FormationType researchTarget() {
        FormationType best = null;
        for (FormationType type : FormationType.researchOrder()) {
            if (!knows(type) && canResearch(type)
                    && (best == null || type.requiredMastery() < best.requiredMastery())) {
                best = type;
            }
        }
        return best;
    }

    public FormationType nextUnknownFormation() {
        for (FormationType type : FormationType.researchOrder()) {
            if (!knows(type)) {
                return type;
            }
        }
        return null;
    }

    public boolean canResearch(FormationType type) {
        return !knows(type)
                && mastery >= type.requiredMastery()
                && type.prerequisites().stream().allMatch(this::knows);
    }

    /**
     * In manual mode returns the player's selection. In research mode it prefers a researchable
     * target, then any unknown formation even if locked, and returns the selection only once every
     * formation is known.
     */
    public FormationType guideFormation() {
        if (!compassResearchMode) {
            return selectedFormation;
        }
        FormationType next = researchTarget();
        if (next == null) {
            next = nextUnknownFormation();
        }
        return next != null ? next : selectedFormation;
    }

    public FormationType selectResearchFormation() {
        compassResearchMode = true;
        return guideFormation();
    }

    /**
     * Steps through known formations in enum order and wraps around: with 3 known and index 0,
     * backwards gives floorMod(-1, 3) = 2. A selection not in the list counts as index 0. Cycling
     * switches the compass to manual mode, except with none known, where state is left unchanged.
     */
    public FormationType cycleFormation(boolean backwards) {
        List<FormationType> known = knownFormations.stream().sorted().toList();
        if (known.isEmpty()) {
            return FormationType.SPIRIT_GATHERING;
        }
        int index = known.indexOf(selectedFormation);
        if (index < 0) {
            index = 0;
        }
        selectedFormation = known.get(Math.floorMod(index + (backwards ? -1 : 1), known.size()));
        compassResearchMode = false;
        return selectedFormation;
    }

    /**
     * Tries up to MODE_ORDER.size() steps, skipping unlearned symbols. With only FLOW learned,
     * forward from FLOW skips GATHERING, ANCHOR and FOCUS and lands on EXPERIMENTAL at step 4. A
     * full circle returns to the current brush.
     */
    public FormationSymbol cycleBrushMode(boolean backwards) {
        int index = MODE_ORDER.indexOf(brushMode);
        for (int step = 1; step <= MODE_ORDER.size(); step++) {
            int candidateIndex = Math.floorMod(index + (backwards ? -step : step), MODE_ORDER.size());
            FormationSymbol candidate = MODE_ORDER.get(candidateIndex);
            if (candidate == FormationSymbol.EXPERIMENTAL || learnedSymbols.contains(candidate)) {
                brushMode = candidate;
                return brushMode;
            }
        }
        brushMode = FormationSymbol.EXPERIMENTAL;
        return brushMode;
    }

    /**
     * Counts every experimental stroke; strokes 2, 5 and 9 unlock GATHERING, ANCHOR and FOCUS. A
     * symbol already learned on that stroke gives no switch and no mastery, and the result is
     * reported as a plain EXPERIMENTAL stroke with nothing learned.
     */
    public Discovery experiment() {
        experimentalStrokes++;
        FormationSymbol discovered = switch (experimentalStrokes) {
            case 2 -> FormationSymbol.GATHERING;
            case 5 -> FormationSymbol.ANCHOR;
            case 9 -> FormationSymbol.FOCUS;
            default -> null;
        };
        if (discovered != null && learnedSymbols.add(discovered)) {
            brushMode = discovered;
            mastery += 5;
            return new Discovery(discovered, discovered);
        }
        return new Discovery(FormationSymbol.EXPERIMENTAL, null);
    }

    public int recordValidationAttempt() {
        return recordValidationAttempt(FormationType.SPIRIT_GATHERING);
    }

    public int recordValidationAttempt(FormationType type) {
        // Attempts stop at 1,000,000, the same cap decodeNetwork applies.
        int next = Math.min(1_000_000, validationAttempts(type) + 1);
        formationAttempts.put(type, next);
        return next;
    }

    public boolean discoverSpiritGathering() {
        return discoverFormation(FormationType.SPIRIT_GATHERING);
    }

    /**
     * Fails without change unless canResearch holds, so known or locked formations are rejected.
     * On success the new formation is selected, the compass returns to research mode and its
     * discovery mastery is added, capped at 1,000,000.
     */
    public boolean discoverFormation(FormationType type) {
        if (!canResearch(type)) {
            return false;
        }
        knownFormations.add(type);
        selectedFormation = type;
        compassResearchMode = true;
        mastery = Math.min(1_000_000, mastery + type.discoveryMastery());
        return true;
    }

    public void awardPractice(int amount) {
        // Negative amounts are treated as 0, so practice never lowers mastery.
        mastery = Math.min(1_000_000, mastery + Math.max(0, amount));
    }

    /**
     * Lists GATHERING, ANCHOR and FOCUS not yet learned, in that order, as an unmodifiable list;
     * it is empty once all three are known.
     */
    public List<FormationSymbol> missingMvpSymbols() {
        List<FormationSymbol> missing = new ArrayList<>();
        for (FormationSymbol symbol : List.of(FormationSymbol.GATHERING, FormationSymbol.ANCHOR, FormationSymbol.FOCUS)) {
            if (!knows(symbol)) {
                missing.add(symbol);
            }
        }
        return List.copyOf(missing);
    }
}
