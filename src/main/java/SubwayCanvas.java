/*
 * Runs a full-screen map viewer with menus, search and lists on a GameCanvas. start() paints a
 * splash and launches a worker thread whose run() loads the map, sprite sheets, bitmap-font data
 * and text.dat, restores two record stores, then loops at about 80 ms per frame. Key callbacks
 * mostly set flags. Each frame hands those flags to the input handler chosen by screenState, and
 * the handlers steer MapView through pendingCommand and its list and label fields. When any dirty
 * flag is set, the frame repaints through refresh, drawScreen and paintAll into the off-screen
 * buffer and then flushes it.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

/**
 * The canvas is both the displayed screen and the Runnable for its own loop thread, so drawing,
 * input handling, record storage and SMS sending all happen on that one thread.
 */
public final class SubwayCanvas extends GameCanvas implements Runnable {

	/**
	 * Used as the SMS destination by sendSms and shown after labels[22] in dialog kind 1.
	 * shortCode below is both the SMS body and the text shown after labels[23].
	 */
	String shortCodeText = "0000";
	String shortCode = "SERVICE_CODE";
	String priceText = "2,5 USD";
	/**
	 * Opened with platformRequest from menu 0 position 4. init overwrites it with the SiteURL
	 * application property after printing the default.
	 */
	String siteUrl = "http://site.example";
	jmap jmapHost;
	ScreenDataLoader resources;
	MapView map;
	/**
	 * Keeps the run loop going; exitGame clears it.
	 */
	boolean running;

	/**
	 * Counts loop iterations. The scheme cursor blink toggles on every fourth frame.
	 */
	int frameCounter = 0;
	/**
	 * Target frame duration in milliseconds; run sleeps for whatever remains of it.
	 */
	int frameMillis = 80;
	/**
	 * Counts every keyPressed call, including presses ignored by the per-frame gate. Dialog kind 1
	 * can open automatically only while this is at most 50.
	 */
	int keyCount;
	/**
	 * Stored in record slot 1. On the first launch it is set to 4, and run decrements it once per
	 * launch. Example, when slot 1 is saved at each exit: launches read 4, 3, 2 and 1, leaving 3,
	 * 2, 1 and 0, so the fourth launch reaches 0 and dialog kind 1 opens on its first frame.
	 */
	int pendingTicks;
	/**
	 * Stored in record slot 0 and cleared only by a successful sendSms. While it is true, the loop
	 * can open dialog kind 1, and handleConfirmInput exits instead of returning to the menu.
	 */
	boolean soundOn;
	int gameAction;
	/**
	 * The four arrow flags stay true while a key is held, so map and menu handlers repeat their
	 * action on each processed frame until keyReleased or the loop clears them.
	 */
	boolean upHeld;
	boolean downHeld;
	boolean leftHeld;
	boolean rightHeld;
	/**
	 * The handlers treat fire as one-shot and clear it when they act on it, unlike the arrow
	 * flags.
	 */
	boolean fireHeld;
	/**
	 * Digit 0 to 9 of the last numeric key, or -1 when there is none. Each handler resets it to -1
	 * at the end of its frame.
	 */
	byte pendingDigit;
	/**
	 * Select, back and clear are one-shot flags set by soft keys, star, pound and code -8; the
	 * handler that acts on one clears it.
	 */
	boolean selectPressed;
	boolean backPressed;
	boolean clearPressed;

	/**
	 * Selects what drawScreen paints: 0 is the full UI through paintAll, 2 is the progress bar
	 * used while loading, and 4 is the splash image.
	 */
	byte screenMode;
	short originX;
	short originY;
	short canvasWidth;
	short canvasHeight;
	/**
	 * The content area starts below the top panel (panelH[0]) and spans the rest of the 176x220
	 * layout; layout also copies it into MapView.
	 */
	short areaX;
	short areaY;
	short areaW;
	short areaH;
	/**
	 * Chooses the input handler in run and the overlay in use: 0 map, 1 menu, 2 search, 4 and 7
	 * lists, 5 layers, 6 scheme, 8 yes/no dialog, 9 text page.
	 */
	byte screenState;
	/**
	 * Sprite sheets indexed by loadImages slots: 0 font, 1 and 2 panels, 3 buttons, and 4 to 6
	 * further sheets. A sheet that fails to load stays null and drawSprite skips it.
	 */
	Image[] images;
	/**
	 * Button sprite rectangles inside images[3], with offsets relative to the panel they sit on.
	 * Indexes are shared with leftSoftKeyIndex and rightSoftKeyIndex, plus 3 (cursor), 5 (radio
	 * tick) and 8 and 9 (page arrows).
	 */
	int[] buttonSrcW;
	int[] buttonSrcH;
	int[] buttonSrcX;
	int[] buttonSrcY;
	int[] buttonOffX;
	int[] buttonOffY;
	/**
	 * Panel sprite rectangles in images[1] or images[2]. panelCounts gives how many times a group
	 * repeats when panels are tiled into a bar, as in drawKeypad and drawSearch.
	 */
	int[] panelW;
	int[] panelH;
	int[] panelSrcX;
	int[] panelSrcY;
	int[] panelCounts;
	int highlightColor;
	int progressColor;
	Font font;
	/**
	 * Reused to build each system-font line in drawMessage, so no new buffer is allocated per
	 * line.
	 */
	final StringBuffer textBuffer;
	String drawText;

	/**
	 * UI strings looked up by fixed indexes, for example labels[0] for the search title and
	 * labels[25] for the automatic dialog title.
	 */
	String[] labels;
	/**
	 * One letter set per digit key; multi-tap search entry cycles through alphabets[digit].
	 */
	char[][] alphabets;

	/**
	 * 0 when the menu was opened from the map, 1 when opened from the scheme. It picks the row of
	 * menuItemIndex, the meaning of each menu position, and where returnToMenu goes.
	 */
	byte menuIndex;
	/**
	 * pageOffset is the first visible menu entry and cursorInPage the highlighted row within the
	 * page. The yes/no dialog also reuses cursorInPage as its choice.
	 */
	byte pageOffset;
	byte itemCount;
	byte cursorInPage;
	byte pageSize;
	/**
	 * Label indexes for the two menus; menu 0 has 7 entries and menu 1 has 5.
	 */
	final byte[][] menuItemIndex;

	/**
	 * Per glyph set, x positions of glyph edges in the font sheet: glyph i spans charTable[set][i]
	 * to charTable[set][i + 1].
	 */
	short[][] charTable;

	byte glyphHeight;
	byte glyphHeightValue;
	/**
	 * Height of one font-sheet row and of each drawn text line. computeFontMetrics sets it from
	 * glyphHeight for the bitmap font.
	 */
	byte lineHeight;
	/**
	 * Extra pixels added after each glyph when layoutLine measures a line, though drawTextLines
	 * advances by raw glyph width only.
	 */
	byte letterSpacing;

	/**
	 * Source of the line being laid out: lineText normally, or textBytes (the text.dat buffer)
	 * while usingByteText is set by drawMessage.
	 */
	String lineText;
	byte[] textBytes;

	/**
	 * lineOriginX/Y, lineLimitX and lineCharStart/Length describe one line for layoutLine; a
	 * lineLimitX of -1 means the right edge of the canvas.
	 */
	int lineOriginX;
	int lineLimitX;
	int lineOriginY;
	int lineCharStart;
	int lineCharLength;
	int currentMode;
	int currentFlag;
	byte textAnchor;
	boolean digitShift;
	boolean textItalic;
	boolean currentCentered;
	boolean currentLoop;
	boolean usingByteText;

	/**
	 * Scratch state of the drawTextLines glyph loop.
	 */
	int glyphWidth;
	int penX;
	int slot;
	int glyphIdx;
	int firstSlot;
	int endSlot;
	int rowBase;
	/**
	 * Slot of the line arrays being filled or drawn. Only slot 0 exists, and 100 asks
	 * drawTextLines for the whole range of slots.
	 */
	byte lineSlot;

	/**
	 * Per-slot glyph data: set and index per character, up to 100 glyphs per line.
	 */
	final byte[][] glyphIndex;
	final byte[][] glyphSet;
	/**
	 * Per-slot layout results. lineWidths is the measured pixel width, and lineShift is the
	 * horizontal scroll offset used when the mode is 2.
	 */
	final int[] lineLength;
	final int[] lineWidths;
	final int[] lineY;
	final int[] lineX;
	final int[] lineLimits;
	final int[] lineShift;
	final int[] lineModes;
	final int[] lineFlags;
	final byte[] lineAlign;
	final boolean[] lineCenteredFlags;
	final boolean[] lineLoopable;

	/**
	 * Whole contents of text.dat, up to 10000 bytes. The header is followed by the entries that
	 * wrapText splits into lines.
	 */
	byte[] textData;
	short textStart;
	short textLength;
	short textByteCount;
	short dataStart;
	/**
	 * Byte offsets into textData where each wrapped line starts, followed by one closing offset,
	 * so line i spans lineStarts[i] to lineStarts[i + 1].
	 */
	short[] lineStarts;
	short lineCount;
	short textX;
	short textY;
	short textWidth;
	short textHeight;
	short selectedItem;
	short pageCount;
	/**
	 * Lines that fit in textHeight at lineHeight + lineGap spacing.
	 */
	byte linesPerPage;
	byte lineGap;
	/**
	 * True draws text from the font sheet through charTable; false uses the system font with
	 * drawShadowText.
	 */
	boolean bitmapFont;
	boolean textCentered;
	boolean canScrollDown;
	boolean canScrollUp;

	int pageIndex;
	int lineOnPage;
	int charIndex;
	int firstLine;
	int lineDrawX;

	/**
	 * Subtitle marquee for the selected list row. It moves by subtitleScrollStep per frame after a
	 * pause of subtitlePauseTicks frames at each end.
	 */
	boolean subtitleScrolling;
	int subtitlePause;
	int subtitlePauseTicks;
	int subtitleOffset;
	boolean subtitleReversed;
	int subtitleScrollStep;
	int subtitleWidth;

	/**
	 * Title marquee in the top panel, with the same bounce scheme as the subtitle but a pause of
	 * 20 frames and a step of 2 px.
	 */
	boolean titleScrolling;
	String title;
	int titlePause;
	int titlePauseTicks;
	int titleOffset;
	boolean titleReversed;
	int titleScrollStep;
	int titleWidth;
	/**
	 * True while paintAll runs; the loop waits for it to clear after a refresh.
	 */
	boolean paintBusy;

	Graphics screenGraphics;

	/**
	 * Dirty flags: each one asks paintAll or paintOverlays to redraw one layer on the next
	 * repaint, and the painter clears it.
	 */
	boolean mapDirty;
	boolean schemeDirty;
	boolean backgroundDirty;
	boolean contentDirty;
	boolean keypadDirty;
	boolean searchDirty;
	boolean listDirty;
	boolean listFullRedraw;
	boolean layersDirty;
	boolean confirmDirty;
	boolean textPageDirty;

	int paintOffsetY;
	/**
	 * Button sprite index drawn on each soft-key panel; -1 hides that panel and its button.
	 */
	byte leftSoftKeyIndex;
	byte rightSoftKeyIndex;
	/**
	 * Scroll bar geometry set by resetScroll: bar height and the free travel left for it inside
	 * the track.
	 */
	int scrollBarHeight;
	int scrollBarTravel;
	int scrollTrack;
	/**
	 * 0 is the exit confirmation with one text line; 1 is the SMS dialog with six lines.
	 */
	byte dialogKind;
	byte rowGap;
	int progressBarWidth;
	int progressFill;
	int loadProgress;
	/**
	 * Reset to 0 by keyPressed and incremented each frame. run skips the input handlers while it
	 * equals 1, so the frame right after a press is handled is idle.
	 */
	int idleTicks;

