/*
 * Wires the mod's client side into NeoForge: key bindings, menu screens, HUD layers, entity
 * renderers, clothing item extensions, baked model layers, extra player render layers and
 * per-frame render-state modifiers. NeoForge calls each static handler when its event fires during
 * client startup or resource loading. The handlers depend on each other through shared keys: the
 * layer locations registered in registerLayerDefinitions are what ctx.bakeLayer and the player
 * layers bake from, and the render data written by the render-state modifiers is what those player
 * layers and renderers read back when drawing. Per frame, the avatar modifier copies appearance,
 * pregnancy, backpack and cosmetic-armor state from player attachments onto the render state, and
 * a second modifier adds qi-sense outlines to living entities.
 */
package com.jalvilix.martialarts.client;

import com.jalvilix.martialarts.client.renderer.AuraFlameLayer;
import com.jalvilix.martialarts.client.renderer.AuraFlameModel;
import com.jalvilix.martialarts.client.renderer.AzureDragonModel;
import com.jalvilix.martialarts.client.renderer.AzureDragonProjectionModel;
import com.jalvilix.martialarts.client.renderer.BackpackLayer;
import com.jalvilix.martialarts.client.renderer.BackpackModel;
import com.jalvilix.martialarts.client.renderer.BeastRenderer;
import com.jalvilix.martialarts.client.renderer.BlackTortoiseModel;
import com.jalvilix.martialarts.client.renderer.BloodBatModel;
import com.jalvilix.martialarts.client.renderer.BoneSerpentModel;
import com.jalvilix.martialarts.client.renderer.BreakthroughFxModel;
import com.jalvilix.martialarts.client.renderer.ButterflyKoiModel;
import com.jalvilix.martialarts.client.renderer.ChagoiKoiModel;
import com.jalvilix.martialarts.client.renderer.CinderHoundModel;
import com.jalvilix.martialarts.client.renderer.CivilianRenderer;
import com.jalvilix.martialarts.client.renderer.CultivationPuppetRenderer;
import com.jalvilix.martialarts.client.renderer.DemonApeModel;
import com.jalvilix.martialarts.client.renderer.DireWolfModel;
import com.jalvilix.martialarts.client.renderer.DivineJudgementFxModel;
import com.jalvilix.martialarts.client.renderer.FemaleChestLayer;
import com.jalvilix.martialarts.client.renderer.FemaleChestModel;
import com.jalvilix.martialarts.client.renderer.FittedClothing;
import com.jalvilix.martialarts.client.renderer.FloodDragonModel;
import com.jalvilix.martialarts.client.renderer.FlyingSwordLayer;
import com.jalvilix.martialarts.client.renderer.FlyingSwordPlatformModel;
import com.jalvilix.martialarts.client.renderer.GaleShrikeModel;
import com.jalvilix.martialarts.client.renderer.GlowingOutfitLayer;
import com.jalvilix.martialarts.client.renderer.GoldenToadModel;
import com.jalvilix.martialarts.client.renderer.ImmortalFxModel;
import com.jalvilix.martialarts.client.renderer.InkKrakenModel;
import com.jalvilix.martialarts.client.renderer.JadeSerpentModel;
import com.jalvilix.martialarts.client.renderer.KunModel;
import com.jalvilix.martialarts.client.renderer.MartialBlazeFxModel;
import com.jalvilix.martialarts.client.renderer.MartialSigilFxModel;
import com.jalvilix.martialarts.client.renderer.MartialStrikeFxModel;
import com.jalvilix.martialarts.client.renderer.MasterRenderer;
import com.jalvilix.martialarts.client.renderer.MistRamModel;
import com.jalvilix.martialarts.client.renderer.MoonJellyModel;
import com.jalvilix.martialarts.client.renderer.NascentSoulAvatarModel;
import com.jalvilix.martialarts.client.renderer.NineTailedFoxModel;
import com.jalvilix.martialarts.client.renderer.PixiuModel;
import com.jalvilix.martialarts.client.renderer.PregnancyBellyModel;
import com.jalvilix.martialarts.client.renderer.PregnancyLayer;
import com.jalvilix.martialarts.client.renderer.QiSenseFxModel;
import com.jalvilix.martialarts.client.renderer.QiStagModel;
import com.jalvilix.martialarts.client.renderer.QilinModel;
import com.jalvilix.martialarts.client.renderer.SilkSylphModel;
import com.jalvilix.martialarts.client.renderer.SimpleHumanoidRenderer;
import com.jalvilix.martialarts.client.renderer.SpiritBoarModel;
import com.jalvilix.martialarts.client.renderer.SpiritCraneModel;
import com.jalvilix.martialarts.client.renderer.SpiritKoiModel;
import com.jalvilix.martialarts.client.renderer.SpiritKoiRenderer;
import com.jalvilix.martialarts.client.renderer.SpiritVesselModel;
import com.jalvilix.martialarts.client.renderer.SpiritVesselRenderer;
import com.jalvilix.martialarts.client.renderer.StoneBeastModel;
import com.jalvilix.martialarts.client.renderer.StoneColossusModel;
import com.jalvilix.martialarts.client.renderer.StormRocModel;
import com.jalvilix.martialarts.client.renderer.TaotieSpawnModel;
import com.jalvilix.martialarts.client.renderer.TechniqueEffectModel;
import com.jalvilix.martialarts.client.renderer.TechniqueEffectRenderer;
import com.jalvilix.martialarts.client.renderer.ThunderMothModel;
import com.jalvilix.martialarts.client.renderer.VermilionPhoenixModel;
import com.jalvilix.martialarts.client.renderer.WhiteTigerModel;
import com.jalvilix.martialarts.client.screen.BackpackScreen;
import com.jalvilix.martialarts.client.screen.CosmeticArmorScreen;
import com.jalvilix.martialarts.client.screen.PillFurnaceScreen;
import com.jalvilix.martialarts.client.screen.ProvisionGourdScreen;
import com.jalvilix.martialarts.client.screen.SectExchangeScreen;
import com.jalvilix.martialarts.client.screen.SpiritForgeScreen;
import com.jalvilix.martialarts.client.screen.StorageScreen;
import com.jalvilix.martialarts.core.AccessorySlot;
import com.jalvilix.martialarts.core.CosmeticArmorData;
import com.jalvilix.martialarts.core.FightingStyle;
import com.jalvilix.martialarts.core.MartialData;
import com.jalvilix.martialarts.core.ModAttachments;
import com.jalvilix.martialarts.core.PublicAppearance;
import com.jalvilix.martialarts.entity.BeastSizeProfiles;
import com.jalvilix.martialarts.entity.ChildEntity;
import com.jalvilix.martialarts.entity.DemonicCultivatorEntity;
import com.jalvilix.martialarts.entity.DemonicMerchantEntity;
import com.jalvilix.martialarts.entity.EvilMartialArtistEntity;
import com.jalvilix.martialarts.entity.GuardEntity;
import com.jalvilix.martialarts.entity.ModEntities;
import com.jalvilix.martialarts.inventory.ModMenus;
import com.jalvilix.martialarts.item.ModItems;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.ClientAvatarEntity;
import net.minecraft.client.renderer.entity.ThrownItemRenderer;
import net.minecraft.client.renderer.entity.WitherSkullRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Avatar;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.player.PlayerModelType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.client.renderstate.AvatarRenderStateModifier;
import net.neoforged.neoforge.client.renderstate.RegisterRenderStateModifiersEvent;

