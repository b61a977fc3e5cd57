/*
 * Draws a tabbed, scrollable client panel from the local player's MARTIAL attachment, reading that
 * data again on every frame. `init` sizes the panel and navigation rail for the window and zeroes
 * each tab's scroll state. `rebuild` then recreates every widget: the navigation buttons, and on
 * the two technique tabs a row of four slot-binding buttons per usable technique.
 * `extractRenderState` draws the frame and sends control to one render method per tab. Each render
 * method returns the y just below its last line, and `finishScrollablePage` turns that into the
 * tab's content height, which every scroll calculation then reads. The slot-button pass repeats
 * the row-height arithmetic of the technique renderers, so a change to one must be made to the
 * other or the buttons will drift off their rows.
 */
package com.jalvilix.martialarts.client.screen;

import com.jalvilix.martialarts.block.entity.PillRecipes;
import com.jalvilix.martialarts.client.Keybinds;
import com.jalvilix.martialarts.core.BodyHealthService;
import com.jalvilix.martialarts.core.DemonicCultivation;
import com.jalvilix.martialarts.core.FightingStyle;
import com.jalvilix.martialarts.core.GluttonyPath;
import com.jalvilix.martialarts.core.ImmortalTechnique;
import com.jalvilix.martialarts.core.MartialData;
import com.jalvilix.martialarts.core.MeridianHarvesting;
import com.jalvilix.martialarts.core.ModAttachments;
import com.jalvilix.martialarts.core.QuestDef;
import com.jalvilix.martialarts.core.RecipeKnowledge;
import com.jalvilix.martialarts.core.SpiritualRainTechnique;
import com.jalvilix.martialarts.core.Technique;
import com.jalvilix.martialarts.core.TechniqueMastery;
import com.jalvilix.martialarts.core.TrainingMethod;
import com.jalvilix.martialarts.core.Wallet;
import com.jalvilix.martialarts.network.Payloads;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.IntConsumer;
import java.util.function.IntPredicate;
import java.util.stream.Stream;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

/** Panel to view your martial stats, knowledge, recipes, quests and alchemy notes. */
public class MartialArtsMenuScreen extends Screen {
	/**
	 * Preferred panel size handed to ResponsiveDialogLayout.calculate, which returns the bounds
	 * actually used for the current window size.
	 */
	private static final int PREFERRED_WIDTH = 460;
	private static final int PREFERRED_HEIGHT = 256;
	/**
	 * Upper bound for the header band. init clamps the real header height to min(38, max(22,
	 * panelHeight / 4)), so a 256 px panel gets 38 and a 100 px panel gets 25.
	 */
	private static final int HEADER_HEIGHT = 38;
	/**
	 * Power badge sizing: the badge is the power text width plus 8 px, and at least 70 px wide.
	 * The 8 px padding value is also reused as generic inner padding in the stats and
	 * realm-summary layouts.
	 */
	private static final int POWER_BADGE_MIN_WIDTH = 70;
	private static final int POWER_BADGE_HORIZONTAL_PADDING = 8;
	private static final int POWER_BADGE_RIGHT_INSET = 14;
	/**
	 * Preferred navigation button height and gap; rebuild shrinks both when the rail is too short
	 * to hold every entry.
	 */
	private static final int NAV_BUTTON_HEIGHT = 18;
	private static final int NAV_BUTTON_GAP = 3;
	/**
	 * Every wrapped text line takes 10 px, and all row heights are built from line counts times
	 * this value.
	 */
	private static final int LINE_HEIGHT = 10;
	/**
	 * Pixels moved per mouse-wheel notch, whatever the wheel's raw delta is.
	 */
	private static final int SCROLL_STEP = 18;
	private static final int EXTRA_NAV_ENTRIES = 3; // Guide, Formations, HUD Layout actions.
	/**
	 * Slot buttons start 2 px below a row's top and are 13 px tall, and descriptions start 5 px
	 * below them. That places the description 20 px into any row that can carry slot buttons.
	 */
	private static final int SLOT_BUTTON_GAP = 2;
	private static final int SLOT_BUTTON_TOP = 2;
	private static final int SLOT_BUTTON_HEIGHT = 13;
	private static final int SLOT_DESCRIPTION_GAP = 5;
	/**
	 * Vertical gap added around the stat block and the realm card on the Stats page.
	 */
	private static final int REALM_CARD_GAP = 3;
	/**
	 * Text colour aliases taken from the codex palette, so that every page shares the same five
	 * text colours.
	 */
	private static final int COLOR_TITLE = MartialUiTheme.CODEX_JADE_DEEP;
	private static final int COLOR_TEXT = MartialUiTheme.CODEX_INK;
	private static final int COLOR_DIM = MartialUiTheme.CODEX_MUTED;
	private static final int COLOR_GOOD = MartialUiTheme.CODEX_GOOD;
	private static final int COLOR_BAD = MartialUiTheme.CODEX_BAD;

	/**
	 * Declaration order sets the order of the navigation buttons and the index into the per-tab
	 * scroll arrays. Each constant also needs a case in tabTitle, tabAccent and the render switch,
	 * because those switch expressions must be exhaustive.
	 */
	private enum Tab {
		STATS, TECHNIQUES, IMMORTAL_TECHNIQUES, STYLES, RECIPES, QUESTS, ALCHEMY
	}

	/**
	 * The tab currently shown; it is changed only through switchTab, which also clamps that tab's
	 * scroll and rebuilds the widgets.
	 */
	private Tab tab = Tab.STATS;
	/**
	 * Scroll offset per tab, indexed by ordinal, so each tab keeps its own position while the
	 * screen stays open. init sets every entry back to 0.
	 */
	private final int[] scrollOffsets = new int[Tab.values().length];
	/**
	 * Content height per tab, measured during rendering by finishScrollablePage. It stays 0 until
	 * a tab is drawn, so maxScroll is 0 and scrolling is ignored before the first frame of that
	 * tab.
	 */
	private final int[] contentHeights = new int[Tab.values().length];
	/**
	 * Panel geometry assigned in init; navButtonHeight and navButtonGap are assigned in rebuild.
	 */
	private int left, top, panelWidth, panelHeight, headerHeight, navWidth, navButtonHeight, navButtonGap;
	/**
	 * Set during rendering when the page got shorter and the scroll had to be clamped. tick
	 * consumes the flag so widgets are rebuilt outside the render pass.
	 */
	private boolean scrollRebuildPending;
	/**
	 * Holds the state of a drag on the content scrollbar across press, drag and release events.
	 */
	private final CodexScrollbar contentScrollbar = new CodexScrollbar();

	/**
	 * The screen title uses the same fallback rule as the navigation labels, so a missing
	 * translation still shows readable text.
	 */
	public MartialArtsMenuScreen() {
		super(localizedOrFallback("screen.martialarts.menu.title", "Cultivation Codex"));
	}

	@Override
	protected void init() {
		// Runs when the screen opens and again on each re-init, such as a window resize. All
		// geometry is derived again, and scroll and height caches are cleared because wrapped
		// heights depend on the page width.
		ResponsiveDialogLayout.Layout layout = ResponsiveDialogLayout.calculate(this.width, this.height, PREFERRED_WIDTH, PREFERRED_HEIGHT);
		this.panelWidth = layout.width();
		this.panelHeight = layout.height();
		this.left = layout.x();
		this.top = layout.y();
		// Example: panelHeight 120 gives max(22, 30) = 30, then min(38, 30) = 30 px of header.
		this.headerHeight = Math.min(HEADER_HEIGHT, Math.max(22, this.panelHeight / 4));
		// The rail width comes from the widest navigation label, so font must already be usable at
		// this point.
		this.navWidth = CodexNavigationLayout.calculate(this.panelWidth, widestNavigationLabel()).navWidth();
		// Cached heights were measured at the old width and are dropped together with the scroll
		// offsets.
		for (int i = 0; i < scrollOffsets.length; i++) {
			scrollOffsets[i] = 0;
			contentHeights[i] = 0;
		}
		// The pending flag is cleared because the rebuild just below already reflects the fresh
		// state.
		this.scrollRebuildPending = false;
		rebuild();
	}

	@Override
	public void tick() {
		super.tick();
		// Only a render pass that clamped the scroll sets the flag, so most ticks return here
		// without touching the widgets.
		if (!this.scrollRebuildPending) return;
		this.scrollRebuildPending = false;
		rebuild();
	}

	/**
	 * contentLeft sits 10 px right of the rail. contentRight is 14 px inside the panel's right
	 * edge, and textRight leaves a further 10 px strip for the scrollbar.
	 */
	private int contentLeft() { return left + navWidth + 10; }
	private int contentRight() { return left + panelWidth - 14; }
	private int textRight() { return contentRight() - 10; }
	/**
	 * The tab title is drawn at contentTop and its divider at contentTop + 12. The scrollable body
	 * therefore starts 17 px lower and ends 13 px above the panel bottom.
	 */
	private int contentTop() { return top + headerHeight + 10; }
	private int bodyTop() { return contentTop() + 17; }
	private int bodyBottom() { return top + panelHeight - 13; }
	/**
	 * Both sizes have floors, the viewport at 1 px and the text width at 40 px, so tiny windows
	 * never produce zero or negative widths for wrapping and fitting.
	 */
	private int viewportHeight() { return Math.max(1, bodyBottom() - bodyTop()); }
	private int textWidth() { return Math.max(40, textRight() - contentLeft()); }
	/**
	 * maxScroll is the measured content height minus the viewport, floored at 0. For example, 500
	 * px of content in a 180 px viewport allows 320 px of scroll.
	 */
	private int currentScroll() { return scrollOffsets[tab.ordinal()]; }
	private int maxScroll() { return Math.max(0, contentHeights[tab.ordinal()] - viewportHeight()); }

	/**
	 * Keeps the current tab's offset within 0..maxScroll, using whatever height was last measured
	 * for that tab.
	 */
	private void clampCurrentScroll() {
		scrollOffsets[tab.ordinal()] = Math.max(0, Math.min(currentScroll(), maxScroll()));
	}