	/**
	 * keyActive is set by the first keyPressed in a frame and cleared after the handlers run, so
	 * further presses in the same frame are dropped.
	 */
	boolean keyProcessed;
	boolean keyActive;
	/**
	 * Set when a key is released before its press was handled. The loop then clears all arrow
	 * flags after the handlers have seen the press.
	 */
	boolean keyReleased;
	/**
	 * Scheme cursor blink: blinkOn toggles every 4 frames, and blinkActive counts 30 frames after
	 * resetBlink.
	 */
	byte blinkTicks;
	boolean blinkOn;
	boolean blinkActive;

	/**
	 * Search screen rows 0 to rowCount - 1 are option toggles, and row rowCount is the text entry
	 * box.
	 */
	byte selectedRow;
	byte rowCount;
	String inputText;
	String inputResult;
	/**
	 * Multi-tap state. inputPhase counts frames since the last tap (0 means no letter pending),
	 * inputAlphabet is the digit being tapped, inputCharIndex is the letter within it, and
	 * inputPixelWidth is the width of committed letters.
	 */
	byte inputPhase;
	byte inputCharIndex;
	byte inputAlphabet;
	int inputPixelWidth;

	/**
	 * option* values are stored in record slot 1 and restored into the search* copies, which are
	 * the ones the search screen edits.
	 */
	boolean optionStreets;
	boolean optionPolygons;
	boolean optionObjects;
	boolean searchStreets;
	boolean searchPolygons;
	boolean searchObjects;

	/**
	 * List scroll state: topItem is the first shown item, cursorItem the row within the window,
	 * and visibleItems at most maxVisibleItems.
	 */
	short topItem;
	short itemTotal;
	short scrollPages;
	byte cursorItem;
	byte visibleItems;
	byte maxVisibleItems;

	/**
	 * Band tables for drawGradient; up to 48 bands plus the closing entry fit in the 50 slots.
	 */
	private short[] gradStartArr;
	private short[] gradRed;
	private short[] gradGreen;
	private short[] gradBlue;
	private int gradSteps;
	private int gradHeight;
	private int gradDeltaR;
	private int gradDeltaG;
	private int gradDeltaB;

	/**
	 * Record store names are this prefix plus the slot number, giving "jmap0" and "jmap1".
	 */
	String recordPrefix;
	char currentChar;
	byte glyphCode;
	byte glyphSetId;

	/**
	 * Scratch state of the greedy line breaker breakLines.
	 */
	int lineWidth;
	int textEnd;
	int breakIndex;
	int wrapPos;
	int wrapLineStart;
	int wrapChar;
	int wrapCharWidth;
	boolean lineBreak;

	int fgColor;
	int bgColor;
	/**
	 * First text line shown on the scrolled text page.
	 */
	int listScroll;

	public SubwayCanvas(final jmap jmapHost) {
		// GameCanvas(false) keeps keyPressed and keyReleased called, which is how all input
		// reaches this class.
		super(false);
		// The host may make a new buffer on the switch to full screen, so it comes before getGraphics.
		this.setFullScreenMode(true);
		soundOn = true;
		upHeld = false;
		downHeld = false;
		leftHeld = false;
		rightHeld = false;
		fireHeld = false;
		selectPressed = false;
		backPressed = false;
		clearPressed = false;
		screenState = 0;
		images = new Image[100];
		highlightColor = 0xff0000;
		progressColor = 0;
		font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
		textBuffer = new StringBuffer(300);
		menuIndex = 0;
		pageOffset = 0;
		itemCount = 5;
		cursorInPage = 0;
		pageSize = 6;
		// Entries are label indexes. Handlers act on the position (cursorInPage + pageOffset), not
		// on the label value.
		menuItemIndex = new byte[][]{{0, 1, 3, 4, 20, 5, 19}, {0, 8, 9, 4, 5}};
		letterSpacing = 0;
		lineCharLength = 0;
		currentMode = 1;
		currentFlag = 0;
		textAnchor = 0;
		usingByteText = false;
		lineSlot = 0;
		glyphIndex = new byte[1][100];
		glyphSet = new byte[1][100];
		lineLength = new int[1];
		lineWidths = new int[1];
		lineY = new int[1];
		lineX = new int[1];
		lineLimits = new int[1];
		lineShift = new int[1];
		lineModes = new int[1];
		lineFlags = new int[1];
		lineAlign = new byte[1];
		lineCenteredFlags = new boolean[1];
		lineLoopable = new boolean[1];
		textData = new byte[10000];
		lineStarts = new short[300];
		bitmapFont = true;
		canScrollDown = false;
		canScrollUp = false;
		subtitlePauseTicks = 10;
		subtitleScrollStep = 3;
		title = "";
		titlePauseTicks = 20;
		titleScrollStep = 2;
		// GameCanvas graphics draw into its off-screen buffer; nothing shows until flushGraphics
		// in refresh.
		screenGraphics = getGraphics();
		mapDirty = true;
		schemeDirty = false;
		backgroundDirty = false;
		contentDirty = false;
		keypadDirty = false;
		searchDirty = false;
		listDirty = false;
		listFullRedraw = false;
		layersDirty = false;
		confirmDirty = false;
		textPageDirty = false;
		leftSoftKeyIndex = 1;
		rightSoftKeyIndex = 2;
		rowGap = 2;
		keyProcessed = false;
		keyActive = false;
		keyReleased = false;
		rowCount = 2;
		inputText = "";
		inputResult = "";
		optionStreets = true;
		gradStartArr = new short[50];
		gradRed = new short[50];
		gradGreen = new short[50];
		gradBlue = new short[50];
		gradSteps = 0;
		gradHeight = 0;
		gradDeltaR = 0;
		gradDeltaG = 0;
		gradDeltaB = 0;
		recordPrefix = "jmap";
		fgColor = 0;
		bgColor = 0x666666;
		this.jmapHost = jmapHost;
	}

	/**
	 * Paints the splash synchronously through refresh and serviceRepaints before showing the
	 * canvas. All loading then happens on the new thread inside run.
	 */
	public final void start() {
		screenMode = 4;
		refresh();
		serviceRepaints();
		Display.getDisplay(jmapHost).setCurrent(this);
		System.gc();
		new Thread(this).start();
	}

	/**
	 * Saves record slot 1 (counter, search options, layers) when asked, then stops the loop and
	 * destroys the host.
	 */
	public final void exitGame(final boolean exit) {
		try {
			if (exit) {
				saveRecord(1);
			}
			running = false;
			jmapHost.notifyDestroyed();
		} catch (final Exception e) {
		}
	}

	/**
	 * Order matters. computeFontMetrics copies glyphHeight into lineHeight, so it needs
	 * glyphHeight already set. layout needs panelH and map. Image loading sits outside the first
	 * try, so it still runs when map setup fails.
	 */
	public final void init() {
		try {
			resources = new ScreenDataLoader(this);
			System.gc();
			computeFontMetrics();
			map = new MapView();
			System.gc();
			System.gc();
			layout();
			// layout writes into map, so it runs after MapView is created and before the map
			// data loads.
			map.canvas = this;
			map.loadData();
		} catch (final Exception e) {
		}
		// Progress advances from 85 to 97 percent while the seven sheets load.
		loadImages();
		try {
			loadText();
			System.gc();
			// The text page area starts half a bottom panel below the content top, and its height
			// excludes the bottom panel.
			lineGap = 2;
			bitmapFont = true;
			textX = areaX;
			textY = (short) (areaY + panelH[1] / 2);
			textWidth = canvasWidth;
			textHeight = (short) (areaH - panelH[1]);
			rowGap = 0;
			System.gc();
		} catch (final Exception e) {
		}
		System.out.println(new StringBuffer().append("url -------------- ").append(siteUrl).toString());
		try {
			siteUrl = jmapHost.getAppProperty("SiteURL");
		} catch (final Exception e) {
		}
	}

	/**
	 * Uses a fixed 176x220 layout whatever the real canvas size is. maxVisibleItems counts list
	 * rows whose bottoms, less 10 px, stay above the bottom panel. Example: with panelH[3] = 20
	 * and 180 px available, 20 * 9 - 10 = 170 fits but 190 does not, giving 9 rows.
	 */
	final void layout() {
		try {
			canvasWidth = 176;
			canvasHeight = 220;
			originX = 0;
			originY = 0;
			areaX = originX;
			areaY = (short) (originY + panelH[0]);
			areaW = canvasWidth;
			areaH = (short) (canvasHeight - panelH[0]);
			map.drawOffsetX = areaX;
			map.drawOffsetY = areaY;
			map.screenWidth = areaW;
			map.screenHeight = areaH;
			maxVisibleItems = 0;
			while (panelH[3] * (maxVisibleItems + 1) - 10 < areaH - panelH[1]) {
				maxVisibleItems++;
			}
		} catch (final Exception e) {
		}
	}

	/**
	 * Each sheet is read from the jar root as name + ".png" into its slot. A missing resource or a
	 * decode failure leaves that slot null, and the loop continues with the next sheet.
	 */
	final void loadImages() {
		try {
			final String[] sheetNames = {"font", "panels1", "panels2", "icons_but", "subway", "signs", "tm"};
			final byte[] sheetSlots = {0, 1, 2, 3, 4, 5, 6};
			final String prefix = "/";
			loadProgress = 85;
			for (int i = 0; i < sheetNames.length; i++) {
				setProgress(loadProgress);
				loadProgress += 2;
				try {
					final String path = new StringBuffer().append(prefix).append(sheetNames[i]).append(".png").toString();
					final InputStream resourceAsStream;
					if ((resourceAsStream = this.getClass().getResourceAsStream(path)) != null) {
						images[sheetSlots[i]] = Image.createImage(resourceAsStream);
						resourceAsStream.close();
					}
				} catch (final Exception e3) {
				}
				System.gc();
			}
		} catch (final Exception e) {
		}
	}