/**
 * Dist.CLIENT keeps these subscriptions on the physical client only, so a dedicated server never
 * loads this class or the client-only renderer and screen types it references.
 */
@EventBusSubscriber(modid = "martialarts", value = Dist.CLIENT)
public class ClientSetup {

    /**
     * Registers the mod's key category together with every key mapping, so the keys appear in the
     * controls screen and can be rebound.
     */
    @SubscribeEvent
    public static void registerKeys(RegisterKeyMappingsEvent event) {
        // The category is registered in the same event as the mappings that name it, so all of the
        // mod's keys are grouped under it.
        event.registerCategory(Keybinds.CATEGORY);
        event.register(Keybinds.OPEN_MENU);
        event.register(Keybinds.AURA);
        event.register(Keybinds.LOCK_ON);
        event.register(Keybinds.QI_INSPECTION);
        event.register(Keybinds.OPEN_BACKPACK);
        event.register(Keybinds.AIR_STEP);
        event.register(Keybinds.SWITCH_STYLE);
        event.register(Keybinds.MEDITATE);
        event.register(Keybinds.OPEN_MAP);
        event.register(Keybinds.MERIDIAN_HARVEST);
        // Each technique-slot mapping in the collection is registered in iteration order; an empty
        // collection registers none and leaves the fixed keys above unaffected.
        for (KeyMapping key : Keybinds.TECHNIQUE_SLOTS) {
            event.register(key);
        }
    }

    /**
     * Maps each menu type to the screen factory the client uses when the server opens that menu. A
     * menu type missing here has no screen to show on the client.
     */
    @SubscribeEvent
    public static void registerMenuScreens(RegisterMenuScreensEvent event) {
        // ModMenus entries are deferred holders, and get() resolves the registered menu type; by
        // the time this event fires the registries are populated.
        event.register(ModMenus.BACKPACK.get(),
                (menu, inv, title) -> new BackpackScreen(menu, inv, title));
        event.register(ModMenus.PROVISION_GOURD.get(),
                (menu, inv, title) -> new ProvisionGourdScreen(menu, inv, title));
        event.register(ModMenus.STORAGE.get(),
                (menu, inv, title) -> new StorageScreen(menu, inv, title));
        event.register(ModMenus.SPIRIT_FORGE.get(),
                (menu, inv, title) -> new SpiritForgeScreen(menu, inv, title));
        event.register(ModMenus.PILL_FURNACE.get(),
                (menu, inv, title) -> new PillFurnaceScreen(menu, inv, title));
        event.register(ModMenus.COSMETIC_ARMOR.get(),
                (menu, inv, title) -> new CosmeticArmorScreen(menu, inv, title));
        event.register(ModMenus.SECT_EXCHANGE.get(),
                (menu, inv, title) -> new SectExchangeScreen(menu, inv, title));
    }

    /**
     * Adds the mod's HUD overlays to the vanilla GUI layer stack under namespaced ids.
     */
    @SubscribeEvent
    public static void registerGuiLayers(RegisterGuiLayersEvent event) {
        // The martial HUD sits just above the vanilla air-bubble layer rather than on top of the
        // stack, so it draws among the vanilla status bars.
        event.registerAbove(VanillaGuiLayers.AIR_LEVEL, Identifier.fromNamespaceAndPath("martialarts", "martial_hud"), new HudOverlay());
        // registerAboveAll places each layer over everything registered before it, so of the three
        // full-screen overlays the minimap is lowest, then qi inspection, then ki sense on top.
        event.registerAboveAll(Identifier.fromNamespaceAndPath("martialarts", "cultivation_minimap"), new CultivationMinimapLayer());
        event.registerAboveAll(Identifier.fromNamespaceAndPath("martialarts", "qi_inspection"), new QiInspectionLayer());
        event.registerAboveAll(Identifier.fromNamespaceAndPath("martialarts", "ki_sense"), new KiSenseLayer());
    }

    /** Stable per-entity choice of the "_b" alternate skin, from the parity of the UUID's hash. */
    private static boolean altSkin(net.minecraft.world.entity.Entity e) {
        // Masks the lowest bit of the UUID hash: a hash of 6 gives 6 & 1 = 0 and picks the
        // alternate skin, a hash of 7 gives 1 and keeps the base skin. The UUID does not change
        // for a given entity, so its skin never flips between frames.
        return (e.getUUID().hashCode() & 1) == 0;
    }

