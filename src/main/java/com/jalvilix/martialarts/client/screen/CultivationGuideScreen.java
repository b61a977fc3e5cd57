/*
 * Shows a searchable in-game guide: a left rail lists categories, the topics of one category, or
 * search results, and a right reader pane lays out the selected entry with computed extras such as
 * controls, technique stats, formation data, pill formulas and item galleries. init builds the
 * layout, search box and footer buttons, then rebuilds the search documents from the index. Every
 * frame, drawRail and drawReader rebuild their rows and lines from the current state and clamp the
 * scroll offsets. Mouse, wheel, scrollbar and key handlers change the selection, rail mode, cursor
 * and scrolls. select keeps a back/forward history and remembers each article's scroll position.
 */
package com.jalvilix.martialarts.client.screen;

import com.jalvilix.martialarts.block.entity.PillRecipes;
import com.jalvilix.martialarts.client.Keybinds;
import com.jalvilix.martialarts.core.ImmortalTechnique;
import com.jalvilix.martialarts.core.PathAffinity;
import com.jalvilix.martialarts.core.Technique;
import com.jalvilix.martialarts.forestry.SpiritTreeFamily;
import com.jalvilix.martialarts.formation.FormationType;
import com.jalvilix.martialarts.item.ModItems;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import org.lwjgl.glfw.GLFW;

/** Reference for the mod's major systems; topics are data, while this class owns rendering and input. */
public final class CultivationGuideScreen extends Screen {
	/**
	 * Prefix for this screen's translation keys; the key suffixes used throughout are appended to
	 * it.
	 */
	private static final String KEY = "screen.martialarts.guide.";
	/**
	 * The preferred panel size is passed to ResponsiveDialogLayout.calculate, which decides the
	 * actual panel from the screen size.
	 */
	private static final int PREFERRED_WIDTH = 700;
	private static final int PREFERRED_HEIGHT = 410;
	/**
	 * Vertical pitch of one rail row in pixels. Drawing, click hit-testing (index = offset / 19),
	 * scroll limits and cursor visibility all rely on this single value.
	 */
	private static final int ROW_HEIGHT = 19;
	/**
	 * Vertical advance of every wrapped text line in the reader; spacer lines use their own gap
	 * instead.
	 */
	private static final int LINE_HEIGHT = 10;
	/**
	 * Pixels moved per mouse-wheel notch in either pane.
	 */
	private static final int SCROLL_STEP = 24;

	/**
	 * CATEGORIES lists every category; TOPICS lists a back row followed by the selected category's
	 * entries. A non-empty normalized search query overrides both and shows matches instead.
	 */
	private enum RailMode { CATEGORIES, TOPICS }
	/**
	 * Row kind decides what activate does. EMPTY rows are skipped by keyboard navigation and do
	 * nothing when clicked.
	 */
	private enum RowKind { CATEGORY, ENTRY, BACK, EMPTY }

	/**
	 * category is set only for CATEGORY and ENTRY rows, and entry only for ENTRY rows. accentColor
	 * fills the thin strip at the row's left edge.
	 */
	private record RailRow(
		RowKind kind,
		Component label,
		CultivationGuideIndex.Category category,
		CultivationGuideIndex.Entry entry,
		int accentColor
	) {}

	/** A labelled row of item icons shown in a gallery section. */
	private record ItemGalleryVisual(
		Component label,
		List<ItemStack> items,
		int seed
	) {
		/**
		 * Copies the list so later changes to the caller's list cannot alter the gallery;
		 * List.copyOf also rejects null elements.
		 */
		private ItemGalleryVisual {
			items = List.copyOf(items);
		}
	}

	/** One laid-out visual line; blank lines use a null character sequence. */
	private record DetailLine(
		FormattedCharSequence text,
		int color,
		int indent,
		int advance,
		CultivationGuideIndex.BlockKind decoration,
		ItemGalleryVisual galleryVisual
	) {
		/**
		 * Shorthand for ordinary text and spacer lines, which carry no gallery.
		 */
		private DetailLine(FormattedCharSequence text, int color, int indent, int advance, CultivationGuideIndex.BlockKind decoration) {
			this(text, color, indent, advance, decoration, null);
		}
	}

	/**
	 * Pairs a key mapping with the translation key that describes it. The key's current name is
	 * read at the time of use, so rebinding shows up.
	 */
	private record Control(KeyMapping mapping, String descriptionKey) {}

	/**
	 * Built once when the class loads. Both the controls article and its search keywords read this
	 * list in the same order.
	 */
	private static final List<Control> CONTROLS = buildControls();
	/**
	 * Screen to return to on close; it is null when the guide was opened through the no-argument
	 * constructor.
	 */
	private final Screen parent;
	/**
	 * Maps an entry id to its last reader scroll offset. drawReader, setDetailScroll and select
	 * write it, and select reads it back when an article is reopened.
	 */
	private final Map<String, Integer> articleScrolls = new HashMap<>();
	/**
	 * Entry ids in visiting order. historyIndex points at the current one, and select drops
	 * everything after it before appending.
	 */
	private final ArrayList<String> history = new ArrayList<>();
	private final CodexScrollbar railScrollbar = new CodexScrollbar();
	private final CodexScrollbar detailScrollbar = new CodexScrollbar();
	/**
	 * Search corpus, rebuilt in init so that translated text follows the current language.
	 */
	private List<CultivationGuideSearch.Document> documents = List.of();
	private List<CultivationGuideSearch.Match> searchMatches = List.of();
	/**
	 * Built lazily on first use, then reused for drawing, measuring and search keywords.
	 */
	private List<ItemGalleryVisual> oreGalleryVisuals;
	private List<ItemGalleryVisual> forestryCodexVisuals;
	/**
	 * Raw search text. Decisions about search mode use its normalized form from normalizedQuery.
	 */
	private String searchQuery = "";
	/**
	 * Null until init runs; the render and input handlers return early or defer to the superclass
	 * while it is null.
	 */
	private CultivationGuideLayout.Layout layout;
	private EditBox searchBox;
	private MartialButton historyBack;
	private MartialButton historyForward;
	private RailMode railMode = RailMode.TOPICS;
	/**
	 * Initial selection looked up by id. The lookups may yield null, which the constructor and the
	 * drawing code both check for.
	 */
	private CultivationGuideIndex.Category selectedCategory = CultivationGuideIndex.category("start");
	private CultivationGuideIndex.Entry selectedEntry = CultivationGuideIndex.entry("first_day");
	/**
	 * Starts at 0, which matches the single history entry the constructor adds.
	 */
	private int historyIndex;
	private int railScroll;
	private int detailScroll;
	/**
	 * Index into the current railRows list. It is highlighted and activated by Enter only while
	 * railKeyboardFocus is true.
	 */
	private int railCursor;
	private boolean railKeyboardFocus;

	public CultivationGuideScreen() {
		this(null);
	}

	/**
	 * Seeds the history with the starting entry so that Back can later return to it.
	 */
	public CultivationGuideScreen(Screen parent) {
		super(Component.translatable(KEY + "title"));
		this.parent = parent;
		if (selectedEntry != null) {
			history.add(selectedEntry.id());
		}
	}