	@Override
	public final void run() {
		try {
			init();
			// A missing slot 0 means no earlier launch, so soundOn and the 4-launch counter are
			// set and slot 0 is written to mark the launch.
			if (!loadRecord(0)) {
				soundOn = true;
				pendingTicks = 4;
				saveRecord(0);
			}

			loadRecord(1);
			if (pendingTicks > 0) {
				pendingTicks--;
			}
			running = true;
			screenMode = 0;
			map.pendingCommand = 8;
			mapDirty = true;
			while (running) {
				final long frameStart = System.currentTimeMillis();
				Thread.yield();
				if (idleTicks != 1) {
					if (screenState == 0) {
						handleMapInput();
					} else if (screenState == 6) {
						handleSchemeInput();
						if (frameCounter % 4 == 0) {
							blinkOn = !blinkOn;
							schemeDirty = true;
						}
						// After resetBlink the cursor blinks for 30 frames (about 2.4 s at 80 ms);
						// then command 8 is reissued and the scheme is redrawn.
						if (blinkActive) {
							blinkTicks++;
							if (blinkTicks >= 30) {
								blinkTicks = 0;
								blinkActive = false;
								schemeDirty = true;
								map.pendingCommand = 8;
							}
						}
					} else if (screenState == 1) {
						handleKeypadInput();
					} else if (screenState == 2) {
						handleSearchInput();
					} else if (screenState == 4 || screenState == 7) {
						handleListInput();
					} else if (screenState == 5) {
						handleLayersInput();
					} else if (screenState == 8) {
						handleConfirmInput();
					} else if (screenState == 9) {
						handleTextPageInput();
					}
					// Clearing the gate here lets the next frame accept a new press. Deferred
					// releases clear the arrows only after the handler saw them for one frame.
					keyProcessed = false;
					keyActive = false;
					if (keyReleased) {
						keyReleased = false;
						upHeld = false;
						downHeld = false;
						leftHeld = false;
						rightHeld = false;
					}
				}
				idleTicks++;
				// The title bounces only when it is over 2 px wider than the canvas. Example:
				// width 200 on a 176 px canvas moves forward 2 px per frame until 200 - offset <=
				// 172, which happens at offset 28, then pauses 20 frames and moves back to 0.
				if (titleScrolling) {
					if (titleWidth > canvasWidth + 2 && titlePause > titlePauseTicks) {
						if (!titleReversed) {
							titleOffset += titleScrollStep;
							if (titleWidth - titleOffset <= canvasWidth - 4) {
								titleReversed = true;
								titlePause = 0;
							}
						} else {
							titleOffset -= titleScrollStep;
							if (titleOffset <= 0) {
								titleReversed = false;
								titlePause = 0;
							}
						}
						backgroundDirty = true;
					}
					titlePause++;
				}
				// The same bounce for the list subtitle, with a 10 px margin. Example: width 200
				// stops at offset 36, the first multiple of 3 with 200 - offset <= 166.
				if (subtitleScrolling) {
					if (subtitleWidth > canvasWidth + 2 && subtitlePause > subtitlePauseTicks) {
						if (!subtitleReversed) {
							subtitleOffset += subtitleScrollStep;
							if (subtitleWidth - subtitleOffset <= canvasWidth - 10) {
								subtitleReversed = true;
								subtitlePause = 0;
							}
						} else {
							subtitleOffset -= subtitleScrollStep;
							if (subtitleOffset <= 0) {
								subtitleReversed = false;
								subtitlePause = 0;
							}
						}
						listDirty = true;
					}
					subtitlePause++;
				}
				if (mapDirty || schemeDirty || backgroundDirty || contentDirty || keypadDirty || searchDirty || listDirty
						|| layersDirty || confirmDirty || textPageDirty) {
					refresh();
					while (paintBusy) {
						Thread.yield();
					}
				}
				final long elapsed = System.currentTimeMillis() - frameStart;
				try {
					long delay;
					// Each frame aims for frameMillis (80) ms. Example: a 30 ms frame sleeps 50
					// ms, while a 95 ms frame sleeps 0. Values outside 0..200, including wrapped
					// short casts, become 0.
					if ((delay = (short) (frameMillis - elapsed)) < 0
							|| delay > 200) {
						delay = 0;
					}
					Thread.sleep(delay);
				} catch (final InterruptedException e2) {
				}
				frameCounter++;
				// Opens dialog kind 1 once the launch counter has reached 0, provided soundOn is
				// true and at most 50 keys were pressed. Setting dialogKind to 1 keeps it from
				// reopening each frame.
				if (dialogKind != 1 && soundOn
						&& keyCount <= 50 && pendingTicks <= 0) {
					setTitle(labels[25]);
					cursorInPage = 0;
					screenState = 8;
					confirmDirty = true;
					dialogKind = 1;
				}
			}
		} catch (final Exception e) {
		}
	}

	final void refresh() {
		// drawScreen fills the off-screen buffer, then flushGraphics copies it to the display.
		drawScreen();
		flushGraphics();
	}

	final void drawScreen() {
		if (screenMode == 0) {
			paintAll(screenGraphics);
			return;
		}
		if (screenMode == 2) {
			screenGraphics.setColor(progressColor);
			// A progressColor outline 4 px high with a 2 px fill inset by 1 px. Example:
			// canvasWidth 176 gives a 166 px bar, and 85 percent fills 141 px.
			screenGraphics.fillRect(originX + 4, originY + canvasHeight - 5, progressBarWidth, 4);
			screenGraphics.setColor(0x23F6);
			screenGraphics.fillRect(originX + 5, originY + canvasHeight - 4, progressFill, 2);
			return;
		}
		if (screenMode == 4) {
			try {
				// The splash is decoded again on each call, and a missing image just leaves the
				// buffer unchanged.
				final Image image = Image.createImage("/splash2.png");
				screenGraphics.drawImage(image, 0, 0, Graphics.LEFT | Graphics.TOP);
			} catch (final Exception e) {
			}
		}
	}

	/**
	 * The map or scheme repaints the whole content area, so it also forces the top panel and the
	 * HUD to be redrawn over it. The top panel text is then taken from the map's status text.
	 */
	final void paintAll(final Graphics graphics) {
		paintBusy = true;
		try {
			if (mapDirty || schemeDirty) {
				backgroundDirty = true;
				contentDirty = true;
				// mapDirty wins when both are set. schemeDirty then stays set and is painted on a
				// later frame.
				if (mapDirty) {
					map.paintMap(graphics);
					mapDirty = false;
				} else if (schemeDirty) {
					map.paintScheme(graphics);
					schemeDirty = false;
				}
				title = map.statusText;
				titleScrolling = map.labelShown;
			}
			if (backgroundDirty) {
				drawBackground(graphics);
				backgroundDirty = false;
			}
			paintOverlays(graphics, originY);
		} catch (final Exception e) {
		}
		paintBusy = false;
	}

	/**
	 * Overlays paint after the map. Most of them set contentDirty so the soft-key HUD is drawn
	 * last, on top of them. The keypad and confirm dialog do not set it.
	 */
	final void paintOverlays(final Graphics graphics, final int offsetY) {
		try {
			paintOffsetY = offsetY;
			if (listDirty) {
				drawList(graphics);
				listDirty = false;
				listFullRedraw = false;
				contentDirty = true;
			}
			if (layersDirty) {
				drawLayers(graphics);
				layersDirty = false;
				contentDirty = true;
			}
			if (textPageDirty) {
				drawTextPage(graphics);
				textPageDirty = false;
				contentDirty = true;
			}
			if (keypadDirty) {
				drawKeypad(graphics);
				keypadDirty = false;
			}
			if (confirmDirty) {
				drawConfirm(graphics);
				confirmDirty = false;
			}
			if (searchDirty) {
				drawSearch(graphics);
				searchDirty = false;
				contentDirty = true;
			}
			if (contentDirty) {
				drawHud(graphics);
				contentDirty = false;
			}
		} catch (final Exception ignored) {
		}
	}

	/**
	 * Centres the cursor button sprite by drawing it 7 px up and left of the given point.
	 */
	final void drawCursor(final Graphics graphics, final int x, final int y) {
		try {
			drawSprite(graphics, images[3], buttonSrcX[3], buttonSrcY[3], buttonSrcW[3], buttonSrcH[3], 0, x - 7, y - 7, 0);
		} catch (final Exception e) {
		}
	}

	/**
	 * Tiles the top panel across the width, then draws the title shifted left by titleOffset when
	 * scrolling.
	 */
	final void drawBackground(final Graphics graphics) {
		for (int x = 0; x < canvasWidth; x += panelW[0]) {
			drawSprite(graphics, images[1], panelSrcX[0], panelSrcY[0], panelW[0], panelH[0], 0, originX + x, originY, 0);
		}
		if (titleScrolling) {
			drawText(graphics, title, originX + 2 - titleOffset, originY + (panelH[0] - glyphHeight - 1) / 2, textAnchor, false);
		}
	}

	/**
	 * The left panel sits at the left edge and the right panel flush with the right edge, both on
	 * the bottom row. Each carries the button sprite for its soft-key index, placed with that
	 * button's offsets.
	 */
	final void drawHud(final Graphics graphics) {
		final int y = paintOffsetY + canvasHeight - panelH[1];
		if (leftSoftKeyIndex != -1) {
			drawSprite(graphics, images[1], panelSrcX[1], panelSrcY[1], panelW[1], panelH[1], 0, originX, y, 0);
			drawSprite(graphics, images[3], buttonSrcX[leftSoftKeyIndex], buttonSrcY[leftSoftKeyIndex],
					buttonSrcW[leftSoftKeyIndex], buttonSrcH[leftSoftKeyIndex], 0,
					originX + buttonOffX[leftSoftKeyIndex], y + buttonOffY[leftSoftKeyIndex], 0);
		}
		if (rightSoftKeyIndex != -1) {
			final int rightX = originX + canvasWidth - panelW[2];
			drawSprite(graphics, images[1], panelSrcX[2], panelSrcY[2], panelW[2], panelH[2], 0, rightX, y, 0);
			drawSprite(graphics, images[3], buttonSrcX[rightSoftKeyIndex], buttonSrcY[rightSoftKeyIndex],
					buttonSrcW[rightSoftKeyIndex], buttonSrcH[rightSoftKeyIndex], 0,
					rightX + buttonOffX[rightSoftKeyIndex], y + buttonOffY[rightSoftKeyIndex], 0);
		}
	}

	/**
	 * Builds a bar centred on the canvas from panel groups 8, 9 and 10, each repeated panelCounts
	 * times. It then stacks pageSize labels vertically centred in the bar, highlighting the cursor
	 * row with tiles of panel 3 and showing arrows when more entries exist above or below.
	 */
	final void drawKeypad(final Graphics graphics) {
		try {
			int x;
			final int startX = x = originX + (canvasWidth - (panelW[8] * 2
					+ panelW[9] * panelCounts[9])) / 2;
			final int rowY = paintOffsetY + canvasHeight - panelH[8];
			for (int group = 8; group < 11; group++) {
				for (int item = 0; item < panelCounts[group]; item++) {
					drawSprite(graphics, images[2], panelSrcX[group], panelSrcY[group], panelW[group], panelH[group], 0, x, rowY, 0);
					x += panelW[group];
				}
			}
			final int endX = x - panelW[10];
			int itemX = startX;
			final int centerX = originX + canvasWidth / 2;
			final int panelHeight = panelH[8];
			// Centres pageSize rows of glyphHeight + 1 inside the bar. Example: bar 80 px, 6 rows
			// of 9 px: (80 - 54) / 2 + 4 = 17 px below the bar top.
			int textY = paintOffsetY + canvasHeight - panelHeight + (panelHeight - pageSize * (glyphHeight + 1)) / 2 + 4;
			for (int row = 0; row < pageSize; row++) {
				if (row == cursorInPage) {
					for (; itemX < endX; itemX += panelW[3]) {
						drawSprite(graphics, images[1], panelSrcX[3], panelSrcY[3], panelW[3], glyphHeight + 2, 0, itemX + 3, textY - 1, 0);
					}
					drawSprite(graphics, images[1], panelSrcX[3], panelSrcY[3], panelW[3], glyphHeight + 2, 0, endX - 5, textY - 1, Graphics.LEFT | Graphics.TOP);
				}
				drawText(graphics, labels[menuItemIndex[menuIndex][row + pageOffset]], centerX, textY, textAnchor, true);
				textY += glyphHeight + 1;
			}
			boolean canUp = false;
			boolean canDown = false;
			if (pageOffset > 0) {
				canUp = true;
			}
			if (pageOffset < itemCount - pageSize) {
				canDown = true;
			}
			drawPageArrows(graphics, canUp, canDown, endX, rowY + buttonOffY[8], paintOffsetY + canvasHeight - buttonOffY[9]);
		} catch (final Exception e) {
		}
	}