	/**
	 * Removes every widget and creates the navigation and slot buttons again. It must run after
	 * any scroll or slot change, because slot button positions and selected states are fixed when
	 * the buttons are built.
	 */
	private void rebuild() {
		clearWidgets();
		Tab[] tabs = Tab.values();
		// Seven tabs plus the three action entries give 10 rail entries.
		int navEntries = tabs.length + EXTRA_NAV_ENTRIES;
		int navX = left + 13;
		int navY = top + headerHeight + 11;
		int navButtonWidth = CodexNavigationLayout.calculate(panelWidth, widestNavigationLabel()).buttonWidth();
		// availableHeight is floored at one pixel per entry. With 10 entries, full 18 px buttons
		// with 3 px gaps need 207 px. If less space is available, a 1 px gap is kept while at
		// least 149 px remain (room for 14 px buttons); below that the gaps drop to 0.
		int availableHeight = Math.max(navEntries, top + panelHeight - 13 - navY);
		// Shrink the gaps first, then the buttons, so every entry fits on the rail.
		this.navButtonGap = availableHeight >= navEntries * NAV_BUTTON_HEIGHT + (navEntries - 1) * NAV_BUTTON_GAP
				? NAV_BUTTON_GAP
				: availableHeight >= navEntries * (NAV_BUTTON_HEIGHT - 4) + navEntries - 1 ? 1 : 0;
		// Button height is the space left after gaps, divided evenly and capped at 18. For
		// example, 160 px with 1 px gaps gives (160 - 9) / 10 = 15 px buttons.
		this.navButtonHeight = Math.max(1, Math.min(NAV_BUTTON_HEIGHT,
				(availableHeight - navButtonGap * (navEntries - 1)) / navEntries));
		// Tab buttons fill the first slots of the rail, and the button of the active tab is drawn
		// as selected.
		for (int i = 0; i < tabs.length; i++) {
			Tab target = tabs[i];
			Component title = tabTitle(target);
			MartialButton button = MartialButton.create(title, b -> switchTab(target))
					.bounds(navX, navY + i * (navButtonHeight + navButtonGap), navButtonWidth, navButtonHeight).selected(target == tab)
					.codex().compactLabel(tabCompactTitle(target)).build();
			// The tooltip always carries the full title, because a narrow rail may show only the
			// compact label.
			button.setTooltip(Tooltip.create(title));
			addRenderableWidget(button);
		}
		// The three action entries continue the rail after the last tab, at positions tabs.length,
		// tabs.length + 1 and tabs.length + 2.
		Component guideTitle = localizedOrFallback("screen.martialarts.tab.guide", "Guide & Index");
		MartialButton guide = MartialButton.create(guideTitle, b -> openCultivationGuide())
				.bounds(navX, navY + tabs.length * (navButtonHeight + navButtonGap), navButtonWidth, navButtonHeight)
				.codex().compactLabel(localizedOrFallback("screen.martialarts.tab.guide.compact", "Guide")).build();
		guide.setTooltip(Tooltip.create(guideTitle));
		addRenderableWidget(guide);
		// Formations sets no compact label, unlike the Guide and HUD entries.
		Component formationsTitle = localizedOrFallback("screen.martialarts.tab.formations", "Formations");
		MartialButton formations = MartialButton.create(formationsTitle, b -> openFormationGallery())
				.bounds(navX, navY + (tabs.length + 1) * (navButtonHeight + navButtonGap), navButtonWidth, navButtonHeight)
				.codex()
				.build();
		formations.setTooltip(Tooltip.create(formationsTitle));
		addRenderableWidget(formations);
		// The HUD entry opens the HUD layout editor, passing this screen to it.
		Component hudTitle = localizedOrFallback("screen.martialarts.tab.hud", "HUD Layout");
		MartialButton hud = MartialButton.create(hudTitle, b -> openHudSettings())
				.bounds(navX, navY + (tabs.length + 2) * (navButtonHeight + navButtonGap), navButtonWidth, navButtonHeight)
				.codex()
				.compactLabel(localizedOrFallback("screen.martialarts.tab.hud.compact", "HUD")).build();
		hud.setTooltip(Tooltip.create(hudTitle));
		addRenderableWidget(hud);
		// Slot buttons are added last; the method itself returns early unless a technique tab is
		// active.
		addTechniqueSlotButtons();
	}

	/**
	 * Measures every rail label with the same keys and fallbacks that rebuild uses, so the rail
	 * width fits the longest label that will actually be shown.
	 */
	private int widestNavigationLabel() {
		int widest = 0;
		for (Tab candidate : Tab.values()) {
			widest = Math.max(widest, font.width(tabTitle(candidate)));
		}
		widest = Math.max(widest, font.width(localizedOrFallback("screen.martialarts.tab.guide", "Guide & Index")));
		widest = Math.max(widest, font.width(localizedOrFallback("screen.martialarts.tab.formations", "Formations")));
		return Math.max(widest, font.width(localizedOrFallback("screen.martialarts.tab.hud", "HUD Layout")));
	}

	/**
	 * The key is built from the enum name in lower case. For example, IMMORTAL_TECHNIQUES reads
	 * "screen.martialarts.tab.immortal_techniques", with the English name as its fallback.
	 */
	private Component tabTitle(Tab target) {
		String fallback = switch (target) {
			case STATS -> "Stats";
			case TECHNIQUES -> "Techniques";
			case IMMORTAL_TECHNIQUES -> "Immortal Arts";
			case STYLES -> "Styles";
			case RECIPES -> "Recipes";
			case QUESTS -> "Quests";
			case ALCHEMY -> "Alchemy";
		};
		return localizedOrFallback("screen.martialarts.tab." + target.name().toLowerCase(Locale.ROOT), fallback);
	}

	/**
	 * Only the Immortal Arts tab has a separate compact label; every other tab reuses its full
	 * title.
	 */
	private Component tabCompactTitle(Tab target) {
		if (target != Tab.IMMORTAL_TECHNIQUES) return tabTitle(target);
		return localizedOrFallback("screen.martialarts.tab.immortal_techniques.compact", "Immortal");
	}

	/** Missing or punctuation-only localization values fall back to the given text. */
	private static Component localizedOrFallback(String key, String fallback) {
		// An untranslated key resolves to the key text itself, which is how a missing translation
		// is detected. A value with no letter or digit, such as "...", is treated the same way.
		// The result is fixed literal text, so it changes only when the component is created
		// again.
		String resolved = Component.translatable(key).getString().strip();
		boolean missing = resolved.equals(key);
		boolean meaningful = resolved.codePoints().anyMatch(Character::isLetterOrDigit);
		return Component.literal(missing || !meaningful ? fallback : resolved);
	}

	/**
	 * Each action opens its screen with this screen passed to the constructor, and does nothing
	 * while the client reference is absent.
	 */
	private void openCultivationGuide() {
		if (minecraft != null) minecraft.gui.setScreen(new CultivationGuideScreen(this));
	}

	private void openFormationGallery() {
		if (minecraft != null) minecraft.gui.setScreen(new FormationGalleryScreen(this));
	}

	private void openHudSettings() {
		if (minecraft != null) minecraft.gui.setScreen(new HudSettingsScreen(this));
	}

	// Slot binding buttons on each known technique row of the Techniques / Immortal Arts tabs.
	private void addTechniqueSlotButtons() {
		// Slot buttons exist only on the two technique tabs, and only while a player is present to
		// read data from.
		if ((tab != Tab.TECHNIQUES && tab != Tab.IMMORTAL_TECHNIQUES)
				|| minecraft == null || minecraft.player == null) return;
		MartialData data = minecraft.player.getData(ModAttachments.MARTIAL);
		if (tab == Tab.TECHNIQUES) {
			// This uses the same early-return condition as renderTechniques, so no buttons appear
			// when that page shows only the style-learning hint.
			if (data.style == FightingStyle.NONE || !data.style.visibleFor(data)) return;
			// The start y repeats renderTechniques: header text, aura card and meridian card, each
			// followed by 6 px, minus the scroll.
			int y = bodyTop() + techniqueHeaderHeight(data) - currentScroll();
			for (Technique technique : Technique.ofStyle(data.style)) {
				int rowHeight = techniqueRowHeight(technique);
				// Only known techniques get buttons, and only when the whole 16 px button band
				// lies inside the body. The top may sit 1 px above bodyTop because the buttons
				// begin 2 px lower; for example, bodyTop 70 and y 69 put the buttons at 71 to 84.
				if (data.knows(technique) && y >= bodyTop() - 1 && y + 16 <= bodyBottom()) {
					addSlotButtons(y, slot -> data.isMartialEquipped(slot, technique), slot -> assign(slot, technique));
				}
				// Every row advances by its height plus 4, known or not, matching the spacing used
				// by renderTechniques.
				y += rowHeight + 4;
			}
		} else if (data.cultivationLearned) {
			// On this tab the header height includes the realm summary card drawn above the list.
			int y = bodyTop() + immortalTechniqueHeaderHeight(data) - currentScroll();
			for (ImmortalTechnique technique : ImmortalTechnique.presentationOrder()) {
				// Invisible techniques are skipped here exactly as in renderImmortalTechniques, so
				// both passes walk the same rows.
				if (!technique.visibleFor(data)) continue;
				int rowHeight = immortalTechniqueRowLayout(technique, data).height();
				if (technique.unlockedFor(data) && y >= bodyTop() - 1
						&& y + 16 <= bodyBottom()) {
					addSlotButtons(y, slot -> data.isImmortalEquipped(slot, technique), slot -> assign(slot, technique));
				}
				y += rowHeight + 4;
			}
		}
	}

	/**
	 * Places four buttons as a right-aligned group ending at textRight. Each button is labelled
	 * with the key currently bound to its slot, and the predicate marks the slot already holding
	 * this technique.
	 */
	private void addSlotButtons(int y, IntPredicate selected, IntConsumer assignAction) {
		int buttonWidth = slotButtonWidth();
		int groupX = textRight() - slotButtonGroupWidth();
		// The four slots line up with the four Keybinds.TECHNIQUE_SLOTS entries and the four lines
		// of the assigned-slots summary.
		for (int slot = 0; slot < 4; slot++) {
			boolean assigned = selected.test(slot);
			// The loop variable is copied into a final local so that each lambda keeps its own
			// slot number.
			final int targetSlot = slot;
			Component binding = Keybinds.TECHNIQUE_SLOTS[slot].getTranslatedKeyMessage();
			MartialButton button = MartialButton
					.create(binding, b -> assignAction.accept(targetSlot))
					.bounds(groupX + slot * (buttonWidth + SLOT_BUTTON_GAP),
							y + SLOT_BUTTON_TOP, buttonWidth, SLOT_BUTTON_HEIGHT)
					.selected(assigned)
					.codex()
					.build();
			// The tooltip numbers slots from 1, so slot index 0 is described as slot 1.
			button.setTooltip(Tooltip.create(Component.translatable(
					"screen.martialarts.slot_button_tooltip", slot + 1, binding)));
			addRenderableWidget(button);
		}
	}

	/** Slot buttons get narrower as the page gets narrower. */
	private int slotButtonWidth() {
		// Button width steps down with the page width. At textWidth 300 each button is 30 px,
		// making the group 4 × 30 + 3 × 2 = 126 px.
		if (textWidth() >= 320) return 38;
		if (textWidth() >= 240) return 30;
		return 24;
	}

	private int slotButtonGroupWidth() {
		return 4 * slotButtonWidth() + 3 * SLOT_BUTTON_GAP;
	}

	/**
	 * Evaluates to 2 + 13 + 5 = 20 px. Rows with slot buttons start their description there so the
	 * text clears the buttons.
	 */
	private static int slottedDescriptionOffset() {
		return SLOT_BUTTON_TOP + SLOT_BUTTON_HEIGHT + SLOT_DESCRIPTION_GAP;
	}

	/**
	 * Sends the server a slot payload tagged "M:" plus the enum name, and applies the same
	 * assignment to the client's copy. The buttons can therefore show the new selection
	 * immediately when rebuild runs.
	 */
	private void assign(int slot, Technique technique) {
		ClientPacketDistributor.sendToServer(new Payloads.AssignSlotPayload(slot, "M:" + technique.name()));
		if (minecraft != null && minecraft.player != null)
			minecraft.player.getData(ModAttachments.MARTIAL).assignMartialSlot(slot, technique);
		rebuild();
	}

	/**
	 * Same flow as the martial variant, with the "I:" tag and the immortal assignment call.
	 */
	private void assign(int slot, ImmortalTechnique technique) {
		ClientPacketDistributor.sendToServer(new Payloads.AssignSlotPayload(slot, "I:" + technique.name()));
		if (minecraft != null && minecraft.player != null)
			minecraft.player.getData(ModAttachments.MARTIAL).assignImmortalSlot(slot, technique);
		rebuild();
	}