    /**
     * Binds each entity type to a renderer factory. The factories run later with a context, and
     * every ctx.bakeLayer call inside them needs its layer registered in registerLayerDefinitions
     * or baking fails.
     */
    @SubscribeEvent
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(ModEntities.MASTER.get(), MasterRenderer::new);
        event.registerEntityRenderer(ModEntities.CIVILIAN.get(), CivilianRenderer::new);
        // The texture name is built from two independent flags: a female rogue disciple with an
        // even UUID hash gets "rogue_disciple_f_b", a male one with an odd hash plain
        // "rogue_disciple". The same female flag is also passed as the renderer's second function.
        event.registerEntityRenderer(ModEntities.ROGUE_DISCIPLE.get(), ctx -> new SimpleHumanoidRenderer<>(ctx,
                e -> SimpleHumanoidRenderer.tex((e.isFemaleBandit() ? "rogue_disciple_f" : "rogue_disciple") + (altSkin(e) ? "_b" : "")), EvilMartialArtistEntity::isFemaleBandit));
        // Unlike rogue disciples, bandit leaders and grandmasters have no "_b" variant; only the
        // female flag picks the texture.
        event.registerEntityRenderer(ModEntities.BANDIT_LEADER.get(), ctx -> new SimpleHumanoidRenderer<>(ctx,
                e -> SimpleHumanoidRenderer.tex(e.isFemaleBandit() ? "bandit_leader_f" : "bandit_leader"), EvilMartialArtistEntity::isFemaleBandit));
        event.registerEntityRenderer(ModEntities.BANDIT_GRANDMASTER.get(), ctx -> new SimpleHumanoidRenderer<>(ctx,
                e -> SimpleHumanoidRenderer.tex(e.isFemaleBandit() ? "bandit_grandmaster_f" : "bandit_grandmaster"), EvilMartialArtistEntity::isFemaleBandit));
        // Guards use the same two-flag scheme as rogue disciples, so four textures exist: "guard",
        // "guard_b", "guard_f" and "guard_f_b".
        event.registerEntityRenderer(ModEntities.GUARD.get(), ctx -> new SimpleHumanoidRenderer<>(ctx,
                e -> SimpleHumanoidRenderer.tex((e.isFemaleGuard() ? "guard_f" : "guard") + (altSkin(e) ? "_b" : "")), GuardEntity::isFemaleGuard));
        // A fixed texture overload: every guard leader renders with "guard_leader", and no second
        // function is given.
        event.registerEntityRenderer(ModEntities.GUARD_LEADER.get(), ctx -> new SimpleHumanoidRenderer<>(ctx,
                SimpleHumanoidRenderer.tex("guard_leader")));
        // Protectors reuse the guard's female flag for both texture and second function, with no
        // alternate skin.
        event.registerEntityRenderer(ModEntities.CULTIVATOR_PROTECTOR.get(), ctx -> new SimpleHumanoidRenderer<>(ctx,
                e -> SimpleHumanoidRenderer.tex(e.isFemaleGuard() ? "cultivator_protector_f" : "cultivator_protector"), GuardEntity::isFemaleGuard));
        // Grandmasters have no female flag of their own; the PHOENIX fighting style chooses the
        // "_f" texture, and the same test is repeated as the second function.
        event.registerEntityRenderer(ModEntities.GRANDMASTER.get(), ctx -> new SimpleHumanoidRenderer<>(ctx,
                e -> SimpleHumanoidRenderer.tex(e.getStyle() == FightingStyle.PHOENIX ? "grandmaster_f" : "grandmaster"),
                e -> e.getStyle() == FightingStyle.PHOENIX));
        // The scholar has one texture, and its second function answers true for every scholar.
        event.registerEntityRenderer(ModEntities.SCHOLAR.get(), ctx -> new SimpleHumanoidRenderer<>(ctx,
                e -> SimpleHumanoidRenderer.tex("scholar"), e -> true));
        // Single fixed texture, like the guard leader.
        event.registerEntityRenderer(ModEntities.MERCHANT.get(), ctx -> new SimpleHumanoidRenderer<>(ctx,
                SimpleHumanoidRenderer.tex("merchant")));
        // Demonic cultivators pick their texture from rank and sex, for example an ELDER with
        // isFemale true gives "demonic_elder_f".
        event.registerEntityRenderer(ModEntities.DEMONIC_CULTIVATOR.get(), ctx -> new SimpleHumanoidRenderer<>(ctx, e -> {
            // The switch expression has no default branch, so the compiler requires a case for
            // every rank constant; adding a rank without a case here stops the build.
            String base = switch (e.getRank()) {
                case ACOLYTE -> e.isFemale() ? "demonic_acolyte_f" : "demonic_acolyte";
                case INSTRUCTOR -> e.isFemale() ? "demonic_instructor_f" : "demonic_instructor";
                case ELDER -> e.isFemale() ? "demonic_elder_f" : "demonic_elder";
            };
            return SimpleHumanoidRenderer.tex(base);
        }, DemonicCultivatorEntity::isFemale));
        // Demonic merchants choose between two textures by their own female flag, which is also
        // the second function.
        event.registerEntityRenderer(ModEntities.DEMONIC_MERCHANT.get(), ctx -> new SimpleHumanoidRenderer<>(ctx,
                e -> SimpleHumanoidRenderer.tex(e.isFemaleDemonicMerchant() ? "demonic_merchant_f" : "demonic_merchant"),
                DemonicMerchantEntity::isFemaleDemonicMerchant));
        // Stage 3 and up use the grown textures, earlier stages the child ones.
        event.registerEntityRenderer(ModEntities.CHILD.get(), ctx -> new SimpleHumanoidRenderer<>(ctx,
                e -> SimpleHumanoidRenderer.tex(e.getStage() >= 3
                        ? (e.isFemaleChild() ? "daughter_grown" : "son_grown")
                        : (e.isFemaleChild() ? "child_girl" : "child_boy")),
                ChildEntity::isFemaleChild));