	/**
	 * Draws the option rows with radio ticks (row 0 for streets, row 1 for objects), the entry bar
	 * from panel groups 4 to 6, and the result text below. A coloured box marks where the next
	 * letter goes when the entry row is selected.
	 */
	final void drawSearch(final Graphics graphics) {
		boolean highlight = false;
		try {
			drawGradient(graphics, areaX, areaY, areaX + areaW, areaY + areaH, 0x666666, 0x222222);
			drawTiledRow(graphics, areaX, areaY + selectedRow * panelH[3]);
			final int textX = areaX + 5;
			int textY = areaY + (panelH[3] - panelH[7]) / 2;
			for (int row = 0; row < rowCount; row++) {
				graphics.setColor(0x4F4F38);
				graphics.drawLine(areaX, areaY + panelH[3] * (row + 1), areaX + canvasWidth, areaY + panelH[3] * (row + 1));
				if ((row == 0 && optionStreets) || (row == 1 && optionObjects)) {
					highlight = true;
				}
				drawRadioItem(graphics, textX, textY, highlight, labels[6 + row]);
				highlight = false;
				textY += panelH[3];
			}
			int iconX = originX + (canvasWidth - (panelW[4] * 2 + panelW[5] * panelCounts[5])) / 2;
			int iconY = areaY + panelH[3] * rowCount + (panelH[3] - panelH[4]) / 2;
			final int startX = iconX;
			iconY++;
			int row;
			for (row = 4; row < 7; row++) {
				for (int item = 0; item < panelCounts[row]; item++) {
					drawSprite(graphics, images[1], panelSrcX[row], panelSrcY[row], panelW[row], panelH[row], 0, iconX, iconY, 0);
					iconX += panelW[row];
				}
			}
			if (selectedRow == rowCount) {
				int typedWidth;
				if (inputText.length() > 0 && inputPhase != 0) {
					// While a multi-tap letter is pending, the box covers that letter; otherwise
					// it is 8 px wide at the end of the committed text.
					typedWidth = charWidthOf(inputText.charAt(inputText.length() - 1));
				} else {
					typedWidth = 8;
				}
				graphics.setColor(0x1F537F);
				graphics.fillRect(startX + 3 + inputPixelWidth, iconY + (panelH[row] - glyphHeight) / 2 + panelCounts[3], typedWidth + 1, glyphHeight + 2);
				if (inputPhase != 0) {
					// letters of the pressed key, the current one highlighted
					int charX = areaX + canvasWidth - 50;
					for (int charIdx = 0; charIdx < alphabets[inputAlphabet].length; charIdx++) {
						final int glyphW = charWidthOf(alphabets[inputAlphabet][charIdx]);
						if (charIdx == inputCharIndex) {
							graphics.setColor(highlightColor);
							graphics.fillRect(charX - 1, paintOffsetY + (panelH[0] - glyphHeight - 2) / 2, glyphW + 1, glyphHeight + 1);
						}
						drawText(graphics, new StringBuffer().append(alphabets[inputAlphabet][charIdx]).toString(),
								charX, paintOffsetY + (panelH[0] - glyphHeight - 1) / 2, textAnchor, false);
						charX += glyphW;
					}
				}
			}
			drawText(graphics, inputText, startX + 4, iconY + (panelH[4] - glyphHeight) / 2 + 1, textAnchor, false);
			drawText(graphics, inputResult, areaX + 10, iconY + panelH[3] + panelCounts[3], textAnchor, false);
		} catch (final Exception e) {
		}
	}

	/**
	 * A full redraw paints every visible row over a fresh gradient. A partial redraw repaints only
	 * the cursor row with its subtitle shift, forcing the loop to one pass by setting row to
	 * cursorItem and then to visibleItems.
	 */
	final void drawList(final Graphics graphics) {
		int textOffset = 4;
		try {
			if (listFullRedraw) {
				drawGradient(graphics, areaX, areaY, areaX + areaW, areaY + areaH, 0x666666, 0x222222);
			}
			drawTiledRow(graphics, areaX, areaY + cursorItem * panelH[3]);
			if (map.listAllItems) {
				// Rows with icons move the text 12 px right to make room for the icon.
				textOffset += 12;
			}
			int rowY = areaY;
			for (int row = 0; row < visibleItems; row++) {
				int shift = 0;
				if (!listFullRedraw) {
					// only the selected row is redrawn, with its scrolling text
					row = cursorItem;
					rowY += panelH[3] * row;
					shift = subtitleOffset;
				}
				graphics.setColor(0x4F4F38);
				graphics.drawLine(areaX, areaY + panelH[3] * (row + 1), areaX + canvasWidth, areaY + panelH[3] * (row + 1));
				map.prepareLabel(row + topItem);
				if (map.listAllItems) {
					map.drawIcon(graphics, map.labelIconKind, areaX + 8 - shift, rowY + panelH[3] / 2, false, true, false);
				}
				drawText(graphics, map.labelText, areaX + textOffset - shift, rowY + (panelH[3] - glyphHeight) / 2 + 1, textAnchor, false);
				rowY += panelH[3];
				if (!listFullRedraw) {
					row = visibleItems;
				}
			}
			if (scrollPages > 1) {
				final int barX = originX + areaW - 4;
				graphics.setColor(0x666666);
				graphics.fillRect(barX, areaY, 4, areaH);
				graphics.setColor(0);
				graphics.drawLine(barX, areaY, barX, areaY + areaH);
				// Bar position is proportional to the selected item. Example: 40 items, 9 visible,
				// 180 px track: scrollPages 4, bar height 45, travel 135; item 20 puts the bar at
				// 135 * 20 / 40 = 67 px.
				graphics.fillRect(barX + 1, areaY + scrollBarTravel * (topItem + cursorItem) / itemTotal, 3, scrollBarHeight);
			}
		} catch (final Exception e) {
		}
	}

	/**
	 * One row per visible layer: icon, radio tick when map.isLayerEnabled reports the layer on,
	 * then its label.
	 */
	final void drawLayers(final Graphics graphics) {
		boolean highlight = false;
		try {
			drawGradient(graphics, areaX, areaY, areaX + areaW, areaY + areaH, 0x666666, 0x222222);
			drawTiledRow(graphics, areaX, areaY + cursorItem * panelH[3]);
			final int textX = areaX + 5;
			int textY = areaY + (panelH[3] - panelH[7]) / 2;
			for (int row = 0; row < visibleItems; row++) {
				graphics.setColor(0x4F4F38);
				graphics.drawLine(areaX, areaY + panelH[3] * (row + 1), areaX + canvasWidth, areaY + panelH[3] * (row + 1));
				map.prepareLabel(row + topItem);
				if (map.isLayerEnabled(map.labelIconKind)) {
					highlight = true;
				}
				map.drawIcon(graphics, map.labelIconKind, textX + 5, textY + 6, false, true, false);
				drawRadioItem(graphics, textX + 17, textY, highlight, map.labelText);
				highlight = false;
				textY += panelH[3];
			}
		} catch (final Exception e) {
		}
	}

	/**
	 * A pageIndex of -1 makes drawMessage scroll by listScroll lines and set the arrow flags that
	 * drawPageArrows uses here.
	 */
	final void drawTextPage(final Graphics graphics) {
		try {
			drawGradient(graphics, areaX, areaY, areaX + areaW, areaY + areaH, 0x666666, 0x222222);
			pageIndex = -1;
			textCentered = true;
			drawMessage(graphics);
			drawPageArrows(graphics, canScrollUp, canScrollDown, originX + areaW - buttonSrcW[8] - 2,
					areaY + buttonSrcH[8], originY + canvasHeight - panelH[1] - buttonSrcH[9] * 2);
		} catch (final Exception e) {
		}
	}

	/**
	 * Draws the dialog text centred above a yes/no row. cursorInPage 1 puts the black box under
	 * labels[16] on the left and 0 under labels[17] on the right. handleConfirmInput reads the
	 * same value.
	 */
	final void drawConfirm(final Graphics graphics) {
		try {
			drawGradient(graphics, areaX, areaY, areaX + areaW, areaY + areaH, 0x666666, 0x222222);
			final int centerX = areaX + canvasWidth / 2;
			int textY = areaY + areaH / 2 - 4;
			if (dialogKind == 0) {
				final int firstY = textY - glyphHeight * 3 / 2;
				drawText(graphics, labels[15], centerX, firstY, textAnchor, true);
				textY = firstY + (glyphHeight + rowGap) + (glyphHeight + rowGap);
			} else if (dialogKind == 1) {
				final int firstY = textY - glyphHeight * 7 / 2;
				drawText(graphics, labels[26], centerX, firstY, textAnchor, true);
				final int row1 = firstY + (glyphHeight + rowGap);
				drawText(graphics, labels[21], centerX, row1, textAnchor, true);
				final int row2 = row1 + (glyphHeight + rowGap);
				drawText(graphics, new StringBuffer().append(labels[22]).append(shortCodeText).toString(),
						centerX, row2, textAnchor, true);
				final int row3 = row2 + (glyphHeight + rowGap);
				drawText(graphics, new StringBuffer().append(labels[23]).append(shortCode).toString(),
						centerX, row3, textAnchor, true);
				final int row4 = row3 + (glyphHeight + rowGap);
				drawText(graphics, labels[24], centerX, row4, textAnchor, true);
				final int row5 = row4 + (glyphHeight + rowGap);
				drawText(graphics, priceText, centerX, row5, textAnchor, true);
				textY = row5 + (glyphHeight + rowGap);
			}
			graphics.setColor(0);
			if (cursorInPage == 1) {
				graphics.fillRect(areaX + areaW / 4 - 15, textY, 30, glyphHeight);
			} else {
				graphics.fillRect(areaX + areaW * 3 / 4 - 15, textY, 30, glyphHeight);
			}
			drawText(graphics, labels[16], areaX + areaW / 4, textY, textAnchor, true);
			drawText(graphics, labels[17], areaX + areaW * 3 / 4, textY, textAnchor, true);
		} catch (final Exception e) {
		}
	}

	final void drawPageArrows(final Graphics graphics, final boolean up, final boolean down, final int x, final int upY, final int downY) {
		if (up) {
			drawSprite(graphics, images[3], buttonSrcX[8], buttonSrcY[8], buttonSrcW[8], buttonSrcH[8], 0, x, upY, 0);
		}
		if (down) {
			drawSprite(graphics, images[3], buttonSrcX[9], buttonSrcY[9], buttonSrcW[9], buttonSrcH[9], 0, x, downY, 0);
		}
	}

	/**
	 * Tiles the highlight panel from x to the right edge of the area; the last tile may run past
	 * the edge.
	 */
	final void drawTiledRow(final Graphics graphics, int x, final int y) {
		while (x < areaX + areaW) {
			drawSprite(graphics, images[1], panelSrcX[3], panelSrcY[3], panelW[3], panelH[3], 0, x, y, 0);
			x += panelW[3];
		}
	}

	/**
	 * The label starts 16 px right of the box; the tick sprite is drawn only when checked.
	 */
	final void drawRadioItem(final Graphics graphics, final int x, final int y, final boolean checked, final String label) {
		drawSprite(graphics, images[1], panelSrcX[7], panelSrcY[7], panelW[7], panelH[7], 0, x, y, 0);
		if (checked) {
			drawSprite(graphics, images[3], buttonSrcX[5], buttonSrcY[5], buttonSrcW[5], buttonSrcH[5], 0,
					x + buttonOffX[5], y + buttonOffY[5], 0);
		}
		drawText(graphics, label, x + 16, y, textAnchor, false);
	}

	/**
	 * Switches drawScreen to the progress bar and paints at once; percent is expected in 0..100.
	 */
	final void setProgress(final int percent) {
		screenMode = 2;
		progressBarWidth = canvasWidth - 10;
		progressFill = progressBarWidth * percent / 100;
		refresh();
	}

	/**
	 * Records one key per frame. Special codes -6/6 select, -7/7 back and -8 clear come first,
	 * then star and pound, then digits 0 to 9. Any other key is turned into a game action that
	 * sets a held flag.
	 */
	protected final void keyPressed(final int keyCode) {
		try {
			keyCount++;
			idleTicks = 0;
			if (keyActive) {
				return;
			}
			keyActive = true;
			if (keyProcessed) {
				return;
			}
			keyProcessed = true;
			if (screenState == 2) {
				searchDirty = true;
			}
			switch (keyCode) {
				case -8:
					clearPressed = true;
					return;
				case -7:
				case 7:
					backPressed = true;
					return;
				case -6:
				case 6:
					selectPressed = true;
					return;
				default:
					// The star key acts as select and the pound key as back.
					if (keyCode == KEY_STAR) {
						selectPressed = true;
						return;
					}
					if (keyCode == KEY_POUND) {
						backPressed = true;
						return;
					}
					switch (keyCode) {
						case KEY_NUM0:
							pendingDigit = 0;
							break;
						case KEY_NUM1:
							pendingDigit = 1;
							break;
						case KEY_NUM2:
							pendingDigit = 2;
							break;
						case KEY_NUM3:
							pendingDigit = 3;
							break;
						case KEY_NUM4:
							pendingDigit = 4;
							break;
						case KEY_NUM5:
							pendingDigit = 5;
							break;
						case KEY_NUM6:
							pendingDigit = 6;
							break;
						case KEY_NUM7:
							pendingDigit = 7;
							break;
						case KEY_NUM8:
							pendingDigit = 8;
							break;
						case KEY_NUM9:
							pendingDigit = 9;
							break;
						default:
							break;
					}
					// A digit key does not also set an arrow or fire flag.
					if (pendingDigit != -1) {
						return;
					}
					this.gameAction = getGameAction(keyCode);
					switch (this.gameAction) {
						case UP:
							upHeld = true;
							break;
						case LEFT:
							leftHeld = true;
							break;
						case RIGHT:
							rightHeld = true;
							break;
						case DOWN:
							downHeld = true;
							break;
						case FIRE:
							fireHeld = true;
							break;
						default:
							break;
					}
					break;
			}
		} catch (final Exception ignored) {
		}
	}