	@Override
	protected void init() {
		railScrollbar.release();
		detailScrollbar.release();
		// The query and the focus are read from the old box before clearWidgets, because a new box
		// replaces it below.
		String preservedQuery = searchBox == null ? searchQuery : searchBox.getValue();
		boolean preserveFocus = searchBox != null && searchBox.isFocused();
		clearWidgets();
		ResponsiveDialogLayout.Layout panel = ResponsiveDialogLayout.calculate(width, height, PREFERRED_WIDTH, PREFERRED_HEIGHT);
		// The widest category or entry title goes into the layout calculation so the rail can be
		// sized to fit its labels.
		int categoryLabelWidth = widestRailLabel();
		layout = CultivationGuideLayout.calculate(panel.x(), panel.y(), panel.width(), panel.height(), categoryLabelWidth);

		CultivationGuideLayout.Rect search = layout.search();
		// Inner padding of up to 4 pixels, but never more than (width - 1) / 2, so the text box
		// keeps at least 1 pixel. For example, a width of 5 gives padding 2 and an inner width of
		// 1.
		int searchPadding = Math.min(4, Math.max(0, (search.width() - 1) / 2));
		CultivationGuideLayout.Rect searchText = CultivationGuideLayout.searchTextBounds(search, font.lineHeight);
		searchBox = new EditBox(
			font,
			search.x() + searchPadding,
			searchText.y(),
			Math.max(1, search.width() - searchPadding * 2),
			searchText.height(),
			Component.translatable(KEY + "search.narration")
		);
		searchBox.setMaxLength(80);
		searchBox.setHint(Component.translatable(KEY + "search.hint"));
		searchBox.setBordered(false);
		searchBox.setTextColor(MartialUiTheme.CODEX_PARCHMENT_LIGHT);
		searchBox.setTextColorUneditable(MartialUiTheme.CODEX_MUTED);
		// The value is set before the responder is attached, so setting it does not trigger a
		// search yet. The explicit searchChanged call below runs only after the documents exist.
		searchBox.setValue(preservedQuery);
		searchBox.setResponder(this::searchChanged);
		addRenderableWidget(searchBox);

		buildFooterButtons();
		// Documents must be built before searchChanged, because the search runs over them.
		// searchChanged also resets the rail scroll and the cursor.
		documents = buildSearchDocuments();
		searchChanged(preservedQuery);
		// The panel may have shrunk or grown, so both stored scrolls are clamped to the new
		// maximums.
		clampScrolls();
		// Gives focus back to the recreated search box if the old one had it, so typing is not
		// interrupted by a resize.
		if (preserveFocus) {
			setFocused(searchBox);
			searchBox.setFocused(true);
		}
	}

	/**
	 * Splits the footer into four equal buttons: Index, Back, Forward and Close. With a 200 pixel
	 * footer, spacing is 3 and each width is (200 - 9) / 4 = 47. Close stretches to footer.right,
	 * so it absorbs the rounding remainder (50 pixels here).
	 */
	private void buildFooterButtons() {
		CultivationGuideLayout.Rect footer = layout.footer();
		int spacing = footer.width() >= 180 ? 3 : 1;
		int width = Math.max(1, (footer.width() - spacing * 3) / 4);
		// Buttons are at most 18 pixels tall and are centred vertically inside the footer band.
		int height = Math.max(1, Math.min(18, footer.height()));
		int y = footer.y() + Math.max(0, (footer.height() - height) / 2);
		int x = footer.x();

		addRenderableWidget(MartialButton.create(
				Component.translatable(KEY + "action.index"),
				button -> showIndex()
			).bounds(x, y, width, height)
			.compactLabel(Component.translatable(KEY + "action.index.short"))
			.codex()
			.build());
		x += width + spacing;
		historyBack = addRenderableWidget(MartialButton.create(
				Component.translatable(KEY + "action.back"),
				button -> history(-1)
			).bounds(x, y, width, height)
			.compactLabel(Component.literal("<"))
			.codex()
			.build());
		x += width + spacing;
		historyForward = addRenderableWidget(MartialButton.create(
				Component.translatable(KEY + "action.forward"),
				button -> history(1)
			).bounds(x, y, width, height)
			.compactLabel(Component.literal(">"))
			.codex()
			.build());
		x += width + spacing;
		addRenderableWidget(MartialButton.create(
				Component.translatable(KEY + "action.close"),
				button -> closeGuide()
			).bounds(x, y, Math.max(1, footer.right() - x), height)
			.compactLabel(Component.translatable(KEY + "action.close.short"))
			.codex()
			.build());
		// Sets Back and Forward enabled state right away instead of waiting for the first frame.
		updateHistoryButtons();
	}

	/**
	 * Runs on every edit of the search box. A null value becomes empty. The rail rows change
	 * completely, so the scroll, the cursor and the keyboard highlight are reset.
	 */
	private void searchChanged(String value) {
		searchQuery = value == null ? "" : value;
		searchMatches = CultivationGuideSearch.search(documents, searchQuery);
		railScroll = 0;
		railCursor = 0;
		railKeyboardFocus = false;
	}

	/**
	 * Builds one search document per index entry, in ENTRIES order. Each carries category order,
	 * entry order, and title and summary resolved to strings in the current language.
	 */
	private List<CultivationGuideSearch.Document> buildSearchDocuments() {
		ArrayList<CultivationGuideSearch.Document> built = new ArrayList<>(CultivationGuideIndex.ENTRIES.size());
		for (CultivationGuideIndex.Entry entry : CultivationGuideIndex.ENTRIES) {
			List<String> keywords = searchKeywords(entry);
			built.add(new CultivationGuideSearch.Document(
				entry.id(),
				entry.category().order(),
				entry.order(),
				entry.title().getString(),
				entry.summary().getString(),
				keywords
			));
		}
		return List.copyOf(built);
	}

	/**
	 * Gathers extra search terms for an entry: the category title, the id with dots and
	 * underscores turned to spaces (for example "a.b_c" becomes "a b c"), every block's text, and
	 * type-specific facts.
	 */
	private List<String> searchKeywords(CultivationGuideIndex.Entry entry) {
		ArrayList<String> keywords = new ArrayList<>();
		keywords.add(entry.category().title().getString());
		keywords.add(entry.id().replace('.', ' ').replace('_', ' '));
		for (CultivationGuideIndex.Block block : entry.blocks()) {
			keywords.add(Component.translatable(block.translationKey()).getString());
		}
		// Formation entries add their serialized name, a formatted stats string and the names of
		// their prerequisite formations.
		if (entry.formation() != null) {
			FormationType formation = entry.formation();
			keywords.add(formation.getSerializedName().replace('_', ' '));
			keywords.add(Component.translatable(
				KEY + "dynamic.formation.search",
				formation.requiredMastery(),
				formation.discoveryMastery(),
				formation.nodes().size(),
				formation.effectRadius()
			).getString());
			for (FormationType predecessor : formation.prerequisites()) {
				keywords.add(Component.translatable(predecessor.translationKey()).getString());
			}
		}
		if (entry.formula() != null) {
			PillRecipes.Formula formula = entry.formula();
			keywords.add(formula.id().replace('_', ' '));
			keywords.add(PillRecipes.ingredientName(formula.sovereign().token()).getString());
			keywords.add(PillRecipes.ingredientName(formula.minister().token()).getString());
			keywords.add(PillRecipes.ingredientName(formula.assistant().token()).getString());
			keywords.add(PillRecipes.ingredientName(formula.envoy().token()).getString());
		}
		// Technique entries add the same fact lines the reader shows, so searches for costs or
		// paths can find them.
		if (entry.isTechnique() || entry.isImmortalTechnique()) {
			for (Component fact : techniqueFacts(entry)) {
				keywords.add(fact.getString());
			}
		}
		// The controls article becomes searchable by action description and by the key currently
		// bound, as read when the documents are built.
		if (entry.dynamicKind() == CultivationGuideIndex.DynamicKind.CONTROLS) {
			for (Control control : CONTROLS) {
				keywords.add(Component.translatable(control.descriptionKey()).getString());
				keywords.add(control.mapping().getTranslatedKeyMessage().getString());
			}
		}
		// Gallery articles add each row label and every item's hover name; looking them up here
		// fills the lazy caches.
		if (entry.dynamicKind() == CultivationGuideIndex.DynamicKind.ORE_GALLERY) {
			addGallerySearchTerms(keywords, oreGalleryVisuals());
		} else if (entry.dynamicKind() == CultivationGuideIndex.DynamicKind.FORESTRY_GALLERY) {
			addGallerySearchTerms(keywords, forestryCodexVisuals());
		}
		return List.copyOf(keywords);
	}