        // Beasts -- all sharing the BeastRenderer shell, each with its own model and size profile.
        event.registerEntityRenderer(ModEntities.SPIRIT_BOAR.get(), ctx -> new BeastRenderer<>(ctx,
                new SpiritBoarModel(ctx.bakeLayer(SpiritBoarModel.LAYER)),
                SimpleHumanoidRenderer.tex("spirit_boar"), BeastSizeProfiles.SPIRIT_BOAR));
        // Every beast follows the same recipe: a model built from its baked LAYER, a texture from
        // SimpleHumanoidRenderer.tex under the beast's name, and the matching BeastSizeProfiles
        // entry. The model, the texture and the profile must all name the same beast, or it draws
        // with another beast's mesh or scale.
        event.registerEntityRenderer(ModEntities.DIRE_WOLF.get(), ctx -> new BeastRenderer<>(ctx,
                new DireWolfModel(ctx.bakeLayer(DireWolfModel.LAYER)),
                SimpleHumanoidRenderer.tex("dire_wolf"), BeastSizeProfiles.DIRE_WOLF));
        event.registerEntityRenderer(ModEntities.STONE_BEAST.get(), ctx -> new BeastRenderer<>(ctx,
                new StoneBeastModel(ctx.bakeLayer(StoneBeastModel.LAYER)),
                SimpleHumanoidRenderer.tex("stone_beast"), BeastSizeProfiles.STONE_BEAST));
        event.registerEntityRenderer(ModEntities.JADE_SERPENT.get(), ctx -> new BeastRenderer<>(ctx,
                new JadeSerpentModel(ctx.bakeLayer(JadeSerpentModel.LAYER)),
                SimpleHumanoidRenderer.tex("jade_serpent"), BeastSizeProfiles.JADE_SERPENT));

        // Mini-boss
        event.registerEntityRenderer(ModEntities.BANDIT_WARLORD.get(), ctx -> new SimpleHumanoidRenderer<>(ctx,
                SimpleHumanoidRenderer.tex("bandit_warlord")));

        // Grand beasts
        event.registerEntityRenderer(ModEntities.STONE_COLOSSUS.get(), ctx -> new BeastRenderer<>(ctx,
                new StoneColossusModel(ctx.bakeLayer(StoneColossusModel.LAYER)),
                SimpleHumanoidRenderer.tex("stone_colossus"), BeastSizeProfiles.STONE_COLOSSUS));
        // The grand beasts use the same BeastRenderer recipe; only their model, texture name and
        // size profile differ.
        event.registerEntityRenderer(ModEntities.AZURE_DRAGON.get(), ctx -> new BeastRenderer<>(ctx,
                new AzureDragonModel(ctx.bakeLayer(AzureDragonModel.LAYER)),
                SimpleHumanoidRenderer.tex("azure_dragon"), BeastSizeProfiles.AZURE_DRAGON));
        event.registerEntityRenderer(ModEntities.VERMILION_PHOENIX.get(), ctx -> new BeastRenderer<>(ctx,
                new VermilionPhoenixModel(ctx.bakeLayer(VermilionPhoenixModel.LAYER)),
                SimpleHumanoidRenderer.tex("vermilion_phoenix"), BeastSizeProfiles.VERMILION_PHOENIX));
        event.registerEntityRenderer(ModEntities.WHITE_TIGER.get(), ctx -> new BeastRenderer<>(ctx,
                new WhiteTigerModel(ctx.bakeLayer(WhiteTigerModel.LAYER)),
                SimpleHumanoidRenderer.tex("white_tiger"), BeastSizeProfiles.WHITE_TIGER));
        event.registerEntityRenderer(ModEntities.BLACK_TORTOISE.get(), ctx -> new BeastRenderer<>(ctx,
                new BlackTortoiseModel(ctx.bakeLayer(BlackTortoiseModel.LAYER)),
                SimpleHumanoidRenderer.tex("black_tortoise"), BeastSizeProfiles.BLACK_TORTOISE));