	/**
	 * If the press has not been handled yet, only keyReleased is set, so the handler still sees
	 * the held flag for one frame; otherwise the matching flag is cleared now.
	 */
	protected final void keyReleased(final int keyCode) {
		try {
			if (keyActive) {
				keyReleased = true;
				return;
			}
			this.gameAction = getGameAction(keyCode);
			switch (this.gameAction) {
				case UP:
					upHeld = false;
					break;
				case LEFT:
					leftHeld = false;
					break;
				case RIGHT:
					rightHeld = false;
					break;
				case DOWN:
					downHeld = false;
					break;
				case FIRE:
					fireHeld = false;
					break;
				default:
					break;
			}
		} catch (final Exception ignored) {
		}
	}

	/**
	 * Handles one key action per frame, in the order select, back, fire and then held arrows,
	 * which keep reissuing pan commands 1 to 4. Select toggles map.selectMode and swaps the left
	 * soft-key sprite between 0 and 1. Back opens the menu. Digits 1, 3, 7 and 9 give commands 6,
	 * 7, 13 and 14 independently of the arrows.
	 */
	final void handleMapInput() {
		try {
			if (selectPressed) {
				selectPressed = false;
				contentDirty = true;
				if (map.selectMode == 1) {
					leftSoftKeyIndex = 1;
					map.selectMode = 0;
					map.pendingCommand = 9;
				} else {
					leftSoftKeyIndex = 0;
					map.selectMode = 1;
					map.pendingCommand = 10;
				}
				mapDirty = true;
			} else if (backPressed) {
				backPressed = false;
				leftSoftKeyIndex = 6;
				rightSoftKeyIndex = 7;
				screenState = 1;
				keypadDirty = true;
				contentDirty = true;
				updatePages();
			} else if (fireHeld) {
				fireHeld = false;
				mapDirty = true;
				map.pendingCommand = 11;
			} else if (upHeld) {
				mapDirty = true;
				map.pendingCommand = 1;
			} else if (downHeld) {
				mapDirty = true;
				map.pendingCommand = 2;
			} else if (leftHeld) {
				mapDirty = true;
				map.pendingCommand = 3;
			} else if (rightHeld) {
				mapDirty = true;
				map.pendingCommand = 4;
			}
			switch (pendingDigit) {
				case 1:
					mapDirty = true;
					map.pendingCommand = 6;
					break;
				case 3:
					mapDirty = true;
					map.pendingCommand = 7;
					break;
				case 7:
					mapDirty = true;
					map.pendingCommand = 13;
					break;
				case 9:
					mapDirty = true;
					map.pendingCommand = 14;
					break;
				default:
					break;
			}
			pendingDigit = -1;
		} catch (final Exception e) {
		}
	}

	/**
	 * Like the map handler, but for the line scheme. Select and horizontal moves restart the
	 * blink. Back opens the menu. Fire leaves for the map with command 15.
	 */
	final void handleSchemeInput() {
		try {
			if (selectPressed) {
				selectPressed = false;
				schemeDirty = true;
				resetBlink();
				map.pendingCommand = 11;
			} else if (backPressed) {
				backPressed = false;
				leftSoftKeyIndex = 6;
				rightSoftKeyIndex = 7;
				screenState = 1;
				keypadDirty = true;
				updatePages();
			} else if (fireHeld) {
				fireHeld = false;
				contentDirty = true;
				// Fire leaves state 6 only when the selected station has an entrance on the map.
				if (map.hasEntrance()) {
					map.pendingCommand = 15;
					menuIndex = 0;
					screenState = 0;
					mapDirty = true;
					schemeDirty = false;
					leftSoftKeyIndex = 1;
					rightSoftKeyIndex = 2;
					selectedRow = 0;
					rowCount = 2;
				}
			} else if (upHeld) {
				schemeDirty = true;
				map.pendingCommand = 1;
			} else if (downHeld) {
				schemeDirty = true;
				map.pendingCommand = 2;
			} else if (leftHeld) {
				schemeDirty = true;
				map.pendingCommand = 3;
				resetBlink();
			} else if (rightHeld) {
				schemeDirty = true;
				map.pendingCommand = 4;
				resetBlink();
			}
			pendingDigit = -1;
		} catch (final Exception e) {
		}
	}

	/**
	 * Up and down move the cursor and scroll the page at its ends. Example: 7 entries and pageSize
	 * 6: the cursor reaches row 5, one more down sets pageOffset to 1, and the next stops because
	 * 1 + 5 is not below 6. Select or fire acts on the absolute position, whose meaning depends on
	 * menuIndex.
	 */
	final void handleKeypadInput() {
		try {
			if (upHeld) {
				keypadDirty = true;
				if (cursorInPage > 0) {
					cursorInPage--;
				} else if (pageOffset > 0) {
					pageOffset--;
				}
			} else if (downHeld) {
				keypadDirty = true;
				if (cursorInPage < pageSize - 1) {
					cursorInPage++;
				} else if (pageOffset + cursorInPage < this.itemCount - 1) {
					pageOffset++;
				}
			} else if (selectPressed || fireHeld) {
				selectPressed = false;
				fireHeld = false;
				if (menuIndex == 0) {
					if (cursorInPage + pageOffset == 0) {
						leftSoftKeyIndex = -1;
						rightSoftKeyIndex = 7;
						screenState = 2;
						searchDirty = true;
						setTitle(labels[0]);
						// Starting with row 2 selected puts the cursor straight in the entry box,
						// because rowCount is 2.
						selectedRow = 2;
						rowCount = 2;
						searchStreets = optionStreets;
						searchPolygons = optionPolygons;
						searchObjects = optionObjects;
					} else if (cursorInPage + pageOffset == 1) {
						leftSoftKeyIndex = 12;
						rightSoftKeyIndex = 2;
						screenState = 6;
						schemeDirty = true;
						menuIndex = 1;
						map.pendingCommand = 8;
					} else if (cursorInPage + pageOffset == 2) {
						leftSoftKeyIndex = 10;
						rightSoftKeyIndex = 7;
						screenState = 5;
						layersDirty = true;
						map.listObjectKinds();
						itemTotal = map.listSize;
						resetScroll();
						setTitle(labels[3]);
					} else if (cursorInPage + pageOffset == 3) {
						setTitle(labels[4]);
						screenState = 9;
						showTextPage((byte) 0);
					} else if (cursorInPage + pageOffset == 6) {
						setTitle(labels[19]);
						screenState = 9;
						showTextPage((byte) 1);
					} else if (cursorInPage + pageOffset == 4) {
						try {
							jmapHost.platformRequest(siteUrl);
						} catch (final Exception e2) {
						}
					} else if (cursorInPage + pageOffset == 5) {
						setTitle(labels[5]);
						cursorInPage = 0;
						screenState = 8;
						confirmDirty = true;
						dialogKind = 0;
					}
				} else if (menuIndex == 1) {
					// In menu 1 the search has no option rows (rowCount 0) and all three kinds are
					// off, so handleSearchInput passes searchStations true.
					if (cursorInPage + pageOffset == 0) {
						leftSoftKeyIndex = -1;
						screenState = 2;
						searchDirty = true;
						setTitle(labels[0]);
						selectedRow = 0;
						rowCount = 0;
						searchStreets = false;
						searchPolygons = false;
						searchObjects = false;
					} else if (cursorInPage + pageOffset == 1) {
						if (map.selectMode == 1) {
							leftSoftKeyIndex = 1;
						} else {
							leftSoftKeyIndex = 0;
						}
						menuIndex = 0;
						returnToMenu();
					} else if (cursorInPage + pageOffset == 2) {
						map.listAllLines();
						itemTotal = map.listSize;
						resetScroll();
						screenState = 4;
						listDirty = true;
						listFullRedraw = true;
						setTitle(labels[9]);
					} else if (cursorInPage + pageOffset == 3) {
						setTitle(labels[4]);
						screenState = 9;
						showTextPage((byte) 0);
					} else if (cursorInPage + pageOffset == 4) {
						setTitle(labels[5]);
						cursorInPage = 0;
						screenState = 8;
						confirmDirty = true;
						dialogKind = 0;
					}
				}
			} else if (backPressed) {
				backPressed = false;
				returnToMenu();
			}
			pendingDigit = -1;
		} catch (final Exception e) {
		}
	}

	/**
	 * Left or right flips the choice. Fire acts on it: in dialog 0, choice 0 returns to the menu
	 * and 1 exits. In dialog 1, choice 0 exits and 1 sends the SMS.
	 */
	final void handleConfirmInput() {
		try {
			if (rightHeld || leftHeld) {
				leftHeld = false;
				rightHeld = false;
				if (cursorInPage == 0) {
					cursorInPage = 1;
				} else {
					cursorInPage = 0;
				}
				confirmDirty = true;
			} else if (fireHeld) {
				fireHeld = false;
				if (dialogKind == 0) {
					if (cursorInPage == 0) {
						returnToMenu();
					} else {
						exitGame(true);
					}
				} else if (dialogKind == 1) {
					if (cursorInPage == 0) {
						exitGame(true);
					} else {
						// sendSms blocks until sending ends. On success it clears soundOn, so the
						// app returns to the menu; otherwise it exits.
						sendSms();
						if (soundOn) {
							exitGame(true);
						} else {
							returnToMenu();
						}
					}
				}
			}
			pendingDigit = -1;
		} catch (final Exception e) {
		}
	}

