/*
 * Runs the game's menu screens from static state. Each menu id maps through menuKinds to a layout
 * kind, and that kind decides the geometry, the derived rows, the paint routine and the image
 * groups to load. The call order matters: init allocates the per-menu memory, requestResources and
 * realiseResourceState load the sprites, and open lays a menu out and restores its selection.
 * After that, update and paint run once per frame. update reads keys, moves the selection and the
 * viewport, and advances the animations. paint redraws the current kind and then the hint bar. All
 * fields are shared between screens, so opening a menu overwrites the previous menu's layout. A
 * stack of up to ten menu/selection pairs lets back() reopen earlier screens.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Menu {
	/**
	 * Index into menuKinds and the per-menu arrays lastSelected, lastScroll and lastVisible. It is
	 * also compared directly for menu-specific special cases throughout the layout, paint and key
	 * code.
	 */
	public static int menuId;
	private static int menuKind;
	/**
	 * Layout kind for each menu id. Its length sizes the per-menu memory arrays in init. The value
	 * picks the branch in setupLayout, buildItems, paint and requestResources. Kinds 9 and 10 get
	 * list geometry but have no paint branch, so only the hint bar is drawn for them.
	 */
	private static final int menuKinds[] = { 0, 1, 2, 3, 0, 0, 4, 5, 4, 0, 0, 0, 0, 0, 3, 0, 10, 9, 0, 0, 0, 0, 0, 8, 7, 0, 7,
			6, 0, 0, 0, 9, 7, 0, 0, 10, 0, 0, 6, 0, 6, 0, 6, 6, 6, 10, 6, 6, 0, 11, 12, 0, 6, 6, 6, 6, 6 };
	/**
	 * Caller-supplied parameters whose meaning depends on the kind. For lists, text, details and
	 * coins, args[0] is the title text id. Result screens read record values and message text ids
	 * from the later slots.
	 */
	private static int args[];
	/**
	 * Non-null entry arrays copied from open, in their original order. Column use depends on the
	 * kind. For example, in list kind 0, [0] is the label text id and [1] is the hint text id.
	 */
	public static int items[][];
	/**
	 * Per-item availability flags, indexed by selected. canSelect treats a null array as every
	 * item being enabled.
	 */
	private static boolean enabled[];
	public static int selected;
	private static int itemCount;
	/**
	 * Number of rows that fit on one page. It is fixed in open as lastVisibleItem - scrollOffset +
	 * 1, and navigation shifts both ends together so it stays constant.
	 */
	private static int visibleCount;
	/**
	 * Index of the first fully visible item. lastVisibleItem is the last one, and visibleCount
	 * rows separate them.
	 */
	private static int scrollOffset;
	private static int lastVisibleItem;
	/**
	 * Range actually painted. updateScroll widens it beyond scrollOffset..lastVisibleItem so that
	 * rows sliding in during the scroll animation are drawn too.
	 */
	private static int firstVisible;
	private static int lastItem;
	/**
	 * Screen position of the firstVisible row. It is a y coordinate for vertical kinds and an x
	 * coordinate for the horizontal kinds 1 and 10.
	 */
	private static int listTop;
	/**
	 * Remaining scroll-animation offset in pixels. update shrinks it to about three quarters each
	 * frame until it reaches zero.
	 */
	private static int scrollPixels;
	/**
	 * Extent of the list along its scroll axis. For kinds 1 and 10 listStartY and listEndY hold x
	 * positions, because their cards run across the screen.
	 */
	private static int listStartY;
	private static int listEndY;
	private static int clipTop;
	private static int clipBottom;
	/**
	 * Pitch between consecutive items. In the one-card-per-page kinds 1, 2 and 3 it spans the
	 * whole card area, so each step moves a full card.
	 */
	private static int rowHeight;
	private static boolean scrollEnabled;
	/**
	 * When false, navigation stops at the first and last item instead of jumping to the other end.
	 */
	private static boolean wrapAround;
	/**
	 * When set, or when keyMode is off, navigation polls held keys each frame instead of consuming
	 * single presses.
	 */
	private static boolean touchMode;
	/**
	 * True for every kind except 6 and 7. With keyMode the navigation keys move the selection;
	 * without it they only scroll the viewport, which suits read-only text.
	 */
	private static boolean keyMode;
	/**
	 * Key codes passed to MainGame for moving back and forward. The defaults are 1 and 2; kind 2
	 * swaps them and kinds 1 and 10 use 4 and 8.
	 */
	private static int prevKey;
	private static int nextKey;
	private static boolean listMode;
	/**
	 * Scrollbar geometry set in open. After open, trackHeight is the thumb's travel distance,
	 * meaning the track length minus thumbHeight.
	 */
	private static int panelHeight;
	private static int thumbHeight;
	private static int trackHeight;
	public static int screenHeight;
	private static int topY;
	private static int headerHeight;
	private static int contentTop;
	private static int contentHeight;
	private static int bottomY;
	/**
	 * PAGE_SELECT and PAGE_BACK bits recomputed by updateFlags whenever the selection or screen
	 * changes.
	 */
	public static int actionFlags;
	/**
	 * Frame counter, reset by open. It times the stripe animation and picks sprite frames in
	 * drawAnimated.
	 */
	private static int frameTicks;
	private static final int padX;
	private static final int padY;
	private static final int tinyPadX;
	private static final int tinyPadY;
	/**
	 * allowAction decides whether a selection is pushed onto the undo stack and remembered.
	 * allowNavigate enables the back key and the PAGE_BACK flag.
	 */
	public static boolean allowAction;
	public static boolean allowNavigate;
	/**
	 * Depth of the back stack held in undoMenus and undoSelections. Both arrays have ten slots, so
	 * more than ten nested actions without a back step would overrun them.
	 */
	public static int undoCount;
	private static int[] undoMenus;
	private static int[] undoSelections;
	/**
	 * Remembered selection, scroll offset and last visible row per menu id, where -1 in
	 * lastSelected means nothing is remembered. Other code also reads lastSelected[1], [2], [3]
	 * and [14] as the choices made in those menus.
	 */
	public static int[] lastSelected;
	public static int[] lastScroll;
	public static int[] lastVisible;
	/**
	 * Table searched by MainGame.lookupCharCode in normalizeText. A hit replaces the character
	 * with the returned code instead of upper-casing it.
	 */
	public static char accentChars[] = { 269, 268, 382, 381, 367, 366, 345, 344, 233, 201, 224, 192, 243, 211, 231, 199, 227, 195,
			225, 193, 250, 218, 237, 205, 241, 209, 226, 194, 234, 202, 238, 206, 244, 212, 251, 219, 246, 214, 232, 200,
			242, 210, 252, 220, 228, 196, 245, 213, 249, 217 };
	/**
	 * Slide-in of the info boxes on menus 5 and 10. While sweepActive is 1, update doubles sweepX
	 * each frame, and the paint code stops the sweep once sweepX reaches the box width.
	 */
	private static int sweepActive;
	private static int sweepX;
	/**
	 * Equalizer stripes drawn across the selected row of list kind 0. Their count and colour steps
	 * are fixed in buildItems, and updateAnim re-randomises their heights.
	 */
	private static int stripeWidth;
	private static int stripeHeights[];
	private static int stripeHalf;
	private static int stripeStepR;
	private static int stripeStepG;
	private static int stripeStepB;
	private static int stripeColor;
	private static int stripeTimer;
	/**
	 * Pixel phase of the scrolling championship arrows under the selected garage card. It advances
	 * by one every second paint and wraps after one arrow width plus one pixel.
	 */
	public static int arrowScroll;
	public static int arrowScrollDelay = 2;
	/**
	 * Page ticker for the menu 10 info table. State 0 rebuilds and paginates the rows, state 1
	 * pauses on a page, and state 2 slides to the next page.
	 */
	private static int tickerState = 1;
	private static int tickerPause;
	/**
	 * Inclusive row range of the page currently shown, with rowsPerPage rows per page.
	 */
	private static int firstRow;
	private static int lastRow;
	private static int tickerOffset;
	private static int tableWidth;
	private static int tableHeight;
	/**
	 * The ticker only leaves its pause and starts sliding while tickerHold is zero.
	 */
	private static int tickerHold;
	private static int rowsPerPage;
	private static String tableRows[][];
	/**
	 * Result layout. resultLabelX centres the widest result text, and resultValueX is the right
	 * edge used for values.
	 */
	private static int resultLabelX;
	private static int resultValueX;
	private static String resultLabels[];
	/**
	 * Reveal animation for results. Kind 4 steps animStep from 0 to 10, and kind 5 steps it from
	 * 11 to 25. animOffset is the slide distance or the wait count within a step.
	 */
	private static int animOffset;
	private static int animStep;
	private static String textLines[];
	/**
	 * Two-column rows for kind 7. Column 0 holds wrapped label lines, column 1 holds wrapped value
	 * lines, and an empty row separates entries.
	 */
	private static String detailRows[][];
	private static int keyColWidth;
	private static int valColWidth;
	/**
	 * Hint shown in the bottom bar. hintOffset is its scroll position when it is wider than the
	 * bar.
	 */
	private static String hintText;
	private static int hintWidth;
	private static int hintOffset;
	/**
	 * Countdown that makes car prices blink after an unavailable car is chosen on menu 3.
	 */
	private static int flashTicks = 0;
	/**
	 * Sprites filled by realiseResourceState for each resource group. A field is null while its
	 * group is not loaded, and the optional ones may stay null if their image fails to load.
	 */
	private static PixelImage flagSprites[];
	public static PixelImage topPanel;
	private static PixelImage lockSprite;
	private static PixelImage scrollbarArrows[];
	public static PixelImage arrowSprites[];
	public static PixelImage sideArrowSprites[];
	private static PixelImage mainBackground;
	private static PixelImage carIcons[];
	private static PixelImage carLogos[];
	private static PixelImage carSelectionBg;
	private static PixelImage statOn;
	private static PixelImage statOff;
	private static PixelImage corners[];
	private static PixelImage locationIcons[];
	private static PixelImage championshipArrows[];
	private static PixelImage rhombusSprite;
	private static PixelImage challengeIcons[];
	public static PixelImage coinSprites[][];
	private static PixelImage gradientCorners[];
	private static PixelImage notAllowedSprite;
	// Resource state bits: 1 = requested, 2 = release requested, 4 = loaded
	private static int resLoad;
	/**
	 * One state word per resource group, using the same bits as resLoad. After each pass
	 * realiseResourceState keeps only bit 4, so a request must be made again to take effect.
	 */
	private static int resMain;
	private static int resIcons;
	private static int resChallenge;
	private static int resCars;
	private static int resFlags;
	private static int resCoins;
	private static int resNotAllowed;
	private static int resCorners;
	private static int resGradient;
	/**
	 * Loading-screen tip lines and the size of the box around them, set by prepareMessage.
	 * marqueeX is the left edge of the moving bar drawn by paintLoading.
	 */
	public static String messageLines[];
	private static final int messageWidth;
	private static final int messageMaxHeight;
	private static int messageBoxHeight;
	private static int messageBoxInnerHeight;
	private static int marqueeX;
	private static final int marqueeWidth;
	private static final int marqueeGap;
	private static final int marqueeLoop;

	static {
		// Runs once at class initialisation, so these sizes use whatever Screen.screenWidth and
		// screenHeight hold at that moment. The Math.max floors keep paddings at least 2 or 1
		// pixels; for example, a 176-pixel width gives percentWidth(2) = 3.
		padX = Math.max(2, percentWidth(2));
		padY = Math.max(2, percentHeight(2));
		tinyPadX = Math.max(1, percentWidth(1));
		tinyPadY = Math.max(1, percentHeight(1));
		messageWidth = percentWidth(76);
		messageMaxHeight = percentHeight(33);
		marqueeWidth = percentWidth(80);
		marqueeGap = percentWidth(20);
		// Distance the marquee travels before it restarts: the bar plus a gap on each side. For a
		// 240-pixel width, 192 + 2 * 48 = 288.
		marqueeLoop = marqueeWidth + (marqueeGap << 1);
	}

	/**
	 * Must run before any open or update call. It captures the screen height, empties the back
	 * stack and sizes the per-menu memory to menuKinds.length. Every remembered selection starts
	 * at -1, so each menu opens at its default item the first time.
	 */
	public static void init() {
		screenHeight = Screen.screenHeight;
		topY = 0;
		undoMenus = new int[10];
		undoSelections = new int[10];
		undoCount = 0;
		lastSelected = new int[menuKinds.length];
		lastScroll = new int[menuKinds.length];
		lastVisible = new int[menuKinds.length];
		for (int i = 0; i < lastSelected.length; i++)
			lastSelected[i] = -1;
		return;
	}

	/**
	 * Opens menu menuType. It stores the parameters, lays out the kind, compacts the entry sets
	 * into items, restores or chooses the selection and sizes the scrollbar. The sprites used by
	 * the chosen kind, such as scrollbarArrows, must already be loaded.
	 */
	public static void open(int menuType, int[] param, int[][] entrySets, boolean[] entryFlags) {
		menuId = menuType;
		// menuType must be a valid index into menuKinds, because both the kind lookup and the
		// per-menu arrays use it.
		menuKind = menuKinds[menuId];
		args = param;
		enabled = entryFlags;
		// args and enabled are assigned first because setupLayout calls buildResults for kinds 4
		// and 5, and buildResults reads args.
		setupLayout();
		itemCount = 0;
		// A menu without entry sets, such as a result or notice screen, skips list setup and only
		// refreshes the hint and the action flags.
		if (entrySets == null) {
			updateHint();
			updateFlags();
			frameTicks = 0;
			return;
		}
		// Two passes drop null entry sets while keeping their order. For example, {A, null, B}
		// becomes items {A, B} with itemCount 2.
		for (int i = entrySets.length - 1; i >= 0; i--)
			if (entrySets[i] != null)
				itemCount++;
		items = new int[itemCount][];
		for (int i = itemCount, j = entrySets.length - 1; j >= 0; j--)
			if (entrySets[j] != null)
				items[--i] = entrySets[j];
		// For kinds 6 and 7, buildItems replaces itemCount with the number of wrapped text rows,
		// so scrolling counts lines rather than entries.
		buildItems();
		// A remembered position is used only by listMode menus. If the list has shrunk since then,
		// selected falls back to 0.
		if (lastSelected[menuId] != -1 && listMode) {
			selected = lastSelected[menuId];
			if (selected >= itemCount)
				selected = 0;
			scrollOffset = lastScroll[menuId];
			lastVisibleItem = lastVisible[menuId];
		} else {
			// Default selection is item 0. Menu 5 starts at item 2, and the listed ids start at
			// item 1; menus 40 and 41 start there only while MainGame.unlockLevel is 2.
			selected = 0;
			if (menuId == 5)
				selected = 2;
			else if (menuId != 34 && menuId != 33 && menuId != 4 && menuId != 51 && menuId != 19 && menuId != 20
					&& menuId != 48 && ((menuId != 40 && menuId != 41) || MainGame.unlockLevel != 2) && menuId != 29
					&& menuId != 15)
				;
			else
				selected = 1;
			scrollOffset = 0;
			lastVisibleItem = 0;
			// Finds the last row whose bottom still fits above listEndY. With listStartY 23,
			// rowHeight 20 and listEndY 143, rows start at 23, 43, up to 123, and the last of
			// these ends exactly at 143, so lastVisibleItem is 5.
			for (int y = listStartY, i = 0; i < itemCount; i++) {
				if (y + rowHeight <= listEndY)
					lastVisibleItem = i;
				y += rowHeight;
			}
		}
		scrollPixels = 0;
		// The difference also covers restored positions, so visibleCount always matches the stored
		// page.
		visibleCount = (lastVisibleItem - scrollOffset) + 1;
		listTop = listStartY;
		updateScroll();
		// Menu 10's info table is built after listEndY is final, because its height is the space
		// left below the list.
		if (menuId == 10)
			layoutBoard();
		// Scrollbar: the panel is the content height minus the top and bottom pads. The track is
		// the panel minus the two arrow sprites and 8 pixels of gaps.
		panelHeight = contentHeight - (tinyPadY << 1);
		trackHeight = panelHeight - (scrollbarArrows[0].height << 1) - 4 - 2 - 2;
		// The thumb is proportional to the share of rows visible and at least padY high. For
		// example, a 100-pixel track with 5 of 20 rows visible gives a 25-pixel thumb and 75
		// pixels of travel. itemCount must be non-zero here because it is the divisor.
		thumbHeight = visibleCount * trackHeight / itemCount;
		thumbHeight = Math.max(padY, thumbHeight);
		trackHeight -= thumbHeight;
		updateHint();
		updateFlags();
		frameTicks = 0;
		return;
	}

	/**
	 * Resets the per-kind flags and computes the list band, clip range and row pitch for the
	 * current kind. It finishes by picking the navigation key codes.
	 */
	private static void setupLayout() {
		headerHeight = 13;
		contentTop = topY + headerHeight;
		bottomY = 0 + screenHeight;
		contentHeight = screenHeight - headerHeight - 0;
		allowAction = true;
		allowNavigate = true;
		listMode = false;
		scrollEnabled = true;
		wrapAround = true;
		// Text and detail pages (kinds 6 and 7) only scroll; every other kind moves a selection.
		keyMode = menuKind != 6 && menuKind != 7;
		// Result and notice kinds and a few specific menu ids neither record undo entries nor
		// accept the back key. Menu 34 still records undo but blocks back.
		allowAction = menuKind != 4 && menuKind != 5 && menuKind != 11 && menuKind != 12 && menuId != 42 && menuId != 46 && menuId != 56 && menuId != 9;
		allowNavigate = menuKind != 4 && menuKind != 5 && menuKind != 11 && menuKind != 12 && menuId != 42 && menuId != 46 && menuId != 34 && menuId != 56 && menuId != 9;
		switch (menuKind) {
		case 0:
			if (menuId == 5)
				listStartY = contentTop + 2;
			else if (menuId == 10)
				listStartY = contentTop + 2;
			else
				listStartY = contentTop + 10;
			// The list ends 4% of the screen height above the content bottom.
			listEndY = contentTop + contentHeight - percentHeight(4);
			// Trims the band to a whole number of rows. With start 25, end 150 and font height 12,
			// the 125-pixel span leaves 5 pixels over, so the end becomes 145.
			listEndY -= (listEndY - listStartY) % MainGame.fontMaxHeights[0];
			clipTop = listStartY;
			clipBottom = listEndY;
			rowHeight = MainGame.fontMaxHeights[0];
			// Menus 5 and 10 slide their info box in from the right, starting at 5 pixels and
			// doubling each frame in update.
			if (menuId == 5 || menuId == 10) {
				sweepActive = 1;
				sweepX = 5;
			}
			if (menuId == 5)
				listMode = true;
			// Reserves five lines of font 1 under menu 10's list for the info table.
			if (menuId == 10)
				listEndY -= MainGame.fontMaxHeights[1] * 5;
			if (menuId == 12 || menuId == 13 || menuId == 14)
				listMode = true;
			break;

		case 1:
			// Horizontal cards: the band runs from 21% to 87% of the screen width, and one card
			// spans all of it. The clip range is also in x, up to the screen width.
			listStartY = percentWidth(21);
			listEndY = percentWidth(87);
			rowHeight = (listEndY - listStartY);
			clipTop = 0;
			clipBottom = Screen.screenWidth;
			listMode = true;
			wrapAround = false;
			break;

		case 2:
			// The card height is built from font, coin and corner sprite sizes, so coinSprites and
			// gradientCorners must be loaded. The card is centred vertically in the content area.
			int headerBlock = MainGame.fontMaxHeights[1] + (tinyPadY << 1)
					+ coinSprites[0][0].height + padY;
			int coinBlock = headerBlock + MainGame.fontMaxHeights[1];
			int boardHeight = coinBlock + (gradientCorners[0].height << 1) - 2
					+ percentHeight(8);
			// The card's vertical extent, split evenly above and below the centre of the content
			// area.
			listEndY = contentTop + (contentHeight + boardHeight >> 1);
			listStartY = contentTop + (contentHeight - boardHeight >> 1);
			rowHeight = listEndY - listStartY;
			clipBottom = bottomY - 1;
			clipTop = contentTop;
			listMode = true;
			wrapAround = false;
			break;

		case 3:
			listStartY = contentTop + tinyPadY;
			listEndY = bottomY - 1 - tinyPadY;
			clipTop = listStartY;
			clipBottom = listEndY;
			rowHeight = listEndY - listStartY;
			listMode = true;
			wrapAround = false;
			break;

		case 4:
			// Result screens have no list. Their labels are prepared here and animStep is set to
			// the first reveal step of the kind.
			animStep = 0;
			if (menuId == 8)
				buildResults(3);
			else
				buildResults(1);
			break;

		case 5:
			animStep = 11;
			buildResults(2);
			break;

		case 6:
		case 7:
			// Text rows sit between the up and down scrollbar arrows, one font-1 line per row.
			listStartY = (contentTop + tinyPadY) + scrollbarArrows[0].height + 2;
			listEndY = (contentTop + contentHeight) - (tinyPadY + scrollbarArrows[0].height + 2);
			rowHeight = MainGame.fontMaxHeights[1];
			clipTop = contentTop;
			clipBottom = (contentTop + contentHeight) - 1;
			break;

		case 9:
			listStartY = (contentTop + tinyPadY) + scrollbarArrows[0].height + 2;
			listEndY = (bottomY - 1) - tinyPadY - scrollbarArrows[0].height - 2;
			clipTop = contentTop;
			clipBottom = bottomY - 1;
			rowHeight = MainGame.fontMaxHeights[2] + tinyPadY * 4 + 2;
			break;

		case 10:
			// Horizontal strip between the side arrow sprites. Its animated scrolling is turned
			// off.
			listStartY = padX + sideArrowSprites[0].width;
			listEndY = Screen.screenWidth - listStartY + 1;
			rowHeight = MainGame.spaceWidths[1] + (padX << 1) + 2;
			scrollEnabled = false;
			break;

		case 11:
			animStep = 25;
			break;

		default:
			break;
		}
		// Kind 2 is drawn bottom-up, so its keys are swapped. Kinds 1 and 10 run sideways and use
		// the other pair of codes.
		nextKey = 2;
		prevKey = 1;
		if (menuKind == 2) {
			nextKey = 1;
			prevKey = 2;
		} else if (menuKind == 1 || menuKind == 10) {
			nextKey = 8;
			prevKey = 4;
		}
		return;
	}

	/**
	 * Upper-cases text for display. Characters found in accentChars get the looked-up replacement
	 * code instead. text must not be null.
	 */
	public static String normalizeText(String text) {
		StringBuffer sb = new StringBuffer(text);
		int length = sb.length();
		for (int i = 0; i < length; i++) {
			char c = sb.charAt(i);
			int replacement;
			// lookupCharCode returns -1 when the character is not in the table.
			if ((replacement = MainGame.lookupCharCode(accentChars, c)) != -1) {
				sb.setCharAt(i, (char) replacement);
			} else {
				char uc;
				// A character whose upper-case form is 191 keeps its original value.
				if ((uc = Character.toUpperCase(c)) != 191) {
					sb.setCharAt(i, uc);
				}
			}
		}
		return sb.toString();
	}

	/**
	 * Prepares the per-kind data that open cannot take straight from the entry sets: stripe
	 * parameters for lists, wrapped lines for text pages and two-column rows for detail pages.
	 */
	private static void buildItems() {
		switch (menuKind) {
		case 0:
			// Stripes are at least 2 pixels wide and spaced 1.5 widths apart across 60% of the
			// screen. For a width of 240 that gives a width of 2, a gap of 3, 48 stripes and a
			// half of 24.
			stripeWidth = Math.max(percentWidth(1), 2);
			stripeHeights = new int[percentWidth(60) / (stripeWidth + (stripeWidth >> 1))];
			stripeHalf = stripeHeights.length >> 1;
			// Per-stripe colour increments for the fading half. They divide by stripeHalf, so at
			// least two stripes must fit.
			stripeStepR = 45 / stripeHalf;
			stripeStepG = 37 / stripeHalf;
			stripeStepB = 24 / stripeHalf;
			break;

		case 6: {
			// Wrap width is the screen minus the scrollbar and eight paddings.
			int w = (Screen.screenWidth - scrollbarArrows[1].width) - (padX << 3);
			String text = MainGame.texts[items[0][0]];
			if (menuId == 40 && items[0][0] == 268)
				text = MainGame.formatText(268, new String[] { normalizeText(MainGame.contentUrl), MainGame.orderCodes[selected] });
			else if (menuId == 47 && MainGame.upsellUrl != null)
				text = MainGame.formatText(286, new String[] { normalizeText(MainGame.upsellUrl) });
			else if ((menuId == 55 || menuId == 56) && MainGame.lastUrl != null)
				text = MainGame.formatTextOne(280, normalizeText(MainGame.lastUrl));
			else if (menuId == 38) {
				// Uses "?" when the application property is missing.
				String version = MainGame.getAppProperty2("MIDlet-Version");
				if (version == null)
					version = "?";
				text = normalizeText(MainGame.formatTextOne(236, version));
			} else if (menuId == 54) {
				// Joins four consecutive texts with blank lines between them.
				StringBuffer sb = new StringBuffer();
				for (int i = 0; i < 4; i++) {
					sb.append(MainGame.getText(237 + i));
					if (i < 3)
						sb.append("\n\n");
				}
				text = sb.toString();
			}
			// Each wrapped line becomes one scrollable row.
			textLines = MainGame.wrapText(text, w, 1);
			itemCount = textLines.length;
			break;
		}

		case 7: {
			// The first pass measures the widest label and value, skipping pairs where either is
			// null, to split the width between the columns.
			Vector labelRows = new Vector();
			Vector valueRows = new Vector();
			itemCount = 0;
			keyColWidth = 0;
			valColWidth = 0;
			for (int i = 0; i < items.length; i++) {
				String label = MainGame.texts[items[i][0]];
				String value;
				if (menuId == 24 || menuId == 32)
					value = GameData.entryNames[i];
				else if (menuId == 26)
					value = MainGame.helpTexts[i];
				else
					value = MainGame.texts[items[i][1]];
				if (label == null || value == null)
					continue;
				keyColWidth = Math.max(keyColWidth, MainGame.measureText(1, label));
				valColWidth = Math.max(valColWidth, MainGame.measureText(1, value));
			}
			int dataWidth = (Screen.screenWidth - scrollbarArrows[1].width - padX * 6);
			// Splits the data width in proportion to the widest texts. With dataWidth 150, key 80
			// and value 120, the key column gets 150 * 80 / 200 = 60 and the value column 90.
			keyColWidth = dataWidth * keyColWidth / (keyColWidth + valColWidth);
			valColWidth = dataWidth - keyColWidth;
			for (int i = 0; i < items.length; i++) {
				String label = MainGame.texts[items[i][0]];
				String value;
				if (menuId == 24 || menuId == 32)
					value = GameData.entryNames[i];
				else if (menuId == 26)
					value = MainGame.helpTexts[i];
				else
					value = MainGame.texts[items[i][1]];
				// The second pass wraps both texts. An entry takes as many rows as its longer
				// side.
				String[] keyLines = MainGame.wrapText(label, keyColWidth, 1);
				String[] valLines = MainGame.wrapText(value, valColWidth, 1);
				labelRows.addElement(keyLines);
				valueRows.addElement(valLines);
				itemCount += Math.max(keyLines.length, valLines.length);
			}
			// One extra row per entry leaves a blank separator after each, as the copy loop below
			// steps j past it.
			itemCount += items.length;
			detailRows = new String[itemCount][2];
			for (int i = 0, j = 0; i < labelRows.size(); i++) {
				String[] keyLines = (String[]) labelRows.elementAt(i);
				for (int k = 0; k < keyLines.length; k++)
					detailRows[j + k][0] = keyLines[k];
				String[] valLines = (String[]) valueRows.elementAt(i);
				for (int k = 0; k < valLines.length; k++)
					detailRows[j + k][1] = valLines[k];
				j += Math.max(keyLines.length, valLines.length) + 1;
			}
			// Drops the trailing separator from the scroll range. For entries of 2 and 1 lines the
			// array has 5 rows and itemCount becomes 4.
			itemCount--;
			break;
		}

		default:
			break;
		}
		return;
	}

	/**
	 * Clears the screen, draws the current kind, and always finishes with the hint bar at the
	 * bottom.
	 */
	public static void paint(Graphics g) {
		MainGame.resetClip(g);
		g.setColor(0);
		Screen.fillRect(g, 0, 0, Screen.screenWidth, Screen.screenHeight);
		switch (menuKind) {
		case 0:
			paintList(g);
			break;
		case 1:
			paintGarage(g);
			break;
		case 2:
			paintChallenges(g);
			break;
		case 3:
			paintCars(g);
			break;
		case 4:
			paintResult(g);
			break;
		case 5:
			paintFinalResult(g);
			break;
		case 6:
			paintText(g);
			break;
		case 7:
			paintDetails(g);
			break;
		case 8:
			paintCoins(g);
			break;
		case 11:
			paintNotice(g);
			break;
		case 12:
			paintUnlockNotice(g);
			break;
		default:
			break;
		}
		// The hint bar also runs for kinds with no paint branch, so they still show their bottom
		// line.
		drawHint(g, 0, bottomY, hintText);
	}

	/**
	 * Draws the text list clipped to the list band. The selected row gets a filled bar with
	 * equalizer stripes. Arrows show when rows lie above or below the page, and menus 5 and 10 add
	 * their info boxes.
	 */
	private static void paintList(Graphics g) {
		if (menuId != 5 && mainBackground != null)
			mainBackground.drawAnchored(g, Screen.screenWidth, topY + headerHeight, 24);
		drawHeader(g, args[0], -1, false);
		int w = Screen.screenWidth;
		int textX = percentWidth(5);
		int y = listTop;
		// Clipping to the band hides rows that are only partly scrolled in, which updateScroll
		// includes in firstVisible..lastItem.
		MainGame.pushClip(g, 0, listStartY, Screen.screenWidth, listEndY - listStartY);
		for (int i = firstVisible; i <= lastItem; i++) {
			String label = MainGame.texts[items[i][0]];
			// The stripes skip the label's width plus one stripe on each side, so the text stays
			// readable.
			if (selected == i) {
				g.setColor(16225053);
				Screen.fillRect(g, 0, y, w, rowHeight);
				int labelWidth = MainGame.measureText(0, label);
				drawWaves(g, 0, y, textX - stripeWidth, textX + stripeWidth + labelWidth);
				// Menu 5 draws its track box from inside the row loop, so a full-screen clip is
				// pushed to let it extend outside the list band.
				if (menuId == 5) {
					MainGame.pushClip(g, 0, 0, Screen.screenWidth, Screen.screenHeight);
					paintTrackInfo(g);
					MainGame.popClip(g);
				}
			}
			MainGame.drawText(0, g, label, textX, y, 20);
			y += rowHeight;
		}
		MainGame.popClip(g);
		// The up arrow shows once the page has scrolled. The down arrow shows while rows remain
		// after lastVisibleItem.
		if (scrollOffset > 0)
			arrowSprites[0].draw(g, textX, listStartY - tinyPadY - arrowSprites[0].height);
		if (lastVisibleItem < items.length - 1)
			arrowSprites[1].draw(g, textX, listEndY + tinyPadY);
		if (menuId == 10)
			paintInfoTable(g, listEndY + padY + 7);
	}

	/**
	 * Draws a window near the bottom of the screen with the record and prize for the selected
	 * entry, plus an animated coin. It reads the choices remembered for menus 1 and 2 and columns
	 * 1 and 2 of the selected item.
	 */
	private static void paintTrackInfo(Graphics g) {
		int titleHeight = Screen.titleBarHeight > 0 ? Screen.titleBarHeight : MainGame.fontHeights[1];
		int boxHeight = titleHeight + MainGame.fontMaxHeights[1] * 2;
		int nameId = args[1];
		// The record lookup uses the remembered selections of menus 1 and 2 together with this
		// item's column 1.
		String record = GameData.getRecordText(lastSelected[1], lastSelected[2], items[selected][1]);
		String prize = new StringBuffer().append(items[selected][2]).append(MainGame.texts[192]).toString();
		String[] lines = { MainGame.texts[nameId], MainGame.texts[211], record, MainGame.texts[212], prize };
		int maxWidth = 0;
		for (int i = 0; i < lines.length; i++)
			maxWidth = Math.max(maxWidth, MainGame.measureText(1, lines[i]));
		Math.max(maxWidth, coinSprites[0][0].width);
		int boxWidth = Screen.screenWidth;
		// The sweep ends when it reaches the full screen width.
		if (sweepX >= boxWidth) {
			sweepX = boxWidth;
			sweepActive = 0;
		}
		// Places the window one font-1 line above the bottom bar, shifted by Screen.boxOffsetY.
		int boxY = bottomY - boxHeight - MainGame.fontHeights[1] + Screen.boxOffsetY;
		drawWindow(g, 0, boxY, boxWidth, boxHeight);
		int textOffset;
		if (Screen.compact)
			textOffset = titleHeight;
		else
			textOffset = tinyPadY + padY + titleHeight;
		int y = boxY + textOffset;
		int textX = 1 + padX * 2;
		MainGame.drawText(1, g, MainGame.texts[211], textX, y, 20);
		MainGame.drawText(1, g, record, Screen.screenWidth - textX, y, 24);
		y += MainGame.fontMaxHeights[1] + (Screen.compact ? tinyPadY : padY);
		// Coin rows are used in reverse item order, so the last item shows coinSprites[0]. The
		// coin is drawn above the window.
		drawAnimated(g, coinSprites[items.length - 1 - selected], Screen.screenWidth - coinSprites[0][0].width - padX,
				boxY - coinSprites[0][0].height - (MainGame.fontHeights[1] << 1), 20);
		MainGame.drawText(1, g, MainGame.texts[212], textX, y, 20);
		MainGame.drawText(1, g, prize, Screen.screenWidth - textX, y, 24);
	}

	/**
	 * Draws menu 10's table window. While the sweep runs, its left edge is screenWidth - padX -
	 * sweepX; afterwards the window is centred.
	 */
	private static void paintInfoTable(Graphics g, int y) {
		int boxWidth;
		// Rounds the width up to an even number so that centring with >> 1 stays symmetric.
		if ((boxWidth = tableWidth + (padX << 1) + 2) % 2 == 1)
			boxWidth++;
		int boxHeight = tableHeight + (padY << 1) + 1;
		if (sweepX >= boxWidth) {
			sweepX = boxWidth;
			sweepActive = 0;
		}
		// The table rows start below the title bar, inset by one border pixel and the padding.
		int x = sweepX < boxWidth ? Screen.screenWidth - padX - sweepX : Screen.screenWidth - boxWidth >> 1;
		drawWindow(g, x, y, boxWidth, boxHeight);
		paintTicker(g, x + (1 + padX), y + (padY + (Screen.titleBarHeight > 0 ? Screen.titleBarHeight : MainGame.fontHeights[1])));
	}

	/**
	 * Draws a filled window with a solid title bar of titleHeight pixels above a body of h pixels.
	 * Four dots in a checker pattern sit at the right of the title, and the body has side and
	 * bottom borders.
	 */
	private static void drawWindow(Graphics g, int x, int y, int w, int h) {
		int titleHeight = Screen.titleBarHeight > 0 ? Screen.titleBarHeight : MainGame.fontHeights[1];
		g.setColor(0);
		Screen.fillRect(g, x, y, w, h + titleHeight);
		g.setColor(16225053);
		Screen.fillRect(g, x, y, w, titleHeight);
		g.setColor(0);
		// Dot size is half the title height left after the top and bottom pads, so two rows of
		// dots fit. For example, a title of 14 with pads of 2 gives 5-pixel dots.
		int dot = titleHeight - (tinyPadY << 1) >> 1;
		int dotY = y + tinyPadY;
		Screen.fillRect(g, x + w - tinyPadX - (dot << 2), dotY, dot, dot);
		Screen.fillRect(g, x + w - tinyPadX - dot * 3, dotY + dot, dot, dot);
		Screen.fillRect(g, x + w - tinyPadX - (dot << 1), dotY, dot, dot);
		Screen.fillRect(g, x + w - tinyPadX - dot, dotY + dot, dot, dot);
		// The body borders start below the title bar, so the title keeps its solid fill edge to
		// edge.
		int bodyY = y + titleHeight;
		g.setColor(11316396);
		g.fillRect(x, bodyY, 1, h);
		g.fillRect(x + w - 1, bodyY, 1, h);
		g.setColor(16777215);
		g.fillRect(x, bodyY + h - 1, w, 1);
	}

	/**
	 * Called once per frame for list kind 0.
	 */
	private static void updateAnim() {
		if (stripeTimer == 0 && frameTicks % 10 == 0)
			stripeTimer = stripeHeights.length - 1;
		// Every second frame each stripe gets a new height of rowHeight / 8 plus
		// MainGame.randomPositive(rowHeight / 4). drawWaves doubles this around the row's centre
		// line.
		if (frameTicks % 2 == 0)
			for (int i = 0; i < stripeHeights.length; i++)
				stripeHeights[i] = (rowHeight >> 3) + MainGame.randomPositive(rowHeight >> 2);
		return;
	}

	/**
	 * Draws the stripes from startX, vertically centred on the row at midY. The last stripeHalf
	 * stripes step their colour by stripeStepR, stripeStepG and stripeStepB each, and stripes
	 * whose x falls between exclLeft and exclRight are skipped.
	 */
	private static void drawWaves(Graphics g, int startX, int midY, int exclLeft, int exclRight) {
		g.setColor(0xca6e05);
		int x = startX;
		// The stripe centre line is the middle of the row.
		int y = midY + (rowHeight >> 1);
		int gap = stripeWidth + (stripeWidth >> 1);
		int r = 0xca;
		int gCol = 0x6e;
		int b = 5;
		for (int i = 0; i < stripeHeights.length; i++) {
			// With 48 stripes and a half of 24, indexes 24 to 47 change colour, each adding its
			// steps to the running channels.
			if (i > stripeHeights.length - 1 - stripeHalf) {
				r += stripeStepR;
				gCol += stripeStepG;
				b += stripeStepB;
				stripeColor = (r << 16) | (gCol << 8) | b;
				g.setColor(stripeColor);
			}
			// The excluded span keeps the selected label clear of stripes.
			if (x < exclLeft || x > exclRight)
				Screen.fillRect(g, x, y - stripeHeights[i], stripeWidth, stripeHeights[i] << 1);
			x += gap;
		}
	}

	/**
	 * Covers a rectangle with repeated notAllowedSprite tiles to mark an item as unavailable. The
	 * intersect clip crops the last partial tiles and is popped afterwards.
	 */
	private static void drawTiled(Graphics g, int x, int y, int w, int h) {
		MainGame.intersectClip(g, x, y, w, h);
		for (int x2 = x; x2 < x + w; x2 += notAllowedSprite.width)
			for (int y2 = y; y2 < y + h; y2 += notAllowedSprite.height)
				notAllowedSprite.draw(g, x2, y2);
		MainGame.popClip(g);
		return;
	}

	/**
	 * Draws the horizontal row of garage cards from listTop, one rowHeight apart. A card shows a
	 * coin if it has a best rank, or level controls if it is enabled, or a tiled overlay with text
	 * if it is disabled. The selected card also gets the moving arrow strip, and every card is
	 * labelled with its location.
	 */
	private static void paintGarage(Graphics g) {
		drawHeader(g, 114, -1, false);
		int cellWidth = rowHeight;
		// In this kind listTop is an x coordinate, because the cards scroll sideways.
		int x = listTop;
		int cardY = percentHeight(16) - 5;
		int cardWidth = cellWidth - percentWidth(10);
		int cardHeight = percentHeight(67) + 14;
		short corner = gradientCorners[0].width;
		int innerWidth = cardWidth - (corner << 1) + 2;
		int innerY = cardY + corner;
		int buttonWidth = percentWidth(35);
		// Tall screens get extra padding around the buttons and an outline around each button.
		int buttonHeight = MainGame.fontMaxHeights[1] + (Screen.tallScreen ? tinyPadY << 1 : 0);
		int upY = innerY + (Screen.tallScreen ? padY : 0);
		int valueY = upY + buttonHeight + (Screen.tallScreen ? padY : 0);
		int downY = valueY + MainGame.fontMaxHeights[2] + (Screen.tallScreen ? padY : 0);
		int innerHeight = downY + buttonHeight - innerY + (Screen.tallScreen ? padY : 0);
		for (int i = firstVisible; i <= lastItem; i++) {
			int level;
			int upTextId;
			int downTextId;
			// Column 1 is the level shown on the card, and level 1 selects a different pair of
			// button texts.
			if ((level = items[i][1]) == 1) {
				upTextId = 115;
				downTextId = 116;
			} else {
				upTextId = 117;
				downTextId = 118;
			}
			int style = i == selected ? 0 : 1;
			if (enabled[i])
				drawHighlight(g, x, cardY, cardWidth, cardHeight, style);
			int innerX = x + corner - 1;
			// bestRank is the smallest mark in GameData.slotState for this card. 5 means no rank,
			// and only values 0 to 4 pick a coin row.
			int[] marks = GameData.slotState[i];
			int bestRank = 5;
			for (int j = 0; j < marks.length; j++)
				if (marks[j] < bestRank)
					bestRank = marks[j];
			if (bestRank < 5 && bestRank >= 0) {
				g.setColor(0);
				drawFrame(g, innerX, innerY, innerWidth, innerHeight);
				coinSprites[bestRank][0].drawAnchored(g, innerX + (innerWidth - coinSprites[bestRank][0].width >> 1),
						innerY + (innerHeight - coinSprites[bestRank][0].height >> 1), 20);
			} else if (enabled[i]) {
				g.setColor(0);
				drawFrame(g, innerX, innerY, innerWidth, innerHeight);
				// The rhombus is clipped to the gap between the two buttons so it does not cover
				// them.
				if (Screen.tallScreen) {
					int clipY = upY + buttonHeight;
					MainGame.pushClip(g, 0, clipY, Screen.screenWidth, downY - clipY);
					rhombusSprite.drawAnchored(g, innerX + (innerWidth - rhombusSprite.width >> 1),
							innerY + (innerHeight - rhombusSprite.height >> 1), 20);
					MainGame.popClip(g);
				}
				int buttonX = innerX + (innerWidth - buttonWidth >> 1);
				drawLabelButton(g, upTextId, buttonX, upY, buttonWidth, buttonHeight, Screen.tallScreen ? tinyPadY : 0);
				MainGame.drawText(2, g, new StringBuffer().append("").append(level).toString(), innerX + (innerWidth >> 1), valueY, 17);
				drawLabelButton(g, downTextId, buttonX, downY, buttonWidth, buttonHeight, Screen.tallScreen ? tinyPadY : 0);
			}
			// The overlay is drawn before the arrows and label so that those stay on top.
			if (!enabled[i])
				drawTiled(g, x, cardY, cardWidth, cardHeight);
			// The arrow strip sits under the inner box of the selected card. Its direction depends
			// on the card's position: outward from the middle when both this card and the next are
			// enabled, one way for the first card, the other way otherwise.
			if (i == selected) {
				int arrowTop = innerY + innerHeight + padY + 1;
				int arrowY = arrowTop + championshipArrows[0].height;
				boolean nextEnabled = false;
				int offset = 0;
				MainGame.pushClip(g, innerX, arrowTop, innerWidth, championshipArrows[0].height);
				// Wraps the phase after one arrow width plus its 1-pixel gap, so the repeating
				// pattern appears to move continuously.
				if (arrowScroll > championshipArrows[0].width + 1)
					arrowScroll = 0;
				if (i + 1 < enabled.length)
					nextEnabled = enabled[i + 1];
				// Each do-while repeats arrows every width + 1 pixels until the clipped strip is
				// covered, starting one arrow before the edge.
				if (i == 0) {
					do {
						championshipArrows[0].drawAnchored(g, innerX + corner - championshipArrows[0].width + offset + arrowScroll, arrowY, 33);
					} while ((offset += championshipArrows[0].width + 1) < innerWidth + championshipArrows[0].width + 1);
				} else if (i != enabled.length - 1 && nextEnabled && enabled[i]) {
					// Arrows point both ways from the middle of the card
					MainGame.pushClip(g, innerX, arrowTop, innerWidth >> 1, championshipArrows[0].height);
					int leftOffset = -championshipArrows[0].width;
					do {
						championshipArrows[1].drawAnchored(g, innerX + (innerWidth >> 1) - leftOffset - arrowScroll, arrowY, 40);
					} while ((leftOffset += championshipArrows[0].width + 1) < (innerWidth >> 1) + championshipArrows[0].width + 1);
					MainGame.discardClip();
					MainGame.pushClip(g, innerX + (innerWidth >> 1), arrowTop, innerWidth >> 1, championshipArrows[0].height);
					int rightOffset = -championshipArrows[0].width;
					do {
						championshipArrows[0].drawAnchored(g, innerX + (innerWidth >> 1) + rightOffset + arrowScroll, arrowY, 36);
					} while ((rightOffset += championshipArrows[0].width + 1) < (innerWidth >> 1) + championshipArrows[0].width + 1);
					MainGame.discardClip();
				} else {
					do {
						championshipArrows[1].drawAnchored(g, innerX + corner + innerWidth - offset - arrowScroll, arrowY, 33);
					} while ((offset += championshipArrows[0].width + 1) < innerWidth + championshipArrows[0].width + 1);
				}
				// The phase advances by one pixel every second paint.
				arrowScrollDelay--;
				if (arrowScrollDelay <= 0) {
					arrowScroll++;
					arrowScrollDelay = 2;
				}
				MainGame.popClip(g);
			}
			if (!enabled[i]) {
				g.setColor(0);
				drawFrame(g, innerX, innerY, innerWidth, innerHeight);
				MainGame.drawText(1, g, MainGame.texts[284], x + (cardWidth >> 1),
						innerY + (innerHeight - MainGame.fontMaxHeights[1]) / 2, 17);
			}
			// Uses the location icon when that optional frame set loaded. Otherwise the wrapped
			// location name is drawn upward from the card bottom, last line first.
			if (locationIcons != null) {
				PixelImage icon = locationIcons[items[i][2]];
				icon.drawAnchored(g, x + (cardWidth >> 1), cardY + cardHeight - padY, 33);
			} else {
				String[] lines = MainGame.wrapText(MainGame.texts[GameData.nameIndex[items[i][2]]], cardWidth - 4, 1);
				int lineY = cardY + cardHeight - padY - MainGame.fontMaxHeights[1];
				for (int j = lines.length - 1; j >= 0; j--) {
					MainGame.drawText(1, g, lines[j], x + (cardWidth >> 1), lineY, 33);
					lineY -= MainGame.fontMaxHeights[1];
				}
			}
			x += cellWidth;
		}
	}

	/**
	 * Fills the rectangle plus one row above and one below that are a pixel shorter at each end,
	 * which gives it cut corners.
	 */
	private static void drawFrame(Graphics g, int x, int y, int w, int h) {
		Screen.fillRect(g, x, y, w, h);
		Screen.fillRect(g, x + 1, y - 1, w - 2, 1);
		Screen.fillRect(g, x + 1, y + h, w - 2, 1);
	}

	/**
	 * Draws a centred button label. On tall screens it first outlines a hexagon whose side points
	 * extend tip pixels beyond x and x + w.
	 */
	private static void drawLabelButton(Graphics g, int textId, int x, int y, int w, int h, int textOffsetY) {
		if (Screen.tallScreen) {
			// The tip is a third of the height plus one; for h 15 it is 6.
			int tip = h / 3 + 1;
			int upperY = y + tip;
			int bottom = y + h - 1;
			int lowerY = bottom - tip;
			g.setColor(16777215);
			g.drawLine(x - tip, upperY, x, y);
			g.drawLine(x - tip, upperY, x - tip, lowerY);
			g.drawLine(x - tip, lowerY, x, bottom);
			g.drawLine(x, y, x + w, y);
			g.drawLine(x, bottom, x + w, bottom);
			int right = x + w;
			g.drawLine(right, y, right + tip, upperY);
			g.drawLine(right + tip, upperY, right + tip, lowerY);
			g.drawLine(right + tip, lowerY, right, bottom);
		}
		String text = MainGame.texts[textId];
		MainGame.drawText(1, g, text, x + (w - MainGame.measureText(1, text) >> 1), y + textOffsetY, 20);
	}

	/**
	 * Draws challenge cards bottom-up: y starts at screenHeight - listTop and each later item sits
	 * one rowHeight higher. Each card shows its title, an optional coin and prize, and its icon on
	 * the right.
	 */
	private static void paintChallenges(Graphics g) {
		drawHeader(g, 119, -1, false);
		drawScrollbar(g, padX, contentTop + tinyPadY);
		int cardX = percentWidth(12);
		// Drawing upward is why kind 2 swaps its navigation keys and drawScrollbar inverts its
		// thumb.
		int y = Screen.screenHeight - listTop;
		short corner = gradientCorners[0].width;
		int iconSpace = challengeIcons[0].width + (padX << 1);
		int cardWidth = percentWidth(76) + 13;
		int cardHeight = rowHeight - percentHeight(8);
		int innerWidth = percentWidth(76) - iconSpace - corner + 1 + 13;
		int innerHeight = cardHeight - (corner << 1) + 2;
		int cardOffsetY = percentHeight(4);
		int iconOffsetY = cardHeight - challengeIcons[0].height >> 1;
		MainGame.pushClip(g, 0, headerHeight, Screen.screenWidth, contentHeight);
		for (int i = firstVisible; i <= lastItem; i++) {
			int style = i == selected ? 0 : 1;
			int cardY = y - rowHeight + cardOffsetY;
			if (enabled[i])
				drawHighlight(g, cardX, cardY, cardWidth, cardHeight, style);
			if (!enabled[i])
				drawTiled(g, cardX, cardY, cardWidth, cardHeight);
			g.setColor(0);
			int innerX = cardX + corner - 1;
			int innerY = cardY + corner - 1;
			Screen.fillRect(g, innerX + 1, innerY, innerWidth - 2, innerHeight);
			Screen.fillRect(g, innerX, innerY + 1, innerWidth, innerHeight - 2);
			int centerX = innerX + (innerWidth >> 1);
			int coinType;
			// Column 2 picks the coin row, where -1 means no coin. In that case text 120 is shown
			// at the bottom of the card instead of the prize.
			if ((coinType = items[i][2]) > -1) {
				int coinX = centerX - (coinSprites[0][0].height >> 1);
				int coinY = innerY + tinyPadY + MainGame.fontMaxHeights[1] + tinyPadY + MainGame.fontMaxHeights[1];
				drawAnimated(g, coinSprites[coinType], coinX, coinY, 20);
				String prize = new StringBuffer().append("").append(GameData.slotValues[lastSelected[1]][i]).toString();
				int prizeX = innerX + innerWidth - padX - MainGame.measureText(1, prize);
				int prizeY = innerY + innerHeight - MainGame.fontMaxHeights[1];
				MainGame.drawText(3, g, "$", prizeX - tinyPadX - MainGame.measureText(3, "$"),
						innerY + innerHeight - MainGame.fontMaxHeights[3] - tinyPadY, 20);
				MainGame.drawText(1, g, prize, prizeX, prizeY, 20);
			} else {
				MainGame.drawText(1, g, MainGame.texts[120], centerX, innerY + innerHeight - padY, 33);
			}
			String title = MainGame.texts[items[i][1]];
			int lineY = innerY + tinyPadY;
			String[] lines = MainGame.wrapText(title, innerWidth - percentWidth(2) - tinyPadY * 2, 1);
			for (int j = 0; j < lines.length; j++) {
				MainGame.drawText(1, g, lines[j], centerX, lineY, 17);
				lineY += MainGame.fontMaxHeights[1];
			}
			// Column 4 picks the challenge icon.
			challengeIcons[items[i][4]].draw(g, innerX + innerWidth + padX, cardY + iconOffsetY);
			y -= rowHeight;
		}
		MainGame.popClip(g);
	}

	/**
	 * Draws the player's balance, then one car per page: its background, icon and logo, a price
	 * tag with a lock when the car has one, and four stat bars.
	 */
	private static void paintCars(Graphics g) {
		drawHeader(g, 121, -1, false);
		String balance = new StringBuffer().append(String.valueOf(GameData.careerStats[0])).append(" ").append(MainGame.texts[192]).toString();
		int balanceWidth = MainGame.measureText(1, balance);
		int balanceY = contentTop - padY - MainGame.fontHeights[1] - tinyPadY + (Screen.nativeFont ? 0 : 3);
		// Menu 14 hides the balance and prices.
		if (menuId != 14) {
			g.setColor(16777215);
			g.fillRect(Screen.screenWidth - padX - 2 - balanceWidth - (balanceWidth >> 1) - 1, balanceY - 1,
					balanceWidth + (balanceWidth >> 1) + 3, MainGame.fontMaxHeights[1]);
			g.setColor(0);
			int slant = balanceWidth / 3;
			g.fillRect(Screen.screenWidth - padX - 2 - balanceWidth - slant, balanceY, balanceWidth + slant + 1, MainGame.fontMaxHeights[1] - 2);
			MainGame.drawText(1, g, balance, Screen.screenWidth - padX - 2 - balanceWidth, balanceY - 1, 20);
		}
		int barX = padX;
		drawScrollbar(g, barX, listStartY);
		int x = barX + (scrollbarArrows[1].width + padX);
		MainGame.pushClip(g, 0, contentTop, Screen.screenWidth, contentHeight);
		int y = listTop + scrollbarArrows[0].height + 2;
		for (int i = firstVisible; i <= lastItem; i++) {
			carSelectionBg.draw(g, x, y);
			PixelImage icon = carIcons[items[i][11]];
			icon.draw(g, x + (carSelectionBg.width >> 1) - (icon.width >> 1), y + (carSelectionBg.height >> 1) - (icon.height >> 1));
			if (carLogos != null)
				carLogos[items[i][11]].draw(g, x + 1, y + 1);
			// Column 12 above -1 marks a car that shows a price tag and the lock sprite.
			if (menuId != 14 && items[i][12] > -1) {
				String price = new StringBuffer().append(" ").append(GameData.carPrices[i]).append(" ").append(MainGame.texts[192]).toString();
				int priceWidth = MainGame.measureText(1, price) + 2;
				int priceHeight = MainGame.fontHeights[1];
				g.setColor(16777215);
				g.fillRect(x + carSelectionBg.width - priceWidth - 2, y + carSelectionBg.height - priceHeight - 2, priceWidth + 2, priceHeight + 2);
				// On menu 3 an unavailable car's price frame is drawn in a different colour.
				if (menuId == 3 && !enabled[i])
					g.setColor(16711680);
				else
					g.setColor(0);
				// Blink the price while flashTicks counts down
				if (flashTicks <= 0 || (flashTicks & 1) == 0) {
					g.fillRect(x + carSelectionBg.width - priceWidth - 1, y + carSelectionBg.height - priceHeight - 1, priceWidth, priceHeight);
					MainGame.drawText(1, g, price, x + carSelectionBg.width - 2, y + carSelectionBg.height - (Screen.nativeFont ? 2 : 0), 40);
				}
				// The countdown runs once for each priced car painted, so on menu 3 a press gives
				// 8 ticks of blinking.
				if (flashTicks > 0)
					flashTicks--;
				lockSprite.draw(g, Screen.screenWidth - (padX << 1) - lockSprite.width, y);
			}
			int statY = y + (carSelectionBg.height + 0);
			drawStatBar(g, x + tinyPadX, statY, 122, items[i][1]);
			int statStep = MainGame.fontHeights[1] + statOn.height + tinyPadY;
			statY += statStep + Screen.lineSpacing;
			drawStatBar(g, x + tinyPadX, statY, 123, items[i][3]);
			statY += MainGame.fontHeights[1] + statOn.height + tinyPadY + Screen.lineSpacing;
			drawStatBar(g, x + tinyPadX, statY, 127, items[i][2]);
			statY += statStep + Screen.lineSpacing;
			drawStatBar(g, x + tinyPadX, statY, 124, items[i][4]);
			// Leaves room for the scrollbar arrow band plus 7 pixels before the next car.
			y = statY + (scrollbarArrows[0].height + 2 << 1);
			y += 7;
		}
		MainGame.popClip(g);
	}

	/**
	 * Draws the label, then ten segments below it: segments before value use statOn and the rest
	 * use statOff. A value of 10 or more fills the bar, and 0 or less leaves it empty.
	 */
	private static void drawStatBar(Graphics g, int x, int y, int labelId, int value) {
		MainGame.drawText(1, g, MainGame.texts[labelId], x, y, 20);
		int barY = y + MainGame.fontHeights[1] + tinyPadY + Screen.lineSpacing;
		for (int i = 0; i < 10; i++) {
			if (i < value)
				statOn.draw(g, x + i * statOn.width, barY);
			else
				statOff.draw(g, x + i * statOn.width, barY);
		}
	}

	/**
	 * Builds menu 10's table, works out how many font-1 lines fit on a page, and runs the ticker's
	 * setup state at once.
	 */
	private static void layoutBoard() {
		if (menuKind != 3 && menuId == 10)
			buildRecordTable();
		// tableHeight must hold at least one line, because updateTicker takes remainders by
		// rowsPerPage when it wraps.
		rowsPerPage = tableHeight / MainGame.fontMaxHeights[1];
		tickerState = 0;
		updateTicker();
	}

	/**
	 * Builds the rows for menu 10's info table: the cup, track and car names, a page break, then
	 * the best lap with its car and a status text. The table height is the space between the list
	 * and the bottom bar.
	 */
	private static void buildRecordTable() {
		int carIndex = lastSelected[14];
		byte cupIndex = GameData.selectedRow;
		byte raceIndex = GameData.selectedCol;
		byte trackIndex = GameData.tileMap[cupIndex][raceIndex];
		// Negative selections are clamped to index 0 before being used as array indexes.
		int car = Math.max(0, carIndex);
		int cup = Math.max(0, cupIndex);
		int track = Math.max(0, trackIndex);
		int time;
		String record;
		// A stored time of -1 means no lap recorded, so a placeholder is shown.
		if ((time = GameData.bestLapTimes[track]) == -1) {
			record = "-:--.--";
		} else {
			String timeText = RaceLevel.formatTime(time, true, false);
			record = new StringBuffer().append(timeText).append(" (").append(MainGame.texts[GameData.carNameIds[GameData.bestLapCars[track]]]).append(")").toString();
		}
		// The null row is a page break that updateTicker pads to the next page.
		tableRows = new String[][] { { MainGame.texts[148], MainGame.texts[GameData.nameIndex[cup]] },
				{ MainGame.texts[149], MainGame.texts[GameData.trackNameIds[track]] },
				{ MainGame.texts[150], MainGame.texts[GameData.carNameIds[car]] }, null, { MainGame.texts[151], record },
				{ MainGame.texts[152], GameData.recordIndex == track ? MainGame.texts[249] : MainGame.texts[250] } };
		tableWidth = Screen.screenWidth - percentWidth(10);
		int titleHeight = Screen.titleBarHeight > 0 ? Screen.titleBarHeight : MainGame.fontHeights[1];
		int bottom = bottomY - 1 - (padY << 1);
		// The height left after the window title and padding, rounded down to whole lines. For
		// example, 70 pixels with 12-pixel lines becomes 60.
		tableHeight = bottom - listEndY;
		tableHeight -= titleHeight + 1 + (padY << 1);
		tableHeight -= tableHeight % MainGame.fontMaxHeights[1];
	}

	/**
	 * Page ticker state machine. State 0 fits the rows to the table width and paginates them.
	 * State 1 waits 30 frames per page. State 2 slides the next page in by a seventh of the screen
	 * width per frame, then moves firstRow on and wraps to 0 after the last page.
	 */
	private static void updateTicker() {
		if (tickerState == 0) {
			int labelWidth = 0;
			int valueWidth = 0;
			for (int i = 0; i < tableRows.length; i++) {
				if (tableRows[i] != null) {
					labelWidth = Math.max(labelWidth, MainGame.measureText(1, tableRows[i][0]));
					valueWidth = Math.max(valueWidth, MainGame.measureText(1, tableRows[i][1]));
				}
			}
			int labelSpace = labelWidth + tinyPadX;
			int valueSpace = valueWidth + tinyPadX;
			int overflow;
			// If both columns do not fit, each column gives up half the overflow. For example,
			// label 80 and value 120 in a table 180 wide overflow by 20, leaving widths 70 and
			// 110.
			if ((overflow = labelSpace + valueSpace - tableWidth) > 0) {
				// Wrap both columns and keep each entry on a single page
				int half = overflow >> 1;
				int[] widths = { labelSpace - half, valueSpace - half };
				String[][] rows = new String[tableRows.length << 1][2];
				int row = 0;
				for (int i = 0; i < tableRows.length; i++) {
					if (tableRows[i] == null) {
						// A break row moves row up to the next multiple of rowsPerPage, unless it
						// already starts a page.
						if (row % rowsPerPage != 0)
							row += rowsPerPage - row % rowsPerPage;
					} else {
						for (int col = 0; col < 2; col++) {
							String[] lines = MainGame.wrapText(tableRows[i][col], widths[col], 1);
							// An entry that would cross a page boundary is moved to the next page
							// when it fits on one. For example, rowsPerPage 4, row 3 and 2 lines:
							// (5 % 4 = 1) < 3, so row becomes 4.
							if ((row + lines.length) % rowsPerPage < row % rowsPerPage && (row + lines.length) % rowsPerPage != 0
									&& lines.length <= rowsPerPage)
								row += rowsPerPage - row % rowsPerPage;
						}
						int end = 0;
						for (int col = 0; col < 2; col++) {
							String[] lines = MainGame.wrapText(tableRows[i][col], widths[col], 1);
							// The row buffer doubles whenever the wrapped lines would run past its
							// end.
							if (row + lines.length > rows.length) {
								String[][] grown = new String[rows.length << 1][2];
								System.arraycopy(rows, 0, grown, 0, rows.length);
								rows = grown;
							}
							for (int k = 0; k < lines.length; k++)
								rows[row + k][col] = lines[k];
							end = Math.max(end, row + lines.length);
						}
						row = end;
					}
				}
				// Keeps only the rows actually used.
				tableRows = new String[row][2];
				System.arraycopy(rows, 0, tableRows, 0, row);
			}
			// Starts on the first page, with a pause before the first slide.
			firstRow = 0;
			lastRow = rowsPerPage - 1;
			tickerPause = 30;
			tickerState = 1;
			return;
		}
		// tickerPause-- == 0 holds on the 31st call after it was set to 30. A key press in update
		// sets it to 0, so the slide starts on the next tick.
		if (tickerState == 1) {
			if (tickerPause-- == 0) {
				tickerPause = 30;
				tickerOffset = 0;
				if (tickerHold == 0) {
					tickerState = 2;
					return;
				}
			}
		} else {
			// The slide moves a seventh of the screen width per frame and ends once the old page
			// plus a 5% gap has left.
			tickerOffset += Screen.screenWidth / 7;
			int limit = tableWidth + percentWidth(5);
			if (tickerOffset > limit) {
				tickerState = 1;
				firstRow = lastRow + 1;
				if (firstRow >= tableRows.length)
					firstRow = 0;
				lastRow = firstRow + rowsPerPage - 1;
			}
		}
	}

	/**
	 * During a slide, the old page is drawn shifted left and clipped to the width it still covers.
	 * The next page follows 5% of the width later, clipped to the part already revealed.
	 */
	private static void paintTicker(Graphics g, int x, int y) {
		if (tickerState == 2) {
			// This clip narrows as tickerOffset grows, hiding the part of the old page that has
			// left the table.
			MainGame.intersectClip(g, x, y, tableWidth - tickerOffset, tableHeight);
			drawTableRows(g, x - tickerOffset, y, tableWidth, tableRows, firstRow, lastRow);
			MainGame.discardClip();
			// The Math.max keeps the clip width from going negative during the first frames, while
			// the gap is still passing.
			MainGame.intersectClip(g, x + tableWidth - tickerOffset + percentWidth(5), y, Math.max(0, tickerOffset - percentWidth(5)), tableHeight);
			int nextFirst;
			if ((nextFirst = lastRow + 1) >= tableRows.length)
				nextFirst = 0;
			int nextLast = Math.min(nextFirst + rowsPerPage, tableRows.length - 1);
			drawTableRows(g, x + tableWidth - tickerOffset + percentWidth(5), y, tableWidth, tableRows, nextFirst, nextLast);
			MainGame.popClip(g);
			return;
		}
		drawTableRows(g, x, y, tableWidth, tableRows, firstRow, lastRow);
	}

	/**
	 * Draws rows from to to, clamped to the last row: labels at x and values aligned to x + w.
	 * Null rows or cells are skipped but still take a line.
	 */
	private static void drawTableRows(Graphics g, int x, int y, int w, String[][] rows, int from, int to) {
		int last = Math.min(to, rows.length - 1);
		for (int i = from; i <= last; i++) {
			if (rows[i] != null) {
				String label = rows[i][0];
				String value = rows[i][1];
				if (label != null)
					MainGame.drawText(1, g, label, x, y, 20);
				if (value != null)
					MainGame.drawText(1, g, value, x + w, y, 24);
			}
			y += MainGame.fontMaxHeights[1];
		}
	}

	/**
	 * Builds the result texts, alternating label and value. Type 1 shows two records, type 2 shows
	 * four amounts with thousands separators and suffix texts, and type 3 shows two times with a
	 * placeholder for zero or less.
	 */
	private static void buildResults(int type) {
		String[] labels = null;
		int[] fonts = null;
		if (type == 1) {
			labels = new String[] { MainGame.texts[211], GameData.getRecordText(GameData.selectedSlot, GameData.selectedRace, args[0]),
					MainGame.texts[182], GameData.getRecordText(GameData.selectedSlot, GameData.selectedRace, args[1]) };
			fonts = new int[] { 0, 1, 0, 1 };
		} else if (type == 2) {
			labels = new String[] { MainGame.texts[190], new StringBuffer().append(formatThousands(args[0])).append(MainGame.texts[192]).toString(),
					MainGame.texts[191], new StringBuffer().append(formatThousands(args[1])).append(MainGame.texts[192]).toString(), MainGame.texts[188],
					new StringBuffer().append(formatThousands(args[2])).append(MainGame.texts[193]).toString(), MainGame.texts[189],
					new StringBuffer().append(formatThousands(args[3])).append(MainGame.texts[193]).toString() };
			fonts = new int[] { 1, 1, 1, 1, 1, 1, 1, 1 };
		} else if (type == 3) {
			int time = args[0];
			int best = args[1];
			// A time of zero or less shows the placeholder rather than a formatted time.
			labels = new String[] { MainGame.texts[211], time > 0 ? RaceLevel.formatTime(time, true, false) : "-:--.--", MainGame.texts[182],
					best > 0 ? RaceLevel.formatTime(best, true, false) : "-:--.--" };
			fonts = new int[] { 0, 3, 0, 3 };
		}
		int maxWidth = 0;
		for (int i = 0; i < labels.length; i++) {
			int w;
			if ((w = MainGame.measureText(fonts[i], labels[i])) > maxWidth)
				maxWidth = w;
		}
		// Centres the widest text horizontally. Values are right-aligned 3 * padX from the right
		// edge.
		resultLabelX = Screen.screenWidth - maxWidth >> 1;
		resultValueX = Screen.screenWidth - padX * 3;
		resultLabels = labels;
	}

	/**
	 * Advances the result reveal by one frame. Slide steps double animOffset until it passes half
	 * the screen width, wait steps count 8 or 10 frames, and single-frame steps advance at once.
	 * Kind 4 stops at step 10 and kind 5 at step 25, which have no case here.
	 */
	private static void updateResultAnim() {
		switch (animStep) {
		// Step 0 or 11 resets the offset and falls straight into the first slide, so the slide
		// begins in the same frame.
		case 0:
		case 11:
			animOffset = 0;
			animStep++;
			// falls through
		case 1:
		case 5:
			// Kind 4 slides: for a width of 240 the offset runs 4, 8, 16, 32, 64, then 128 exceeds
			// 120 and ends the step.
			if (animOffset == 0)
				animOffset = 4;
			else
				animOffset <<= 1;
			if (animOffset > Screen.screenWidth >> 1) {
				animOffset = 0;
				animStep++;
				return;
			}
			break;
		case 2:
		case 4:
		case 6:
		case 13:
		case 19:
			// Eight-frame waits between reveals.
			if (++animOffset == 8) {
				animOffset = 0;
				animStep++;
				return;
			}
			break;
		case 3:
		case 7:
		case 9:
		case 14:
		case 16:
		case 20:
		case 22:
		case 24:
			animStep++;
			return;
		case 8:
		case 15:
		case 17:
		case 21:
		case 23:
			if (++animOffset == 10) {
				animOffset = 0;
				animStep++;
			}
			break;
		// Kind 5 slides grow eightfold: 6, 48, 384, so at usual widths they finish in three
		// frames.
		case 12:
		case 18:
			if (animOffset == 0)
				animOffset = 6;
			else
				animOffset <<= 3;
			if (animOffset > Screen.screenWidth >> 1) {
				animOffset = 0;
				animStep++;
				return;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Reveals the two labelled results step by step: the first label slides in at step 1, its
	 * value appears at 3, the second label slides in at 5, its value at 7 and the wrapped message
	 * at 9. Three equal gaps spread the block over the content area.
	 */
	private static void paintResult(Graphics g) {
		drawHeader(g, 181, -1, true);
		String message = MainGame.texts[args[2]];
		if (args[3] != -1)
			message = new StringBuffer().append(message).append("\n").append(MainGame.texts[args[3]]).toString();
		String[] lines = MainGame.wrapText(message, Screen.screenWidth - (padX << 1), 0);
		// Block height is the message lines plus two font-0 lines for the labels, a font-0 gap,
		// and two font-1 lines for the values.
		int blockHeight = MainGame.fontMaxHeights[0] * (lines.length + 2) + MainGame.fontHeights[0] + (MainGame.fontMaxHeights[1] << 1);
		int gap = (contentHeight - blockHeight) / 3;
		int y = contentTop + gap;
		// Nothing below the header is drawn before the animation starts.
		if (animStep == 0)
			return;
		int x;
		// During the slide, x moves right with animOffset and ends near resultLabelX once
		// animOffset approaches half the screen width. The value below uses the same x.
		if (animStep == 1)
			x = animOffset - MainGame.measureText(0, resultLabels[0]) - ((Screen.screenWidth >> 1) - resultLabelX);
		else
			x = resultLabelX;
		MainGame.drawText(0, g, resultLabels[0], x, y, 20);
		y += MainGame.fontMaxHeights[0];
		if (animStep >= 3)
			MainGame.drawText(1, g, resultLabels[1], x, y, 20);
		y += MainGame.fontMaxHeights[1] + MainGame.fontHeights[0];
		if (animStep >= 5) {
			if (animStep == 5)
				x = animOffset - MainGame.measureText(0, resultLabels[2]) - ((Screen.screenWidth >> 1) - resultLabelX);
			else
				x = resultLabelX;
			MainGame.drawText(0, g, resultLabels[2], x, y, 20);
		}
		y += MainGame.fontMaxHeights[0];
		if (animStep >= 7)
			MainGame.drawText(1, g, resultLabels[3], x, y, 20);
		// The message sits one gap below the second value, with each line centred.
		if (animStep >= 9) {
			int lineY = y + (MainGame.fontMaxHeights[1] + gap);
			for (int i = 0; i < lines.length; i++) {
				int lineX = Screen.screenWidth - MainGame.measureText(0, lines[i]) >> 1;
				MainGame.drawText(0, g, lines[i], lineX, lineY, 20);
				lineY += MainGame.fontMaxHeights[0];
			}
		}
	}

	/**
	 * Reveals four label and value pairs in two groups under the wrapped message. Labels start
	 * resultValueX from the right edge, mirroring the value margin, and slide in from the right at
	 * steps 12 and 18. Values and the second pairs of each group appear at the later steps.
	 */
	private static void paintFinalResult(Graphics g) {
		drawHeader(g, 181, -1, true);
		String[] lines = MainGame.wrapText(MainGame.texts[args[4]], Screen.screenWidth - (padX << 1), 0);
		int textHeight = MainGame.fontMaxHeights[0] * lines.length;
		// Four gaps spread the message and eight font-1 lines over the content area. The labels
		// start below the message and two of the gaps.
		int blockHeight = textHeight + (MainGame.fontMaxHeights[1] << 2) + (MainGame.fontMaxHeights[1] << 2);
		int gap = (contentHeight - blockHeight) / 4;
		int y = contentTop + textHeight + (gap << 1);
		if (animStep == 11)
			return;
		int x;
		// While sliding, the label's left edge is animOffset pixels from the right edge of the
		// screen.
		if (animStep == 12)
			x = Screen.screenWidth - animOffset;
		else
			x = Screen.screenWidth - resultValueX;
		MainGame.drawText(1, g, resultLabels[0], x, y, 20);
		y += MainGame.fontMaxHeights[1];
		if (animStep >= 14)
			MainGame.drawText(1, g, resultLabels[1], resultValueX, y, 24);
		y += MainGame.fontMaxHeights[1];
		if (animStep >= 16) {
			MainGame.drawText(1, g, resultLabels[2], Screen.screenWidth - resultValueX, y, 20);
			y += MainGame.fontMaxHeights[1];
			MainGame.drawText(1, g, resultLabels[3], resultValueX, y, 24);
		}
		y += MainGame.fontMaxHeights[1] + gap;
		if (animStep >= 18) {
			int labelX;
			if (animStep == 18)
				labelX = Screen.screenWidth - animOffset;
			else
				labelX = Screen.screenWidth - resultValueX;
			MainGame.drawText(1, g, resultLabels[4], labelX, y, 20);
		}
		y += MainGame.fontMaxHeights[1];
		if (animStep >= 20)
			MainGame.drawText(1, g, resultLabels[5], resultValueX, y, 24);
		y += MainGame.fontMaxHeights[1];
		if (animStep >= 22) {
			MainGame.drawText(1, g, resultLabels[6], Screen.screenWidth - resultValueX, y, 20);
			MainGame.drawText(1, g, resultLabels[7], resultValueX, y + MainGame.fontMaxHeights[1], 24);
		}
		if (animStep >= 24) {
			int lineY = contentTop + gap;
			for (int i = 0; i < lines.length; i++) {
				int lineX = Screen.screenWidth - MainGame.measureText(0, lines[i]) >> 1;
				MainGame.drawText(0, g, lines[i], lineX, lineY, 20);
				lineY += MainGame.fontMaxHeights[0];
			}
		}
	}

	/**
	 * Centres the wrapped notice text vertically and horizontally under a centred header.
	 */
	private static void paintNotice(Graphics g) {
		drawHeader(g, 181, -1, true);
		String[] lines = MainGame.wrapText(MainGame.texts[26], Screen.screenWidth - (padX << 1), 0);
		int lineHeight = MainGame.fontMaxHeights[0];
		for (int i = 0; i < lines.length; i++)
			MainGame.drawText(0, g, lines[i], Screen.screenWidth - MainGame.measureText(0, lines[i]) >> 1,
					(Screen.screenHeight - lineHeight * lines.length >> 1) + lineHeight * i, 20);
	}

	/**
	 * Shows the unlock message for the car remembered in lastSelected[3], centred on the screen.
	 */
	private static void paintUnlockNotice(Graphics g) {
		String message = MainGame.formatText(27, new String[] { MainGame.texts[GameData.carNameIds[lastSelected[3]]] });
		drawHeader(g, 28, -1, false);
		String[] lines = MainGame.wrapText(message, Screen.screenWidth - (padX << 1), 1);
		int lineHeight = MainGame.fontMaxHeights[1];
		for (int i = 0; i < lines.length; i++)
			MainGame.drawText(1, g, lines[i], Screen.screenWidth - MainGame.measureText(1, lines[i]) >> 1,
					(Screen.screenHeight - lineHeight * lines.length >> 1) + lineHeight * i, 20);
	}

	/**
	 * Appends a suffix text to n: 1, 2 and 3 use texts 206 to 208, and anything else uses 209. For
	 * example, 2 gives n followed by texts[207].
	 */
	public static String ordinal(int n) {
		int suffixId;
		if (n >= 1 && n <= 3)
			suffixId = 206 + n - 1;
		else
			suffixId = 209;
		return new StringBuffer().append(n).append(MainGame.texts[suffixId]).toString();
	}

	/**
	 * Inserts a comma before each group of three digits counted from the right. For 1234567: at
	 * length 7 a comma goes after the first character, giving "1,234567"; at length 4 another goes
	 * after position 5, giving "1,234,567".
	 */
	public static String formatThousands(int value) {
		String s;
		for (int length = (s = String.valueOf(value)).length(); length >= 3; length--)
			if (length % 3 == 1)
				s = new StringBuffer().append(s.substring(0, s.length() - length + 1)).append(",")
						.append(s.substring(s.length() - length + 1)).toString();
		return s;
	}

	/**
	 * Draws the wrapped text page with one line per row. The scrollbar is drawn only when not all
	 * lines fit.
	 */
	private static void paintText(Graphics g) {
		drawHeader(g, args[0], -1, false);
		int barX = padX;
		int barY = contentTop + tinyPadY;
		// The page counts as not scrollable only when the last line is visible and it has not
		// scrolled.
		boolean scrollable = !(lastVisibleItem == itemCount - 1 && scrollOffset == 0);
		int x;
		// Without a scrollbar the text keeps half of the scrollbar's indent.
		if (scrollable) {
			drawScrollbar(g, barX, barY);
			x = barX + (scrollbarArrows[1].width + padX);
		} else
			x = barX + (scrollbarArrows[1].width + padX >> 1);
		int y = listTop;
		MainGame.pushClip(g, 0, contentTop, Screen.screenWidth, contentHeight);
		for (int i = firstVisible; i <= lastItem; i++) {
			MainGame.drawText(1, g, textLines[i], x, y, 20);
			y += MainGame.fontMaxHeights[1];
		}
		MainGame.popClip(g);
	}

	/**
	 * Draws detail rows with labels on the left and values right-aligned. The layout matches
	 * paintText, including hiding the scrollbar when all rows fit.
	 */
	private static void paintDetails(Graphics g) {
		drawHeader(g, args[0], -1, false);
		int barX = padX;
		int barY = contentTop + tinyPadY;
		boolean scrollable = !(lastVisibleItem == itemCount - 1 && scrollOffset == 0);
		int x;
		int rightX;
		if (scrollable) {
			drawScrollbar(g, barX, barY);
			x = barX + (scrollbarArrows[1].width + padX);
			rightX = Screen.screenWidth - (padX << 1);
		} else {
			x = barX + (scrollbarArrows[1].width + padX >> 1);
			rightX = Screen.screenWidth - x;
		}
		int y = listTop;
		int clipCut;
		// With a scrollbar the clip is 3 pixels shorter, so the last row does not touch the bottom
		// arrow.
		if (scrollable)
			clipCut = 3;
		else
			clipCut = 0;
		MainGame.pushClip(g, 0, contentTop, Screen.screenWidth, contentHeight - clipCut);
		for (int i = firstVisible; i <= lastItem; i++) {
			String label;
			if ((label = detailRows[i][0]) != null)
				MainGame.drawText(1, g, label, x, y, 20);
			String value;
			if ((value = detailRows[i][1]) != null)
				MainGame.drawText(1, g, value, rightX, y, 24);
			y += MainGame.fontMaxHeights[1];
		}
		MainGame.popClip(g);
	}

	/**
	 * Draws the five coin types with their medal counts in a centred corner box. It wraps to new
	 * rows when the next cell would not fit.
	 */
	private static void paintCoins(Graphics g) {
		drawHeader(g, args[0], -1, false);
		int boxX = padX;
		int top = contentTop;
		int boxWidth = Screen.screenWidth - boxX - padX;
		int innerWidth = boxWidth - (padX << 1) - 2;
		int cellWidth = coinSprites[0][0].width + MainGame.measureText(2, "0") + (coinSprites[0][0].width >> 1);
		// Each cell holds a coin, half a coin of spacing and a digit. With an inner width of 200
		// and a 40-pixel cell, perRow is 5 and one row is needed. The inner width must hold at
		// least one cell, since perRow is a divisor.
		int perRow = innerWidth / cellWidth;
		int rows = 5 / perRow + (5 % perRow > 0 ? 1 : 0);
		int rowStep = coinSprites[0][0].height + padY;
		int boxHeight = padY + rowStep * rows;
		int boxY = top + (contentHeight - boxHeight >> 1);
		drawCornerBox(g, boxX, boxY, boxWidth, boxHeight);
		int startX = 0 + boxX + 1 + padX;
		short coinWidth = coinSprites[0][0].width;
		short coinHeight = coinSprites[0][0].height;
		int y = boxY + 1 + padY;
		int x = startX;
		for (int i = 0; i < 5; i++) {
			coinSprites[i][0].drawAnchored(g, x, y, 20);
			MainGame.drawText(2, g, new StringBuffer().append("").append(GameData.countMedals(i)).toString(),
					x + coinWidth + (coinWidth >> 1), y + (coinHeight >> 1), 3);
			// x advances two coin widths per coin and returns to the start when the next cell
			// would cross the box edge.
			if ((x += coinWidth << 1) + cellWidth > boxX + boxWidth) {
				x = startX;
				y += rowStep;
			}
		}
	}

	/**
	 * Draws the header band with flag sprites or the top panel, the title and an optional
	 * subtitle, then the separator line. Titles too wide for the screen are wrapped from 7% of the
	 * width.
	 */
	private static void drawHeader(Graphics g, int titleId, int subtitleId, boolean centered) {
		int lineY = topY + headerHeight - 1;
		g.setColor(0);
		g.fillRect(0, 0, Screen.screenWidth, lineY);
		if (centered) {
			// Centred headers use the two flag sprites at the corners. The others right-align the
			// top panel when it is loaded.
			if (flagSprites != null) {
				flagSprites[0].draw(g, 0, topY);
				flagSprites[1].draw(g, Screen.screenWidth - flagSprites[1].width, topY);
			}
		} else if (topPanel != null)
			topPanel.drawAnchored(g, Screen.screenWidth, 0, 24);
		if (titleId != -1) {
			int titleWidth = MainGame.measureText(1, MainGame.texts[titleId]);
			int x;
			int y;
			if (centered) {
				x = Screen.screenWidth - titleWidth >> 1;
				if (subtitleId == -1)
					y = topY + (headerHeight - MainGame.fontMaxHeights[1] >> 1);
				else
					y = topY + (headerHeight >> 1) - MainGame.fontMaxHeights[1];
			} else {
				// A left-aligned title starts at 7% of the width and is centred instead if it
				// would run off the right edge.
				if ((x = percentWidth(7)) + titleWidth >= Screen.screenWidth)
					x = Screen.screenWidth - titleWidth >> 1;
				y = lineY - padY - MainGame.fontHeights[1];
				if (subtitleId != -1)
					y -= MainGame.fontMaxHeights[1];
			}
			// If the title is still too wide, it is wrapped at 7% of the width and each extra line
			// moves the separator line down by one font-1 line.
			if (x + titleWidth >= Screen.screenWidth) {
				x = percentWidth(7);
				String[] lines = MainGame.wrapText(MainGame.texts[titleId], Screen.screenWidth - x, 1);
				for (int i = 0; i < lines.length; i++) {
					y += i > 0 ? MainGame.fontMaxHeights[1] : 0;
					if (i > 0)
						lineY += MainGame.fontMaxHeights[1];
					MainGame.drawText(1, g, lines[i], x, y, 20);
				}
			} else
				MainGame.drawText(1, g, MainGame.texts[titleId], x, y, 20);
			if (subtitleId != -1) {
				if (centered)
					x = Screen.screenWidth - MainGame.measureText(1, MainGame.texts[subtitleId]) >> 1;
				int subtitleY = y + MainGame.fontMaxHeights[1];
				MainGame.drawText(1, g, MainGame.texts[subtitleId], x, subtitleY, 20);
			}
		}
		g.setColor(3355443);
		g.drawLine(0, lineY, Screen.screenWidth, lineY);
	}

	/**
	 * Outlines the rectangle and places one corner sprite in each corner.
	 */
	private static void drawCornerBox(Graphics g, int x, int y, int w, int h) {
		short size = corners[0].width;
		g.setColor(8487297);
		Screen.drawRect(g, x, y, w - 1, h - 1);
		corners[0].draw(g, x, y);
		corners[1].draw(g, x + w - size, y);
		corners[2].draw(g, x, y + h - size);
		corners[3].draw(g, x + w - size, y + h - size);
	}

	/**
	 * Draws a rounded box. Solid strips form the top and bottom edges, a gradient fills the body
	 * in 25-pixel bands, and the four gradient corner sprites finish it. Style 0 uses one colour
	 * pair with corner set 0; any other style uses the second pair with set 4.
	 */
	private static void drawHighlight(Graphics g, int x, int y, int w, int h, int style) {
		int cornerSet = 0;
		int topColor;
		int bottomColor;
		if (style == 0) {
			topColor = 16762508;
			bottomColor = 16225304;
		} else {
			topColor = 13027014;
			bottomColor = 9211020;
			cornerSet = 4;
		}
		// Corner height is the thickness of the top and bottom edge strips.
		short edge = gradientCorners[0].height;
		int top = y + edge;
		int bottom = y + h - edge - 1;
		int span = top - bottom + 1;
		int rightX = x + w - edge;
		int innerX = x + edge;
		int innerW = w - (edge << 1);
		g.setColor(topColor);
		Screen.fillRect(g, innerX, y, innerW, edge);
		g.setColor(bottomColor);
		Screen.fillRect(g, innerX, bottom + 1, innerW, edge);
		int topR = topColor >> 16;
		int topB = topColor & 0xff;
		int bottomR = bottomColor >> 16;
		int bottomG = bottomColor >> 8 & 0xff;
		int bottomB = bottomColor & 0xff;
		// 198 is the green channel of both top colours
		int diffR = bottomR - topR << 8;
		int diffG = bottomG - 198 << 8;
		int diffB = bottomB - topB << 8;
		// Channels are 8.8 fixed point: each value is shifted left by 8, and the step per band is
		// the channel difference spread over the body height and multiplied by 25 rows. The masks
		// and shifts in setColor reassemble an RGB value from the integer parts.
		int steps = span - 1 << 8;
		int stepR = (diffR << 8) / steps * 25;
		int stepG = (diffG << 8) / steps * 25;
		int stepB = (diffB << 8) / steps * 25;
		int r = bottomR << 8;
		int gr = bottomG << 8;
		int b = bottomB << 8;
		int bandY;
		// Bands fill upward from the bottom. For example, with top 10 and bottom 69 the bands
		// start at 45 and 20. bandY ends at -5, so rest is 15 and the last fill covers the 10 rows
		// from 10.
		for (bandY = bottom - 25 + 1; bandY >= top; bandY -= 25) {
			g.setColor((r & 0xff00) << 8 | gr & 0xff00 | b >> 8);
			g.fillRect(x, bandY, w, 25);
			r += stepR;
			gr += stepG;
			b += stepB;
		}
		int rest;
		if ((rest = top - bandY) > 0) {
			g.setColor((r & 0xff00) << 8 | gr & 0xff00 | b >> 8);
			g.fillRect(x, top, w, 25 - rest);
		}
		// Corners go on last so they cover the square ends of the bands.
		gradientCorners[cornerSet].draw(g, x, y);
		gradientCorners[cornerSet + 1].draw(g, rightX, y);
		gradientCorners[cornerSet + 2].draw(g, x, bottom + 1);
		gradientCorners[cornerSet + 3].draw(g, rightX, bottom + 1);
	}

	/**
	 * Draws the up arrow, the track outline with darker corner pixels, the thumb and the down
	 * arrow in a column of panelHeight pixels starting at y.
	 */
	private static void drawScrollbar(Graphics g, int x, int y) {
		short width = scrollbarArrows[1].width;
		int bottom = y + panelHeight - 1;
		boolean scrollable = !(lastVisibleItem == itemCount - 1 && scrollOffset == 0);
		scrollbarArrows[1].draw(g, x, y);
		int trackTop = y + (scrollbarArrows[1].height + 2);
		int trackBottom = bottom - scrollbarArrows[0].height - 2;
		g.setColor(14671839);
		Screen.drawRect(g, x, trackTop, width - 1, trackBottom - trackTop);
		g.setColor(8882572);
		g.drawLine(x, trackTop, x, trackTop);
		g.drawLine(x + width - 1, trackTop, x + width - 1, trackTop);
		g.drawLine(x, trackBottom, x, trackBottom);
		g.drawLine(x + width - 1, trackBottom, x + width - 1, trackBottom);
		int thumbOffset = 0;
		if (scrollable) {
			// The thumb moves in proportion to the scroll position. For example, offset 3 of 15
			// possible with 75 pixels of travel puts it 15 pixels down. The Math.max avoids
			// dividing by zero when every row fits.
			int range = Math.max(itemCount - visibleCount, 1);
			thumbOffset = scrollOffset * trackHeight / range;
			// Kind 2 lists grow upward, so the thumb position is mirrored.
			if (menuKind == 2)
				thumbOffset = trackHeight - thumbOffset;
		}
		g.setColor(16225053);
		Screen.fillRect(g, x + 1 + 1, trackTop + 1 + 1 + thumbOffset, width - 2 - 2, thumbHeight);
		scrollbarArrows[0].draw(g, x, trackBottom + 2 + 1);
	}

	/**
	 * Picks frame frameTicks % (2n) / 2, so each frame shows for two ticks. With four frames,
	 * ticks 0 to 7 show 0, 0, 1, 1, 2, 2, 3, 3.
	 */
	private static void drawAnimated(Graphics g, PixelImage[] frames, int x, int y, int anchor) {
		frames[frameTicks % (frames.length << 1) / 2].drawAnchored(g, x, y, anchor);
	}

	/**
	 * Recomputes the hint for the current kind or menu and measures it. The scroll restarts from
	 * the right edge only when the text has changed.
	 */
	private static void updateHint() {
		String previous = hintText;
		hintText = null;
		boolean hasHint = false;
		// In list kind 0, the hint is the selected entry's column 1 when it has one; menu 5 has
		// none.
		if (menuKind == 0 && menuId != 5 && items[selected].length > 1) {
			hintText = MainGame.texts[items[selected][1]];
			hasHint = true;
		}
		if (menuKind == 1) {
			if (!enabled[selected])
				hintText = MainGame.texts[24];
			else
				hintText = MainGame.texts[items[selected][0]];
			hasHint = true;
		}
		// Disabled items in kinds 1 and 2 show a fixed explanation instead of their own text. Menu
		// 30 overrides whatever the kind chose.
		if (menuKind == 2) {
			if (!enabled[selected])
				hintText = MainGame.texts[25];
			else
				hintText = MainGame.texts[items[selected][0]];
			hasHint = true;
		} else if (menuKind == 10) {
			hintText = MainGame.texts[171];
			hasHint = true;
		} else if (menuKind == 3) {
			hintText = MainGame.texts[GameData.carNameIds[items[selected][0]]];
			hasHint = true;
		} else if (menuId == 30) {
			hintText = MainGame.texts[216];
			hasHint = true;
		}
		// Keeping hintOffset for the same text stops the marquee restarting each time the flags
		// refresh.
		if (hasHint) {
			hintWidth = MainGame.measureText(1, hintText);
			if (previous == null || !previous.equals(hintText))
				hintOffset = Screen.screenWidth;
		}
	}

	/**
	 * Moves the hint left by 1/40 of the screen width per frame, or twice that while key 16384 is
	 * held. Once the text has fully left the screen, it jumps forward by one period: the larger of
	 * the screen width and its width plus 25%.
	 */
	private static void scrollHint() {
		if (hintText != null) {
			int speed = Screen.screenWidth / 40;
			if (MainGame.isKeyHeld(16384))
				speed <<= 1;
			hintOffset -= speed;
			// Adding the period rather than resetting keeps the loop in step with the second copy
			// that drawHint draws.
			if (hintOffset < -hintWidth)
				hintOffset += Math.max(Screen.screenWidth, hintWidth + percentWidth(25));
		}
	}

	/**
	 * Draws the bottom separator and the hint text, centred when it fits. A text wider than the
	 * bar minus two UI image widths and margins scrolls, and a second copy one period behind fills
	 * the gap when the first has moved left.
	 */
	private static void drawHint(Graphics g, int x, int y, String text) {
		g.setColor(8487297);
		g.drawLine(0, y, Screen.screenWidth, y);
		if (hintText == null)
			return;
		int textY = y + 1 + tinyPadY;
		// The scroll test uses the space left between the UI images at both ends of the bar.
		if (MainGame.measureText(1, text) >= Screen.screenWidth - (MainGame.uiImages[0].width + Screen.margin << 1)) {
			MainGame.drawText(1, g, text, x + hintOffset, textY, 20);
			if (x + hintOffset < 0)
				MainGame.drawText(1, g, text, x + hintOffset + Math.max(Screen.screenWidth, hintWidth + percentWidth(25)), textY, 20);
		} else
			MainGame.drawText(1, g, text, Screen.screenWidth >> 1, textY, 17);
	}

	/**
	 * Integer percentages truncate toward zero; for example, 2% of 176 is 3.
	 */
	public static int percentWidth(int percent) {
		return percent * Screen.screenWidth / 100;
	}

	public static int percentHeight(int percent) {
		return percent * Screen.screenHeight / 100;
	}

	/**
	 * Per-frame logic. A cheat key saves and reopens the screen. Otherwise it advances the
	 * animations, moves the selection or the view on the navigation keys, and handles select and
	 * back. It refreshes scroll, hint and flags only when something moved.
	 */
	public static void update() {
		// The cheat path stores GameData and reopens the same screen, skipping the rest of the
		// frame.
		if (MainGame.consumeCheat(0)) {
			GameData.store();
			MainGame.openScreen(menuId);
			return;
		}
		// Animations advance before key handling, so a selection made this frame does not skip a
		// tick.
		frameTicks++;
		scrollHint();
		if (menuId == 10)
			updateTicker();
		if (menuKind == 4 || menuKind == 5 || menuKind == 11)
			updateResultAnim();
		if (menuKind == 0)
			updateAnim();
		// The scroll offset decays to three quarters with truncation: 20, 15, 10, 7, 4, 3, 1, 0.
		// Each step repositions the painted rows.
		if (scrollPixels != 0) {
			scrollPixels = scrollPixels / 2 + scrollPixels / 4;
			updateScroll();
		}
		if (sweepActive == 1)
			sweepX <<= 1;
		boolean moved = false;
		boolean down = false;
		// In key mode each press moves once; in polling mode a held key keeps moving every frame.
		if (keyMode && !touchMode) {
			if (MainGame.consumeKeyPress(nextKey))
				down = true;
		} else if (MainGame.isKeyHeld(nextKey))
			down = true;
		// A disabled garage card blocks moving on, and kind 10 ignores the navigation keys.
		if (menuKind == 1 && !enabled[selected])
			down = false;
		if (menuKind == 10)
			down = false;
		if (down) {
			if (keyMode)
				MainGame.onNavigate();
			// Moving down scrolls the page once the selection passes the middle. With offset 0 and
			// 6 visible, the threshold is 4, so selecting item 4 scrolls to offset 1. Adding
			// rowHeight starts the list a row lower so that it eases into place.
			if (keyMode && selected < itemCount - 1) {
				selected++;
				int threshold = scrollOffset + (visibleCount >> 1) + 1;
				if (selected >= threshold && lastVisibleItem < itemCount - 1) {
					scrollOffset++;
					lastVisibleItem++;
					if (scrollEnabled)
						scrollPixels += rowHeight;
				}
				moved = true;
			} else if (keyMode && wrapAround && selected == itemCount - 1) {
				// On menus 31 and 17, going past either end remembers the position and runs action
				// -27 instead of wrapping.
				if (menuId == 31 || menuId == 17) {
					lastSelected[menuId] = selected;
					MainGame.performAction(-27);
					return;
				}
				selected = 0;
				scrollOffset = 0;
				lastVisibleItem = scrollOffset + visibleCount - 1;
				moved = true;
			} else if (!keyMode && wrapAround && lastVisibleItem < itemCount - 1) {
				// Without key mode the view scrolls one row. Here scrollPixels is set rather than
				// added, so rapid scrolling does not pile up.
				lastVisibleItem++;
				scrollOffset++;
				if (scrollEnabled)
					scrollPixels = rowHeight;
				moved = true;
			}
		}
		boolean up = false;
		if (keyMode && !touchMode) {
			if (MainGame.consumeKeyPress(prevKey))
				up = true;
		} else if (MainGame.isKeyHeld(prevKey))
			up = true;
		if (menuKind == 10)
			up = false;
		if (up) {
			if (keyMode && selected > 0) {
				selected--;
				// Moving up scrolls once the selection goes above the middle. With offset 3 and 6
				// visible, the threshold is 6, so selecting item 5 scrolls to offset 2.
				int threshold = Math.max(scrollOffset + (visibleCount >> 1), scrollOffset);
				if (selected < threshold && scrollOffset > 0) {
					scrollOffset--;
					lastVisibleItem--;
					if (scrollEnabled)
						scrollPixels -= rowHeight;
				}
				moved = true;
			} else if (keyMode && wrapAround && selected == 0) {
				if (menuId == 31 || menuId == 17) {
					lastSelected[menuId] = selected;
					MainGame.performAction(-27);
					return;
				}
				// Wrapping to the end shows a full last page that ends at the last item.
				selected = itemCount - 1;
				scrollOffset = selected - visibleCount + 1;
				lastVisibleItem = selected;
				moved = true;
			} else if (!keyMode && wrapAround && scrollOffset > 0) {
				lastVisibleItem--;
				scrollOffset--;
				if (scrollEnabled)
					scrollPixels = -rowHeight;
				moved = true;
			}
		}
		// Keys 16, 32 and 64 count as select and key 128 as back. The fire key is read first so it
		// is consumed on every frame that reaches this line.
		boolean firePressed = MainGame.consumeKeyPress(64);
		if (!MainGame.consumeKeyPress(16) && !MainGame.consumeKeyPress(32) && !firePressed) {
			// Back plays a sound only if there is somewhere to return to. Menu 18 goes straight to
			// the main state, and menus 28 and 21 save a record first.
			if (MainGame.consumeKeyPress(128) && allowNavigate) {
				if (undoCount > 0)
					Screen.soundCommand(3, 9);
				// Menu 18 leaves through MainGame.state and does not pop the back stack.
				if (menuId == 18) {
					MainGame.state = MainGame.STATE_MENU;
					return;
				}
				if (menuId == 28 || menuId == 21)
					MainGame.saveRecord(0);
				back();
				return;
			}
		} else {
			if (canSelect())
				Screen.soundCommand(3, 8);
			// On result screens the first select skips the reveal to its last step, and a later
			// select acts normally.
			if (menuKind == 4 && animStep != 10) {
				animStep = 10;
				return;
			}
			if (menuKind == 5 && animStep != 25) {
				animStep = 25;
				return;
			}
			if (canSelect()) {
				// Records where the selection was made so back() and the next open can return to
				// it. The push must stay within the ten stack slots.
				if (allowAction) {
					undoMenus[undoCount] = menuId;
					undoSelections[undoCount] = selected;
					undoCount++;
					// Changing the choice on menu 1 forgets menu 2's position, so the dependent
					// menu starts at its default.
					if (menuId == 1 && lastSelected[menuId] != selected)
						lastSelected[2] = -1;
					lastSelected[menuId] = selected;
					lastScroll[menuId] = scrollOffset;
					lastVisible[menuId] = lastVisibleItem;
				}
				MainGame.selectItem(menuId, selected);
				return;
			}
			// Selecting an unavailable car on menu 3 makes the prices blink for 8 frames.
			if (menuId == 3)
				flashTicks = 8;
		}
		// Key 16384 cuts the ticker pause short while a table exists.
		if (tableRows != null && MainGame.consumeKeyPress(16384))
			tickerPause = 0;
		// Scroll, hint and flags are recomputed only after an actual move.
		if (moved) {
			updateScroll();
			updateHint();
			updateFlags();
		}
	}

	/**
	 * Pops the back stack and reopens that screen through MainGame.openScreen. It then restores
	 * the selection saved with the entry and the scroll remembered for the reopened menu id. With
	 * nothing remembered, it recomputes the last row that fits.
	 */
	public static void back() {
		if (undoCount > 0) {
			undoCount--;
			MainGame.openScreen(undoMenus[undoCount]);
			// menuId here is the value after openScreen returns.
			if (lastSelected[menuId] == -1) {
				int y = listStartY;
				for (int i = 0; i < itemCount; i++) {
					if (y + rowHeight <= listEndY)
						lastVisibleItem = i;
					y += rowHeight;
				}
			} else {
				// The selection comes from the undo entry, while the scroll comes from the
				// per-menu memory written when the entry was pushed.
				selected = undoSelections[undoCount];
				scrollOffset = lastScroll[menuId];
				lastVisibleItem = lastVisible[menuId];
			}
			updateScroll();
			updateHint();
			updateFlags();
		}
	}

	/**
	 * Turns the model range scrollOffset..lastVisibleItem into the painted range, adding rows
	 * uncovered by the scroll offset. It also places listTop at the first painted row.
	 */
	private static void updateScroll() {
		firstVisible = scrollOffset;
		lastItem = lastVisibleItem;
		listTop = listStartY;
		if (scrollEnabled) {
			int y;
			// Steps back while the first row's top is still below clipTop. For example, with
			// listStartY 25, clipTop 25, scrollPixels 15 and rowHeight 20, one extra row is
			// painted and listTop becomes 20.
			for (y = listStartY + scrollPixels; y > clipTop && firstVisible > 0; y -= rowHeight)
				firstVisible--;
			listTop = y;
			// Extends forward the same way while the page's bottom edge is above clipBottom.
			for (int bottom = listStartY + rowHeight * visibleCount + scrollPixels; bottom < clipBottom && lastItem < itemCount - 1; bottom += rowHeight)
				lastItem++;
		}
	}

	/**
	 * Select needs canSelect. Back needs a non-empty stack and a screen that allows navigation.
	 */
	private static void updateFlags() {
		actionFlags = 0;
		if (canSelect())
			actionFlags |= MainGame.PAGE_SELECT;
		if (undoCount > 0 && allowNavigate)
			actionFlags |= MainGame.PAGE_BACK;
	}

	/**
	 * The item must be enabled, or there must be no items or flags at all, and MainGame.mapAction
	 * must not return -22 for it.
	 */
	private static boolean canSelect() {
		boolean itemEnabled = items == null || enabled == null || enabled[selected];
		boolean hasAction = MainGame.mapAction(menuId, selected) != -22;
		return itemEnabled && hasAction;
	}

	/**
	 * Drops count back entries, never going below an empty stack.
	 */
	public static void popUndo(int count) {
		undoCount = Math.max(undoCount - count, 0);
	}

	/**
	 * Rebuilds the stack as the main screen under menu 1, so back walks through menu 1 to the main
	 * screen.
	 */
	public static void resetUndoToSecondLevel() {
		undoMenus[0] = MainGame.SCREEN_MAIN;
		undoMenus[1] = 1;
		undoCount = 2;
	}

	/**
	 * Leaves only the main screen on the stack.
	 */
	public static void resetUndoToFirstLevel() {
		undoMenus[0] = MainGame.SCREEN_MAIN;
		undoCount = 1;
	}

	public static void clearUndo() {
		undoCount = 0;
	}

	// Requested but not loaded yet
	private static boolean needsLoad(int state) {
		return (state & 4) != 4 && (state & 1) == 1;
	}

	// Loaded, no longer requested and asked to be released
	private static boolean needsUnload(int state) {
		return (state & 4) == 4 && (state & 1) != 1 && (state & 2) == 2;
	}

	/**
	 * True if any group still has to be loaded, which decides whether the resource pack is opened
	 * first.
	 */
	private static boolean anyNeedsLoad() {
		if (!needsLoad(resLoad) && !needsLoad(resMain) && !needsLoad(resIcons) && !needsLoad(resChallenge) && !needsLoad(resCars)
				&& !needsLoad(resFlags) && !needsLoad(resCoins) && !needsLoad(resNotAllowed) && !needsLoad(resCorners)
				&& !needsLoad(resGradient))
			return false;
		return true;
	}

	/**
	 * Marks groups as requested (bit 1) without loading anything. The base group is always
	 * requested, and all requests every group. Otherwise the menu's kind picks its groups, and
	 * kind 8 drops through to coins and corners.
	 */
	public static void requestResources(boolean all, int menu) {
		resLoad |= 1;
		// all drops through to the coin and corner requests at the end, so every group is
		// requested.
		if (all) {
			resMain |= 1;
			resIcons |= 1;
			resChallenge |= 1;
			resCars |= 1;
			resFlags |= 1;
			resGradient |= 1;
			resNotAllowed |= 1;
		} else {
			// Kinds without a case request only the base group.
			switch (menuKinds[menu]) {
			case 0:
				resMain |= 1;
				if (menu == 5) {
					resCoins |= 1;
					return;
				}
				return;
			case 1:
				resIcons |= 1;
				resGradient |= 1;
				resNotAllowed |= 1;
				return;
			case 2:
				resChallenge |= 1;
				resGradient |= 1;
				resNotAllowed |= 1;
				resCoins |= 1;
				return;
			case 3:
				resCars |= 1;
				resNotAllowed |= 1;
				resCorners |= 1;
				return;
			case 4:
			case 5:
				resFlags |= 1;
				return;
			// Coin counts (kind 8) need the coins and the corner sprites, which the shared tail
			// below requests.
			case 8:
				break;
			default:
				return;
			}
		}
		// Reached only for all or kind 8. The other kinds return inside the switch.
		resCoins |= 1;
		resCorners |= 1;
	}

	/**
	 * Loads each requested group that is not loaded yet and drops groups marked for release. After
	 * each group it keeps only the loaded bit, so the next pass needs fresh requests. Images in
	 * empty catch blocks may stay null, and the paint code checks them. Any other failure stops
	 * the pass with a message, leaving the remaining request bits for a later call.
	 */
	public static void realiseResourceState() {
		try {
			// The pack is read once for the whole pass, before any group needs its files.
			if (anyNeedsLoad())
				MainGame.loadResourceFile("/res_0.pak");
			// The base group loads GameData, the arrow and scrollbar sprites and the optional top
			// panel, and prepares sounds 0, 8 and 9.
			if (needsLoad(resLoad)) {
				GameData.load();
				arrowSprites = new PixelImage("menuarrows.png").splitIntoColumns(2);
				sideArrowSprites = new PixelImage("menuarrows2.png").splitIntoColumns(2);
				try {
					topPanel = new PixelImage("toppanel.png");
				} catch (Exception e) {
				}
				scrollbarArrows = Animation.loadFrames("scrollbar_arrow");
				Screen.soundCommand(4, 0);
				Screen.soundCommand(4, 8);
				Screen.soundCommand(4, 9);
				resLoad = 4;
			}
			// Clears request and release bits, keeping only whether the group is loaded.
			resLoad &= 4;
			// A group is either loaded or released in one pass, never both.
			if (needsLoad(resNotAllowed)) {
				notAllowedSprite = new PixelImage("not_allowed.png");
				resNotAllowed = 4;
			} else if (needsUnload(resNotAllowed)) {
				notAllowedSprite = null;
				resNotAllowed = 0;
			}
			resNotAllowed &= 4;
			if (needsLoad(resCorners)) {
				corners = Animation.loadFrames("corner");
				resCorners = 4;
			} else if (needsUnload(resCorners)) {
				corners = null;
				resCorners = 0;
			}
			resCorners &= 4;
			if (needsLoad(resGradient)) {
				gradientCorners = Animation.loadFrames("gradient_corners");
				resGradient = 4;
			} else if (needsUnload(resGradient)) {
				gradientCorners = null;
				resGradient = 0;
			}
			resGradient &= 4;
			if (needsLoad(resCoins)) {
				// Coin colours 1..4 are palette swaps of coin 0
				byte[] png = MainGame.readResource("coin_0.png");
				PixelImage base = new PixelImage(png);
				// The strip's frames are square, so the frame count is width divided by height.
				int frames = base.width / base.height;
				coinSprites = new PixelImage[5][frames];
				coinSprites[0][0] = base;
				for (int i = 1; i < 5; i++) {
					byte[] palette = MainGame.readResource(new StringBuffer().append("coin_").append(i).append(".plte").toString());
					PixelImage[] row = coinSprites[i];
					// Each other coin is built from the same PNG bytes with that coin's palette
					// chunk swapped in by MainGame.replaceChunk.
					byte[] recoloured = MainGame.replaceChunk(png, palette);
					new StringBuffer().append("coin ").append(i).toString();
					row[0] = new PixelImage(recoloured);
				}
				for (int i = 0; i < coinSprites.length; i++)
					coinSprites[i] = coinSprites[i][0].splitIntoColumns(frames);
				resCoins = 4;
			} else if (needsUnload(resCoins)) {
				coinSprites = null;
				resCoins = 0;
			}
			resCoins &= 4;
			if (needsLoad(resMain)) {
				try {
					mainBackground = new PixelImage("mainmenu_bg.png");
				} catch (Exception e) {
				}
				resMain = 4;
			} else if (needsUnload(resMain)) {
				mainBackground = null;
				resMain = 0;
			}
			resMain &= 4;
			if (needsLoad(resIcons)) {
				try {
					locationIcons = Animation.loadFrames("location_icons");
				} catch (Exception e) {
				}
				rhombusSprite = new PixelImage("rhombus.png");
				championshipArrows = new PixelImage("championship_arrows.png").splitIntoColumns(2);
				resIcons = 4;
			} else if (needsUnload(resIcons)) {
				locationIcons = null;
				rhombusSprite = null;
				championshipArrows = null;
				resIcons = 0;
			}
			resIcons &= 4;
			if (needsLoad(resChallenge)) {
				challengeIcons = Animation.loadFrames("challenge_icons");
				resChallenge = 4;
			} else if (needsUnload(resChallenge)) {
				// Releasing the challenge icons keeps the one for RaceLevel.raceMode.
				for (int i = 0; i < challengeIcons.length; i++)
					if (i != RaceLevel.raceMode)
						challengeIcons[i] = null;
				resChallenge = 0;
			}
			resChallenge &= 4;
			if (needsLoad(resCars)) {
				carIcons = Animation.loadFrames("car_icons");
				carLogos = Animation.loadFrames("car_logos");
				carSelectionBg = new PixelImage("car_selection_bg.png");
				statOn = new PixelImage("stat_on.png");
				statOff = new PixelImage("stat_off.png");
				lockSprite = new PixelImage("lock.png");
				resCars = 4;
			} else if (needsUnload(resCars)) {
				carIcons = null;
				carLogos = null;
				carSelectionBg = null;
				statOn = null;
				statOff = null;
				lockSprite = null;
				resCars = 0;
			}
			resCars &= 4;
			if (needsLoad(resFlags)) {
				try {
					flagSprites = Animation.loadFrames("flag");
				} catch (Exception e) {
				}
				resFlags = 4;
			} else if (needsUnload(resFlags)) {
				flagSprites = null;
				resFlags = 0;
			}
			resFlags &= 4;
			return;
		} catch (Exception e) {
			// The failure is only logged. Groups not yet processed keep their request bits and are
			// retried on the next call.
			System.out.println("Menu.realiseResourceState() :: failed to load menu resources");
			return;
		}
	}

	/**
	 * Restarts the loading marquee off the right edge. With show, it picks one of four tips at
	 * random and wraps it under text 243 to fit a box 76% of the screen wide, growing the box when
	 * the lines need more room. Without show, it clears the tip. gradientCorners must be loaded
	 * when show is set.
	 */
	public static void prepareMessage(boolean show) {
		marqueeX = Screen.screenWidth + marqueeGap;
		if (show) {
			messageBoxHeight = messageMaxHeight;
			short corner = gradientCorners[0].width;
			int inset = corner - 1;
			int textWidth = messageWidth - inset - inset;
			// randomPositive(4) adds an offset to text id 237, so the tip comes from texts
			// starting at 237.
			int tipId = 237 + MainGame.randomPositive(4);
			messageLines = MainGame.wrapText(normalizeText(new StringBuffer().append(MainGame.texts[243]).append(MainGame.texts[tipId]).toString()),
					textWidth - percentWidth(2), 1);
			messageBoxInnerHeight = messageMaxHeight - (corner << 1) + 2;
			int textHeight = MainGame.fontMaxHeights[1] * messageLines.length;
			// The box grows only when needed. For example, a 70-pixel inner height with 7 lines of
			// 12 is 14 pixels short, so both heights grow by 14.
			if (messageBoxInnerHeight < textHeight) {
				int extra = textHeight - messageBoxInnerHeight;
				messageBoxHeight += extra;
				messageBoxInnerHeight += extra;
			}
		} else
			messageLines = null;
	}

	/**
	 * Falls back to "..." before the texts have been loaded.
	 */
	public static void paintLoading(Graphics g) {
		paintLoading(g, MainGame.texts != null ? MainGame.texts[251] : "...");
	}

	/**
	 * Simple mode centres the text on black. Full mode draws the header line (once the base group
	 * has loaded), a moving bar with fading ends behind the text, the text at the title position
	 * and any tip box. Without font 1 the text is drawn with the device font.
	 */
	public static void paintLoading(Graphics g, String text) {
		MainGame.fillScreen(g, 0);
		if (!MainGame.simpleLoading) {
			int lineY = topY + headerHeight - 1;
			// The separator line appears only once the base group is loaded, matching the menu
			// headers.
			if (resLoad == 4) {
				g.setColor(3355443);
				g.drawLine(0, lineY, Screen.screenWidth, lineY);
			}
			int textX = percentWidth(7);
			int textY = lineY - padY - MainGame.fontHeights[1];
			if (!MainGame.hideLoadingText) {
				if (MainGame.fontLoaded[1]) {
					int barY = textY - padY;
					int barHeight = MainGame.fontHeights[1] + (padY << 1);
					g.setColor(16225053);
					Screen.fillRect(g, marqueeX, barY, marqueeWidth, barHeight);
					// Fade the bar out at both ends
					int steps = marqueeWidth / 4 / 4 + 1;
					for (int i = 0; i < steps; i++) {
						g.setColor(fadeColor(16225053, steps - i, steps));
						g.fillRect(marqueeX - (i + 1) * 4, barY, 4, barHeight);
						g.fillRect(marqueeX + marqueeWidth + i * 4, barY, 4, barHeight);
					}
				}
				if (MainGame.fontLoaded[1])
					MainGame.drawText(1, g, text, textX, textY, 20);
				else {
					g.setColor(16777215);
					g.drawString(text, Screen.screenWidth >> 1, Screen.screenHeight >> 1, 17);
				}
			}
			// The tip box reuses the highlight style and centres each line inside its inner panel.
			if (messageLines != null) {
				int boxX = percentWidth(12);
				int boxY = 12 + (Screen.screenHeight - 12 - messageBoxHeight >> 1);
				drawHighlight(g, boxX, boxY, messageWidth, messageBoxHeight, 0);
				short corner = gradientCorners[0].width;
				int inset = corner - 1;
				int textWidth = messageWidth - inset - inset;
				g.setColor(0);
				int innerX = boxX + messageWidth - inset - textWidth;
				int y = boxY + inset;
				Screen.fillRect(g, innerX, y, textWidth, messageBoxInnerHeight);
				for (int i = 0; i < messageLines.length; i++) {
					MainGame.drawText(1, g, messageLines[i], innerX + (textWidth >> 1), y, 17);
					y += MainGame.fontMaxHeights[1];
				}
			}
			return;
		}
		// Simple mode has no header and centres the text one line above the screen's middle.
		if (MainGame.fontLoaded[1]) {
			MainGame.drawText(1, g, text, Screen.screenWidth >> 1, (Screen.screenHeight >> 1) - MainGame.fontMaxHeights[1], 17);
			return;
		}
		g.setColor(16777215);
		g.drawString(text, Screen.screenWidth >> 1, Screen.screenHeight - g.getFont().getBaselinePosition() >> 1, 17);
	}

	/**
	 * While MainGame.loading is set, each call repaints and moves the marquee left by 10% of the
	 * screen width.
	 */
	public static void updateLoading() {
		if (MainGame.loading) {
			MainGame.repaintCanvas();
			marqueeX -= percentWidth(10);
			// The marquee restarts off the right edge once it and both gaps have passed the left
			// edge.
			if (marqueeX + marqueeLoop < 0)
				marqueeX = Screen.screenWidth + marqueeGap;
		}
	}

	/**
	 * Scales each colour channel by step / steps, returning 0 at or below zero and the full colour
	 * at or above steps. For example, a channel of 200 with step 1 of 4 becomes 50.
	 */
	private static int fadeColor(int color, int step, int steps) {
		if (step <= 0)
			return 0;
		if (step >= steps)
			return color;
		return (color >> 16 & 0xff) * step / steps << 16 | (color >> 8 & 0xff) * step / steps << 8 | (color & 0xff) * step / steps;
	}
}