        // Spirit beasts
        event.registerEntityRenderer(ModEntities.SPIRIT_CRANE.get(), ctx -> new BeastRenderer<>(ctx,
                new SpiritCraneModel(ctx.bakeLayer(SpiritCraneModel.LAYER)),
                SimpleHumanoidRenderer.tex("spirit_crane"), BeastSizeProfiles.SPIRIT_CRANE));
        // Spirit beasts continue the same pattern; each model class here has a matching
        // registerLayerDefinition call below.
        event.registerEntityRenderer(ModEntities.DEMON_APE.get(), ctx -> new BeastRenderer<>(ctx,
                new DemonApeModel(ctx.bakeLayer(DemonApeModel.LAYER)),
                SimpleHumanoidRenderer.tex("demon_ape"), BeastSizeProfiles.DEMON_APE));
        event.registerEntityRenderer(ModEntities.QI_STAG.get(), ctx -> new BeastRenderer<>(ctx,
                new QiStagModel(ctx.bakeLayer(QiStagModel.LAYER)),
                SimpleHumanoidRenderer.tex("qi_stag"), BeastSizeProfiles.QI_STAG));
        event.registerEntityRenderer(ModEntities.FLOOD_DRAGON.get(), ctx -> new BeastRenderer<>(ctx,
                new FloodDragonModel(ctx.bakeLayer(FloodDragonModel.LAYER)),
                SimpleHumanoidRenderer.tex("flood_dragon"), BeastSizeProfiles.FLOOD_DRAGON));
        // As with the others, KunModel.LAYER must be registered in registerLayerDefinitions before
        // this factory runs.
        event.registerEntityRenderer(ModEntities.KUN.get(), ctx -> new BeastRenderer<>(ctx,
                new KunModel(ctx.bakeLayer(KunModel.LAYER)),
                SimpleHumanoidRenderer.tex("kun"), BeastSizeProfiles.KUN));
        event.registerEntityRenderer(ModEntities.INK_KRAKEN.get(), ctx -> new BeastRenderer<>(ctx,
                new InkKrakenModel(ctx.bakeLayer(InkKrakenModel.LAYER)),
                SimpleHumanoidRenderer.tex("ink_kraken"), BeastSizeProfiles.INK_KRAKEN));
        event.registerEntityRenderer(ModEntities.MOON_JELLY.get(), ctx -> new BeastRenderer<>(ctx,
                new MoonJellyModel(ctx.bakeLayer(MoonJellyModel.LAYER)),
                SimpleHumanoidRenderer.tex("moon_jelly"), BeastSizeProfiles.MOON_JELLY));
        // Spirit koi use their own renderer instead of the BeastRenderer shell.
        event.registerEntityRenderer(ModEntities.SPIRIT_KOI.get(), SpiritKoiRenderer::new);
        // Beasts after the koi go back to the shared BeastRenderer recipe.
        event.registerEntityRenderer(ModEntities.MIST_RAM.get(), ctx -> new BeastRenderer<>(ctx,
                new MistRamModel(ctx.bakeLayer(MistRamModel.LAYER)),
                SimpleHumanoidRenderer.tex("mist_ram"), BeastSizeProfiles.MIST_RAM));
        event.registerEntityRenderer(ModEntities.STORM_ROC.get(), ctx -> new BeastRenderer<>(ctx,
                new StormRocModel(ctx.bakeLayer(StormRocModel.LAYER)),
                SimpleHumanoidRenderer.tex("storm_roc"), BeastSizeProfiles.STORM_ROC));
        event.registerEntityRenderer(ModEntities.CINDER_HOUND.get(), ctx -> new BeastRenderer<>(ctx,
                new CinderHoundModel(ctx.bakeLayer(CinderHoundModel.LAYER)),
                SimpleHumanoidRenderer.tex("cinder_hound"), BeastSizeProfiles.CINDER_HOUND));
        event.registerEntityRenderer(ModEntities.NINE_TAILED_FOX.get(), ctx -> new BeastRenderer<>(ctx,
                new NineTailedFoxModel(ctx.bakeLayer(NineTailedFoxModel.LAYER)),
                SimpleHumanoidRenderer.tex("nine_tailed_fox"), BeastSizeProfiles.NINE_TAILED_FOX));
        event.registerEntityRenderer(ModEntities.QILIN.get(), ctx -> new BeastRenderer<>(ctx,
                new QilinModel(ctx.bakeLayer(QilinModel.LAYER)),
                SimpleHumanoidRenderer.tex("qilin"), BeastSizeProfiles.QILIN));
        event.registerEntityRenderer(ModEntities.PIXIU.get(), ctx -> new BeastRenderer<>(ctx,
                new PixiuModel(ctx.bakeLayer(PixiuModel.LAYER)),
                SimpleHumanoidRenderer.tex("pixiu"), BeastSizeProfiles.PIXIU));
        event.registerEntityRenderer(ModEntities.GOLDEN_TOAD.get(), ctx -> new BeastRenderer<>(ctx,
                new GoldenToadModel(ctx.bakeLayer(GoldenToadModel.LAYER)),
                SimpleHumanoidRenderer.tex("golden_toad"), BeastSizeProfiles.GOLDEN_TOAD));
        event.registerEntityRenderer(ModEntities.TAOTIE_SPAWN.get(), ctx -> new BeastRenderer<>(ctx,
                new TaotieSpawnModel(ctx.bakeLayer(TaotieSpawnModel.LAYER)),
                SimpleHumanoidRenderer.tex("taotie_spawn"), BeastSizeProfiles.TAOTIE_SPAWN));
        event.registerEntityRenderer(ModEntities.BONE_SERPENT.get(), ctx -> new BeastRenderer<>(ctx,
                new BoneSerpentModel(ctx.bakeLayer(BoneSerpentModel.LAYER)),
                SimpleHumanoidRenderer.tex("bone_serpent"), BeastSizeProfiles.BONE_SERPENT));
        event.registerEntityRenderer(ModEntities.SILK_SYLPH.get(), ctx -> new BeastRenderer<>(ctx,
                new SilkSylphModel(ctx.bakeLayer(SilkSylphModel.LAYER)),
                SimpleHumanoidRenderer.tex("silk_sylph"), BeastSizeProfiles.SILK_SYLPH));
        event.registerEntityRenderer(ModEntities.GALE_SHRIKE.get(), ctx -> new BeastRenderer<>(ctx,
                new GaleShrikeModel(ctx.bakeLayer(GaleShrikeModel.LAYER)),
                SimpleHumanoidRenderer.tex("gale_shrike"), BeastSizeProfiles.GALE_SHRIKE));
        event.registerEntityRenderer(ModEntities.THUNDER_MOTH.get(), ctx -> new BeastRenderer<>(ctx,
                new ThunderMothModel(ctx.bakeLayer(ThunderMothModel.LAYER)),
                SimpleHumanoidRenderer.tex("thunder_moth"), BeastSizeProfiles.THUNDER_MOTH));
        event.registerEntityRenderer(ModEntities.BLOOD_BAT.get(), ctx -> new BeastRenderer<>(ctx,
                new BloodBatModel(ctx.bakeLayer(BloodBatModel.LAYER)),
                SimpleHumanoidRenderer.tex("blood_bat"), BeastSizeProfiles.BLOOD_BAT));