	/**
	 * Multi-tap entry. A tap appends the first letter of its key and starts inputPhase. The phase
	 * grows by one per processed frame, and a repeat tap of the same key before it passes 7
	 * replaces the letter with the next one, wrapping around. When the phase passes 7, or another
	 * key is tapped, the letter's width is committed to inputPixelWidth. Every change reruns a
	 * preview search.
	 */
	final void handleSearchInput() {
		try {
			boolean searchStations;
			if (menuIndex == 0) {
				searchStations = false;
			} else {
				searchStations = true;
			}
			// Taps count only in the entry row and while committed text is narrower than the entry
			// bar (panelW[5] * panelCounts[5]).
			if (selectedRow == rowCount && pendingDigit != -1
					&& inputPixelWidth < panelW[5] * panelCounts[5]) {
				// multi-tap entry: repeating a key within the timeout cycles its letters
				if (pendingDigit != inputAlphabet) {
					if (inputPhase > 0) {
						inputPixelWidth += charWidthOf(alphabets[inputAlphabet][inputCharIndex]) - 1;
					}
					inputPhase = 0;
					inputCharIndex = 0;
					backgroundDirty = true;
				}
				if (inputPhase == 0) {
					inputAlphabet = pendingDigit;
					inputPhase = 1;
				} else if (inputPhase <= 7) {
					inputText = inputText.substring(0, inputText.length() - 1);
					inputCharIndex++;
					if (inputCharIndex == alphabets[pendingDigit].length) {
						inputCharIndex = 0;
					}
					inputPhase = 1;
					backgroundDirty = true;
				}
				if (inputCharIndex < alphabets[pendingDigit].length) {
					inputText = new StringBuffer().append(inputText).append(alphabets[pendingDigit][inputCharIndex]).toString();
				}
				// The last argument false gives a preview result string; true, as at fire, builds
				// the list that the list screens show.
				inputResult = map.search(inputText, searchStreets, searchPolygons, searchObjects, searchStations, false);
				pendingDigit = -1;
				searchDirty = true;
			} else {
				pendingDigit = -1;
			}
			if (inputPhase != 0) {
				inputPhase++;
				if (inputPhase > 7) {
					inputPixelWidth += charWidthOf(alphabets[inputAlphabet][inputCharIndex]) - 1;
					inputPhase = 0;
					inputCharIndex = 0;
					searchDirty = true;
					backgroundDirty = true;
				}
			}
			if (backPressed) {
				backPressed = false;
				returnToMenu();
				searchDirty = false;
				inputPhase = 0;
				inputCharIndex = 0;
				inputPixelWidth = 0;
				inputText = "";
			} else if (clearPressed || leftHeld) {
				clearPressed = false;
				leftHeld = false;
				if (selectedRow == rowCount && inputText.length() > 0) {
					if (inputPhase == 0) {
						inputPixelWidth -= charWidthOf(inputText.charAt(inputText.length() - 1)) - 1;
					}
					inputText = inputText.substring(0, inputText.length() - 1);
					inputResult = map.search(inputText, searchStreets, searchPolygons, searchObjects, searchStations, false);
					inputPhase = 0;
					searchDirty = true;
					backgroundDirty = true;
				}
			} else if (fireHeld || selectPressed) {
				fireHeld = false;
				selectPressed = false;
				searchDirty = true;
				// Fire in the entry row opens the results as list state 7 from the scheme menu or
				// state 4 from the map menu, and clears the typed text.
				if (selectedRow == rowCount && inputResult != "") {
					inputResult = map.search(inputText, searchStreets, searchPolygons, searchObjects, searchStations, true);
					if (menuIndex == 1) {
						screenState = 7;
					} else {
						screenState = 4;
					}
					listDirty = true;
					listFullRedraw = true;
					backgroundDirty = true;
					searchDirty = false;
					itemTotal = map.listSize;
					resetScroll();
					inputPhase = 0;
					inputCharIndex = 0;
					inputPixelWidth = 0;
					inputText = "";
				} else if (selectedRow == 0) {
					searchStreets = !searchStreets;
					inputResult = map.search(inputText, searchStreets, searchPolygons, searchObjects, searchStations, false);
				} else if (selectedRow == 1) {
					searchPolygons = !searchPolygons;
					searchObjects = !searchObjects;
					inputResult = map.search(inputText, searchStreets, searchPolygons, searchObjects, searchStations, false);
				}
				// Only searches from the map menu write back to the stored options; scheme
				// searches leave them unchanged.
				if (menuIndex == 0) {
					optionStreets = searchStreets;
					optionPolygons = searchPolygons;
					optionObjects = searchObjects;
				}
			} else if (upHeld) {
				if (selectedRow > 0) {
					selectedRow--;
				}
			} else if (downHeld && selectedRow < rowCount) {
				selectedRow++;
			}
			if (inputResult != "") {
				leftSoftKeyIndex = 6;
			} else {
				leftSoftKeyIndex = -1;
			}
		} catch (final Exception e) {
		}
	}

	/**
	 * In state 4 from the scheme menu, fire drills into the stations of the chosen line (state 7).
	 * Otherwise fire returns to the map or scheme with command 12 and the chosen item in
	 * map.listCursor. Up and down move through the list and restart the subtitle marquee for the
	 * new item.
	 */
	final void handleListInput() {
		try {
			if (backPressed || selectPressed) {
				backPressed = false;
				selectPressed = false;
				returnToMenu();
				listDirty = false;
				subtitleScrolling = false;
			} else if (clearPressed) {
				clearPressed = false;
			} else if (fireHeld) {
				fireHeld = false;
				if (menuIndex == 1 && screenState == 4) {
					map.listLineStations(topItem + cursorItem);
					itemTotal = map.listSize;
					resetScroll();
					screenState = 7;
					listDirty = true;
					listFullRedraw = true;
					setTitle(map.labelText);
					resetBlink();
				} else {
					returnToMenu();
					map.pendingCommand = 12;
					map.listCursor = (short) (cursorItem + topItem);
					listDirty = false;
				}
				subtitleScrolling = false;
			} else if (upHeld) {
				if (cursorItem > 0) {
					cursorItem--;
				} else if (topItem > 0) {
					topItem--;
				}
				map.prepareLabel(cursorItem + topItem);
				setSubtitle(map.labelText);
			} else if (downHeld && cursorItem + topItem < itemTotal - 1) {
				// The cursor moves down until the last visible row, after which topItem scrolls;
				// the outer check stops at the last item.
				if (cursorItem < maxVisibleItems - 1) {
					cursorItem++;
				} else if (topItem < itemTotal - cursorItem) {
					topItem++;
				}
				map.prepareLabel(cursorItem + topItem);
				setSubtitle(map.labelText);
			}
			pendingDigit = -1;
		} catch (final Exception e) {
		}
	}

	final void handleTextPageInput() {
		try {
			if (backPressed || selectPressed) {
				backPressed = false;
				selectPressed = false;
				returnToMenu();
				listDirty = false;
			} else if (upHeld) {
				// listScroll moves one line per processed frame while held and the arrow allows
				// it; drawMessage recomputes the arrow flags on each redraw.
				if (canScrollUp) {
					listScroll--;
				}
				textPageDirty = true;
			} else if (downHeld) {
				if (canScrollDown) {
					listScroll++;
				}
				textPageDirty = true;
			}
			pendingDigit = -1;
		} catch (final Exception e) {
		}
	}

	/**
	 * Select toggles the highlighted layer. Back and fire both save record slot 1 so layer choices
	 * persist; fire also opens the list of that category in state 4.
	 */
	final void handleLayersInput() {
		try {
			if (selectPressed) {
				selectPressed = false;
				map.prepareLabel(cursorItem + topItem);
				map.toggleLayer(map.labelIconKind);
				layersDirty = true;
			} else if (backPressed) {
				backPressed = false;
				saveRecord(1);
				returnToMenu();
				layersDirty = false;
			} else if (fireHeld) {
				fireHeld = false;
				saveRecord(1);
				leftSoftKeyIndex = 6;
				rightSoftKeyIndex = 7;
				map.listByCategory(cursorItem + topItem);
				itemTotal = map.listSize;
				screenState = 4;
				listDirty = true;
				listFullRedraw = true;
				resetScroll();
				setTitle(map.labelText);
				map.prepareLabel(cursorItem + topItem);
				setSubtitle(map.labelText);
			} else if (upHeld) {
				if (cursorItem > 0) {
					cursorItem--;
				} else if (topItem > 0) {
					topItem--;
				}
				layersDirty = true;
			} else if (downHeld) {
				if (cursorItem + topItem < itemTotal - 1) {
					if (cursorItem < maxVisibleItems - 1) {
						cursorItem++;
					} else if (topItem < itemTotal - cursorItem) {
						topItem++;
					}
				}
				layersDirty = true;
			}
			pendingDigit = -1;
		} catch (final Exception e) {
		}
	}

	/**
	 * Goes back to the map (menu 0) or the scheme (menu 1), reissuing command 8 and restoring the
	 * soft keys for that screen.
	 */
	final void returnToMenu() {
		map.pendingCommand = 8;
		if (menuIndex == 0) {
			screenState = 0;
			mapDirty = true;
			if (map.selectMode == 1) {
				leftSoftKeyIndex = 0;
			} else {
				leftSoftKeyIndex = 1;
			}
			rightSoftKeyIndex = 2;
		} else if (menuIndex == 1) {
			screenState = 6;
			schemeDirty = true;
			leftSoftKeyIndex = 12;
			rightSoftKeyIndex = 2;
		}
	}

	/**
	 * Shows at most maxVisibleItems rows and starts at the top. Example: 40 items and 9 rows:
	 * scrollPages 4, and a 180 px track gives a 45 px bar with 135 px of travel. drawList shows
	 * the bar only when scrollPages is over 1.
	 */
	final void resetScroll() {
		visibleItems = maxVisibleItems;
		if (itemTotal < visibleItems) {
			visibleItems = (byte) itemTotal;
		}
		cursorItem = 0;
		topItem = 0;
		scrollTrack = areaH - panelH[1];
		scrollPages = (short) (itemTotal / visibleItems);
		scrollBarHeight = scrollTrack / scrollPages;
		if (scrollBarHeight < 1) {
			scrollBarHeight = 1;
		}
		scrollBarTravel = scrollTrack - scrollBarHeight;
		canScrollUp = true;
		canScrollDown = true;
	}

	/**
	 * Restarts the title marquee from offset 0 with the new width, so a long title pauses 20
	 * frames before moving.
	 */
	public final void setTitle(final String title) {
		this.title = title;
		titleWidth = measureText(this.title);
		titleOffset = 0;
		titleReversed = false;
		titleScrolling = true;
		backgroundDirty = true;
		titlePause = 0;
	}

	/**
	 * Only the width is kept; drawList reads the text again from map.labelText for the cursor row.
	 */
	final void setSubtitle(final String subtitle) {
		subtitleWidth = measureText(subtitle);
		subtitleOffset = 0;
		subtitleReversed = false;
		subtitleScrolling = true;
		listFullRedraw = true;
		subtitlePause = 0;
		listDirty = true;
		listFullRedraw = true;
	}

	/**
	 * Menu 0 has 7 entries, giving pageSize 6 and a scrollable page; menu 1 has 5, so all of them
	 * fit.
	 */
	final void updatePages() {
		pageOffset = 0;
		itemCount = (byte) menuItemIndex[menuIndex].length;
		if (itemCount <= 6) {
			pageSize = itemCount;
			return;
		}
		pageSize = 6;
	}

	final void resetBlink() {
		blinkOn = false;
		blinkActive = true;
		blinkTicks = 0;
	}

	/**
	 * Sums charWidthOf - 1 per character. For the bitmap font that is the exact sheet width, since
	 * charWidthOf adds 1 to it. Example: glyphs 5 and 6 px wide measure 11.
	 */
	final int measureText(final String text) {
		final int length = text.length();
		int width = 0;
		for (int index = 0; index < length; index++) {
			width += charWidthOf(text.charAt(index)) - 1;
		}
		return width;
	}

	/**
	 * Selects entry item of text.dat, rewraps it and scrolls to the top.
	 */
	final void showTextPage(final byte item) {
		selectedItem = item;
		listScroll = 0;
		wrapText();
		textPageDirty = true;
	}

	/**
	 * Fills the rectangle with horizontal bands fading linearly from colorFrom at the top to
	 * colorTo at the bottom. Band height grows with the area: 1 px below 6 px, 2 below 15, 3 below
	 * 50, otherwise 4, with at most 48 bands.
	 */
	private void drawGradient(final Graphics graphics, final int left, final int top, final int right, final int bottom, final int colorFrom, final int colorTo) {
		try {
			gradHeight = bottom - top;
			graphics.setColor(colorTo);
			gradDeltaR = graphics.getRedComponent();
			gradDeltaG = graphics.getGreenComponent();
			gradDeltaB = graphics.getBlueComponent();
			graphics.setColor(colorFrom);
			gradDeltaR -= graphics.getRedComponent();
			gradDeltaG -= graphics.getGreenComponent();
			gradDeltaB -= graphics.getBlueComponent();
			if (gradHeight < 6) {
				gradSteps = gradHeight;
			} else if (gradHeight >= 6 && gradHeight < 15) {
				gradSteps = gradHeight / 2;
			} else if (gradHeight >= 15 && gradHeight < 50) {
				gradSteps = gradHeight / 3;
			} else if (gradHeight >= 50) {
				gradSteps = gradHeight / 4;
			}
			if (gradSteps > 48) {
				gradSteps = 48;
			}
			graphics.setColor(colorFrom);
			// Example: 180 px from 0x666666 to 0x222222 gives 45 bands of 4 px. Band 10 has red
			// 102 + (-68 * 10 / 45) = 102 - 15 = 87, because integer division truncates toward
			// zero.
			for (int step = 0; step < gradSteps; step++) {
				gradStartArr[step] = (short) (gradHeight * step / gradSteps);
				gradRed[step] = (short) (graphics.getRedComponent() + gradDeltaR * step / gradSteps);
				gradGreen[step] = (short) (graphics.getGreenComponent() + gradDeltaG * step / gradSteps);
				gradBlue[step] = (short) (graphics.getBlueComponent() + gradDeltaB * step / gradSteps);
			}
			graphics.setColor(colorTo);
			// The closing entry marks the bottom edge, so band k spans gradStartArr[k] to
			// gradStartArr[k + 1]; the loop stops one short because the closing entry has no band
			// below it.
			gradStartArr[gradSteps] = (short) gradHeight;
			gradRed[gradSteps] = (short) graphics.getRedComponent();
			gradGreen[gradSteps] = (short) graphics.getGreenComponent();
			gradBlue[gradSteps] = (short) graphics.getBlueComponent();
			gradSteps++;
			for (int step = 0; step < gradSteps - 1; step++) {
				graphics.setColor(gradRed[step], gradGreen[step], gradBlue[step]);
				graphics.fillRect(left, top + gradStartArr[step], right - left, gradStartArr[step + 1] - gradStartArr[step]);
			}
		} catch (final Exception e) {
		}
	}