	private static void addGallerySearchTerms(List<String> keywords, List<ItemGalleryVisual> visuals) {
		for (ItemGalleryVisual visual : visuals) {
			keywords.add(visual.label().getString());
			for (ItemStack stack : visual.items()) {
				keywords.add(stack.getHoverName().getString());
			}
		}
	}

	/**
	 * Returns the maximum font width over all category and entry titles, or 0 if both lists are
	 * empty.
	 */
	private int widestRailLabel() {
		int widest = 0;
		for (CultivationGuideIndex.Category category : CultivationGuideIndex.CATEGORIES) {
			widest = Math.max(widest, font.width(category.title()));
		}
		for (CultivationGuideIndex.Entry entry : CultivationGuideIndex.ENTRIES) {
			widest = Math.max(widest, font.width(entry.title()));
		}
		return widest;
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
		if (layout == null) return;
		MartialUiTheme.drawCodexBackdrop(graphics, width, height);

		CultivationGuideLayout.Rect panel = layout.panel();
		MartialUiTheme.drawCodexFrame(graphics, panel.x(), panel.y(), panel.width(), panel.height());
		MartialUiTheme.drawCodexSeal(graphics, panel.x() + 12, panel.y() + 14);
		String title = fit(getTitle().getString(), Math.max(1, panel.width() - 46));
		graphics.text(font, title, panel.x() + 28, panel.y() + 14, MartialUiTheme.CODEX_PARCHMENT_LIGHT, false);

		CultivationGuideLayout.Rect search = layout.search();
		MartialUiTheme.drawCodexBadge(graphics, search.x(), search.y(), search.width(), search.height());
		drawRail(graphics, mouseX, mouseY);
		drawReader(graphics, mouseX, mouseY);
		// History button state is refreshed each frame so it tracks history changes made by any
		// path.
		updateHistoryButtons();

		// The superclass draws the widgets last, so the search box and the footer buttons sit on
		// top of the panel art.
		super.extractRenderState(graphics, mouseX, mouseY, partialTick);
	}

	/**
	 * The heading shows the result count while searching, a generic title in category mode, or the
	 * selected category's full or compact title. The rows are then drawn inside a scissor clip
	 * under that heading.
	 */
	private void drawRail(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
		CultivationGuideLayout.Rect rail = layout.rail();
		MartialUiTheme.drawCodexRail(graphics, rail.x(), rail.y(), rail.width(), rail.height());
		String heading;
		if (!normalizedQuery().isEmpty()) {
			heading = Component.translatable(KEY + "rail.results", searchMatches.size()).getString();
		} else if (railMode == RailMode.CATEGORIES) {
			heading = Component.translatable(KEY + "rail.categories").getString();
		} else {
			heading = (layout.compact() ? selectedCategory.compactTitle() : selectedCategory.title()).getString();
		}
		graphics.text(font, fit(heading, Math.max(1, rail.width() - 10)), rail.x() + 5, rail.y() + 5, MartialUiTheme.CODEX_JADE_LIGHT, false);

		List<RailRow> rows = railRows();
		int viewportTop = railRowsTop();
		int viewportBottom = rail.bottom() - 4;
		int viewportHeight = Math.max(1, viewportBottom - viewportTop);
		int contentHeight = rows.size() * ROW_HEIGHT;
		// The row list can change between frames, for example when the search results change, so
		// the scroll is re-clamped here before use.
		railScroll = Math.max(0, Math.min(railScroll, Math.max(0, contentHeight - viewportHeight)));
		if (rail.width() > 6 && viewportBottom > viewportTop) {
			graphics.enableScissor(rail.x() + 3, viewportTop, rail.right() - 3, viewportBottom);
			for (int index = 0; index < rows.size(); index++) {
				int y = viewportTop + index * ROW_HEIGHT - railScroll;
				// Rows lying entirely above or below the viewport are skipped; partially visible
				// rows are drawn and clipped by the scissor.
				if (y + ROW_HEIGHT <= viewportTop || y >= viewportBottom) continue;
				RailRow row = rows.get(index);
				boolean selected = row.entry() != null && selectedEntry != null && row.entry().id().equals(selectedEntry.id());
				boolean keyboardSelected = railKeyboardFocus && index == railCursor;
				// Hover is tested against the visible part of the row only, so a clipped row
				// cannot react to the pointer outside the viewport.
				boolean rowHovered = mouseX >= rail.x() + 4 && mouseX < rail.right() - 4
					&& mouseY >= Math.max(viewportTop, y) && mouseY < Math.min(viewportBottom, y + ROW_HEIGHT);
				// Fill priority: the selected entry is cinnabar, then hover or keyboard cursor is
				// jade, otherwise rows alternate between two stripe colours.
				int fill = selected ? MartialUiTheme.CODEX_CINNABAR
					: rowHovered || keyboardSelected ? MartialUiTheme.CODEX_JADE
					: index % 2 == 0 ? MartialUiTheme.CODEX_ROW
					: MartialUiTheme.CODEX_ROW_ALT;
				graphics.fill(rail.x() + 4, y + 1, rail.right() - 5, y + ROW_HEIGHT - 1, fill);
				// A 3 pixel accent strip on the left shows the row's category colour.
				graphics.fill(rail.x() + 4, y + 1, rail.x() + 7, y + ROW_HEIGHT - 1, row.accentColor());
				int textColor = selected ? MartialUiTheme.CODEX_PARCHMENT_LIGHT : MartialUiTheme.CODEX_INK;
				graphics.text(font, fit(row.label().getString(), Math.max(1, rail.width() - 17)), rail.x() + 10, y + 5, textColor, false);
				// The keyboard cursor also gets thin top and bottom rules, so it stays visible
				// even on the selected row.
				if (keyboardSelected) {
					int highlight = MartialUiTheme.CODEX_PARCHMENT_LIGHT;
					graphics.fill(rail.x() + 4, y + 1, rail.right() - 5, y + 2, highlight);
					graphics.fill(rail.x() + 4, y + ROW_HEIGHT - 2, rail.right() - 5, y + ROW_HEIGHT - 1, highlight);
				}
			}
			graphics.disableScissor();
		}
		// The scrollbar is drawn only when the rows overflow the viewport.
		if (contentHeight > viewportHeight) MartialUiTheme.drawCodexScrollbar(graphics, railScrollbarGeometry());
	}

	/**
	 * Draws the selected article on paper tinted with its category accent. It walks the laid-out
	 * lines, adding each line's advance to y, and draws only the lines that overlap the clipped
	 * viewport.
	 */
	private void drawReader(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
		CultivationGuideLayout.Rect reader = layout.reader();
		int accent = selectedEntry == null ? MartialUiTheme.CODEX_JADE : selectedEntry.category().accent();
		MartialUiTheme.drawCodexPaper(graphics, reader.x(), reader.y(), reader.width(), reader.height(), accent);
		List<DetailLine> lines = detailLines();
		int top = reader.y() + 8;
		int bottom = reader.bottom() - 7;
		int viewportHeight = Math.max(1, bottom - top);
		int contentHeight = contentHeight(lines);
		// The line layout depends on the reader width, so the scroll is re-clamped each frame and
		// the clamped value is stored for this article.
		detailScroll = Math.max(0, Math.min(detailScroll, Math.max(0, contentHeight - viewportHeight)));
		if (selectedEntry != null) articleScrolls.put(selectedEntry.id(), detailScroll);
		if (reader.width() > 13 && bottom > top) {
			graphics.enableScissor(reader.x() + 5, top, reader.right() - 7, bottom);
			int y = top - detailScroll;
			ItemStack hoveredGalleryItem = ItemStack.EMPTY;
			for (DetailLine line : lines) {
				// Gallery lines are tested with their full advance, text lines with the font
				// height; either way a partly visible line is still drawn and clipped.
				if (line.galleryVisual() != null && y + line.advance() > top && y < bottom) {
					ItemStack candidate = drawGalleryVisual(graphics, line.galleryVisual(), y, mouseX, mouseY, top, bottom);
					if (!candidate.isEmpty()) hoveredGalleryItem = candidate;
				} else if (line.text() != null && y + font.lineHeight >= top && y < bottom) {
					// Tip and warning lines, including their trailing spacers when those have
					// text, get a 2 pixel coloured rule: cinnabar for warnings, jade for tips.
					if (line.decoration() == CultivationGuideIndex.BlockKind.TIP || line.decoration() == CultivationGuideIndex.BlockKind.WARNING) {
						int ruleColor = line.decoration() == CultivationGuideIndex.BlockKind.WARNING
							? MartialUiTheme.CODEX_CINNABAR : MartialUiTheme.CODEX_JADE;
						graphics.fill(reader.x() + 7, y - 1, reader.x() + 9, y + font.lineHeight, ruleColor);
					}
					graphics.text(font, line.text(), reader.x() + 10 + line.indent(), y, line.color(), false);
				}
				y += line.advance();
			}
			graphics.disableScissor();
			// The tooltip is set after the scissor is disabled so it is not clipped. Only the last
			// hovered gallery item is shown.
			if (!hoveredGalleryItem.isEmpty()) graphics.setTooltipForNextFrame(font, hoveredGalleryItem, mouseX, mouseY);
		}
		if (contentHeight > viewportHeight) MartialUiTheme.drawCodexScrollbar(graphics, detailScrollbarGeometry());
	}