	/**
	 * A drag in progress is released so it cannot continue on the new tab. The new tab's stored
	 * offset is clamped against its last measured height before the widgets are rebuilt.
	 */
	private void switchTab(Tab target) {
		contentScrollbar.release();
		tab = target;
		clampCurrentScroll();
		rebuild();
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
		// Without a player nothing is drawn, including the widgets, because the call to super at
		// the end is skipped too.
		if (minecraft == null || minecraft.player == null) return;
		MartialData data = minecraft.player.getData(ModAttachments.MARTIAL);
		MartialUiTheme.drawCodexBackdrop(g, width, height);
		MartialUiTheme.drawCodexFrame(g, left, top, panelWidth, panelHeight);
		MartialUiTheme.drawCodexSeal(g, left + 12, top + 16);
		// The badge is at least 70 px wide and is right-aligned 14 px from the panel edge. The
		// power text is centred inside it.
		String power = Component.translatable("screen.martialarts.power_compact", data.powerLevel()).getString();
		int badgeWidth = Math.max(POWER_BADGE_MIN_WIDTH, font.width(power) + POWER_BADGE_HORIZONTAL_PADDING);
		int badgeX = left + panelWidth - POWER_BADGE_RIGHT_INSET - badgeWidth;
		// The codex title is fitted to the space between its start at left + 28 and 5 px before
		// the badge.
		String codexTitle = fitText(localizedOrFallback("screen.martialarts.menu.codex", "Cultivation Codex").getString(),
				Math.max(1, badgeX - (left + 28) - 5));
		g.text(font, codexTitle, left + 28, top + 17, MartialUiTheme.CODEX_PARCHMENT_LIGHT, false);
		MartialUiTheme.drawCodexBadge(g, badgeX, top + 13, badgeWidth, 18);
		g.text(font, power, badgeX + (badgeWidth - font.width(power)) / 2, top + 18,
				MartialUiTheme.CODEX_PARCHMENT_LIGHT, false);
		// The rail and the paper share the band from 5 px below the header to 10 px above the
		// panel bottom.
		int innerTop = top + headerHeight + 5;
		int innerHeight = Math.max(1, panelHeight - headerHeight - 15);
		MartialUiTheme.drawCodexRail(g, left + 9, innerTop, Math.max(1, navWidth - 14), innerHeight);
		MartialUiTheme.drawCodexPaper(g, left + navWidth + 3, innerTop,
				Math.max(1, panelWidth - navWidth - 13), innerHeight, tabAccent());
		// The tab title takes at most half the page so the scroll hint fits beside it.
		String activeTabTitle = tabTitle(tab).getString();
		g.text(font, fitText(activeTabTitle, Math.max(1, textWidth() / 2 - 4)), contentLeft(), contentTop(), COLOR_TITLE, false);
		MartialUiTheme.drawCodexDivider(g, contentLeft(), contentTop() + 12, contentRight() - contentLeft(), tabAccent());
		// Each page renderer returns the scrolled y just below its last line, and
		// finishScrollablePage turns that into the tab's content height.
		int endY = switch (tab) {
			case STATS -> renderStats(g, data);
			case TECHNIQUES -> renderTechniques(g, data);
			case IMMORTAL_TECHNIQUES -> renderImmortalTechniques(g, data);
			case STYLES -> renderStyles(g, data);
			case RECIPES -> renderRecipes(g, data);
			case QUESTS -> renderQuests(g, data);
			case ALCHEMY -> renderAlchemy(g, data);
		};
		// The page is drawn before super, so the widgets appear on top of it.
		finishScrollablePage(g, endY);
		super.extractRenderState(g, mouseX, mouseY, partialTick);
	}

	/**
	 * Accent colour used for a tab's divider, paper and default row strips; IMMORTAL_TECHNIQUES
	 * and ALCHEMY share violet.
	 */
	private int tabAccent() {
		return switch (tab) {
			case STATS, TECHNIQUES, QUESTS -> MartialUiTheme.CODEX_JADE;
			case IMMORTAL_TECHNIQUES -> MartialUiTheme.VIOLET;
			case STYLES -> MartialUiTheme.CODEX_CINNABAR;
			case RECIPES -> MartialUiTheme.CODEX_BRONZE;
			case ALCHEMY -> MartialUiTheme.VIOLET;
		};
	}

	private void finishScrollablePage(GuiGraphicsExtractor g, int endY) {
		// The scrolled end y is converted back to an unscrolled height. For example, bodyTop 70,
		// scroll 40 and endY 400 give 400 + 40 - 70 = 370 px.
		int contentHeight = Math.max(0, endY + currentScroll() - bodyTop());
		contentHeights[tab.ordinal()] = contentHeight;
		int max = maxScroll();
		// Content can shrink after a state change. The offset is clamped straight away so drawing
		// stays in range, but the widget rebuild waits for the next tick.
		if (currentScroll() > max) {
			// The page got shorter; clamp the scroll and rebuild the widgets on the next tick.
			scrollOffsets[tab.ordinal()] = max;
			this.scrollRebuildPending = true;
		}
		// When everything fits, no scroll hint or scrollbar is drawn.
		if (max <= 0) return;
		String hint = Component.translatable("screen.martialarts.scroll_hint").getString();
		// The hint takes at most half the page width, mirroring the tab title opposite it.
		String fittedHint = fitText(hint, Math.max(1, textWidth() / 2 - 4));
		g.text(font, fittedHint, textRight() - font.width(fittedHint), contentTop(), COLOR_DIM, false);
		MartialUiTheme.drawCodexScrollbar(g, contentScrollbarGeometry());
	}