	/**
	 * Null sheets are skipped, and exceptions from drawRegion, such as a source region outside the
	 * image, are swallowed so one bad sprite does not stop a repaint.
	 */
	final void drawSprite(final Graphics graphics, final Image image, final int srcX, final int srcY, final int width, final int height, final int transform, final int x, final int y, final int anchor) {
		try {
			if (image == null) {
				return;
			}
			graphics.drawRegion(image, srcX, srcY, width, height, transform, x, y, anchor);
		} catch (final Exception ignored) {
		}
	}

	/**
	 * Returns false when the store does not exist or reading fails; fields are then left as they
	 * were. The data sits in record 1 of store prefix + slot.
	 */
	final boolean loadRecord(final int slot) {
		try {
			System.gc();
			if (!recordExists(new StringBuffer().append(recordPrefix).append(slot).toString())) {
				return false;
			}
			final RecordStore store = RecordStore.openRecordStore(new StringBuffer().append(recordPrefix).append(slot).toString(), true);
			final DataInputStream stream = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
			// Field order must match saveRecord exactly: slot 0 holds one boolean, and slot 1
			// holds an int, optionStreets, optionObjects, optionPolygons, then the layerEnabled bytes.
			// Reordering breaks stored data.
			if (slot == 0) {
				soundOn = stream.readBoolean();
			} else {
				pendingTicks = stream.readInt();
				optionStreets = stream.readBoolean();
				optionObjects = stream.readBoolean();
				optionPolygons = stream.readBoolean();
				// Fills map.layerEnabled from the bytes after the three booleans, up to the array
				// length.
				stream.read(map.layerEnabled);
			}
			store.closeRecordStore();
			stream.close();
			return true;
		} catch (final Exception e) {
			return false;
		}
	}

	/**
	 * Writes the slot's fields in the layout loadRecord expects, creating the store only when it
	 * is absent. Returns false on any failure.
	 */
	final boolean saveRecord(final int slot) {
		try {
			System.gc();
			boolean create = true;
			if (recordExists(new StringBuffer().append(recordPrefix).append(slot).toString())) {
				create = false;
			}
			final RecordStore store = RecordStore.openRecordStore(new StringBuffer().append(recordPrefix).append(slot).toString(), create);
			final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			final DataOutputStream out = new DataOutputStream(bytes);
			if (slot == 0) {
				out.writeBoolean(soundOn);
			} else {
				out.writeInt(pendingTicks);
				out.writeBoolean(optionStreets);
				out.writeBoolean(optionObjects);
				out.writeBoolean(optionPolygons);
				out.write(map.layerEnabled);
			}
			// loadRecord reads record 1, so an existing record is overwritten
			final byte[] data = bytes.toByteArray();
			if (store.getNumRecords() > 0) {
				store.setRecord(1, data, 0, data.length);
			} else {
				store.addRecord(data, 0, data.length);
			}
			store.closeRecordStore();
			bytes.close();
			out.close();
			return true;
		} catch (final Exception e) {
			return false;
		}
	}

	/**
	 * Searches the names from RecordStore.listRecordStores, which is null when the suite has no
	 * stores.
	 */
	final boolean recordExists(final String name) {
		try {
			if (RecordStore.listRecordStores() == null) {
				return false;
			}
			for (int index = 0; RecordStore.listRecordStores().length > index; index++) {
				if (RecordStore.listRecordStores()[index].equals(name)) {
					return true;
				}
			}
			return false;
		} catch (final Exception e) {
			return false;
		}
	}

	/**
	 * Busy-waits with yield on the loop thread, so no frames run until the sender finishes.
	 * Success clears soundOn and saves slot 0, which stops the automatic dialog on later launches.
	 */
	final void sendSms() {
		try {
			final SmsSender sender;
			(sender = new SmsSender()).address = shortCodeText;
			sender.text = shortCode;
			sender.startSending();
			while (sender.sending) {
				Thread.yield();
			}
			if (sender.success) {
				soundOn = false;
				saveRecord(0);
			}
		} catch (final Exception ignored) {
		}
	}

	/**
	 * Copies the line inputs into the current slot and clips the length at the end of the text. It
	 * then maps each character to a glyph and sums the glyph widths plus letterSpacing. A centred
	 * line moves left by half its width minus 1; example: width 40 at x 88 starts at 69. Mode 2
	 * starts the line at the right limit for a marquee.
	 */
	final void layoutLine() {
		try {
			lineY[lineSlot] = lineOriginY;
			lineX[lineSlot] = lineOriginX;
			lineLimits[lineSlot] = lineLimitX;
			if (lineLimits[lineSlot] == -1) {
				lineLimits[lineSlot] = originX + canvasWidth;
			}
			lineModes[lineSlot] = currentMode;
			lineFlags[lineSlot] = currentFlag;
			lineLength[lineSlot] = lineCharLength;
			lineWidths[lineSlot] = 0;
			lineShift[lineSlot] = 0;
			lineAlign[lineSlot] = textAnchor;
			lineLoopable[lineSlot] = currentLoop;
			lineCenteredFlags[lineSlot] = currentCentered;
			if (usingByteText) {
				if (lineCharStart + lineCharLength >= textBytes.length) {
					lineLength[lineSlot] = textBytes.length - lineCharStart;
				}
			} else if (lineCharStart + lineCharLength >= lineText.length()) {
				lineLength[lineSlot] = lineText.length() - lineCharStart;
			}
			for (int i = 0; i < lineLength[lineSlot]; i++) {
				if (usingByteText) {
					currentChar = (char) (textBytes[lineCharStart + i] & 0xff);
				} else {
					currentChar = lineText.charAt(lineCharStart + i);
				}
				mapCharacter();
				glyphSet[lineSlot][i] = glyphSetId;
				glyphIndex[lineSlot][i] = glyphCode;
				lineWidths[lineSlot] += charTable[glyphSet[lineSlot][i]][glyphIndex[lineSlot][i] + 1]
						- charTable[glyphSet[lineSlot][i]][glyphIndex[lineSlot][i]] + letterSpacing;
			}
			if (lineCenteredFlags[lineSlot]) {
				lineX[lineSlot] -= (lineWidths[lineSlot] >> 1) - 1;
			}
			if (lineModes[lineSlot] == 2) {
				lineShift[lineSlot] = lineLimits[lineSlot] - lineX[lineSlot];
			}
		} catch (final Exception e) {
		}
	}

	/**
	 * Draws each glyph as a sheet region whose source x comes from charTable and whose row is
	 * glyphSet * lineHeight plus a block of 2 * lineHeight per unit of alignment. Only flags 1 and
	 * 2 draw. Mode 2 with flag 1 moves left 3 px per call and either wraps back to the right limit
	 * or switches to flag 3 once fully off.
	 */
	final void drawTextLines(final Graphics graphics) {
		try {
			if (lineSlot == 100) {
				firstSlot = 0;
				endSlot = 1;
			} else {
				firstSlot = lineSlot;
				endSlot = lineSlot + 1;
			}
			slot = firstSlot;
			while (slot < endSlot) {
				if (lineModes[slot] != 0) {
					penX = 0;
					rowBase = lineAlign[slot] * lineHeight * 2;
					if (lineFlags[slot] == 1 || lineFlags[slot] == 2) {
						if (lineModes[slot] == 2 && lineFlags[slot] != 2) {
							lineShift[slot] -= 3;
							if (lineShift[slot] + lineWidths[slot] <= 0) {
								if (lineLoopable[slot]) {
									lineShift[slot] = lineLimits[slot] - lineX[slot];
								} else {
									lineFlags[slot] = 3;
								}
							}
						}
						glyphIdx = 0;
						while (glyphIdx < lineLength[slot]) {
							glyphWidth = charTable[glyphSet[slot][glyphIdx]][glyphIndex[slot][glyphIdx] + 1]
									- charTable[glyphSet[slot][glyphIdx]][glyphIndex[slot][glyphIdx]];
							drawSprite(graphics, images[0], charTable[glyphSet[slot][glyphIdx]][glyphIndex[slot][glyphIdx]],
									lineHeight * glyphSet[slot][glyphIdx] + rowBase, glyphWidth, lineHeight, 0,
									lineShift[slot] + lineX[slot] + penX, lineY[slot], Graphics.LEFT | Graphics.TOP);
							penX += glyphWidth;
							glyphIdx++;
						}
					}
				}
				slot++;
			}
		} catch (final Exception e) {
		}
	}

	/**
	 * Lays out and draws one line in slot 0, then sets its mode to 0 so a later pass over all
	 * slots skips it. When drawMessage has set usingByteText, the byte range it prepared is kept
	 * and text is only checked for null.
	 */
	final void drawText(final Graphics graphics, final String text, final int x, final int y, final int anchor, final boolean centered) {
		lineSlot = 0;
		lineLimitX = originX + canvasWidth;
		currentMode = 1;
		currentFlag = 1;
		this.lineText = text;
		this.lineOriginX = x;
		this.lineOriginY = y;
		textAnchor = (byte) anchor;
		currentCentered = centered;
		if (text == null) {
			return;
		}
		if (!usingByteText) {
			lineCharStart = 0;
			lineCharLength = this.lineText.length();
		}
		lineSlot = 0;
		lineLimitX = -1;
		currentMode = 1;
		layoutLine();
		drawTextLines(graphics);
		lineModes[0] = 0;
	}