	/**
	 * Rebuilds the whole article layout on each call: every frame, and also for the scrollbar
	 * geometry and the maximum scroll. Order is title, summary, then the dynamic section.
	 * Galleries come right after the summary; other dynamic content goes before the first tip or
	 * warning block, or after all blocks if there is none. dynamicRendered makes sure it is added
	 * once.
	 */
	private List<DetailLine> detailLines() {
		ArrayList<DetailLine> lines = new ArrayList<>();
		// Wrap width is the reader width minus 28 pixels of margins, with a floor of 8.
		int width = Math.max(8, layout.reader().width() - 28);
		if (selectedEntry == null) {
			addWrapped(lines, Component.translatable(KEY + "reader.empty"), width, MartialUiTheme.CODEX_MUTED, 0, 5, CultivationGuideIndex.BlockKind.PARAGRAPH);
			return lines;
		}
		addWrapped(lines, selectedEntry.title(), width, selectedEntry.category().accent(), 0, 4, CultivationGuideIndex.BlockKind.PARAGRAPH);
		addWrapped(lines, selectedEntry.summary(), width, MartialUiTheme.CODEX_MUTED, 0, 7, CultivationGuideIndex.BlockKind.PARAGRAPH);
		boolean dynamicRendered = false;
		if (selectedEntry.dynamicKind() == CultivationGuideIndex.DynamicKind.ORE_GALLERY || selectedEntry.dynamicKind() == CultivationGuideIndex.DynamicKind.FORESTRY_GALLERY) {
			addDynamicLines(lines, selectedEntry, width);
			dynamicRendered = true;
		}
		for (CultivationGuideIndex.Block block : selectedEntry.blocks()) {
			if (!dynamicRendered && (block.kind() == CultivationGuideIndex.BlockKind.TIP || block.kind() == CultivationGuideIndex.BlockKind.WARNING)) {
				addDynamicLines(lines, selectedEntry, width);
				dynamicRendered = true;
			}
			addBlock(lines, block, width);
		}
		if (!dynamicRendered) addDynamicLines(lines, selectedEntry, width);
		return lines;
	}

	/**
	 * Formats one authored block. Bullets get a "- " prefix, indent 2 and a 2 pixel gap. Tips and
	 * warnings are wrapped in a label key with the text as argument, coloured, with indent 4 and
	 * gap 6. Other kinds use ink, no indent and gap 5. The wrap width shrinks by the indent.
	 */
	private void addBlock(List<DetailLine> lines, CultivationGuideIndex.Block block, int width) {
		Component component = Component.translatable(block.translationKey());
		int color = MartialUiTheme.CODEX_INK;
		int indent = 0;
		int gapAfter = 5;
		if (block.kind() == CultivationGuideIndex.BlockKind.BULLET) {
			component = Component.literal("- ").append(component);
			indent = 2;
			gapAfter = 2;
		} else if (block.kind() == CultivationGuideIndex.BlockKind.TIP) {
			component = Component.translatable(KEY + "label.tip", component);
			color = MartialUiTheme.CODEX_GOOD;
			indent = 4;
			gapAfter = 6;
		} else if (block.kind() == CultivationGuideIndex.BlockKind.WARNING) {
			component = Component.translatable(KEY + "label.warning", component);
			color = MartialUiTheme.CODEX_BAD;
			indent = 4;
			gapAfter = 6;
		}
		addWrapped(lines, component, Math.max(8, width - indent), color, indent, gapAfter, block.kind());
	}

	/**
	 * Adds the computed section for an entry. The first matching case wins, in this order:
	 * controls, technique or immortal technique, formation, formula, ore gallery, forestry
	 * gallery. An entry matching none adds nothing.
	 */
	private void addDynamicLines(List<DetailLine> lines, CultivationGuideIndex.Entry entry, int width) {
		if (entry.dynamicKind() == CultivationGuideIndex.DynamicKind.CONTROLS) {
			addSection(lines, Component.translatable(KEY + "dynamic.controls.heading"), width);
			for (Control control : CONTROLS) {
				Component row = Component.translatable(KEY + "dynamic.controls.row",
					control.mapping().getTranslatedKeyMessage(), Component.translatable(control.descriptionKey()));
				addWrapped(lines, row, width - 2, MartialUiTheme.CODEX_INK, 2, 2, CultivationGuideIndex.BlockKind.BULLET);
			}
			return;
		}
		if (entry.isTechnique() || entry.isImmortalTechnique()) {
			addSection(lines, Component.translatable(entry.isTechnique()
				? KEY + "dynamic.technique.heading"
				: KEY + "dynamic.immortal_technique.heading"), width);
			for (Component fact : techniqueFacts(entry)) addWrapped(lines, fact, width, MartialUiTheme.CODEX_INK, 0, 3, CultivationGuideIndex.BlockKind.PARAGRAPH);
			return;
		}
		if (entry.isFormation()) {
			FormationType formation = entry.formation();
			addSection(lines, Component.translatable(KEY + "dynamic.formation.heading"), width);
			Component stats = Component.translatable(KEY + "dynamic.formation.stats",
				formation.requiredMastery(), formation.discoveryMastery(), formation.nodes().size(), formation.effectRadius(),
				Component.translatable(formation.requiresCore() ? KEY + "dynamic.formation.core" : KEY + "dynamic.formation.coreless"));
			addWrapped(lines, stats, width, MartialUiTheme.CODEX_INK, 0, 3, CultivationGuideIndex.BlockKind.PARAGRAPH);
			// Prerequisite names are joined with commas, or replaced by the "none" text when the
			// list is empty.
			String predecessors = formation.prerequisites().isEmpty()
				? Component.translatable(KEY + "dynamic.formation.none").getString()
				: formation.prerequisites().stream()
					.map(prerequisite -> Component.translatable(prerequisite.translationKey()).getString())
					.collect(Collectors.joining(", "));
			Component previous = Component.translatable(KEY + "dynamic.formation.prerequisites", predecessors);
			addWrapped(lines, previous, width, MartialUiTheme.CODEX_INK, 0, 5, CultivationGuideIndex.BlockKind.PARAGRAPH);
			return;
		}
		if (entry.isFormula()) {
			PillRecipes.Formula formula = entry.formula();
			addSection(lines, Component.translatable(KEY + "dynamic.formula.heading"), width);
			addFormulaRole(lines, width, "sovereign", formula.sovereign().token());
			addFormulaRole(lines, width, "minister", formula.minister().token());
			addFormulaRole(lines, width, "assistant", formula.assistant().token());
			addFormulaRole(lines, width, "envoy", formula.envoy().token());
			// Formula time is shown as whole seconds, using integer division by 20 with a minimum
			// of 1. For example, 130 ticks shows 6 and 10 ticks shows 1.
			Component time = Component.translatable("screen.martialarts.alchemist_journal.formula.time", Math.max(1, formula.totalTime() / 20));
			addWrapped(lines, time, width, MartialUiTheme.CODEX_MUTED, 0, 5, CultivationGuideIndex.BlockKind.PARAGRAPH);
			return;
		}
		if (entry.dynamicKind() == CultivationGuideIndex.DynamicKind.ORE_GALLERY) {
			addSection(lines, Component.translatable(KEY + "dynamic.ore_gallery.heading"), width);
			addWrapped(lines, Component.translatable(KEY + "dynamic.ore_gallery.hint"), width, MartialUiTheme.CODEX_MUTED, 0, 4, CultivationGuideIndex.BlockKind.PARAGRAPH);
			for (ItemGalleryVisual visual : oreGalleryVisuals()) {
				// Each gallery row becomes a single text-less line whose advance reserves 22 or 40
				// pixels, depending on whether its label and icons share a row.
				lines.add(new DetailLine(null, MartialUiTheme.CODEX_INK, 0, galleryAdvance(visual),
					CultivationGuideIndex.BlockKind.PARAGRAPH, visual));
			}
			// A 5 pixel spacer closes the gallery.
			lines.add(new DetailLine(null, MartialUiTheme.CODEX_INK, 0, 5, CultivationGuideIndex.BlockKind.PARAGRAPH));
			return;
		}
		if (entry.dynamicKind() == CultivationGuideIndex.DynamicKind.FORESTRY_GALLERY) {
			addSection(lines, Component.translatable(KEY + "dynamic.forestry_gallery.heading"), width);
			addWrapped(lines, Component.translatable(KEY + "dynamic.forestry_gallery.hint"), width, MartialUiTheme.CODEX_MUTED, 0, 4, CultivationGuideIndex.BlockKind.PARAGRAPH);
			for (ItemGalleryVisual visual : forestryCodexVisuals()) {
				lines.add(new DetailLine(null, MartialUiTheme.CODEX_INK, 0, galleryAdvance(visual),
					CultivationGuideIndex.BlockKind.PARAGRAPH, visual));
			}
			lines.add(new DetailLine(null, MartialUiTheme.CODEX_INK, 0, 5, CultivationGuideIndex.BlockKind.PARAGRAPH));
		}
	}