        // Fixed single-texture humanoid, like the guard leader and the merchant.
        event.registerEntityRenderer(ModEntities.IMMORTAL_MASTER.get(), ctx -> new SimpleHumanoidRenderer<>(ctx,
                SimpleHumanoidRenderer.tex("immortal_master")));
        // The meditation seat is never drawn.
        event.registerEntityRenderer(ModEntities.MEDITATION_SEAT.get(),
                net.minecraft.client.renderer.entity.NoopRenderer::new);
        // TechniqueEffectRenderer bakes the layer keyed by its own LAYER constant, which
        // registerLayerDefinitions pairs with TechniqueEffectModel.createLayer.
        event.registerEntityRenderer(ModEntities.TECHNIQUE_EFFECT.get(),
                TechniqueEffectRenderer::new);
        // Projectiles reuse vanilla renderers: a scaled, full-bright thrown item and the wither skull.
        event.registerEntityRenderer(ModEntities.TECHNIQUE_FIREBALL.get(),
                ctx -> new ThrownItemRenderer<>(ctx, 3.0F, true));
        // The shadow bolt borrows the vanilla wither-skull renderer, so it draws as a wither
        // skull.
        event.registerEntityRenderer(ModEntities.TECHNIQUE_SHADOW_BOLT.get(),
                WitherSkullRenderer::new);

        // Like the technique effect, the vessel renderer's LAYER is registered below with
        // SpiritVesselModel.createLayer.
        event.registerEntityRenderer(ModEntities.SPIRIT_VESSEL.get(),
                SpiritVesselRenderer::new);