	// maps currentChar to a glyph set (font sheet row) and an index within it
	final void mapCharacter() {
		if (currentChar >= 1040 && currentChar <= 1071) {
			glyphSetId = 0;
			glyphCode = (byte) (currentChar - 1040);
		} else if (currentChar >= 1072 && currentChar <= 1103) {
			glyphSetId = 1;
			glyphCode = (byte) (currentChar - 1072);
		} else if (currentChar >= '0' && currentChar <= '9') {
			// With digitShift the digits use the second digit row: '0' - 38 gives index 10, and
			// '5' gives 15.
			if (!digitShift) {
				glyphSetId = 2;
				glyphCode = (byte) (currentChar - '0');
			} else {
				glyphSetId = 2;
				glyphCode = (byte) (currentChar - 38);
			}
		} else if (currentChar >= 'A' && currentChar <= 'Z') {
			glyphSetId = 3;
			glyphCode = (byte) (currentChar - 'A');
		} else if (currentChar >= 'a' && currentChar <= 'z') {
			// Lower-case Latin letters reuse the upper-case glyphs.
			glyphSetId = 3;
			glyphCode = (byte) (currentChar - 97);
		} else if (currentChar >= 192 && currentChar <= 223) {
			glyphSetId = 0;
			glyphCode = (byte) (currentChar - 192);
		} else if (currentChar >= 224 && currentChar <= 255) {
			glyphSetId = 1;
			glyphCode = (byte) (currentChar - 224);
		} else {
			// Characters not listed fall back to glyph 40 of set 2, the same glyph as space.
			glyphSetId = 2;
			glyphCode = 40;
			if (currentChar == ' ') {
				glyphCode = 40;
			} else if (currentChar == '.') {
				glyphCode = 20;
			} else if (currentChar == ',') {
				glyphCode = 21;
			} else if (currentChar == ':') {
				glyphCode = 37;
			} else if (currentChar == '!') {
				glyphCode = 22;
			} else if (currentChar == '?') {
				glyphCode = 23;
			} else if (currentChar == '%') {
				glyphCode = 34;
			} else if (currentChar == '-' || currentChar == 150
					|| currentChar == 151 || currentChar == 173) {
				glyphCode = 24;
			} else if (currentChar == '+') {
				glyphCode = 25;
			} else if (currentChar == '/') {
				glyphCode = 31;
			} else if (currentChar == '(') {
				glyphCode = 29;
			} else if (currentChar == ')') {
				glyphCode = 30;
			} else if (currentChar == '\'' || currentChar == '`'
					|| currentChar == 145 || currentChar == 146) {
				glyphCode = 33;
			} else if (currentChar == '"') {
				glyphCode = 28;
			} else if (currentChar == '*') {
				glyphCode = 39;
			} else if (currentChar == '#') {
				glyphCode = 33;
			} else if (currentChar == '$') {
				glyphCode = 36;
			} else if (currentChar == '&') {
				glyphCode = 35;
			} else if (currentChar == 169) {
				glyphCode = 38;
			} else if (currentChar == '@') {
				glyphCode = 26;
			} else if (currentChar == 185) {
				glyphCode = 27;
			} else if (currentChar == '\\') {
				glyphCode = 32;
			} else if (currentChar == 168) {
				glyphSetId = 0;
				glyphCode = 5;
			} else if (currentChar == 184) {
				glyphSetId = 1;
				glyphCode = 5;
			}
		}
	}

	final void wrapText() {
		try {
			// text.dat header: entry count at byte 2, then 4 bytes per entry (offset, length)
			dataStart = (short) (3 + ((textData[2] & 0xff) << 2));
			// Entry selectedItem occupies 4 header bytes: a big-endian 16-bit offset from
			// dataStart, then a 16-bit length. XOR of non-overlapping bytes acts as OR. Example:
			// bytes 0x01 and 0x2C give offset 300; with 10 entries, dataStart is 43, so the text
			// starts at byte 343.
			textStart = (short) (dataStart + ((textData[3 + (selectedItem << 2)] & 0xff) << 8 ^ textData[3 + (selectedItem << 2) + 1] & 0xff));
			textLength = (short) ((textData[3 + (selectedItem << 2) + 2] & 0xff) << 8 ^ textData[3 + (selectedItem << 2) + 3] & 0xff);
			lineCount = 0;
			breakLines(0, textWidth, textStart, textLength);
			// The closing offset lets the last line's length be taken like any other: lineStarts[i
			// + 1] - lineStarts[i].
			lineStarts[lineCount] = (short) (textStart + textLength);
			lineCount++;
			// Example: textHeight 160, lineHeight 8 and lineGap 2 give 16 lines per page; 35
			// entries give 2 full pages plus 1 partial page, so pageCount is 3.
			linesPerPage = (byte) (textHeight / (lineHeight + lineGap));
			pageCount = (short) (byte) (lineCount / linesPerPage);
			if (lineCount % linesPerPage > 0) {
				pageCount++;
			}
			canScrollUp = false;
			if (pageCount > 1) {
				canScrollDown = true;
			}
		} catch (final Exception ignored) {
		}
	}

	/**
	 * Greedy wrapping over textData. A break may fall after a space, line end, '!', ',', '-', ':',
	 * ';', '?' or the final byte, provided the line still fits. Space and line-end widths are
	 * added only after the fit check, so a trailing space never forces a break. On overflow,
	 * scanning resumes at the last break point; a line with no break point is cut before the byte
	 * that overflowed.
	 */
	private void breakLines(final int startOffset, final int maxWidth, final int start, final int length) {
		lineCount = 0;
		lineWidth = 0;
		wrapPos = start;
		breakIndex = wrapPos;
		wrapLineStart = wrapPos;
		textEnd = start + length;
		lineBreak = false;
		while (wrapPos < textEnd) {
			wrapChar = textData[wrapPos] & 0xff;
			wrapCharWidth = charWidthOf((char) wrapChar);
			if (wrapChar != 32 && wrapChar != 13 && wrapChar != 10) {
				lineWidth += wrapCharWidth;
			}
			if (lineWidth <= maxWidth && (wrapChar == 32 || wrapChar == 10
					|| wrapChar == 13 || wrapChar == 33 || wrapChar == 44 || wrapChar == 45
					|| wrapChar == 58 || wrapChar == 59 || wrapChar == 63 || wrapPos == textEnd - 1)) {
				breakIndex = wrapPos + 1;
				lineBreak = false;
				if (wrapChar == 10 || wrapChar == 13) {
					lineBreak = true;
				}
			}
			if (lineWidth > maxWidth || wrapPos == textEnd - 1 || lineBreak) {
				if (breakIndex - wrapLineStart > 0) {
					lineStarts[lineCount] = (short) wrapLineStart;
					lineCount++;
				} else if (wrapPos - wrapLineStart > 0 && wrapLineStart == breakIndex) {
					breakIndex = wrapPos;
					lineStarts[lineCount] = (short) wrapLineStart;
					lineCount++;
				}
			}
			wrapPos++;
			if (lineWidth > maxWidth || lineBreak) {
				lineWidth = 0;
				wrapPos = breakIndex;
				wrapLineStart = wrapPos;
				lineBreak = false;
				wrapChar = 0;
				wrapCharWidth = 0;
			}
			if (wrapChar == 32 || wrapChar == 13 || wrapChar == 10) {
				lineWidth += wrapCharWidth;
			}
		}
	}

	/**
	 * Draws up to linesPerPage wrapped lines from lineStarts, starting at a page (pageIndex) or at
	 * listScroll when pageIndex is -1, which also sets both arrow flags. The last lineStarts entry
	 * is the closing offset, hence the lineCount - 1 limit. usingByteText is cleared at the end so
	 * later drawText calls read strings again.
	 */
	final void drawMessage(final Graphics graphics) {
		try {
			usingByteText = true;
			textBytes = textData;
			graphics.setFont(font);
			if (pageIndex != -1) {
				firstLine = pageIndex * linesPerPage;
			} else {
				linesPerPage = (byte) (textHeight / (lineHeight + lineGap));
				firstLine = listScroll;
				if (listScroll != 0) {
					canScrollUp = true;
				} else {
					canScrollUp = false;
				}
				if (listScroll + linesPerPage < lineCount - 1) {
					canScrollDown = true;
				} else {
					canScrollDown = false;
				}
			}
			lineOnPage = 0;
			while (lineOnPage < linesPerPage && lineOnPage + firstLine < lineCount - 1) {
				lineOriginY = textY + lineOnPage * (lineHeight + lineGap);
				lineCharStart = lineStarts[firstLine + lineOnPage];
				lineCharLength = lineStarts[firstLine + lineOnPage + 1] - lineCharStart;
				if (textCentered) {
					lineOriginX = textX + (textWidth >> 1);
					currentCentered = true;
				} else {
					lineOriginX = textX;
					currentCentered = false;
				}
				digitShift = false;
				currentFlag = 1;
				if (bitmapFont) {
					// lineText is passed only to pass the null check; with usingByteText set,
					// drawText uses the byte range in textBytes.
					drawText(graphics, lineText, lineOriginX, lineOriginY, textAnchor, currentCentered);
				} else {
					textBuffer.delete(0, textBuffer.length());
					charIndex = lineCharStart;
					while (charIndex < lineCharStart + lineCharLength) {
						char mapped;
						// The system-font path maps bytes 192..255 to Unicode letters and turns
						// line ends into spaces.
						if ((mapped = toCyrillicLower((char) (textData[charIndex] & 0xff))) == '\n' || mapped == '\r') {
							mapped = ' ';
						}
						textBuffer.append(mapped);
						charIndex++;
					}
					graphics.setFont(font);
					drawText = textBuffer.toString();
					if (textCentered) {
						lineDrawX = textX + (textWidth >> 1) - (font.stringWidth(drawText) >> 1);
					} else {
						lineDrawX = lineOriginX;
					}
					drawShadowText(graphics, drawText, lineDrawX, lineOriginY, Graphics.LEFT | Graphics.TOP);
				}
				lineOnPage++;
			}
		} catch (final Exception ignored) {
		}
		usingByteText = false;
	}

	/**
	 * Draws the text three times in bgColor, offset right, down and diagonally, then once in
	 * fgColor, which gives a 1 px shadow.
	 */
	final void drawShadowText(final Graphics graphics, final String text, final int x, final int y, final int anchor) {
		graphics.setColor(bgColor);
		graphics.drawString(text, x + 1, y + 1, anchor);
		graphics.drawString(text, x + 1, y, anchor);
		graphics.drawString(text, x, y + 1, anchor);
		graphics.setColor(fgColor);
		graphics.drawString(text, x, y, anchor);
	}

	/**
	 * Reads text.dat byte by byte into textData, stopping at 10000 bytes; textByteCount holds the
	 * number read.
	 */
	final void loadText() {
		try {
			textByteCount = 0;
			try {
				final InputStream resourceAsStream;
				if ((resourceAsStream = this.getClass().getResourceAsStream("/text.dat")) != null) {
					int read;
					while ((read = resourceAsStream.read()) != -1 && textByteCount < textData.length) {
						textData[textByteCount] = (byte) read;
						textByteCount++;
					}
					resourceAsStream.close();
				}
			} catch (final IOException e) {
			}
		} catch (final Exception e) {
		}
	}

	/**
	 * Bitmap text uses the sheet row height glyphHeight; otherwise the system font height is used.
	 */
	final void computeFontMetrics() {
		if (bitmapFont) {
			lineHeight = glyphHeight;
			return;
		}
		lineHeight = (byte) font.getHeight();
	}

	/**
	 * The bitmap width is the sheet width plus 1, which measureText and breakLines rely on. It
	 * overwrites currentChar, glyphSetId and glyphCode, so it must not run between mapCharacter
	 * and the use of its results.
	 */
	final int charWidthOf(final char ch) {
		if (bitmapFont) {
			currentChar = ch;
			mapCharacter();
			return charTable[glyphSetId][glyphCode + 1] - charTable[glyphSetId][glyphCode] + 1;
		}
		return font.charWidth(ch);
	}

	/**
	 * Adds 848 to bytes 192..255, giving 1040..1103 (192 becomes 1040 and 255 becomes 1103); other
	 * values pass through unchanged.
	 */
	final char toCyrillicLower(final char c) {
		if (c >= 192 && c < 256) {
			return (char) (c + 848);
		}
		return c;
	}

	/**
	 * Maps both Unicode letter ranges to single bytes 224..255; for example, 1072 becomes 224.
	 */
	final byte toLowerByte(final char c) {
		if (c >= 1040 && c < 1072) {
			// Example: 1040 and 1072 both become 224, so both ranges land in 224..255. Other chars keep
			// their low 8 bits.
			return (byte) (c - 848 + 32 & 0xff);
		}
		if (c >= 1072 && c < 1104) {
			return (byte) (c - 848 & 0xff);
		}
		return (byte) (c & 0xff);
	}

	/**
	 * Maps both Unicode letter ranges to single bytes 192..223: 1040 becomes 192, and 1072 becomes
	 * 1072 - 848 - 32 = 192.
	 */
	final byte toUpperByte(final char c) {
		if (c >= 1040 && c < 1072) {
			return (byte) (c - 848 & 0xff);
		}
		if (c >= 1072 && c < 1104) {
			return (byte) (c - 848 - 32 & 0xff);
		}
		return (byte) (c & 0xff);
	}

}