	/**
	 * Built on first use: one row per ore, showing the stone and deepslate variants. Seeds 0 to 5
	 * alternate the row shading and offset the value passed when drawing items.
	 */
	private List<ItemGalleryVisual> oreGalleryVisuals() {
		if (oreGalleryVisuals == null) {
			oreGalleryVisuals = List.of(
				oreVisual(ModItems.SPIRIT_IRON_ORE_ITEM.get(), ModItems.DEEPSLATE_SPIRIT_IRON_ORE_ITEM.get(), 0),
				oreVisual(ModItems.MYTHRIL_ORE_ITEM.get(), ModItems.DEEPSLATE_MYTHRIL_ORE_ITEM.get(), 1),
				oreVisual(ModItems.ADAMANTINE_ORE_ITEM.get(), ModItems.DEEPSLATE_ADAMANTINE_ORE_ITEM.get(), 2),
				oreVisual(ModItems.STAR_STEEL_ORE_ITEM.get(), ModItems.DEEPSLATE_STAR_STEEL_ORE_ITEM.get(), 3),
				oreVisual(ModItems.SPATIAL_ORE_ITEM.get(), ModItems.DEEPSLATE_SPATIAL_ORE_ITEM.get(), 4),
				oreVisual(ModItems.SPIRIT_ESSENCE_ORE_ITEM.get(), ModItems.DEEPSLATE_SPIRIT_ESSENCE_ORE_ITEM.get(), 5)
			);
		}
		return oreGalleryVisuals;
	}

	/**
	 * The row label is the stone variant's hover name.
	 */
	private ItemGalleryVisual oreVisual(Item stone, Item deepslate, int seed) {
		ItemStack displayStone = new ItemStack(stone);
		return new ItemGalleryVisual(displayStone.getHoverName(), List.of(displayStone, new ItemStack(deepslate)), seed);
	}

	/**
	 * Built on first use: one row per SpiritTreeFamily in declaration order, each with log,
	 * leaves, sapling, cutting and heartwood core. Seeds start at 10, so they never overlap the
	 * ore seeds 0 to 5.
	 */
	private List<ItemGalleryVisual> forestryCodexVisuals() {
		if (forestryCodexVisuals == null) {
			ArrayList<ItemGalleryVisual> visuals = new ArrayList<>();
			int seed = 10;
			for (SpiritTreeFamily family : SpiritTreeFamily.values()) {
				visuals.add(new ItemGalleryVisual(
					Component.translatable(family.translationKey()),
					List.of(
						new ItemStack(family.log()),
						new ItemStack(family.leaves()),
						new ItemStack(family.sapling()),
						new ItemStack(family.cutting()),
						new ItemStack(family.heartwoodCore())
					),
					seed++
				));
			}
			forestryCodexVisuals = List.copyOf(visuals);
		}
		return forestryCodexVisuals;
	}

	/**
	 * Uses the reader width minus 18, which equals the right minus left span drawGalleryVisual
	 * computes. Measuring and drawing therefore agree on the one-line or two-line choice.
	 */
	private int galleryAdvance(ItemGalleryVisual visual) {
		CultivationGuideLayout.Rect reader = layout.reader();
		int contentWidth = Math.max(0, reader.width() - 18);
		return galleryUsesTwoLines(visual, contentWidth) ? 40 : 22;
	}

	/**
	 * A single row needs 19 pixels per icon plus 52 for the label. Five icons need 147 pixels, and
	 * anything narrower puts the label above the icons.
	 */
	private static boolean galleryUsesTwoLines(ItemGalleryVisual visual, int contentWidth) {
		return contentWidth < 19 * visual.items().size() + 52;
	}

	/**
	 * Draws one gallery row at y and returns the item under the mouse, or EMPTY. The hover only
	 * counts when the pointer is also inside the reader viewport, because icons outside it are
	 * clipped away.
	 */
	private ItemStack drawGalleryVisual(GuiGraphicsExtractor graphics, ItemGalleryVisual visual, int y, int mouseX, int mouseY,
		int viewportTop, int viewportBottom) {
		CultivationGuideLayout.Rect reader = layout.reader();
		int left = reader.x() + 9;
		int right = reader.right() - 9;
		int width = right - left;
		// Too narrow or no items: nothing is drawn, but the line still takes up its reserved
		// advance.
		if (width < 18 || visual.items().isEmpty()) return ItemStack.EMPTY;
		boolean twoLines = galleryUsesTwoLines(visual, width);
		int iconY = y + (twoLines ? 20 : 3);
		int bottom = y + (twoLines ? 39 : 21);
		graphics.fill(left, y + 1, right, bottom, visual.seed() % 2 == 0 ? MartialUiTheme.CODEX_ROW : MartialUiTheme.CODEX_ROW_ALT);
		int spacing = 19;
		// Icons are 19 pixels apart, so n icons span 19n - 1 pixels. In one-line mode they are
		// right-aligned; for example, 2 icons span 37 and start at right - 37.
		int gallerySpan = spacing * visual.items().size() - 1;
		int x = twoLines ? left + 3 : right - gallerySpan;
		int labelWidth = twoLines ? Math.max(1, width - 6) : Math.max(1, x - left - 6);
		graphics.text(font, fit(visual.label().getString(), labelWidth), left + 3, y + (twoLines ? 5 : 7),
			MartialUiTheme.CODEX_INK, false);
		ItemStack hoveredItem = ItemStack.EMPTY;
		for (int itemIndex = 0; itemIndex < visual.items().size(); itemIndex++) {
			ItemStack stack = visual.items().get(itemIndex);
			int itemX = x + itemIndex * spacing;
			// Icons that would overrun the right edge are not drawn, nor are any icons after them.
			if (itemX + 16 > right) break;
			graphics.outline(itemX - 1, iconY - 1, 18, 18, MartialUiTheme.CODEX_BRONZE);
			// The last argument is 700 + seed * 8 + index, which stays distinct for every item
			// while each gallery holds at most 8 items.
			graphics.item(stack, itemX, iconY, 700 + visual.seed() * 8 + itemIndex);
			if (mouseX >= itemX && mouseX < itemX + 16 && mouseY >= iconY && mouseY < iconY + 16) hoveredItem = stack;
		}
		return mouseX >= reader.x() + 5 && mouseX < reader.right() - 7
			&& mouseY >= viewportTop && mouseY < viewportBottom
			? hoveredItem : ItemStack.EMPTY;
	}