	@Override
	public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
		// The wheel area reaches 6 px left of the content, over the accent strip, and 2 px right
		// of contentRight, over the scrollbar.
		boolean overPage = mouseX >= contentLeft() - 6 && mouseX <= contentRight() + 2
				&& mouseY >= bodyTop() && mouseY <= bodyBottom();
		if (overPage && scrollY != 0 && maxScroll() > 0) {
			// Only the sign of the delta is used, so each event moves exactly 18 px. Scrolling up
			// lowers the offset: from 30 it goes to 12, and at the ends the result is clamped.
			int direction = (int) Math.signum(scrollY);
			int next = Math.max(0, Math.min(maxScroll(), currentScroll() - direction * SCROLL_STEP));
			if (next != currentScroll()) {
				scrollOffsets[tab.ordinal()] = next;
				rebuild();
			}
			// The event counts as handled whenever the pointer is over a scrollable page, even
			// when the offset was already at a limit.
			return true;
		}
		return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
	}

	@Override
	public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
		// Only the left button is offered to the scrollbar first; any other button, or a press it
		// does not handle, goes to the widgets.
		if (event.button() == 0) {
			// The scrollbar gets the click before the widgets do.
			CodexScrollbar.DragResult result = contentScrollbar.press(event.x(), event.y(), contentScrollbarGeometry());
			if (result.handled()) {
				// setCurrentScroll clamps the requested offset and rebuilds only when it changed.
				setCurrentScroll(result.scrollOffset());
				return true;
			}
		}
		return super.mouseClicked(event, doubleClick);
	}

	@Override
	public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
		// Drag updates reach the scrollbar only for the left button; the scrollbar decides whether
		// a drag is in progress.
		if (event.button() == 0) {
			CodexScrollbar.DragResult result = contentScrollbar.drag(event.y(), contentScrollbarGeometry());
			if (result.handled()) {
				setCurrentScroll(result.scrollOffset());
				return true;
			}
		}
		return super.mouseDragged(event, dragX, dragY);
	}

	@Override
	public boolean mouseReleased(MouseButtonEvent event) {
		// A left release is consumed when release() reports true; otherwise it is passed on to the
		// widgets.
		if (event.button() == 0 && contentScrollbar.release()) return true;
		return super.mouseReleased(event);
	}

	/**
	 * The track sits 5 px inside contentRight and spans the body height. The total is floored at
	 * the viewport, so it is never smaller than the visible span.
	 */
	private CodexScrollbar.Geometry contentScrollbarGeometry() {
		int viewport = viewportHeight();
		return CodexScrollbar.geometry(contentRight() - 5, bodyTop(), viewport, viewport,
				Math.max(viewport, contentHeights[tab.ordinal()]), currentScroll());
	}

	/**
	 * Shared by click and drag: the offset is clamped to 0..maxScroll and the widgets are rebuilt
	 * only when it actually moves.
	 */
	private void setCurrentScroll(int requestedScroll) {
		int next = Math.max(0, Math.min(requestedScroll, maxScroll()));
		if (next == currentScroll()) return;
		scrollOffsets[tab.ordinal()] = next;
		rebuild();
	}

	/**
	 * Stacks cards top to bottom, and every step advances y by the card height plus a gap. It
	 * reads minecraft.player without a check, relying on the caller's check in extractRenderState.
	 */
	private int renderStats(GuiGraphicsExtractor g, MartialData data) {
		int x = contentLeft();
		int y = bodyTop() - currentScroll();
		// Showing no style uses a dedicated key instead of the enum's own translation key.
		String styleName = data.style == FightingStyle.NONE ? Component.translatable("style.martialarts.none").getString()
				: Component.translatable(data.style.translationKey()).getString();
		String styleLine = Component.translatable("screen.martialarts.current_style", styleName).getString();
		String alignment = Component.translatable("screen.martialarts.alignment",
				Component.translatable(data.alignmentKey()), data.karma).getString();
		// Evil alignment is red and non-negative karma is green. Negative karma that does not
		// count as evil is dimmed.
		int karmaColor = data.isEvil() ? COLOR_BAD : data.karma >= 0 ? COLOR_GOOD : COLOR_DIM;
		// The defence fraction is shown as a rounded percentage; for example, 0.125 becomes 13.
		int defPct = Math.round(data.naturalDefense() * 100.0F);
		String defense = Component.translatable("screen.martialarts.natural_defense", defPct).getString();
		String coins = Component.translatable("screen.martialarts.coins", Wallet.format(Wallet.count(minecraft.player))).getString();
		int halfSummaryWidth = Math.max(1, textWidth() / 2 - 4);
		// When the defence text is wider than half the page, it leaves the right column. It is
		// wrapped at nearly full width and drawn right-aligned under the alignment line.
		boolean stackedDefense = font.width(defense) > halfSummaryWidth;
		List<String> defenseLines = stackedDefense
				? wrapText(defense, Math.max(1, textWidth() - POWER_BADGE_HORIZONTAL_PADDING - 2))
				: List.of(defense);
		// The stacked card is 23 + 8 + 10 px per defence line, so two lines give 51 px; the normal
		// card is 29 px.
		int summaryHeight = stackedDefense ? 23 + POWER_BADGE_HORIZONTAL_PADDING + defenseLines.size() * LINE_HEIGHT : 29;
		drawRow(g, y, summaryHeight, false, tabAccent());
		drawText(g, fitText(styleLine, halfSummaryWidth), x + 5, y + 4, COLOR_TEXT);
		drawTextRight(g, coins, y + 4, MartialUiTheme.CODEX_BRONZE);
		// Once defence moves below, the alignment line may use almost the full width instead of
		// half.
		drawText(g, fitText(alignment, stackedDefense ? textWidth() - 10 : halfSummaryWidth), x + 5, y + 16, karmaColor);
		if (stackedDefense) {
			// Stacked defence lines start at y + 28 and are 10 px apart, each right-aligned to
			// textRight.
			for (int line = 0; line < defenseLines.size(); line++) {
				String text = defenseLines.get(line);
				drawText(g, text, textRight() - font.width(text), y + 20 + POWER_BADGE_HORIZONTAL_PADDING + line * LINE_HEIGHT,
						COLOR_GOOD);
			}
		} else {
			drawTextRight(g, defense, y + 16, COLOR_GOOD);
		}
		y += summaryHeight + 5;
		// Two health pools are shown, body health from BodyHealthService and life from the
		// entity's own health. Both pass through formatHealth.
		String bodyHealth = Component.translatable("screen.martialarts.body_health",
				formatHealth(BodyHealthService.current(minecraft.player)),
				formatHealth(BodyHealthService.maximum(minecraft.player))).getString();
		String lifeHealth = Component.translatable("screen.martialarts.life_health",
				formatHealth(minecraft.player.getHealth()), formatHealth(minecraft.player.getMaxHealth())).getString();
		String healthExplanation = Component.translatable("screen.martialarts.health_pools_explanation").getString();
		int healthPad = POWER_BADGE_HORIZONTAL_PADDING + 2;
		List<String> healthLines = wrapText(healthExplanation, Math.max(1, textWidth() - healthPad));
		// The card is 9 px plus two 10 px value lines plus the wrapped explanation; three
		// explanation lines make 59 px, with the text starting at y + 28.
		int healthCardHeight = 9 + LINE_HEIGHT * 2 + healthLines.size() * LINE_HEIGHT;
		drawRow(g, y, healthCardHeight, false, MartialUiTheme.VERMILION);
		drawText(g, fitText(bodyHealth, textWidth() - healthPad), x + 5, y + 4, COLOR_BAD);
		drawText(g, fitText(lifeHealth, textWidth() - healthPad), x + 5, y + 16, COLOR_TEXT);
		for (int line = 0; line < healthLines.size(); line++) {
			drawText(g, healthLines.get(line), x + 5, y + 28 + line * LINE_HEIGHT, COLOR_DIM);
		}
		y += healthCardHeight + 5;

		// The four stat rows alternate plain and shaded backgrounds; each call returns the y below
		// its row.
		y = statLine(g, data, MartialData.Stat.BODY, x, y, false);
		y = statLine(g, data, MartialData.Stat.QI, x, y, true);
		y = statLine(g, data, MartialData.Stat.ENDURANCE, x, y, false);
		y = statLine(g, data, MartialData.Stat.COMPREHENSION, x, y, true);
		y += REALM_CARD_GAP;

		if (data.cultivationLearned) {
			// The realm card is 43 px, or 52 px when narrow pages still need both a qi bar and a
			// progress line.
			boolean atPeak = data.isWorldPeak();
			boolean compactRealm = textWidth() < 220;
			boolean stackedProgress = compactRealm && !atPeak && !data.qiFull();
			int realmCardHeight = stackedProgress ? 52 : 43;
			drawRow(g, y, realmCardHeight, false, MartialUiTheme.VIOLET);
			String realmLine = Component.translatable("screen.martialarts.realm", data.fullRealmName().getString()).getString();
			// Sub-stages are shown counting from 1 (minorStage + 1 of PEAK_STAGE + 1), and only
			// once realm is above 0.
			String stageLine = data.realm > 0 ? Component.translatable("screen.martialarts.stage_progress",
					data.minorStage + 1, MartialData.PEAK_STAGE + 1).getString() : "";
			// The realm name is fitted to what remains after the stage text and its padding, so
			// the two never overlap.
			int realmBudget = textWidth() - POWER_BADGE_HORIZONTAL_PADDING - 6
					- (stageLine.isEmpty() ? 0 : font.width(stageLine) + POWER_BADGE_HORIZONTAL_PADDING);
			drawText(g, fitText(realmLine, realmBudget), x + 5, y + 3, MartialUiTheme.VIOLET);
			if (data.realm > 0) {
				drawTextRight(g, stageLine, y + 3,
						data.minorStage == MartialData.PEAK_STAGE ? MartialUiTheme.GOLD_LIGHT : COLOR_DIM);
				int pipX = x + 5;
				int pipY = y + 3 + LINE_HEIGHT + 2;
				int pipGap = 3;
				// The pip width splits the row into four parts with three 3 px gaps, and is at
				// least 12 px; for example, textWidth 300 gives (300 - 10 - 9) / 4 = 70 px.
				int pipWidth = Math.max(12, (textWidth() - 10 - pipGap * 3) / 4);
				// All pips are skipped unless their line is fully inside the body, matching the
				// text rule in lineVisible.
				if (lineVisible(pipY)) {
					for (int stage = 0; stage <= MartialData.PEAK_STAGE; stage++) {
						int px = pipX + stage * (pipWidth + pipGap);
						g.fill(px, pipY, px + pipWidth, pipY + 4, MartialUiTheme.CODEX_PARCHMENT_DARK);
						// Pips up to the current sub-stage are filled; the peak pip is gold and
						// the rest violet.
						if (stage <= data.minorStage) {
							g.fill(px + 1, pipY + 1, px + pipWidth - 1, pipY + 3,
									stage == MartialData.PEAK_STAGE ? MartialUiTheme.GOLD_LIGHT : MartialUiTheme.VIOLET);
						}
					}
				}
			}
			if (atPeak) {
				drawText(g, fitText(Component.translatable("screen.martialarts.realm_peak").getString(), textWidth() - 10),
						x + 5, y + 29, COLOR_DIM);
			} else {
				// A zero threshold gives a ratio of 0 instead of dividing by zero. Otherwise, for
				// example, qi 300 of 1200 fills a quarter of the bar.
				long threshold = data.qiThreshold();
				float ratio = threshold > 0 ? (float) ((double) data.qi / threshold) : 0;
				if (!data.qiFull()) {
					if (lineVisible(y + 29)) {
						// The bar spans the row on narrow pages. On wider pages it leaves about
						// 160 px for the right-aligned progress text, which is fitted to 150.
						MartialUiTheme.drawCodexBar(g, x + 5, y + 30, compactRealm ? Math.max(1, textWidth() - 10) : Math.max(65, textWidth() - 160), 6, ratio, MartialUiTheme.VIOLET);
					}
				}
				// Progress text: a full gluttony cultivator ready for a major breakthrough sees
				// that realm's gate food. Any other full cultivator sees the major- or minor-ready
				// message with the next step's name. Everyone else sees the raw qi and threshold.
				String progress = data.qiFull()
						? data.isGluttonyCultivator() && data.isMajorBreakthroughReady()
						? Component.translatable("screen.martialarts.gluttony_major_ready",
								GluttonyPath.majorGateFood(data.realm)
										.getDefaultInstance().getHoverName()).getString()
						: Component.translatable(data.isMajorBreakthroughReady()
								? "screen.martialarts.major_ready" : "screen.martialarts.minor_ready",
								data.nextCultivationStepName()).getString()
						: Component.translatable("screen.martialarts.qi_progress", data.qi, threshold).getString();
				// Three placements: its own line at y + 39 when stacked; at y + 29 in place of the
				// right column when compact; otherwise right-aligned beside the bar.
				if (stackedProgress) {
					drawText(g, fitText(progress, textWidth() - 10), x + 5, y + 39, COLOR_DIM);
				} else if (compactRealm) {
					drawText(g, fitText(progress, textWidth() - 10), x + 5, y + 29,
							data.qiFull() ? COLOR_GOOD : COLOR_DIM);
				} else {
					drawTextRight(g, fitText(progress, data.qiFull() ? textWidth() - 10 : 150), y + 29,
							data.qiFull() ? COLOR_GOOD : COLOR_DIM);
				}
			}
			y += realmCardHeight + 4;
			// Path card height: demonic takes 29 px, or 41 when stacked on narrow pages, gluttony
			// takes 29 and any other path a single 17 px line.
			boolean gluttonyPath = data.isGluttonyCultivator();
			int pathColor = data.isDemonicCultivator() ? COLOR_BAD
					: gluttonyPath ? MartialUiTheme.GOLD : COLOR_GOOD;
			boolean stackedDemonicPath = data.isDemonicCultivator() && textWidth() < 220;
			int pathHeight = data.isDemonicCultivator() ? (stackedDemonicPath ? 41 : 29)
					: gluttonyPath ? 29 : 17;
			drawRow(g, y, pathHeight, true, pathColor);
			String path = Component.translatable(data.cultivationPath.translationKey()).getString();
			String pathLine = Component.translatable("screen.martialarts.cultivation_path", path).getString();
			drawText(g, fitText(pathLine, data.isDemonicCultivator() && !stackedDemonicPath
					? textWidth() / 2 - 4 : textWidth() - 10), x + 5, y + 4, pathColor);
			if (data.isDemonicCultivator()) {
				String essence = Component.translatable("screen.martialarts.baleful_essence",
						data.balefulEssence, DemonicCultivation.essenceCapacity(data)).getString();
				if (stackedDemonicPath) {
					drawText(g, fitText(essence, textWidth() - 10), x + 5, y + 16, MartialUiTheme.VIOLET);
				} else {
					drawTextRight(g, fitText(essence, textWidth() / 2 - 4), y + 4, MartialUiTheme.VIOLET);
				}
				// Deviation turns red at 75 and above and bronze from 50, and is dimmed below
				// that.
				int deviationColor = data.qiDeviation >= 75 ? COLOR_BAD
						: data.qiDeviation >= 50 ? MartialUiTheme.CODEX_BRONZE : COLOR_DIM;
				// During a crisis the remaining ticks are shown as ticks / 20 + 1 seconds, so 30
				// ticks show 2 and 19 ticks show 1.
				String deviation = data.deviationCrisisTicks > 0
						? Component.translatable("screen.martialarts.qi_deviation_crisis",
								data.qiDeviation, data.deviationCrisisTicks / 20 + 1).getString()
						: Component.translatable("screen.martialarts.qi_deviation",
								data.qiDeviation, 100).getString();
				drawText(g, fitText(deviation, textWidth() - 10), x + 5, y + (stackedDemonicPath ? 28 : 16),
						deviationColor);
			} else if (gluttonyPath) {
				// Sustenance is the gluttony power factor as a rounded percentage, shown red
				// whenever the factor is below 1.0.
				String sustenance = Component.translatable("screen.martialarts.gluttony_sustenance",
						Math.round(data.gluttonyPowerFactor() * 100.0)).getString();
				drawText(g, fitText(sustenance, textWidth() - 10), x + 5, y + 16,
						data.gluttonyPowerFactor() < 1.0 ? COLOR_BAD : COLOR_DIM);
			}
			y += pathHeight + 4;
			// From realm 2 upward an extra 17 px row, plus a 4 px gap, reports that flight is
			// unlocked.
			if (data.realm >= 2) {
				drawRow(g, y, 17, false, MartialUiTheme.CODEX_JADE);
				String flight = Component.translatable("screen.martialarts.foundation_flight_unlocked").getString();
				drawText(g, fitText(flight, textWidth() - 10), x + 5, y + 4, COLOR_GOOD);
				y += 21;
			}
		} else {
			// Players who have not learned cultivation get a wrapped hint card sized to its line
			// count in place of every realm and path card.
			String hint = Component.translatable("screen.martialarts.cultivation_hint").getString();
			List<String> hintLines = wrapText(hint, textWidth() - 14);
			int rowHeight = 7 + hintLines.size() * LINE_HEIGHT;
			drawRow(g, y, rowHeight, false, MartialUiTheme.VIOLET);
			drawWrapped(g, hint, x + 8, y + 4, textWidth() - 14, COLOR_DIM);
			y += rowHeight + 4;
		}

		// Gap before the training-methods heading.
		y += REALM_CARD_GAP - 1;
		y = sectionHeading(g, Component.translatable("screen.martialarts.training_methods").getString(), y);
		boolean any = false;
		int methodIndex = 0;
		// Only known methods are listed. Shading alternates by methodIndex, which counts listed
		// rows, so skipped methods do not break the pattern.
		for (TrainingMethod method : TrainingMethod.values()) {
			if (data.knows(method)) {
				String line = Component.translatable(method.translationKey()).getString() + " — "
						+ Component.translatable(method.descriptionKey()).getString();
				List<String> lines = wrapText(line, textWidth() - 14);
				int rowHeight = 7 + lines.size() * LINE_HEIGHT;
				drawRow(g, y, rowHeight, methodIndex++ % 2 == 1, COLOR_GOOD);
				drawWrapped(g, line, x + 8, y + 4, textWidth() - 14, COLOR_GOOD);
				y += rowHeight + 3;
				any = true;
			}
		}
		// When no method is known, one placeholder card takes the list's place.
		if (!any) {
			String none = Component.translatable("screen.martialarts.no_methods").getString();
			List<String> lines = wrapText(none, textWidth() - 14);
			int rowHeight = 7 + lines.size() * LINE_HEIGHT;
			drawRow(g, y, rowHeight, false, MartialUiTheme.CODEX_BRONZE);
			drawWrapped(g, none, x + 8, y + 4, textWidth() - 14, COLOR_DIM);
			y += rowHeight + 4;
		}
		// The cap hint closes the page, and its end y plus 4 becomes the page's end.
		String hint = Component.translatable("screen.martialarts.cap_hint").getString();
		return drawWrapped(g, hint, x, y, textWidth(), COLOR_DIM) + 4;
	}

	/**
	 * Draws one stat row and returns the y below it plus 1 px. Rows are 14 px, or 25 px on pages
	 * narrower than 220, where the bar moves under the name.
	 */
	private int statLine(GuiGraphicsExtractor g, MartialData data, MartialData.Stat stat, int x, int y, boolean altRow) {
		int level = data.level(stat);
		int cap = data.cap(stat);
		int xp = data.xp(stat);
		int needed = MartialData.xpForNextLevel(level);
		String name = Component.translatable("stat.martialarts." + stat.name().toLowerCase(Locale.ROOT)).getString();
		// Progress reads xp/needed only while the level is under the cap and a next-level
		// requirement exists; otherwise the capped label is shown.
		String progress = (level < cap && needed > 0) ? xp + "/" + needed : Component.translatable("screen.martialarts.capped").getString();
		boolean compact = textWidth() < 220;
		int rowHeight = compact ? 25 : 14;
		drawRow(g, y, rowHeight, altRow, MartialUiTheme.statColor(stat));
		drawText(g, fitText(name + "  " + level + " / " + cap, compact ? textWidth() / 2 - 4 : 112), x + 5, y + 3, COLOR_TEXT);
		int barX = compact ? x + 5 : x + 118;
		int barWidth = compact ? Math.max(1, textWidth() - 10) : Math.max(65, textWidth() - 205);
		int barY = compact ? y + 16 : y + 4;
		// The bar is drawn only when its text line is fully visible, so a half-scrolled row shows
		// no stray bar.
		if (lineVisible(compact ? y + 15 : y + 3)) {
			float ratio = (level < cap && needed > 0) ? Math.min(1f, (float) xp / needed) : 1f;
			// A capped stat shows a full red bar; otherwise the fill is xp / needed clamped to 1.
			int color = level < cap ? MartialUiTheme.statColor(stat) : COLOR_BAD;
			MartialUiTheme.drawCodexBar(g, barX, barY, barWidth, 6, ratio, color);
		}
		drawTextRight(g, progress, y + 3, level < cap ? COLOR_DIM : COLOR_BAD);
		return y + rowHeight + 1;
	}

	/**
	 * Must equal what renderTechniques draws before the style rows: header lines × 10 + 6, each
	 * card height + 6. Slot buttons are positioned from this value.
	 */
	private int techniqueHeaderHeight(MartialData data) {
		String header = Component.translatable("screen.martialarts.techniques_header").getString();
		return wrapText(header, textWidth()).size() * LINE_HEIGHT + 6
				+ auraSenseCardHeight(data) + 6 + meridianHarvestCardHeight(data) + 6;
	}

	/**
	 * 29 px covers the title line, the 16 px description start and the footer line; each wrapped
	 * line of the same text the card draws adds 10 px.
	 */
	private int auraSenseCardHeight(MartialData data) {
		String description = Component.translatable(data.farReachingSenseLearned
				? "passive_technique.martialarts.far_reaching_spiritual_sense.desc"
				: "passive_technique.martialarts.far_reaching_spiritual_sense.hint").getString();
		return 29 + wrapText(description, textWidth() - 16).size() * LINE_HEIGHT;
	}

	/**
	 * The first line of the limits text already fits in the 29 px base, so only extra limit lines
	 * add height. For example, 2 description lines and 2 limit lines give 29 + 20 + 10 = 59 px.
	 */
	private int meridianHarvestCardHeight(MartialData data) {
		String description = Component.translatable("passive_technique.martialarts.meridian_harvesting_art.desc").getString();
		int contentWidth = textWidth() - 16;
		int descriptionLines = wrapText(description, contentWidth).size();
		int limitsLines = wrapText(meridianHarvestLimitsText(data), contentWidth).size();
		return 29 + descriptionLines * LINE_HEIGHT + Math.max(0, limitsLines - 1) * LINE_HEIGHT;
	}

	/**
	 * Every style row uses the slotted layout, known or not: 20 + 13 + 10 px per description line,
	 * so 3 lines give 63 px. Slot placement and rendering both call this.
	 */
	private int techniqueRowHeight(Technique technique) {
		String description = Component.translatable(technique.descriptionKey()).getString();
		return slottedDescriptionOffset() + 13 + wrapText(description, textWidth() - 16).size() * LINE_HEIGHT;
	}

	/** Formats a health value for compact menu rows; very large values use scientific notation. */
	private static String formatHealth(double value) {
		// Non-finite and negative values show as 0. From 1e15 upward, three-decimal scientific
		// notation is used; below that the value is rounded and grouped, so 12345.6 shows as
		// "12,346".
		double bounded = Double.isFinite(value) ? Math.max(0, value) : 0;
		if (bounded >= 1E15) return String.format(Locale.ROOT, "%.3e", bounded);
		return String.format(Locale.ROOT, "%,d", Math.round(bounded));
	}

	/**
	 * Draws the header, the two passive-skill cards and then the current style's techniques, in
	 * the same order and spacing that addTechniqueSlotButtons assumes.
	 */
	private int renderTechniques(GuiGraphicsExtractor g, MartialData data) {
		int x = contentLeft();
		int y = bodyTop() - currentScroll();
		String header = Component.translatable("screen.martialarts.techniques_header").getString();
		y = drawWrapped(g, header, x, y, textWidth(), COLOR_DIM) + 6;

		y = renderAuraSenseCard(g, data, x, y);
		y = renderMeridianHarvestCard(g, data, x, y);

		// Without a usable style the page ends with the learning hint, and no style rows or slot
		// summary are drawn.
		if (data.style == FightingStyle.NONE || !data.style.visibleFor(data)) {
			String hint = Component.translatable("screen.martialarts.style_learn_hint").getString();
			return drawWrapped(g, hint, x, y + 4, textWidth(), COLOR_TEXT) + 4;
		}
		int index = 0;
		for (Technique technique : Technique.ofStyle(data.style)) {
			boolean known = data.knows(technique);
			int rowHeight = techniqueRowHeight(technique);
			drawRow(g, y, rowHeight, index++ % 2 == 1, known ? COLOR_GOOD : tabAccent());
			// Known rows leave room for the slot-button group beside the title. Unknown rows split
			// the width with the price information instead.
			int titleBudget = known ? Math.max(12, textWidth() - slotButtonGroupWidth() - 10) : textWidth() / 2;
			String title = Component.translatable(technique.translationKey()).getString();
			drawText(g, fitText(title, titleBudget), x + 6, y + 4, known ? COLOR_GOOD : COLOR_TEXT);
			// Unknown techniques show their price and required stat total, fitted to the right
			// half.
			if (!known) {
				String info = Wallet.format(technique.priceCopper()) + " • "
						+ Component.translatable("screen.martialarts.req_stats", technique.requiredStatTotal()).getString();
				drawTextRight(g, fitText(info, textWidth() / 2), y + 4, COLOR_DIM);
			}
			String description = Component.translatable(technique.descriptionKey()).getString();
			// The description starts at the slotted offset in every row, keeping the drawn height
			// equal to techniqueRowHeight.
			int afterDescription = drawWrapped(g, description, x + 8, y + slottedDescriptionOffset(), textWidth() - 16, COLOR_DIM);
			// Stamina cost is shown when it is positive, otherwise energy cost, either way after
			// the mastery adjustment.
			String cost = technique.staminaCost() > 0
					? Component.translatable("screen.martialarts.cost_stamina",
							TechniqueMastery.effectiveCost(data, TechniqueMastery.key(technique), technique.staminaCost())).getString()
					: Component.translatable("screen.martialarts.cost_energy",
							TechniqueMastery.effectiveCost(data, TechniqueMastery.key(technique), technique.energyCost())).getString();
			drawText(g, fitText(cost, textWidth() / 2), x + 8, afterDescription + 1, tabAccent());
			// Mastery appears only for known techniques, opposite the cost line.
			if (known) {
				drawTextRight(g, fitText(masteryLabel(data, TechniqueMastery.key(technique)), textWidth() / 2 - 8),
						afterDescription + 1, masteryColor(data, TechniqueMastery.key(technique)));
			}
			y += rowHeight + 4;
		}
		// The slot summary follows the last row, 1 px lower.
		y = renderAssignedSlots(g, data, x, y + 1);
		// The closing hint depends on whether the current style is evil.
		String hint = Component.translatable(data.style.isEvil()
				? "screen.martialarts.visit_leaders" : "screen.martialarts.visit_masters").getString();
		return drawWrapped(g, hint, x, y + 4, textWidth(), COLOR_DIM) + 4;
	}

	/**
	 * Built once per call by realmSummaryLayout and used both to size the immortal header and to
	 * draw the realm card, so the two cannot disagree.
	 */
	private record RealmSummaryLayout(String currentRealm, List<String> realmLines, String currentPath,
			boolean stacked, int pathBadgeWidth, int height) {}

	/** Row layout shared by slot button placement and rendering. */
	private record ImmortalTechniqueRowLayout(int height, int titleBudget, int descriptionOffset,
			String requirement, boolean requirementInline, List<String> requirementLines) {}

	/**
	 * Header lines × 10 + 6, plus the realm card height and its 3 px gap when cultivation is
	 * learned, which matches the y that renderRealmSummary returns.
	 */
	private int immortalTechniqueHeaderHeight(MartialData data) {
		String header = Component.translatable("screen.martialarts.immortal_techniques_header").getString();
		int height = wrapText(header, textWidth()).size() * LINE_HEIGHT + 6;
		return data.cultivationLearned ? height + realmSummaryLayout(data).height() + 3 : height;
	}

	/** Measured the same way it is drawn, so the header height matches the realm card. */
	private RealmSummaryLayout realmSummaryLayout(MartialData data) {
		// The path badge is the text width plus 10, at least 34 px and at most the inner width.
		String currentRealm = Component.translatable("screen.martialarts.current_cultivation", data.fullRealmName()).getString();
		String currentPath = Component.translatable(data.cultivationPath.translationKey()).getString();
		int innerWidth = Math.max(1, textWidth() - POWER_BADGE_HORIZONTAL_PADDING - 4);
		int pathBadgeWidth = Math.min(innerWidth, Math.max(34, font.width(currentPath) + 10));
		// The realm card stacks when the page is narrower than 220 px or when realm text, padding
		// and badge together exceed the inner width. Stacked height is 20 + 10 per realm line; a
		// single row is 18 px.
		boolean stacked = textWidth() < 220
				|| font.width(currentRealm) + pathBadgeWidth + POWER_BADGE_HORIZONTAL_PADDING > innerWidth;
		int realmWidth = stacked ? innerWidth : Math.max(1, innerWidth - pathBadgeWidth - POWER_BADGE_HORIZONTAL_PADDING);
		List<String> realmLines = wrapText(currentRealm, realmWidth);
		int height = stacked ? 20 + realmLines.size() * LINE_HEIGHT : 18;
		return new RealmSummaryLayout(currentRealm, realmLines, currentPath, stacked, pathBadgeWidth, height);
	}

	/**
	 * Checks run in order, and the first matching requirement is the one shown: missing Spiritual
	 * Rain insight, then the demonic-path condition, then the required realm's name.
	 */
	private String immortalRequirement(ImmortalTechnique technique, MartialData data) {
		// Spiritual Rain also needs its insight before it unlocks.
		if (technique == ImmortalTechnique.SPIRITUAL_RAIN && !SpiritualRainTechnique.hasComprehended(data)) {
			return Component.translatable("screen.martialarts.spiritual_rain_insight_requirement").getString();
		}
		if (technique.demonicOnly() && data.cultivationPath != MartialData.CultivationPath.DEMONIC) {
			return Component.translatable("screen.martialarts.demonic_path_required").getString();
		}
		String realm = Component.translatable("realm.martialarts." + technique.requiredRealm()).getString();
		return Component.translatable("screen.martialarts.immortal_techniques_realm", realm).getString();
	}

	/** A locked row gets either one right-aligned requirement line, or wrapped requirement text
	 *  below the title when both do not fit on one line. */
	private ImmortalTechniqueRowLayout immortalTechniqueRowLayout(ImmortalTechnique technique, MartialData data) {
		// An unlocked row shares the title line with the slot buttons, and its description starts
		// at the 20 px slotted offset.
		boolean unlocked = technique.unlockedFor(data);
		String title = Component.translatable(technique.translationKey()).getString();
		String description = Component.translatable(technique.descriptionKey()).getString();
		int descriptionLines = wrapText(description, textWidth() - 16).size();
		if (unlocked) {
			int titleBudget = Math.max(12, textWidth() - slotButtonGroupWidth() - 10);
			int descriptionOffset = slottedDescriptionOffset();
			return new ImmortalTechniqueRowLayout(descriptionOffset + descriptionLines * LINE_HEIGHT + 13,
					titleBudget, descriptionOffset, "", false, List.of());
		}
		String requirement = immortalRequirement(technique, data);
		int innerWidth = Math.max(1, textWidth() - 12);
		// The requirement goes inline when title + 10 + requirement fits within textWidth - 12.
		// With textWidth 300 that limit is 288, so a 100 px title and a 150 px requirement fit,
		// and the title budget becomes 288 - 150 - 10 = 128.
		boolean requirementInline = font.width(title) + 10 + font.width(requirement) <= innerWidth;
		if (requirementInline) {
			int titleBudget = Math.max(12, innerWidth - font.width(requirement) - 10);
			int descriptionOffset = 16;
			return new ImmortalTechniqueRowLayout(descriptionOffset + descriptionLines * LINE_HEIGHT + 13,
					titleBudget, descriptionOffset, requirement, true, List.of());
		}
		// Otherwise the requirement wraps below the title from y + 16. The description then starts
		// at 18 + 10 per requirement line, so two lines start it at 38.
		List<String> requirementLines = wrapText(requirement, textWidth() - 16);
		int descriptionOffset = 18 + requirementLines.size() * LINE_HEIGHT;
		return new ImmortalTechniqueRowLayout(descriptionOffset + descriptionLines * LINE_HEIGHT + 13,
				innerWidth, descriptionOffset, requirement, false, requirementLines);
	}

	/**
	 * Three clipped fills make the card: the jade background, a 2 px strip in the realm colour on
	 * the left, and a bronze rule along the bottom.
	 */
	private int renderRealmSummary(GuiGraphicsExtractor g, MartialData data, int x, int y) {
		RealmSummaryLayout layout = realmSummaryLayout(data);
		int realmColor = data.minorStage == MartialData.PEAK_STAGE ? MartialUiTheme.GOLD_LIGHT
				: MartialUiTheme.CODEX_PARCHMENT_LIGHT;
		int pathColor = data.isDemonicCultivator() ? MartialUiTheme.CODEX_BAD
				: data.isGluttonyCultivator() ? MartialUiTheme.CODEX_BRONZE : MartialUiTheme.CODEX_GOOD;
		fillBodyClipped(g, x - 2, y, textRight() + 2, y + layout.height(), MartialUiTheme.CODEX_JADE_DEEP);
		fillBodyClipped(g, x - 2, y, x, y + layout.height(), realmColor);
		fillBodyClipped(g, x, y + layout.height() - 1, textRight() + 2, y + layout.height(), MartialUiTheme.CODEX_BRONZE);
		// When stacked, the wrapped realm lines come first and the path badge goes directly under
		// them, flush left.
		if (layout.stacked()) {
			int lineY = y + 4;
			for (String line : layout.realmLines()) {
				drawText(g, line, x + 5, lineY, realmColor);
				lineY += LINE_HEIGHT;
			}
			int badgeY = y + 4 + layout.realmLines().size() * LINE_HEIGHT;
			drawPathBadge(g, layout.currentPath(), x + 5, badgeY, layout.pathBadgeWidth(), pathColor);
		} else {
			// This width repeats the non-stacked branch of realmSummaryLayout, so the realm text
			// stops before the right-aligned badge.
			int realmWidth = Math.max(1, textWidth() - POWER_BADGE_HORIZONTAL_PADDING - 4
					- layout.pathBadgeWidth() - POWER_BADGE_HORIZONTAL_PADDING);
			drawText(g, fitText(layout.currentRealm(), realmWidth), x + 5, y + 5, realmColor);
			int badgeX = textRight() - layout.pathBadgeWidth();
			drawPathBadge(g, layout.currentPath(), badgeX, y + 3, layout.pathBadgeWidth(), pathColor);
		}
		return y + layout.height() + 3;
	}

	/**
	 * A 13 px badge: a bronze frame with a 1 px border filled in the path colour, and the path
	 * text fitted and centred inside.
	 */
	private void drawPathBadge(GuiGraphicsExtractor g, String path, int x, int y, int width, int color) {
		fillBodyClipped(g, x, y, x + width, y + LINE_HEIGHT + 3, MartialUiTheme.CODEX_BRONZE);
		fillBodyClipped(g, x + 1, y + 1, x + width - 1, y + LINE_HEIGHT + 2, color);
		String fitted = fitText(path, width - 6);
		drawText(g, fitted, x + (width - font.width(fitted)) / 2, y + 3, MartialUiTheme.CODEX_PARCHMENT_LIGHT);
	}

	/**
	 * Mirrors the immortal branch of addTechniqueSlotButtons: the header, then the realm card,
	 * then visible techniques in presentation order, each row advancing by its height plus 4.
	 */
	private int renderImmortalTechniques(GuiGraphicsExtractor g, MartialData data) {
		int x = contentLeft();
		int y = bodyTop() - currentScroll();
		String header = Component.translatable("screen.martialarts.immortal_techniques_header").getString();
		y = drawWrapped(g, header, x, y, textWidth(), COLOR_DIM) + 6;
		// Without cultivation, the page ends with a hint and no realm card or rows.
		if (!data.cultivationLearned) {
			String hint = Component.translatable("screen.martialarts.immortal_techniques_unlearned").getString();
			return drawWrapped(g, hint, x, y + 4, textWidth(), COLOR_TEXT) + 4;
		}
		y = renderRealmSummary(g, data, x, y);
		int index = 0;
		// Shading counts only visible techniques, because hidden ones continue before the index
		// increments.
		for (ImmortalTechnique technique : ImmortalTechnique.presentationOrder()) {
			if (!technique.visibleFor(data)) continue;
			boolean unlocked = technique.unlockedFor(data);
			ImmortalTechniqueRowLayout layout = immortalTechniqueRowLayout(technique, data);
			int rowHeight = layout.height();
			drawRow(g, y, rowHeight, index++ % 2 == 1,
					unlocked ? MartialUiTheme.VIOLET : tabAccent());
			String title = Component.translatable(technique.translationKey()).getString();
			drawText(g, fitText(title, layout.titleBudget()), x + 6, y + 4,
					unlocked ? MartialUiTheme.VIOLET : COLOR_TEXT);
			if (!unlocked) {
				if (layout.requirementInline()) {
					drawText(g, layout.requirement(),
							textRight() - font.width(layout.requirement()), y + 4, COLOR_BAD);
				} else {
					int requirementY = y + 16;
					for (String line : layout.requirementLines()) {
						drawText(g, line, x + 8, requirementY, COLOR_BAD);
						requirementY += LINE_HEIGHT;
					}
				}
			}
			String description = Component.translatable(technique.descriptionKey()).getString();
			int afterDescription = drawWrapped(g, description, x + 8,
					y + layout.descriptionOffset(), textWidth() - 16, COLOR_DIM);
			String masteryKey = TechniqueMastery.key(technique);
			// Spiritual Rain shows a channel line from its own translation. Every other technique
			// shows the mastery-adjusted stamina, energy and cooldown, with the cooldown given as
			// ticks / 20 to one decimal, so 90 ticks read "4.5s".
			String cost = technique == ImmortalTechnique.SPIRITUAL_RAIN
					? Component.translatable("screen.martialarts.spiritual_rain_channel",
							5,
							SpiritualRainTechnique.radius(data),
							4).getString()
					: TechniqueMastery.effectiveCost(data, masteryKey, technique.staminaCost()) + " stamina + "
							+ TechniqueMastery.effectiveCost(data, masteryKey, technique.energyCost()) + " energy | "
							+ String.format(Locale.ROOT, "%.1fs",
									TechniqueMastery.effectiveCooldown(data, masteryKey, technique.cooldownTicks()) / 20.0);
			drawText(g, fitText(cost, textWidth() / 2), x + 8, afterDescription + 1,
					unlocked ? MartialUiTheme.VIOLET : COLOR_DIM);
			if (unlocked) {
				drawTextRight(g, fitText(masteryLabel(data, masteryKey), textWidth() / 2 - 8),
						afterDescription + 1, masteryColor(data, masteryKey));
			}
			y += rowHeight + 4;
		}
		y = renderAssignedSlots(g, data, x, y + 1);
		String hint = Component.translatable("screen.martialarts.immortal_techniques_unlock_hint").getString();
		return drawWrapped(g, hint, x, y + 4, textWidth(), COLOR_DIM) + 4;
	}

	/**
	 * The card height comes from auraSenseCardHeight, which wraps the same description text, so
	 * drawing and measuring match.
	 */
	private int renderAuraSenseCard(GuiGraphicsExtractor g, MartialData data, int x, int y) {
		int rowHeight = auraSenseCardHeight(data);
		// Jade once the sense is learned, bronze before.
		int accent = data.farReachingSenseLearned ? MartialUiTheme.CODEX_JADE : MartialUiTheme.CODEX_BRONZE;
		drawRow(g, y, rowHeight, false, accent);
		String name = Component.translatable("passive_technique.martialarts.far_reaching_spiritual_sense").getString();
		drawText(g, fitText(name, textWidth() / 2), x + 6, y + 4,
				data.farReachingSenseLearned ? COLOR_GOOD : COLOR_TEXT);
		if (data.farReachingSenseLearned) {
			// Passive skills use mastery keys written directly as "P:" strings instead of
			// TechniqueMastery.key.
			drawTextRight(g, fitText(masteryLabel(data, "P:FAR_REACHING_SPIRITUAL_SENSE"), textWidth() / 2 - 8),
					y + 4, masteryColor(data, "P:FAR_REACHING_SPIRITUAL_SENSE"));
		} else {
			drawTextRight(g, Component.translatable("screen.martialarts.uncomprehended").getString(), y + 4,
					COLOR_DIM);
		}
		String description = Component.translatable(data.farReachingSenseLearned
				? "passive_technique.martialarts.far_reaching_spiritual_sense.desc"
				: "passive_technique.martialarts.far_reaching_spiritual_sense.hint").getString();
		// The description starts at y + 16, and the footer line (range once learned, insight signs
		// before) sits 1 px below it.
		int afterDescription = drawWrapped(g, description, x + 8, y + LINE_HEIGHT + 6, textWidth() - 16, COLOR_DIM);
		if (data.farReachingSenseLearned) {
			drawText(g, fitText(Component.translatable("screen.martialarts.aura_sense_range",
					data.auraSenseRange()).getString(), textWidth() - 16), x + 8, afterDescription + 1, accent);
		} else {
			drawText(g, fitText(Component.translatable("screen.martialarts.aura_insight_signs",
					data.farReachingSenseInsight).getString(), textWidth() - 16), x + 8, afterDescription + 1,
					MartialUiTheme.CODEX_BRONZE);
		}
		// The trailing 6 px matches the gap that techniqueHeaderHeight adds after this card.
		return y + rowHeight + 6;
	}

	/**
	 * This card shows no learned-state check; its title and limits are drawn in the learned
	 * colours on every visit.
	 */
	private int renderMeridianHarvestCard(GuiGraphicsExtractor g, MartialData data, int x, int y) {
		int rowHeight = meridianHarvestCardHeight(data);
		drawRow(g, y, rowHeight, true, MartialUiTheme.CODEX_JADE);
		String name = Component.translatable("passive_technique.martialarts.meridian_harvesting_art").getString();
		drawText(g, fitText(name, textWidth() / 2), x + 6, y + 4, COLOR_GOOD);
		drawTextRight(g, fitText(masteryLabel(data, "P:MERIDIAN_HARVESTING_ART"), textWidth() / 2 - 8),
				y + 4, masteryColor(data, "P:MERIDIAN_HARVESTING_ART"));
		String description = Component.translatable("passive_technique.martialarts.meridian_harvesting_art.desc").getString();
		int afterDescription = drawWrapped(g, description, x + 8, y + LINE_HEIGHT + 6, textWidth() - 16, COLOR_DIM);
		drawWrapped(g, meridianHarvestLimitsText(data), x + 8, afterDescription + 1,
				textWidth() - 16, MartialUiTheme.CODEX_JADE);
		return y + rowHeight + 6;
	}

	/**
	 * The four limit values come from MeridianHarvesting.displayLimits and fill one translated
	 * sentence; the card's height and its drawing both use this text.
	 */
	private String meridianHarvestLimitsText(MartialData data) {
		MeridianHarvesting.DisplayLimits limits = MeridianHarvesting.displayLimits(data);
		return Component.translatable("screen.martialarts.meridian_harvest_limits",
				limits.oreCap(), limits.treeCap(), limits.throughput(), limits.oreStaminaCost()).getString();
	}

	/**
	 * A perfected technique shows only its tier; otherwise the tier is followed by current xp and
	 * the xp needed for the next tier.
	 */
	private String masteryLabel(MartialData data, String key) {
		TechniqueMastery.Progress progress = TechniqueMastery.progress(data, key);
		String tier = Component.translatable(progress.tier().translationKey()).getString();
		if (progress.perfected()) return tier;
		return Component.translatable("screen.martialarts.mastery_progress_compact",
				tier, progress.xp(), progress.nextTierXp()).getString();
	}

	/**
	 * Tier colours rise from dim at entry, through green and violet, to gold at perfection.
	 */
	private int masteryColor(MartialData data, String key) {
		return switch (TechniqueMastery.tier(data, key)) {
			case ENTRY -> COLOR_DIM;
			case SMALL_SUCCESS -> COLOR_GOOD;
			case GREAT_SUCCESS -> MartialUiTheme.VIOLET;
			case PERFECTION -> MartialUiTheme.GOLD_LIGHT;
		};
	}

	/** Summary of the four technique slots, shared by both technique tabs. */
	private int renderAssignedSlots(GuiGraphicsExtractor g, MartialData data, int x, int y) {
		// Lists all four slots under a heading, one 12 px line each: key name, family prefix and
		// technique name, or a dash when the slot is empty.
		y = sectionHeading(g, Component.translatable("screen.martialarts.assigned_slots").getString(), y);
		for (int i = 0; i < 4; i++) {
			Technique martial = data.assignedMartialTechnique(i);
			ImmortalTechnique immortal = data.assignedImmortalTechnique(i);
			String family = "";
			String name = "—";
			int color = COLOR_DIM;
			// The immortal assignment is checked first, so if a slot reports both kinds the
			// immortal one is shown.
			if (immortal != null) {
				// The family prefix tells martial and immortal techniques apart.
				family = Component.translatable("screen.martialarts.slot_family_immortal").getString() + " · ";
				name = Component.translatable(immortal.translationKey()).getString();
				color = MartialUiTheme.VIOLET;
			} else if (martial != null) {
				family = Component.translatable("screen.martialarts.slot_family_martial").getString() + " · ";
				name = Component.translatable(martial.translationKey()).getString();
				color = COLOR_GOOD;
			}
			String binding = Keybinds.TECHNIQUE_SLOTS[i].getTranslatedKeyMessage().getString();
			String line = binding + "  " + family + name;
			drawText(g, fitText(line, textWidth() - 4 * 2), x + 6, y + 2, color);
			y += LINE_HEIGHT + 2;
		}
		return y;
	}

	/**
	 * Picks which traditions to show, then draws the orthodox, demonic and legendary sections in
	 * turn, each row advancing y.
	 */
	private int renderStyles(GuiGraphicsExtractor g, MartialData data) {
		int x = contentLeft();
		int y = bodyTop() - currentScroll();
		// Gluttony cultivators see the tradition matching their alignment, plus any tradition
		// they already learned a style from.
		boolean gluttony = data.cultivationPath == MartialData.CultivationPath.GLUTTONY;
		// Learned traditions are detected from the keys of movesets, checking the regular and
		// legendary lists of each side.
		boolean learnedOrthodox = Stream.concat(
				Arrays.stream(FightingStyle.GOOD_STYLES),
				Arrays.stream(FightingStyle.LEGENDARY_GOOD))
				.anyMatch(data.movesets::containsKey);
		boolean learnedDemonic = Stream.concat(
				Arrays.stream(FightingStyle.EVIL_STYLES),
				Arrays.stream(FightingStyle.LEGENDARY_EVIL))
				.anyMatch(data.movesets::containsKey);
		// Demonic cultivators never see orthodox styles, and orthodox cultivators never see
		// demonic ones. Gluttony cultivators see the side matching their alignment plus any side
		// they hold a moveset from, and every other path sees both.
		boolean showOrthodox = data.cultivationPath != MartialData.CultivationPath.DEMONIC
				&& (!gluttony || !data.isEvil() || learnedOrthodox);
		boolean showDemonic = data.cultivationPath != MartialData.CultivationPath.ORTHODOX
				&& (!gluttony || data.isEvil() || learnedDemonic);
		if (showOrthodox) {
			y = sectionHeading(g, Component.translatable("screen.martialarts.orthodox_styles_header").getString(), y);
			int index = 0;
			for (FightingStyle style : FightingStyle.GOOD_STYLES) {
				if (style.visibleFor(data))
					y = styleCard(g, data, style, x, y, index++ % 2 == 1);
			}
			y += 3;
		}
		if (showDemonic) {
			y = sectionHeading(g, Component.translatable("screen.martialarts.evil_styles_header").getString(), y);
			int index = 0;
			for (FightingStyle style : FightingStyle.EVIL_STYLES)
				if (style.visibleFor(data)) y = styleCard(g, data, style, x, y, index++ % 2 == 1);
			y += 3;
		}
		// The legendary heading is always drawn. At least one side is always shown, because
		// gluttony shows orthodox when not evil and demonic when evil.
		y = sectionHeading(g, Component.translatable("screen.martialarts.legendary_styles_header").getString(), y);
		// One index runs across both legendary lists, so shading continues from the orthodox
		// entries into the demonic ones.
		int index = 0;
		if (showOrthodox) for (FightingStyle style : FightingStyle.LEGENDARY_GOOD) {
			if (style.visibleFor(data)) y = styleCard(g, data, style, x, y, index++ % 2 == 1);
		}
		if (showDemonic) for (FightingStyle style : FightingStyle.LEGENDARY_EVIL) {
			if (style.visibleFor(data)) y = styleCard(g, data, style, x, y, index++ % 2 == 1);
		}
		String hint = Component.translatable("screen.martialarts.style_learn_hint").getString();
		y = drawWrapped(g, hint, x, y + 4, textWidth(), COLOR_DIM) + 2;
		String legendaryHint = Component.translatable("screen.martialarts.legendary_learn_hint").getString();
		return drawWrapped(g, legendaryHint, x, y, textWidth(), COLOR_DIM) + 5;
	}

	/**
	 * The card is 18 px plus 10 per wrapped passive line. The current style is marked and green,
	 * other evil styles red, and the rest use the tab accent.
	 */
	private int styleCard(GuiGraphicsExtractor g, MartialData data, FightingStyle style, int x, int y, boolean altRow) {
		boolean current = data.style == style;
		String name = Component.translatable(style.translationKey()).getString()
				+ (current ? "  " + Component.translatable("screen.martialarts.current").getString() : "");
		String passive = Component.translatable(style.passiveTranslationKey()).getString();
		List<String> passiveLines = wrapText(passive, textWidth() - 16);
		int rowHeight = 18 + passiveLines.size() * LINE_HEIGHT;
		int accent = current ? COLOR_GOOD : style.isEvil() ? COLOR_BAD : tabAccent();
		drawRow(g, y, rowHeight, altRow, accent);
		drawText(g, fitText(name, textWidth() - 12), x + 6, y + 4, accent);
		drawWrapped(g, passive, x + 10, y + 15, textWidth() - 16, COLOR_DIM);
		return y + rowHeight + 4;
	}

	/**
	 * A two-column table of every recipe entry, followed by a small-worlds guide with three fixed
	 * entries.
	 */
	private int renderRecipes(GuiGraphicsExtractor g, MartialData data) {
		int x = contentLeft();
		int y = bodyTop() - currentScroll();
		String header = Component.translatable("screen.martialarts.recipes_header").getString();
		y = drawWrapped(g, header, x, y, textWidth(), COLOR_DIM) + 6;
		// The name column takes 46% of the width. For example, contentLeft 150 and textWidth 300
		// put the split at x 288.
		int split = x + textWidth() * 46 / 100;
		drawRow(g, y, 13, false, tabAccent());
		drawText(g, fitText(Component.translatable("screen.martialarts.recipes_name_column").getString(), split - x - 10), x + 5, y + 3, COLOR_TITLE);
		drawText(g, fitText(Component.translatable("screen.martialarts.recipes_source_column").getString(), textRight() - split - 8), split + 5, y + 3, COLOR_TITLE);
		y += 15;
		int index = 0;
		// Known entries show their hint; unknown ones show the purchase price.
		for (RecipeKnowledge knowledge : RecipeKnowledge.values()) {
			boolean known = knowledge.knownBy(data);
			String name = Component.translatable(knowledge.labelKey()).getString();
			String info = known
					? Component.translatable(knowledge.hintKey()).getString()
					: Component.translatable("screen.martialarts.recipe_unknown",
							Wallet.format(knowledge.priceCopper())).getString();
			drawRow(g, y, 12, index++ % 2 == 1, known ? COLOR_GOOD : tabAccent());
			drawText(g, fitText(name, split - x - 10), x + 5, y + 2, known ? COLOR_GOOD : COLOR_DIM);
			drawText(g, fitText(info, textRight() - split - 8), split + 5, y + 2, known ? COLOR_TEXT : COLOR_DIM);
			y += 13;
		}
		String hint = Component.translatable("screen.martialarts.recipes_hint").getString();
		y = drawWrapped(g, hint, x, y + 5, textWidth(), COLOR_DIM) + 10;

		// The small-world rows pass indices 0, 1 and 2 only to alternate their shading.
		y = sectionHeading(g, Component.translatable("screen.martialarts.small_worlds_header").getString(), y);
		y = drawWrapped(g, Component.translatable("screen.martialarts.small_worlds_intro").getString(),
				x, y, textWidth(), COLOR_DIM) + 5;
		y = drawSmallWorldGuideRow(g, y, 0, "screen.martialarts.small_world.earthvein.name",
				"screen.martialarts.small_world.earthvein.details");
		y = drawSmallWorldGuideRow(g, y, 1, "screen.martialarts.small_world.herb.name",
				"screen.martialarts.small_world.herb.details");
		y = drawSmallWorldGuideRow(g, y, 2, "screen.martialarts.small_world.sword.name",
				"screen.martialarts.small_world.sword.details");
		return drawWrapped(g, Component.translatable("screen.martialarts.small_worlds_return").getString(),
				x, y + 4, textWidth(), COLOR_DIM) + 5;
	}

	/**
	 * Both the name and the details wrap. The row is 9 + 10 per line of either, and the details
	 * start 5 px below the name lines.
	 */
	private int drawSmallWorldGuideRow(GuiGraphicsExtractor g, int y, int index, String nameKey, String detailsKey) {
		String name = Component.translatable(nameKey).getString();
		String details = Component.translatable(detailsKey).getString();
		int detailsWidth = Math.max(1, textWidth() - 16);
		int nameLines = wrapText(name, detailsWidth).size();
		int detailLines = wrapText(details, detailsWidth).size();
		int rowHeight = 9 + (nameLines + detailLines) * LINE_HEIGHT;
		drawRow(g, y, rowHeight, index % 2 == 1, tabAccent());
		drawWrapped(g, name, contentLeft() + 6, y + 3, detailsWidth, COLOR_GOOD);
		drawWrapped(g, details, contentLeft() + 8, y + 5 + nameLines * LINE_HEIGHT, detailsWidth, COLOR_TEXT);
		return y + rowHeight + 3;
	}

	/**
	 * Lists active quests under a header, with a placeholder card when there are none.
	 */
	private int renderQuests(GuiGraphicsExtractor g, MartialData data) {
		int x = contentLeft();
		int y = bodyTop() - currentScroll();
		String header = Component.translatable("screen.martialarts.quests_header").getString();
		y = drawWrapped(g, header, x, y, textWidth(), COLOR_DIM) + 6;
		if (data.activeQuests.isEmpty()) {
			String none = Component.translatable("screen.martialarts.quests_none").getString();
			List<String> lines = wrapText(none, textWidth() - 14);
			int rowHeight = 7 + lines.size() * LINE_HEIGHT;
			drawRow(g, y, rowHeight, false, tabAccent());
			drawWrapped(g, none, x + 8, y + 4, textWidth() - 14, COLOR_DIM);
			y += rowHeight + 4;
		}
		int index = 0;
		// Entries are resolved through questName and QuestDef.byName; unknown names are skipped
		// without using up a shading index.
		for (String entry : data.activeQuests) {
			QuestDef def = QuestDef.byName(MartialData.questName(entry));
			if (def == null) continue;
			boolean hunt = def.type() == QuestDef.QuestType.HUNT;
			int progress = data.questProgress(def.name());
			// Only hunt quests track progress, and one is ready once progress reaches its count;
			// every other type counts as ready and shows the gather target instead.
			boolean ready = !hunt || progress >= def.count();
			String title = Component.translatable(def.titleKey()).getString();
			String state = hunt ? progress + " / " + def.count()
					: Component.translatable("screen.martialarts.quests_gather_short", def.count()).getString();
			drawRow(g, y, 15, index++ % 2 == 1, ready ? COLOR_GOOD : tabAccent());
			// The title leaves 80 px for the right-aligned state text.
			drawText(g, fitText(title, textWidth() - 80), x + 6, y + 3, ready ? COLOR_GOOD : COLOR_TEXT);
			drawTextRight(g, state, y + 3, ready ? COLOR_GOOD : COLOR_DIM);
			y += 18;
		}
		String hint = Component.translatable("screen.martialarts.quests_hint").getString();
		return drawWrapped(g, hint, x, y + 4, textWidth(), COLOR_DIM) + 4;
	}

	/**
	 * Same table layout as recipes, but the pill column takes 42% so the longer formula column
	 * gets more room.
	 */
	private int renderAlchemy(GuiGraphicsExtractor g, MartialData data) {
		int x = contentLeft();
		int y = bodyTop() - currentScroll();
		String header = Component.translatable("screen.martialarts.alchemy_header").getString();
		y = drawWrapped(g, header, x, y, textWidth(), COLOR_DIM) + 6;
		int split = x + textWidth() * 42 / 100;
		drawRow(g, y, 13, false, tabAccent());
		drawText(g, fitText(Component.translatable("screen.martialarts.alchemy_pill_column").getString(), split - x - 10), x + 5, y + 3, COLOR_TITLE);
		drawText(g, fitText(Component.translatable("screen.martialarts.alchemy_formula_column").getString(), textRight() - split - 8), split + 5, y + 3, COLOR_TITLE);
		y += 15;
		int index = 0;
		// Each combo holds the pill id at index 0 and four ingredient ids at 1 to 4. The formula
		// is shown only once the pill id is in pillsDiscovered; until then it reads "???".
		for (String[] combo : PillRecipes.comboList()) {
			boolean known = data.pillsDiscovered.contains(combo[0]);
			String pill = Component.translatable("item.martialarts." + combo[0]).getString();
			String recipe = known
					? PillRecipes.ingredientName(combo[1]).getString() + " > "
						+ PillRecipes.ingredientName(combo[2]).getString() + " > "
						+ PillRecipes.ingredientName(combo[3]).getString() + " > "
						+ PillRecipes.ingredientName(combo[4]).getString()
					: "???";
			drawRow(g, y, 12, index++ % 2 == 1, known ? COLOR_GOOD : tabAccent());
			drawText(g, fitText(pill, split - x - 10), x + 5, y + 2, known ? COLOR_GOOD : COLOR_DIM);
			drawText(g, fitText(recipe, textRight() - split - 8), split + 5, y + 2, known ? COLOR_TEXT : COLOR_DIM);
			y += 13;
		}
		String hint = Component.translatable("screen.martialarts.alchemy_hint").getString();
		return drawWrapped(g, hint, x, y + 5, textWidth(), COLOR_DIM) + 5;
	}

	/**
	 * Draws the fitted heading and a thin rule to its right 10 px down. The next content starts 14
	 * px below y.
	 */
	private int sectionHeading(GuiGraphicsExtractor g, String text, int y) {
		String fittedHeading = fitText(text, textWidth());
		drawText(g, fittedHeading, contentLeft(), y, COLOR_TITLE);
		// The rule is drawn only when its y lies inside the body, the same clipping the rows use.
		if (y + 10 >= bodyTop() && y + 10 < bodyBottom()) {
			// The rule starts 8 px after the heading text, and no later than 8 px before the right
			// end of the text area.
			int start = contentLeft() + Math.min(textWidth() - 8, font.width(fittedHeading) + 8);
			if (start < textRight()) {
				g.fill(start, y + 10, textRight(), y + 11, MartialUiTheme.CODEX_PARCHMENT_DARK);
			}
		}
		return y + 14;
	}

	/**
	 * Both fills are clipped vertically to the body and skipped when the row lies fully outside
	 * it. A 2 px accent strip sits just left of the content edge.
	 */
	private void drawRow(GuiGraphicsExtractor g, int y, int height, boolean alternate, int accent) {
		int clippedTop = Math.max(y, bodyTop());
		int clippedBottom = Math.min(y + height, bodyBottom());
		if (clippedTop >= clippedBottom) return;
		g.fill(contentLeft() - 2, clippedTop, textRight() + 2, clippedBottom,
				alternate ? MartialUiTheme.CODEX_ROW_ALT : MartialUiTheme.CODEX_ROW);
		g.fill(contentLeft() - 2, clippedTop, contentLeft(), clippedBottom, accent);
	}

	/**
	 * Only the vertical extent is clipped to the body; horizontal bounds are used as given.
	 */
	private void fillBodyClipped(GuiGraphicsExtractor g, int x1, int y1, int x2, int y2, int color) {
		int clippedTop = Math.max(y1, bodyTop());
		int clippedBottom = Math.min(y2, bodyBottom());
		if (x1 >= x2 || clippedTop >= clippedBottom) return;
		g.fill(x1, clippedTop, x2, clippedBottom, color);
	}

	/**
	 * A line counts as visible only when all 10 px lie inside the body. With bodyTop 70, a line at
	 * 69 is hidden and one at 70 is drawn.
	 */
	private boolean lineVisible(int y) {
		return y >= bodyTop() && y + LINE_HEIGHT - 1 <= bodyBottom();
	}

	/**
	 * Hidden lines are skipped rather than cut, while callers still advance y by the full line
	 * height.
	 */
	private void drawText(GuiGraphicsExtractor g, String text, int x, int y, int color) {
		if (lineVisible(y)) g.text(font, text, x, y, color, false);
	}

	private void drawTextRight(GuiGraphicsExtractor g, String text, int y, int color) {
		// Right-aligned text is fitted to half the page so it cannot overlap the left column.
		drawText(g, fitText(text, textWidth() / 2), textRight() - font.width(fitText(text, textWidth() / 2)), y, color);
	}

	/**
	 * Returns the y after the last line even when some lines were hidden, so layouts stay
	 * consistent while scrolled.
	 */
	private int drawWrapped(GuiGraphicsExtractor g, String text, int x, int y, int width, int color) {
		List<String> lines = wrapText(text, width);
		int lineY = y;
		for (String line : lines) {
			drawText(g, line, x, lineY, color);
			lineY += LINE_HEIGHT;
		}
		return lineY;
	}

	/** Word wrapper; the last line is shortened with an ellipsis if it is still too wide. */
	private List<String> wrapText(String text, int maxWidth) {
		// Null or blank text yields one empty line, so any height that counts lines never drops
		// below one line.
		List<String> lines = new ArrayList<>();
		String normalized = text == null ? "" : text.trim();
		if (normalized.isEmpty()) {
			lines.add("");
			return lines;
		}
		StringBuilder current = new StringBuilder();
		// Whitespace runs collapse to single spaces. A word that does not fit starts a new line,
		// and a word already alone on its line is kept whole.
		for (String word : normalized.split("\\s+")) {
			String candidate = current.isEmpty() ? word : current + " " + word;
			if (!current.isEmpty() && font.width(candidate) > maxWidth) {
				lines.add(current.toString());
				current.setLength(0);
				current.append(word);
			} else {
				if (!current.isEmpty()) current.append(' ');
				current.append(word);
			}
		}
		// Only the final line passes through fitText; earlier lines are added exactly as they were
		// built.
		if (!current.isEmpty()) lines.add(fitText(current.toString(), maxWidth));
		return lines;
	}

	/**
	 * A text that fits is returned unchanged; maxWidth below 1 is treated as 1.
	 */
	private String fitText(String text, int maxWidth) {
		int available = Math.max(1, maxWidth);
		if (font.width(text) <= available) return text;
		String suffix = "...";
		// When even "..." does not fit, the text is cut by width with no ellipsis. Otherwise
		// characters are dropped from the end until the text plus "..." fits.
		if (available <= font.width(suffix)) return font.plainSubstrByWidth(text, available);
		int end = text.length();
		while (end > 0 && font.width(text.substring(0, end) + suffix) > available) end--;
		return text.substring(0, end) + suffix;
	}

	/**
	 * Returning false keeps the game from pausing while this screen is open.
	 */
	@Override
	public boolean isPauseScreen() { return false; }
}