        // The cultivation puppet has its own renderer class and takes no model or texture from
        // this method.
        event.registerEntityRenderer(ModEntities.CULTIVATION_PUPPET.get(),
                CultivationPuppetRenderer::new);
    }

    /**
     * Attaches client-side item behaviour to the mod's clothing items.
     */
    @SubscribeEvent
    public static void registerClientExtensions(RegisterClientExtensionsEvent event) {
        // Fitted clothing items all render through the shared FittedClothing extension.
        event.registerItem(FittedClothing.INSTANCE,
                ModItems.TRAINING_GI_TOP.get(), ModItems.TRAINING_GI_PANTS.get(),
                ModItems.GUARD_TUNIC.get(), ModItems.GUARD_LEGGINGS.get(),
                ModItems.SILK_ROBE_TOP.get(), ModItems.SILK_ROBE_PANTS.get(),
                ModItems.BANDIT_GARB_TOP.get(), ModItems.BANDIT_GARB_PANTS.get(),
                ModItems.MASTER_ROBE_TOP.get(), ModItems.MASTER_ROBE_PANTS.get(),
                ModItems.SILK_DRESS_TOP.get(), ModItems.SILK_DRESS_SKIRT.get(),
                ModItems.QIPAO_TOP.get(), ModItems.QIPAO_SKIRT.get(),
                ModItems.ROGUE_LEATHERS_TOP.get(), ModItems.ROGUE_LEATHERS_PANTS.get(),
                ModItems.SHADOW_WRAPS_TOP.get(), ModItems.SHADOW_WRAPS_PANTS.get(),
                ModItems.TIGER_GI_TOP.get(), ModItems.TIGER_GI_PANTS.get(),
                ModItems.CRANE_ROBE_TOP.get(), ModItems.CRANE_ROBE_SKIRT.get(),
                ModItems.DRAGON_ROBE_TOP.get(), ModItems.DRAGON_ROBE_PANTS.get(),
                ModItems.SERPENT_ROBE_TOP.get(), ModItems.SERPENT_ROBE_PANTS.get(),
                ModItems.DEMON_SPEAR_GARB_TOP.get(), ModItems.DEMON_SPEAR_GARB_PANTS.get(),
                ModItems.SHADOW_GARB_TOP.get(), ModItems.SHADOW_GARB_PANTS.get(),
                ModItems.PHOENIX_ROBE_TOP.get(), ModItems.PHOENIX_ROBE_SKIRT.get(),
                ModItems.THUNDER_ROBE_TOP.get(), ModItems.THUNDER_ROBE_PANTS.get(),
                ModItems.BLOOD_DEMON_ROBE_TOP.get(), ModItems.BLOOD_DEMON_ROBE_SKIRT.get(),
                ModItems.VOID_ROBE_TOP.get(), ModItems.VOID_ROBE_PANTS.get());
    }

    /**
     * Registers the mesh factory for every model layer location the renderers and player layers
     * bake. Vanilla's model set throws when asked to bake a location that has no definition, so
     * each LAYER used by a factory above needs a line here.
     */
    @SubscribeEvent
    public static void registerLayerDefinitions(EntityRenderersEvent.RegisterLayerDefinitions event) {
        // The female chest uses two locations, one for the body mesh and one for the armor piece
        // drawn over it, each with its own factory.
        event.registerLayerDefinition(FemaleChestLayer.LAYER_LOCATION, FemaleChestModel::createChestLayer);
        event.registerLayerDefinition(FemaleChestLayer.ARMOR_LAYER_LOCATION, FemaleChestModel::createArmorChestLayer);
        // Pregnancy, backpack, flying-sword and aura-flame meshes are baked for the player layers
        // added in addPlayerLayers.
        event.registerLayerDefinition(PregnancyLayer.LAYER_LOCATION, PregnancyBellyModel::createLayer);
        event.registerLayerDefinition(BackpackLayer.LAYER_LOCATION, BackpackModel::createLayer);
        event.registerLayerDefinition(FlyingSwordPlatformModel.LAYER, FlyingSwordPlatformModel::createBodyLayer);
        event.registerLayerDefinition(AuraFlameModel.LAYER, AuraFlameModel::createBodyLayer);
        // The beast meshes follow, one per beast model class, each keyed by that class's LAYER
        // constant.
        event.registerLayerDefinition(SpiritBoarModel.LAYER, SpiritBoarModel::createBodyLayer);
        event.registerLayerDefinition(DireWolfModel.LAYER, DireWolfModel::createBodyLayer);
        event.registerLayerDefinition(StoneBeastModel.LAYER, StoneBeastModel::createBodyLayer);
        event.registerLayerDefinition(JadeSerpentModel.LAYER, JadeSerpentModel::createBodyLayer);
        event.registerLayerDefinition(StoneColossusModel.LAYER, StoneColossusModel::createBodyLayer);
        event.registerLayerDefinition(AzureDragonModel.LAYER, AzureDragonModel::createBodyLayer);
        event.registerLayerDefinition(VermilionPhoenixModel.LAYER, VermilionPhoenixModel::createBodyLayer);
        event.registerLayerDefinition(WhiteTigerModel.LAYER, WhiteTigerModel::createBodyLayer);
        event.registerLayerDefinition(BlackTortoiseModel.LAYER, BlackTortoiseModel::createBodyLayer);
        event.registerLayerDefinition(SpiritCraneModel.LAYER, SpiritCraneModel::createBodyLayer);
        event.registerLayerDefinition(DemonApeModel.LAYER, DemonApeModel::createBodyLayer);
        event.registerLayerDefinition(QiStagModel.LAYER, QiStagModel::createBodyLayer);
        event.registerLayerDefinition(FloodDragonModel.LAYER, FloodDragonModel::createBodyLayer);
        event.registerLayerDefinition(KunModel.LAYER, KunModel::createBodyLayer);
        event.registerLayerDefinition(InkKrakenModel.LAYER, InkKrakenModel::createBodyLayer);
        event.registerLayerDefinition(MoonJellyModel.LAYER, MoonJellyModel::createBodyLayer);
        event.registerLayerDefinition(SpiritKoiModel.LAYER, SpiritKoiModel::createBodyLayer);
        event.registerLayerDefinition(ButterflyKoiModel.LAYER, ButterflyKoiModel::createBodyLayer);
        event.registerLayerDefinition(ChagoiKoiModel.LAYER, ChagoiKoiModel::createBodyLayer);
        event.registerLayerDefinition(MistRamModel.LAYER, MistRamModel::createBodyLayer);
        event.registerLayerDefinition(StormRocModel.LAYER, StormRocModel::createBodyLayer);
        event.registerLayerDefinition(CinderHoundModel.LAYER, CinderHoundModel::createBodyLayer);
        event.registerLayerDefinition(NineTailedFoxModel.LAYER, NineTailedFoxModel::createBodyLayer);
        event.registerLayerDefinition(QilinModel.LAYER, QilinModel::createBodyLayer);
        event.registerLayerDefinition(PixiuModel.LAYER, PixiuModel::createBodyLayer);
        event.registerLayerDefinition(GoldenToadModel.LAYER, GoldenToadModel::createBodyLayer);
        event.registerLayerDefinition(TaotieSpawnModel.LAYER, TaotieSpawnModel::createBodyLayer);
        event.registerLayerDefinition(BoneSerpentModel.LAYER, BoneSerpentModel::createBodyLayer);
        event.registerLayerDefinition(SilkSylphModel.LAYER, SilkSylphModel::createBodyLayer);
        event.registerLayerDefinition(GaleShrikeModel.LAYER, GaleShrikeModel::createBodyLayer);
        event.registerLayerDefinition(ThunderMothModel.LAYER, ThunderMothModel::createBodyLayer);
        event.registerLayerDefinition(BloodBatModel.LAYER, BloodBatModel::createBodyLayer);
        // Keyed by the renderer's constant but built by the model's factory, so changing either
        // class must keep this pairing.
        event.registerLayerDefinition(TechniqueEffectRenderer.LAYER, TechniqueEffectModel::createLayer);
        event.registerLayerDefinition(NascentSoulAvatarModel.LAYER, NascentSoulAvatarModel::createBodyLayer);
        event.registerLayerDefinition(AzureDragonProjectionModel.LAYER, AzureDragonProjectionModel::createBodyLayer);
        // Technique FX models
        event.registerLayerDefinition(MartialStrikeFxModel.LAYER, MartialStrikeFxModel::createBodyLayer);
        event.registerLayerDefinition(MartialSigilFxModel.LAYER, MartialSigilFxModel::createBodyLayer);
        event.registerLayerDefinition(MartialBlazeFxModel.LAYER, MartialBlazeFxModel::createBodyLayer);
        event.registerLayerDefinition(ImmortalFxModel.LAYER, ImmortalFxModel::createBodyLayer);
        event.registerLayerDefinition(DivineJudgementFxModel.LAYER, DivineJudgementFxModel::createBodyLayer);
        event.registerLayerDefinition(BreakthroughFxModel.LAYER, BreakthroughFxModel::createBodyLayer);
        event.registerLayerDefinition(QiSenseFxModel.LAYER, QiSenseFxModel::createBodyLayer);
        // Same split as the technique effect: key from SpiritVesselRenderer, mesh from
        // SpiritVesselModel.
        event.registerLayerDefinition(SpiritVesselRenderer.LAYER, SpiritVesselModel::createLayer);
    }

    /**
     * Adds the mod's render layers to each player renderer variant so every player model type
     * draws them.
     */
    @SubscribeEvent
    public static void addPlayerLayers(EntityRenderersEvent.AddLayers event) {
        // One renderer exists per player model type, so the layers are attached once to each; a
        // missing renderer for a type is skipped instead of failing.
        for (PlayerModelType skin : event.getSkins()) {
            var renderer = event.getPlayerRenderer(skin);
            if (renderer != null) {
                // Layers run in the order they are added, so the chest layer draws before
                // pregnancy, backpack, glowing outfit, flying sword and aura flame; each gets the
                // renderer and the baked model set it bakes from.
                renderer.addLayer(new FemaleChestLayer<>(renderer, event.getEntityModels()));
                renderer.addLayer(new PregnancyLayer<>(renderer, event.getEntityModels()));
                renderer.addLayer(new BackpackLayer<>(renderer, event.getEntityModels()));
                renderer.addLayer(new GlowingOutfitLayer<>(renderer, event.getEntityModels()));
                renderer.addLayer(new FlyingSwordLayer<>(renderer, event.getEntityModels()));
                renderer.addLayer(new AuraFlameLayer<>(renderer, event.getEntityModels()));
            }
        }
    }

    /**
     * Registers the two modifiers that copy mod state onto render states while they are extracted
     * each frame, before any layer draws.
     */
    @SubscribeEvent
    public static void registerRenderStateModifiers(RegisterRenderStateModifiersEvent event) {
        // Copies appearance data onto every player's render state: the local player reads its own
        // MartialData, other players the synced PublicAppearance.
        event.registerAvatarEntityModifier(new AvatarRenderStateModifier() {
            // Runs once per avatar per extraction and fills the render data keys that the player
            // layers added above read back.
            @Override
            public <T extends Avatar & ClientAvatarEntity> void accept(T entity, AvatarRenderState state) {
                // Avatars that are not players keep the vanilla render state unchanged.
                if (!(entity instanceof Player player)) {
                    return;
                }
                // Reference comparison with the local client player; only that player has full
                // MartialData on this client.
                boolean self = player == Minecraft.getInstance().player;
                // For other players data stays null; every read of it below is guarded by self,
                // and AuraFlameLayer.extract receives self so it can tell which source to use.
                MartialData data = self ? MartialData.get(player) : null;
                // Public appearance is read for every player, including the local one, because the
                // player pregnancy percent below comes only from it.
                PublicAppearance app =
                        player.getData(ModAttachments.PUBLIC_APPEARANCE);
                // The female flag and the chest size drive FemaleChestLayer; both come from the
                // same source, so they stay consistent for a given player.
                state.setRenderData(FemaleChestLayer.FEMALE,
                        self ? data.isFemale() : app.female());
                state.setRenderData(FemaleChestLayer.CHEST_SIZE,
                        self ? data.chestSize : app.chestSize());
                // The player's skin body texture is stored under the same key
                // SimpleHumanoidRenderer uses, so shared code can read the texture from either
                // kind of render state.
                state.setRenderData(SimpleHumanoidRenderer.TEXTURE,
                        state.skin.body().texturePath());
                // The local player checks the accessory slot directly; others rely on the synced
                // backpack flag.
                state.setRenderData(BackpackLayer.HAS_BACKPACK,
                        self ? AccessorySlot.isWearingBackpack(player) : app.wearingBackpack());
                // Pregnancy percent from the pregnant-until day against the current overworld day.
                double currentDay = player.level().getOverworldClockTime() / 24000.0;
                // Converts the pregnant-until day and the current day into a percent for the belly
                // layer.
                int npcPregnancy = PregnancyLayer.percent(
                        self ? data.pregnantUntilDay : app.pregnantUntilDay(), currentDay);
                // When both sources report a value, the larger wins: 40 from the day computation
                // and 70 synced gives 70.
                state.setRenderData(PregnancyLayer.PREGNANCY,
                        // the larger of that and the synced player pregnancy percent
                        Math.max(npcPregnancy, app.playerPregnancyPercent()));
                // Cosmetic armor: a hidden slot clears that equipment, a filled slot replaces it
                CosmeticArmorData cosmetic =
                        player.getData(ModAttachments.COSMETIC_ARMOR);
                // All four cosmetic stacks are read first; the same rule is then applied to each
                // slot.
                net.minecraft.world.item.ItemStack cHead = cosmetic.stack(net.minecraft.world.entity.EquipmentSlot.HEAD);
                net.minecraft.world.item.ItemStack cChest = cosmetic.stack(net.minecraft.world.entity.EquipmentSlot.CHEST);
                net.minecraft.world.item.ItemStack cLegs = cosmetic.stack(net.minecraft.world.entity.EquipmentSlot.LEGS);
                net.minecraft.world.item.ItemStack cFeet = cosmetic.stack(net.minecraft.world.entity.EquipmentSlot.FEET);
                // Per slot: a hidden slot clears the drawn equipment even when a cosmetic is set,
                // a visible slot with a cosmetic draws that cosmetic, and a visible empty slot
                // keeps the real armor already in the state.
                if (!cosmetic.headVisible()) state.headEquipment = net.minecraft.world.item.ItemStack.EMPTY;
                else if (!cHead.isEmpty()) state.headEquipment = cHead;
                if (!cosmetic.chestVisible()) state.chestEquipment = net.minecraft.world.item.ItemStack.EMPTY;
                else if (!cChest.isEmpty()) state.chestEquipment = cChest;
                if (!cosmetic.legsVisible()) state.legsEquipment = net.minecraft.world.item.ItemStack.EMPTY;
                else if (!cLegs.isEmpty()) state.legsEquipment = cLegs;
                if (!cosmetic.feetVisible()) state.feetEquipment = net.minecraft.world.item.ItemStack.EMPTY;
                else if (!cFeet.isEmpty()) state.feetEquipment = cFeet;
                // Runs after the equipment fields are final, so these extracts see the cosmetic
                // result.
                FlyingSwordLayer.extract(player, state);
                // Gets both appearance sources and the self flag, with data null for other
                // players.
                AuraFlameLayer.extract(player, state, data, app, self);
            }
        });
        // Qi-sense outline: sensed entities get an opaque outline in their sense color, unless they
        // already have an outline.
        event.registerEntityModifier(
                new com.google.common.reflect.TypeToken<net.minecraft.client.renderer.entity.LivingEntityRenderer
                        <net.minecraft.world.entity.LivingEntity, net.minecraft.client.renderer.entity.state.LivingEntityRenderState, ?>>() {},
                (entity, state) -> {
                    // A result of zero means the entity is not sensed and gets no qi-sense
                    // outline.
                    int kind = ClientQiSenseState.outlineColor(entity);
                    // An existing outline (non-zero outlineColor) takes priority, so a sensed
                    // entity that already has an outline keeps it.
                    boolean glow = kind != 0 && state.outlineColor == 0;
                    // The flag is written every extraction, true or false, so an entity that stops
                    // being sensed loses the outline on the next frame.
                    state.setRenderData(ClientQiSenseState.SENSE_OUTLINE, glow);
                    if (glow) {
                        // ARGB.opaque sets the alpha byte to full: a sense color of 0x33CCFF
                        // becomes 0xFF33CCFF, so a color given without alpha still shows.
                        state.outlineColor = net.minecraft.util.ARGB.opaque(kind);
                    }
                });
    }
}