	/**
	 * Builds the fact lines for an entry. A regular technique yields style, path, the realm key
	 * ending in 0, costs and requirements. An immortal technique yields path, its required realm
	 * and costs. Otherwise the list is empty.
	 */
	private List<Component> techniqueFacts(CultivationGuideIndex.Entry entry) {
		ArrayList<Component> facts = new ArrayList<>();
		Technique technique = entry.technique();
		if (technique != null) {
			facts.add(Component.translatable("screen.martialarts.current_style",
				Component.translatable(technique.style().translationKey())));
			facts.add(Component.translatable("screen.martialarts.cultivation_path",
				affinityName(technique.style().affinity())));
			facts.add(Component.translatable("screen.martialarts.immortal_techniques_realm",
				Component.translatable("realm.martialarts.0")));
			facts.add(Component.translatable(KEY + "dynamic.technique.costs", technique.staminaCost(),
				technique.energyCost(), cooldownSeconds(technique.cooldownTicks())));
			facts.add(Component.translatable(KEY + "dynamic.technique.requirements",
				technique.requiredStatTotal(), technique.priceCopper()));
			return List.copyOf(facts);
		}
		ImmortalTechnique immortal = entry.immortalTechnique();
		if (immortal != null) {
			facts.add(Component.translatable("screen.martialarts.cultivation_path", affinityName(immortal.affinity())));
			facts.add(Component.translatable("screen.martialarts.immortal_techniques_realm",
				Component.translatable("realm.martialarts." + immortal.requiredRealm())));
			facts.add(Component.translatable(KEY + "dynamic.technique.costs", immortal.staminaCost(),
				immortal.energyCost(), cooldownSeconds(immortal.cooldownTicks())));
		}
		return List.copyOf(facts);
	}

	/**
	 * Switch over all four affinities. COMMON uses a guide-specific key, the others use the shared
	 * cultivation path keys.
	 */
	private Component affinityName(PathAffinity affinity) {
		return switch (affinity) {
			case COMMON -> Component.translatable(KEY + "dynamic.technique.path.common");
			case ORTHODOX -> Component.translatable("cultivation_path.martialarts.orthodox");
			case DEMONIC -> Component.translatable("cultivation_path.martialarts.demonic");
			case GLUTTONY -> Component.translatable("cultivation_path.martialarts.gluttony");
		};
	}

	/**
	 * Converts ticks to seconds at 20 ticks per second. Whole values print without decimals (40
	 * becomes "2"), others with one decimal (30 becomes "1.5"). Locale.ROOT keeps the dot as the
	 * decimal separator.
	 */
	private String cooldownSeconds(int ticks) {
		if (ticks % 20 == 0) {
			return Integer.toString(ticks / 20);
		}
		return String.format(Locale.ROOT, "%.1f", ticks / 20.0);
	}

	/**
	 * One bullet row per ingredient role. The role label key is built from roleKey, and the
	 * ingredient name comes from its token.
	 */
	private void addFormulaRole(List<DetailLine> lines, int width, String roleKey, String token) {
		Component row = Component.translatable("screen.martialarts.alchemist_journal.formula.role",
			Component.translatable("screen.martialarts.alchemy.role_" + roleKey), PillRecipes.ingredientName(token));
		addWrapped(lines, row, width - 2, MartialUiTheme.CODEX_INK, 2, 2, CultivationGuideIndex.BlockKind.BULLET);
	}

	private void addSection(List<DetailLine> lines, Component title, int width) {
		addWrapped(lines, title, width, MartialUiTheme.CODEX_CINNABAR, 0, 3, CultivationGuideIndex.BlockKind.PARAGRAPH);
	}

	/**
	 * Splits the text to the given width (at least 8) and adds one LINE_HEIGHT line per piece. A
	 * positive gapAfter then appends a text-less spacer of that height, which keeps the decoration
	 * but draws nothing.
	 */
	private void addWrapped(List<DetailLine> lines, Component text, int width, int color, int indent, int gapAfter, CultivationGuideIndex.BlockKind decoration) {
		for (FormattedCharSequence sequence : font.split(text, Math.max(8, width))) {
			lines.add(new DetailLine(sequence, color, indent, LINE_HEIGHT, decoration));
		}
		if (gapAfter > 0) lines.add(new DetailLine(null, color, 0, gapAfter, decoration));
	}

	/**
	 * Builds the rail's rows for the current mode. With a search query it shows matches in search
	 * order, skips ids the index no longer resolves, and adds one EMPTY placeholder if none
	 * remain. Category mode shows each category with its entry count, or a compact title. Topic
	 * mode puts a back row first, so entries start at index 1.
	 */
	private List<RailRow> railRows() {
		ArrayList<RailRow> rows = new ArrayList<>();
		if (!normalizedQuery().isEmpty()) {
			for (CultivationGuideSearch.Match match : searchMatches) {
				CultivationGuideIndex.Entry entry = CultivationGuideIndex.entry(match.document().id());
				if (entry != null) rows.add(entryRow(entry));
			}
			if (rows.isEmpty()) {
				rows.add(new RailRow(RowKind.EMPTY, Component.translatable(KEY + "rail.no_results"), null, null, MartialUiTheme.CODEX_MUTED));
			}
			return rows;
		}
		if (railMode == RailMode.CATEGORIES) {
			for (CultivationGuideIndex.Category category : CultivationGuideIndex.CATEGORIES) {
				Component label = layout.compact()
					? category.compactTitle()
					: Component.translatable(KEY + "rail.category_count", category.title(), CultivationGuideIndex.entries(category).size());
				rows.add(new RailRow(RowKind.CATEGORY, label, category, null, category.accent()));
			}
			return rows;
		}

		Component back = Component.translatable(layout.compact() ? KEY + "action.index.short" : KEY + "rail.all_categories");
		rows.add(new RailRow(RowKind.BACK, back, null, null, MartialUiTheme.CODEX_BRONZE));
		for (CultivationGuideIndex.Entry entry : CultivationGuideIndex.entries(selectedCategory)) {
			rows.add(entryRow(entry));
		}
		return rows;
	}

	private RailRow entryRow(CultivationGuideIndex.Entry entry) {
		return new RailRow(RowKind.ENTRY, entry.title(), entry.category(), entry, entry.category().accent());
	}

	@Override
	public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
		if (scrollY == 0.0 || layout == null) return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
		int delta = scrollY > 0 ? -SCROLL_STEP : SCROLL_STEP;
		if (layout.rail().contains(mouseX, mouseY)) {
			setRailScroll(railScroll + delta);
			return true;
		}
		if (layout.reader().contains(mouseX, mouseY)) {
			setDetailScroll(detailScroll + delta);
			return true;
		}
		return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
	}

	@Override
	public boolean mouseClicked(MouseButtonEvent event, boolean consumed) {
		if (event.button() != 0 || layout == null) return super.mouseClicked(event, consumed);

		CodexScrollbar.DragResult railDrag = railScrollbar.press(event.x(), event.y(), railScrollbarGeometry());
		if (railDrag.handled()) {
			detailScrollbar.release();
			railKeyboardFocus = false;
			setRailScroll(railDrag.scrollOffset());
			return true;
		}
		CodexScrollbar.DragResult detailDrag = detailScrollbar.press(event.x(), event.y(), detailScrollbarGeometry());
		if (detailDrag.handled()) {
			railScrollbar.release();
			railKeyboardFocus = false;
			setDetailScroll(detailDrag.scrollOffset());
			return true;
		}

		CultivationGuideLayout.Rect rail = layout.rail();
		int rowsTop = railRowsTop();
		boolean inRows = event.x() >= rail.x() + 4 && event.x() < rail.right() - 6
			&& event.y() >= rowsTop && event.y() < rail.bottom() - 4;
		if (!inRows) {
			railKeyboardFocus = false;
			return super.mouseClicked(event, consumed);
		}

		// Converts the click to content space. With rowsTop at 100, a click at y 150 and
		// railScroll 19, the offset is 69, which is row 3.
		int clickedY = (int) Math.floor(event.y()) - rowsTop + railScroll;
		if (clickedY < 0) return super.mouseClicked(event, consumed);
		List<RailRow> rows = railRows();
		int index = clickedY / ROW_HEIGHT;
		// Clicks below the last row fall through to the superclass.
		if (index < 0 || index >= rows.size()) return super.mouseClicked(event, consumed);
		railCursor = index;
		railKeyboardFocus = false;
		activate(rows.get(index));
		return true;
	}

	@Override
	public boolean mouseDragged(MouseButtonEvent event, double horizontalOffset, double verticalOffset) {
		if (event.button() == 0 && layout != null) {
			CodexScrollbar.DragResult railDrag = railScrollbar.drag(event.y(), railScrollbarGeometry());
			if (railDrag.handled()) {
				setRailScroll(railDrag.scrollOffset());
				return true;
			}
			CodexScrollbar.DragResult detailDrag = detailScrollbar.drag(event.y(), detailScrollbarGeometry());
			if (detailDrag.handled()) {
				setDetailScroll(detailDrag.scrollOffset());
				return true;
			}
		}
		return super.mouseDragged(event, horizontalOffset, verticalOffset);
	}

	@Override
	public boolean mouseReleased(MouseButtonEvent event) {
		if (event.button() == 0) {
			// The non-short-circuit |= makes sure both scrollbars are released even when the first
			// one had captured the drag.
			boolean capturedDrag = railScrollbar.release();
			capturedDrag |= detailScrollbar.release();
			if (capturedDrag) return true;
		}
		return super.mouseReleased(event);
	}

	/**
	 * CATEGORY opens that category's topics and selects its first entry with history. ENTRY
	 * selects it. BACK returns to the category list and keeps the cursor on the current selection.
	 */
	private void activate(RailRow row) {
		switch (row.kind()) {
			case CATEGORY -> {
				selectedCategory = row.category();
				railMode = RailMode.TOPICS;
				railScroll = 0;
				List<CultivationGuideIndex.Entry> entries = CultivationGuideIndex.entries(selectedCategory);
				if (!entries.isEmpty()) select(entries.getFirst(), true);
				syncRailCursorToSelection();
			}
			case ENTRY -> select(row.entry(), true);
			case BACK -> {
				railMode = RailMode.CATEGORIES;
				railScroll = 0;
				syncRailCursorToSelection();
				if (railKeyboardFocus) ensureRailCursorVisible();
			}
			case EMPTY -> {
				// Informational only.
			}
		}
	}

	@Override
	public boolean keyPressed(KeyEvent event) {
		if (event.key() == GLFW.GLFW_KEY_F && event.hasControlDownWithQuirk()) {
			railKeyboardFocus = false;
			setFocused(searchBox);
			searchBox.setFocused(true);
			return true;
		}
		if (event.key() == GLFW.GLFW_KEY_UP || event.key() == GLFW.GLFW_KEY_DOWN) {
			moveRailCursor(event.key() == GLFW.GLFW_KEY_UP ? -1 : 1);
			return true;
		}
		if ((event.key() == GLFW.GLFW_KEY_ENTER || event.key() == GLFW.GLFW_KEY_KP_ENTER)
			&& railKeyboardFocus && getFocused() == null) {
			List<RailRow> rows = railRows();
			if (railCursor >= 0 && railCursor < rows.size()) activate(rows.get(railCursor));
			return true;
		}
		if ((event.key() == GLFW.GLFW_KEY_ENTER || event.key() == GLFW.GLFW_KEY_KP_ENTER)
			&& searchBox != null && searchBox.isFocused() && !normalizedQuery().isEmpty() && !searchMatches.isEmpty()) {
			CultivationGuideIndex.Entry first = CultivationGuideIndex.entry(searchMatches.getFirst().document().id());
			if (first != null) select(first, true);
			return true;
		}
		if (event.key() == GLFW.GLFW_KEY_ESCAPE) {
			if (searchBox != null && !searchBox.getValue().isEmpty()) {
				// Clearing the value runs the responder, which resets the search state and the
				// rail position.
				searchBox.setValue("");
				return true;
			}
			if (railMode == RailMode.TOPICS) {
				railMode = RailMode.CATEGORIES;
				railScroll = 0;
				syncRailCursorToSelection();
				if (railKeyboardFocus) ensureRailCursorVisible();
				return true;
			}
			closeGuide();
			return true;
		}
		// Tab hands focus to the widgets, so the rail highlight is dropped before the superclass
		// moves focus.
		if (event.key() == GLFW.GLFW_KEY_TAB) railKeyboardFocus = false;
		return super.keyPressed(event);
	}

	/**
	 * Starts from the cursor when the rail has keyboard focus, otherwise from the selected row.
	 * When neither exists it starts just outside the list, so the first step lands on an end.
	 * EMPTY rows are skipped, and movement stops at the ends without wrapping. A list holding only
	 * an EMPTY row changes nothing.
	 */
	private void moveRailCursor(int direction) {
		List<RailRow> rows = railRows();
		if (rows.isEmpty()) return;
		int next = railKeyboardFocus ? railCursor : selectedRowIndex(rows);
		if (next < 0) next = direction > 0 ? -1 : rows.size();
		do {
			next += direction;
		} while (next >= 0 && next < rows.size() && rows.get(next).kind() == RowKind.EMPTY);
		if (next < 0 || next >= rows.size()) return;

		railCursor = next;
		railKeyboardFocus = true;
		// Focus moves off the search box so that a following Enter reaches the rail branch of
		// keyPressed.
		if (searchBox != null) searchBox.setFocused(false);
		setFocused(null);
		ensureRailCursorVisible();
		if (minecraft != null) {
			RailRow row = rows.get(railCursor);
			// Narrates the row label and its 1-based position, for example "label. " followed by
			// position 3 of 8.
			Component narration = Component.empty()
				.append(row.label()).append(". ")
				.append(Component.translatable("narrator.position.screen", railCursor + 1, rows.size()));
			minecraft.getNarrator().saySystemNow(narration.getString());
		}
	}

	/**
	 * Returns the first row holding the selected entry by id. In category mode it can also return
	 * the row whose category is the same object as selectedCategory. Returns -1 if neither is
	 * found.
	 */
	private int selectedRowIndex(List<RailRow> rows) {
		for (int index = 0; index < rows.size(); index++) {
			RailRow row = rows.get(index);
			if (row.entry() != null && selectedEntry != null && row.entry().id().equals(selectedEntry.id())) return index;
			if (railMode == RailMode.CATEGORIES && row.category() == selectedCategory) return index;
		}
		return -1;
	}

	/**
	 * Scrolls just enough to show the cursor row. With a 95 pixel viewport and cursor 6, the row
	 * spans 114 to 133; from scroll 0 that becomes 38. The result is clamped to the valid range.
	 */
	private void ensureRailCursorVisible() {
		int viewportHeight = Math.max(1, layout.rail().bottom() - 4 - railRowsTop());
		int rowTop = railCursor * ROW_HEIGHT;
		int rowBottom = rowTop + ROW_HEIGHT;
		if (rowTop < railScroll) railScroll = rowTop;
		if (rowBottom > railScroll + viewportHeight) railScroll = rowBottom - viewportHeight;
		railScroll = Math.max(0, Math.min(maxRailScroll(), railScroll));
	}

	/**
	 * Saves the outgoing article's scroll and restores the incoming one's, defaulting to 0. During
	 * a search the rail stays on the results; otherwise it switches to topics.
	 */
	private void select(CultivationGuideIndex.Entry entry, boolean appendHistory) {
		if (entry == null) return;
		if (selectedEntry != null) articleScrolls.put(selectedEntry.id(), detailScroll);
		selectedEntry = entry;
		selectedCategory = entry.category();
		detailScroll = articleScrolls.getOrDefault(entry.id(), 0);
		if (normalizedQuery().isEmpty()) railMode = RailMode.TOPICS;
		// With history [a, b, c] at index 0, selecting d trims to [a] and yields [a, d] at index
		// 1. Reselecting the last id adds no duplicate.
		if (appendHistory) {
			while (history.size() > historyIndex + 1) history.removeLast();
			if (history.isEmpty() || !history.getLast().equals(entry.id())) history.add(entry.id());
			historyIndex = Math.max(0, history.size() - 1);
		}
		syncRailCursorToSelection();
		updateHistoryButtons();
	}

	/**
	 * Steps through history without changing it. Steps past either end are ignored.
	 */
	private void history(int direction) {
		int next = historyIndex + direction;
		if (next < 0 || next >= history.size()) return;
		historyIndex = next;
		select(CultivationGuideIndex.entry(history.get(historyIndex)), false);
	}

	/**
	 * Clearing the query runs the responder, so the rail leaves search mode before the category
	 * list is shown.
	 */
	private void showIndex() {
		if (searchBox != null) searchBox.setValue("");
		railMode = RailMode.CATEGORIES;
		railScroll = 0;
		syncRailCursorToSelection();
	}

	/**
	 * Does nothing before init. If the selection is not among the current rows, the cursor keeps
	 * its old index.
	 */
	private void syncRailCursorToSelection() {
		if (layout == null) return;
		int selected = selectedRowIndex(railRows());
		if (selected >= 0) railCursor = selected;
		if (railKeyboardFocus) ensureRailCursorVisible();
	}

	private void updateHistoryButtons() {
		if (historyBack != null) historyBack.active = historyIndex > 0;
		if (historyForward != null) historyForward.active = historyIndex + 1 < history.size();
	}

	private void clampScrolls() {
		railScroll = Math.max(0, Math.min(railScroll, maxRailScroll()));
		detailScroll = Math.max(0, Math.min(detailScroll, maxDetailScroll()));
	}

	/**
	 * The track sits 5 pixels inside the rail's right edge. Content height is the row count times
	 * ROW_HEIGHT, and this rebuilds the row list on each call.
	 */
	private CodexScrollbar.Geometry railScrollbarGeometry() {
		CultivationGuideLayout.Rect rail = layout.rail();
		int rowsTop = railRowsTop();
		int viewportHeight = Math.max(1, rail.bottom() - 4 - rowsTop);
		return CodexScrollbar.geometry(rail.right() - 5, rowsTop, viewportHeight,
			viewportHeight, railRows().size() * ROW_HEIGHT, railScroll);
	}

	/**
	 * Rebuilds the article layout to measure its height. The viewport top and bottom match the
	 * ones drawReader uses.
	 */
	private CodexScrollbar.Geometry detailScrollbarGeometry() {
		CultivationGuideLayout.Rect reader = layout.reader();
		int top = reader.y() + 8;
		int viewportHeight = Math.max(1, reader.bottom() - 7 - top);
		return CodexScrollbar.geometry(reader.right() - 7, top, viewportHeight,
			viewportHeight, contentHeight(detailLines()), detailScroll);
	}

	private void setRailScroll(int requestedScroll) {
		railScroll = Math.max(0, Math.min(requestedScroll, maxRailScroll()));
	}

	/**
	 * Clamps the offset and records it for the current article, so returning to that article
	 * restores it.
	 */
	private void setDetailScroll(int requestedScroll) {
		detailScroll = Math.max(0, Math.min(requestedScroll, maxDetailScroll()));
		if (selectedEntry != null) articleScrolls.put(selectedEntry.id(), detailScroll);
	}

	/**
	 * A heading band of up to 18 pixels; short rails use a quarter of their height instead, with a
	 * minimum of 1. A rail 40 pixels high gives 10.
	 */
	private int railRowsTop() {
		return layout.rail().y() + Math.min(18, Math.max(1, layout.rail().height() / 4));
	}

	private int maxRailScroll() {
		int viewportHeight = Math.max(1, layout.rail().bottom() - 4 - railRowsTop());
		return Math.max(0, railRows().size() * ROW_HEIGHT - viewportHeight);
	}

	private int maxDetailScroll() {
		// Reader height minus 15 equals the drawReader viewport, (bottom - 7) - (y + 8), so the
		// clamps agree.
		int viewportHeight = Math.max(1, layout.reader().height() - 15);
		return Math.max(0, contentHeight(detailLines()) - viewportHeight);
	}

	private static int contentHeight(List<DetailLine> lines) {
		int height = 0;
		for (DetailLine line : lines) height += line.advance();
		return height;
	}

	/**
	 * Whether this normalized form is empty decides if the rail shows search results.
	 */
	private String normalizedQuery() {
		return CultivationGuideSearch.normalize(searchQuery);
	}

	/**
	 * Returns the text unchanged if it fits. Otherwise it cuts the text to the width left after
	 * "...", trims trailing spaces and appends the ellipsis. Returns empty when the width is not
	 * positive or the ellipsis alone does not fit.
	 */
	private String fit(String value, int width) {
		String source = value == null ? "" : value;
		if (width <= 0) return "";
		if (font.width(source) <= width) return source;
		String suffix = "...";
		int suffixWidth = font.width(suffix);
		if (suffixWidth > width) return "";
		return font.plainSubstrByWidth(source, width - suffixWidth).stripTrailing() + suffix;
	}

	/**
	 * Fixed display order of mod key bindings, followed by one row per technique slot numbered
	 * from 1.
	 */
	private static List<Control> buildControls() {
		ArrayList<Control> controls = new ArrayList<>();
		controls.add(new Control(Keybinds.OPEN_MENU, "key.martialarts.open_menu"));
		controls.add(new Control(Keybinds.AURA, "key.martialarts.aura"));
		controls.add(new Control(Keybinds.QI_INSPECTION, "key.martialarts.qi_inspection"));
		controls.add(new Control(Keybinds.LOCK_ON, "key.martialarts.lock_on"));
		controls.add(new Control(Keybinds.OPEN_BACKPACK, "key.martialarts.open_backpack"));
		controls.add(new Control(Keybinds.AIR_STEP, "key.martialarts.air_step"));
		controls.add(new Control(Keybinds.SWITCH_STYLE, "key.martialarts.switch_style"));
		controls.add(new Control(Keybinds.MEDITATE, "key.martialarts.meditate"));
		controls.add(new Control(Keybinds.OPEN_MAP, "key.martialarts.open_map"));
		controls.add(new Control(Keybinds.MERIDIAN_HARVEST, "key.martialarts.meridian_harvest"));
		for (int index = 0; index < Keybinds.TECHNIQUE_SLOTS.length; index++) {
			controls.add(new Control(Keybinds.TECHNIQUE_SLOTS[index], "key.martialarts.technique_" + (index + 1)));
		}
		return List.copyOf(controls);
	}

	/**
	 * Returns to the parent screen, which may be null, and does nothing without a client instance.
	 */
	private void closeGuide() {
		if (minecraft == null) return;
		minecraft.gui.setScreen(parent);
	}

	@Override
	public void onClose() {
		closeGuide();
	}

	@Override
	public boolean isPauseScreen() {
		return false;
	}
}
