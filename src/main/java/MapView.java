/*
 * Holds a packed city map and metro scheme in memory and draws either one into an offscreen image
 * for the owning canvas. The constructor fixes map constants and lookup tables. loadData then
 * reads the resource files into byte arrays, builds per-record offset tables and fills a spatial
 * grid of segment, polygon and POI ids. Accessor methods decode fields from those arrays on
 * demand. Each frame, paintMap or paintScheme first applies the one pending command through
 * handleScroll or handleCursor, then draws from the shared view, cursor and selection-list state.
 * Many scratch fields and one StringBuffer are shared by all drawing and naming methods, so a call
 * can overwrite values its caller set.
 */
import java.io.DataInputStream;
import java.util.Date;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapView {

  /**
   * Owning canvas; it supplies the images, text drawing, cursor sprite, title and progress bar,
   * and must be set before loadData runs.
   */
  SubwayCanvas canvas;
  /** Offscreen buffer the map is drawn into. */
  Image mapImage;
  /** Copy of the previous map frame, shifted when the view scrolls. */
  Image overlayImage;
  /** Graphics context over {@link #mapImage}. */
  Graphics mapGraphics;
  /** Graphics context over {@link #overlayImage}. */
  Graphics overlayGraphics;
  /** Graphics context currently being drawn into. */
  Graphics g;
  /** Node coordinates, 3 bytes per node (12-bit X and 12-bit Y). */
  byte[] nodeData;
  /** Segment records: start node, end node, type and flag bits. */
  int[] segmentData;
  /** Street records; the first byte holds the type (high 3 bits) and name length (low 5 bits). */
  byte[] streetData;
  /** House number records per street: count, then number and coordinate deltas. */
  byte[] buildingData;
  /** Polygon records (areas and polylines). */
  byte[] polygonData;
  /** POI records. */
  byte[] objectData;
  /** Metro lines, stations, entrances and transfer tables. */
  byte[] subwayData;
  /** Start offset in {@link #streetData} of each street record. */
  int[] streetOffsets;
  /** Start offset in {@link #buildingData} of each street's house number record. */
  short[] buildingOffsets;
  /** Start offset in {@link #polygonData} of each polygon record. */
  short[] polygonOffsets;
  /** Start offset in {@link #objectData} of each POI record. */
  short[] objectOffsets;
  /** Start offset in {@link #subwayData} of each metro line record. */
  short[] subwayOffsets;
  /** Start offset in {@link #subwayData} of each metro station record. */
  short[] stationOffsets;
  /** Street index of each segment. */
  short[] segmentGroups;
  /** Index of the first segment of each street. */
  short[] groupFirstSegment;
  /** Index of the first station of each metro line. */
  short[] lineStartStation;
  /** Station index of each metro entrance. */
  short[] entranceStation;
  /** Line index of each metro entrance. */
  byte[] entranceLine;
  /** Number of letter blocks in the search index. */
  byte alphabetLength;
  /** First street of each letter block. */
  short[] alphaStreetIndex;
  /** First polygon of each letter block. */
  short[] alphaPolygonIndex;
  /** First POI of each letter block. */
  short[] alphaObjectIndex;
  /** Metro line index of each station. */
  short[] stationLineIndex;
  /**
   * Record counts read from info.dat by loadData; they size every array allocated there.
   */
  int nodeCount;
  int segmentCount;
  int streetCount;
  int polygonCount;
  int objectCount;
  int lineCount;
  int stationCount;
  /** Number of metro entrances. */
  int poiCount;
  int subwayRouteCount;
  /**
   * Byte sizes of the packed data arrays; nodeBytes is derived as nodeCount * 3 because each node
   * takes three bytes.
   */
  int nodeBytes;
  int streetBytes;
  int buildingBytes;
  int polygonBytes;
  int objectBytes;
  int subwayBytes;
  /** Offset in {@link #subwayData} of the station records. */
  int stationDataStart;
  /** Offset in {@link #subwayData} of the entrance coordinates (3 bytes each). */
  int routeTableStart;
  /** Offset in {@link #subwayData} of the 7-byte sprite records. */
  int lineTableStart;
  /** Offset in {@link #subwayData} of the transfer groups. */
  int transferTableStart;
  /** Offset in {@link #subwayData} of the sorted station index table. */
  int extraTableStart;
  /**
   * Lower bounds the cursor is clamped to when it pushes past the top or left edge of the screen.
   */
  short minX;
  short minY;
  /** Full map width in world units. */
  short mapW;
  /** Full map height in world units. */
  short mapH;
  /** Width of one spatial grid cell. */
  short cellWidth;
  /** Height of one spatial grid cell. */
  short cellHeight;
  /**
   * Grid size in cells, derived in the constructor: 3200 / 128 gives 25 columns and 4096 / 128
   * gives 32 rows.
   */
  byte gridCols;
  byte gridRows;
  /** Segment ids per grid cell. */
  short[][][] cellSegments;
  /**
   * Fill counters for cellSegments; loadData resets them to 0 after sizing each cell array, and
   * buildSegmentGrid counts them back up while inserting ids.
   */
  short[][] cellSegmentCounts;
  /** Polygon ids per grid cell. */
  short[][][] cellPolygons;
  /**
   * Polygon count per cell; unlike the other two counters, it keeps the value read from
   * hash_poly.dat because those ids are read from the file.
   */
  short[][] cellPolygonCounts;
  /** POI ids per grid cell; ids from {@link #entranceIdOffset} on are metro entrances. */
  short[][][] cellObjects;
  /**
   * Fill counters for cellObjects, reset by loadData and counted back up by buildObjectGrid.
   */
  short[][] cellObjectCounts;
  /**
   * Ids at or above this value in cellObjects are metro entrances (entrance index plus 10000);
   * lower ids are POIs.
   */
  short entranceIdOffset;
  /**
   * Screen position at which the finished map image is blitted onto the target Graphics.
   */
  int drawOffsetX;
  int drawOffsetY;
  /**
   * Screen size in pixels; it must be set before loadData, because the offscreen buffers and the
   * view size are derived from it.
   */
  int screenWidth;
  int screenHeight;
  /** World X of the top-left corner of the visible map area. */
  int viewX;
  /** World Y of the top-left corner of the visible map area. */
  int viewY;
  /** Visible map width in world units at the current zoom. */
  int viewW;
  /** Visible map height in world units at the current zoom. */
  int viewH;
  /**
   * View position before handleScroll applied this frame's command; the difference from viewX and
   * viewY gives the scroll distance.
   */
  int prevViewX;
  int prevViewY;
  /**
   * World distance the view moved this frame; positive when the view moved up or left.
   */
  int dragDeltaX;
  int dragDeltaY;
  /** Screen offset of the previous frame after scrolling. */
  int mapOffsetX;
  /**
   * Screen offset (pixels) at which the previous frame is copied so that unchanged map content
   * stays in place.
   */
  int mapOffsetY;
  /** Repaint mode: 0 full, 1 scrolled strip, 2 next list entry. */
  byte moveMode;
  /**
   * Set to 0 by handleCursor and to 2 when no command arrived, so paintScheme can skip redrawing
   * the scheme.
   */
  byte updateState;
  /** World area repainted in this frame. */
  int scrollX;
  /**
   * Together with scrollX, scrollW and scrollH, this bounds the world area whose grid cells are
   * redrawn.
   */
  int scrollY;
  int scrollW;
  int scrollH;
  /**
   * Toggled by commands 13 and 14.
   */
  boolean showScaleBar;
  boolean showMiniMap;
  /** Cursor mode: 0 off, 1 cursor active. */
  byte selectMode;
  /** Pending user command. */
  byte pendingCommand;
  /** Zoom step; larger means more zoomed out. */
  int zoomLevel;
  /** Cursor position in world coordinates. */
  int cursorX;
  /**
   * Cursor world position, recomputed from the screen position on each cursor frame.
   */
  int cursorY;
  /** Cursor hit radius in world units. */
  int cursorRadius;
  /** Cursor position on screen. */
  int cursorScreenX;
  int cursorScreenY;
  /**
   * Colour table: entry 0 fills the background, 1 to 4 are segment types (1 + type), 5 is the
   * highlight, 6 onwards are polygon categories, 11 to 13 serve the scale bar and blinking.
   */
  int[] palette;
  /** Line width of each segment type per zoom level (0 hides it). */
  byte[][] zoomLayerVisibility;
  /**
   * Selection list; kinds are 0 street, 2 polygon, 3 POI, 4 station, 5 metro line, 6 category
   * label and 7 entrance, with the matching id in listIds.
   */
  byte[] listKinds;
  short[] listIds;
  /**
   * Number of used list entries; addListItem stops adding at 500, the array size.
   */
  short listSize;
  /**
   * Index of the list entry currently labelled and highlighted.
   */
  short listCursor;
  /**
   * Set by the list-building methods that fill the list with a full listing; clearList resets it.
   */
  boolean listAllItems;
  /** POI kinds that occur in the data. */
  byte[] objectKindPresent;
  /** Visibility flag per layer. */
  byte[] layerEnabled;
  /**
   * True once a label has been drawn in this frame.
   */
  boolean labelShown;
  String statusText;
  /**
   * Forces the selected list entry to be labelled and highlighted even after cursor mode is turned
   * off, as after commands 12 and 15.
   */
  boolean labelRefresh;
  /**
   * Shared buffer used by every name method; each one clears it and returns a new String built
   * from it.
   */
  StringBuffer textBuffer;
  /**
   * Text table: indexes 0 to 19 name the layers and POI kinds, and later indexes give fixed labels
   * such as 24 for the all-stations entry and 25 for the scale-bar unit.
   */
  String[] uiLabels;
  /**
   * Street type suffixes indexed by the 3-bit type in each street header; type 0 adds an empty
   * suffix.
   */
  String[] streetTypeNames;
  /**
   * Colour of each metro line on the scheme, indexed by line.
   */
  int[] lineColors;
  /**
   * Line labels drawn at lineLabelX/lineLabelY on the scheme, scaled by coordShift.
   */
  String[] metroLineNames;
  short[] lineLabelX;
  short[] lineLabelY;
  /** Station step per line for the up and down keys. */
  byte[] moveSteps;
  /** Scale shift applied to metro scheme coordinates. */
  byte coordShift;
  /**
   * Source position of the station icon for each metro line in sprite image 4.
   */
  short[] iconSrcX;
  short[] iconSrcY;
  byte iconSize;
  /**
   * The pin marks the selected station; the "alt" set is drawn on alternate blink phases and the
   * "sel" set is the larger marker for transfer stations.
   */
  short pinIconX;
  short pinIconY;
  short pinIconW;
  short pinIconH;
  short altPinIconX;
  short altPinIconY;
  short altPinIconW;
  short altPinIconH;
  /**
   * Pin offset from the station icon: with a 4-pixel icon at x, a 6-pixel pin at x - 1 spans x - 1
   * to x + 4 and sits centred over it.
   */
  short pinOffsetX;
  short pinOffsetY;
  short selPinIconX;
  short selPinIconY;
  short selPinIconW;
  short selPinIconH;
  short altSelPinIconX;
  short altSelPinIconY;
  short altSelPinIconW;
  short altSelPinIconH;
  /** Metro scheme camera position. */
  int cameraX;
  int cameraY;
  /** Largest station coordinates of the metro scheme. */
  int mapExtentX;
  int mapExtentY;
  /**
   * Current metro line and station on the scheme; the station always lies inside the line's
   * station range after handleCursor.
   */
  int selectedLine;
  int selectedStation;
  /**
   * Camera limits computed at the end of loadData.
   */
  int cameraMinX;
  int cameraMinY;
  int cameraMaxX;
  int cameraMaxY;
  /** Width of the scale bar in pixels. */
  byte scaleBarWidth;
  /** Length shown by the scale bar at the closest zoom. */
  short scaleMeters;
  /**
   * Mini map size in pixels: 3200 / 100 gives 32 and 4096 / 100 gives 40.
   */
  byte miniMapWidth;
  byte miniMapHeight;
  /** Map units per mini map pixel. */
  byte miniMapDivisor;
  /**
   * Sprite tables indexed by icon kind; each holds 33 entries giving the source rectangle of that
   * kind.
   */
  byte[] spriteAtlasX;
  byte[] spriteAtlasY;
  byte[] spriteWidths;
  byte[] spriteHeights;
  /** Image each icon kind is drawn from. */
  byte[] spriteAtlasIndex;
  /** Icon kind that draws nothing. */
  byte noIcon;
  /** First metro line icon kind. */
  byte lineIconBase;
  /**
   * Sprite used instead of a metro line icon when that icon is highlighted.
   */
  byte highlightIcon;
  /**
   * stationIconBase + line gives the icon drawn per station when the map is fully zoomed out.
   */
  byte stationIconBase;
  byte lastIconKind;
  /**
   * Scratch offset shared by the coordinate accessors.
   */
  int tmpIndex;
  /** Second name of the last POI read by {@link #loadObjectAltName(int)}. */
  String selectedNameText;
  /**
   * Scratch cell bounds and cursor used only by buildSegmentGrid.
   */
  int segCellX0;
  int segCellY0;
  int segCellX1;
  int segCellY1;
  int cellI;
  int cellJ;
  int segX1;
  int segY1;
  int segX2;
  int segY2;
  int cellSpanX;
  int cellSpanY;
  /**
   * Total number of cell entries written by buildSegmentGrid across calls.
   */
  int cellEntryCount;
  /**
   * Label text and icon kind produced by prepareLabel.
   */
  String labelText;
  int labelIconKind;
  /**
   * Source rectangle of the pin chosen for this frame in paintScheme.
   */
  short pinSrcX;
  short pinSrcY;
  short pinSrcW;
  short pinSrcH;
  short pendingIconX;
  short pendingIconY;
  /**
   * Scratch coordinates shared by the drawing and hit-test methods; any nested drawing call
   * overwrites them.
   */
  int tmpX1;
  int tmpY1;
  int tmpX2;
  int tmpY2;
  int tmpX3;
  int tmpY3;
  /**
   * Shared loop state of drawStreet and drawPolygon.
   */
  int pointCount;
  int loopIndex;
  boolean hitFlag;
  /**
   * Bounding box filled by drawStreet, drawPolygon or the centerOn methods and read by centerView.
   */
  int boundMinX;
  int boundMinY;
  int boundMaxX;
  int boundMaxY;
  /**
   * Endpoints of the two offset lines drawn by drawThickLine.
   */
  int bevelX0;
  int bevelY0;
  int bevelX1;
  int bevelY1;
  int bevelX2;
  int bevelY2;
  int bevelX3;
  int bevelY3;
  /**
   * Search text converted to upper and lower byte forms; at most 50 characters are kept.
   */
  byte[] searchUpper;
  byte[] searchLower;
  byte searchLength;
  /**
   * Index ranges scanned by the last search.
   */
  short streetRangeStart;
  short streetRangeEnd;
  short polygonRangeStart;
  short polygonRangeEnd;
  short objectRangeStart;
  short objectRangeEnd;
  short stationRangeStart;
  short stationRangeEnd;
  /**
   * Side codes returned by orientation; negative and other share the same value.
   */
  byte orientZero;
  byte orientPositive;
  byte orientNegative;
  byte orientOther;

  /**
   * Sets the default state and the fixed map constants; pendingCommand starts at 8 so the first
   * paintMap does a full repaint.
   */
  MapView() {
    entranceIdOffset = 10000;
    drawOffsetX = 0;
    drawOffsetY = 0;
    screenWidth = 0;
    screenHeight = 0;
    viewX = 0;
    viewY = 0;
    viewW = 0;
    viewH = 0;
    prevViewX = 0;
    prevViewY = 0;
    dragDeltaX = 0;
    dragDeltaY = 0;
    mapOffsetX = 0;
    mapOffsetY = 0;
    moveMode = 0;
    updateState = 0;
    scrollX = 0;
    scrollY = 0;
    scrollW = 0;
    scrollH = 0;
    showScaleBar = true;
    showMiniMap = true;
    selectMode = 0;
    pendingCommand = 8;
    // Starts at 4, the most zoomed-out level, where one screen pixel covers 16 world units.
    zoomLevel = 4;
    cursorX = 0;
    cursorY = 0;
    cursorRadius = 0;
    cursorScreenX = 0;
    cursorScreenY = 0;
    palette = new int[] {20479, 16777215, 14540253, 13421772, 12303291, 16711680, 10731469, 170, 425728, 3483663,
      10813440, 0, 16580393, 15990666};
    // Row is the zoom level and column the segment type; the value is the stroke width passed to
    // drawStroke. At zoom 4 the row {1, 1, 0, 0} hides types 2 and 3. Polylines always use column
    // 1.
    zoomLayerVisibility = new byte[][] {{3, 2, 1, 1}, {3, 2, 1, 1}, {2, 1, 1, 1}, {1, 1, 1, 0}, {1, 1, 0, 0},
      {3, 3, 3, 2, 2}};
    // List capacity is fixed at 500 entries.
    listKinds = new byte[500];
    listIds = new short[500];
    labelShown = false;
    labelRefresh = false;
    // Sized for names; the name methods clear at most 100 characters.
    textBuffer = new StringBuffer(100);
    coordShift = 0;
    cameraX = 0;
    cameraY = 0;
    mapExtentX = 0;
    mapExtentY = 0;
    selectedLine = 0;
    selectedStation = 0;
    cameraMinX = 0;
    cameraMinY = 0;
    cameraMaxX = 0;
    cameraMaxY = 0;
    noIcon = -1;
    cellEntryCount = 0;
    searchUpper = new byte[50];
    searchLower = new byte[50];
    orientZero = 0;
    orientPositive = 1;
    orientNegative = 2;
    orientOther = 2;
    try {
      final Date date = new Date();
      // Prints the start time to standard output.
      System.out.println(new StringBuffer().append("d = ").append(date.getTime()).toString());
      minX = 0;
      minY = 0;
      mapW = 3200;
      mapH = 4096;
      cellWidth = 128;
      cellHeight = 128;
      // These divisions must give whole cells; the grid arrays below are sized from them.
      gridCols = (byte) (mapW / cellWidth);
      gridRows = (byte) (mapH / cellHeight);
      streetTypeNames = new String[] {"", "\u0443\u043b.", "\u043f\u0440-\u0442", "\u043f\u0435\u0440.",
        "\u043d\u0430\u0431.", "\u0448\u043e\u0441\u0441\u0435", "\u0431\u0443\u043b.",
        "\u043f\u0437\u0434."};
      lineColors = new int[] {16711680, 9927, 28416, 16759593};
      metroLineNames = new String[] {"1", "1", "2", "2", "3", "3", "4", "4"};
      lineLabelX = new short[] {65, 24, 44, 44, 7, 83, 24, 97};
      lineLabelY = new short[] {0, 133, 0, 141, 56, 129, 22, 109};
      moveSteps = new byte[] {-1, -1, -1, -1};
      iconSrcX = new short[] {0, 4, 8, 12};
      iconSrcY = new short[] {0, 0, 0, 0};
      iconSize = 4;
      pinIconX = 8;
      pinIconY = 44;
      pinIconW = 6;
      pinIconH = 6;
      altPinIconX = 14;
      altPinIconY = 44;
      altPinIconW = 6;
      altPinIconH = 6;
      pinOffsetX = -1;
      pinOffsetY = -1;
      selPinIconX = 0;
      selPinIconY = 52;
      selPinIconW = 10;
      selPinIconH = 10;
      altSelPinIconX = 10;
      altSelPinIconY = 52;
      altSelPinIconW = 10;
      altSelPinIconH = 10;
      lineIconBase = 24;
      highlightIcon = 28;
      stationIconBase = 29;
      // The last entry of the sprite tables; kind 19 is drawn with it on the map.
      lastIconKind = 32;
      // Marks the POI kinds that occur; entries 0 to 5 start set, and loadData sets the others it
      // finds.
      objectKindPresent = new byte[] {1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
      // Layers 0 to 4 start enabled; index 4 gates metro entrances and index 22 gates category-4
      // polygons.
      layerEnabled = new byte[] {1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
      // The scale bar label is scaleMeters << zoomLevel, so 27 pixels read 250 at zoom 0 and 4000
      // at zoom 4.
      scaleBarWidth = 27;
      scaleMeters = 250;
      miniMapDivisor = 100;
      spriteAtlasX = new byte[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12,
        8, 8, 8, 8, 0, 0, 4, 8, 12};
      spriteAtlasY = new byte[] {0, 12, 24, 36, 48, 60, 72, 84, 96, 108, 120, 0, 12, 24, 36, 48, 60, 72, 84, 96, 108,
        120, 0, 0, 4, 14, 24, 34, 62, 0, 0, 0, 0};
      spriteWidths = new byte[] {13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13,
        13, 13, 13, 12, 12, 12, 12, 14, 4, 4, 4, 4};
      spriteHeights = new byte[] {13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13,
        13, 13, 13, 10, 10, 10, 10, 12, 4, 4, 4, 4};
      spriteAtlasIndex = new byte[] {5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 4, 4, 4,
        4, 4, 4, 4, 4, 4};
      // Mini map size in pixels derived from the map size and divisor.
      miniMapWidth = (byte) (mapW / miniMapDivisor);
      miniMapHeight = (byte) (mapH / miniMapDivisor);
      // Only the outer grid levels are allocated here; loadData allocates each cell's id array.
      cellSegments = new short[gridCols][gridRows][];
      cellSegmentCounts = new short[gridCols][gridRows];
      cellPolygons = new short[gridCols][gridRows][];
      cellPolygonCounts = new short[gridCols][gridRows];
      cellObjects = new short[gridCols][gridRows][];
      cellObjectCounts = new short[gridCols][gridRows];
      // Number of letter blocks; search maps the first character to a block between 0 and 40 and
      // reads block + 1, so 42 entries are needed.
      alphabetLength = 42;
      uiLabels = new String[] {"\u041f\u043b\u043e\u0449\u0430\u0434\u0438",
        "\u0420\u0435\u043a\u0438, \u0432\u043e\u0434\u043e\u0435\u043c\u044b",
        "\u041f\u0430\u0440\u043a\u0438", "\u041a\u043b\u0430\u0434\u0431\u0438\u0449\u0430",
        "\u041c\u0435\u0442\u0440\u043e", "\u041f\u0430\u043c\u044f\u0442\u043d\u0438\u043a\u0438",
        "\u041c\u0443\u0437\u0435\u0438 \u0438 \u043f\u0430\u043c\u044f\u0442\u043d\u0438\u043a\u0438 \u0430\u0440\u0445\u0438\u0442\u0435\u043a\u0442\u0443\u0440\u044b",
        "\u0422\u0435\u0430\u0442\u0440\u044b",
        "\u0426\u0435\u0440\u043a\u0432\u0438, \u0441\u043e\u0431\u043e\u0440\u044b, \u043c\u043e\u043d\u0430\u0441\u0442\u044b\u0440\u0438",
        "\u0413\u043e\u0441\u0442\u0438\u043d\u0438\u0446\u044b", "\u041a\u0438\u043d\u043e",
        "\u041a\u043b\u0443\u0431\u044b",
        "\u041a\u0430\u0444\u0435 \u0438 \u0440\u0435\u0441\u0442\u043e\u0440\u0430\u043d\u044b",
        "\u0412\u044b\u0441\u043e\u0442\u043a\u0438", "\u0412\u043e\u043a\u0437\u0430\u043b\u044b",
        "\u0411\u043e\u043b\u044c\u043d\u0438\u0446\u044b, \u043f\u043e\u043b\u0438\u043a\u043b\u0438\u043d\u0438\u043a\u0438",
        "\u0422\u043e\u0440\u0433\u043e\u0432\u044b\u0435 \u0438 \u0431\u0438\u0437\u043d\u0435\u0441 \u0446\u0435\u043d\u0442\u0440\u044b",
        "\u0421\u043f\u043e\u0440\u0442\u043a\u043e\u043c\u043f\u043b\u0435\u043a\u0441\u044b, \u0441\u0442\u0430\u0434\u0438\u043e\u043d\u044b",
        "\u041f\u043e\u0440\u0442\u044b, \u043f\u0440\u0438\u0441\u0442\u0430\u043d\u0438",
        "\u041c\u0430\u043a\u0434\u043e\u043d\u0430\u043b\u0434\u0441", "",
        "\u0423\u043b\u0438\u0446\u044b", "", "",
        "\u0412\u0441\u0435 \u0441\u0442\u0430\u043d\u0446\u0438\u0438 (\u0410-\u042f)", "\u043c",
        "\u043c. ", " - \u0442\u0435\u043b. ",
        "\u0420\u0435\u0437\u0443\u043b\u044c\u0442\u0430\u0442 \u043f\u043e\u0438\u0441\u043a\u0430",
        "\u041b\u0438\u043d\u0438\u0438", "\u041e\u0431\u044a\u0435\u043a\u0442\u044b"};
      // Filled from alph.dat; entry b and b + 1 bound the records starting with letter block b.
      alphaStreetIndex = new short[alphabetLength];
      alphaPolygonIndex = new short[alphabetLength];
      alphaObjectIndex = new short[alphabetLength];
      return;
    } catch(Exception e) {
      return;
    }
  }

  /** Creates the offscreen buffers and reads the map data from the resources. */
  final void loadData() {
    try {
      // Reports load progress through the canvas.
      canvas.setProgress(5);
      // Both buffers are the size of the screen; overlayImage keeps the previous frame for
      // scrolling.
      mapImage = Image.createImage(screenWidth, screenHeight);
      mapGraphics = mapImage.getGraphics();
      overlayImage = Image.createImage(screenWidth, screenHeight);
      overlayGraphics = overlayImage.getGraphics();
      // info.dat holds 21 big-endian shorts: counts, byte sizes and subway table offsets, in the
      // order read below.
      final DataInputStream infoStream = new DataInputStream(getClass().getResourceAsStream("/info.dat"));
      nodeCount = infoStream.readShort();
      nodeBytes = nodeCount * 3;
      segmentCount = infoStream.readShort();
      // Byte sizes are read unsigned so they can reach 65535.
      streetBytes = infoStream.readShort() & 0xFFFF;
      streetCount = infoStream.readShort();
      buildingBytes = infoStream.readShort() & 0xFFFF;
      // This header field is read and discarded.
      infoStream.readShort();
      polygonBytes = infoStream.readShort() & 0xFFFF;
      polygonCount = infoStream.readShort();
      objectBytes = infoStream.readShort() & 0xFFFF;
      objectCount = infoStream.readShort();
      subwayBytes = infoStream.readShort();
      lineCount = infoStream.readShort();
      stationDataStart = infoStream.readShort();
      stationCount = infoStream.readShort();
      routeTableStart = infoStream.readShort();
      poiCount = infoStream.readShort();
      lineTableStart = infoStream.readShort();
      subwayRouteCount = infoStream.readShort();
      transferTableStart = infoStream.readShort();
      extraTableStart = infoStream.readShort();
      // All arrays are sized from the header before any data file is read.
      nodeData = new byte[nodeBytes];
      segmentData = new int[segmentCount];
      streetData = new byte[streetBytes];
      buildingData = new byte[buildingBytes];
      polygonData = new byte[polygonBytes];
      objectData = new byte[objectBytes];
      subwayData = new byte[subwayBytes];
      streetOffsets = new int[streetCount];
      buildingOffsets = new short[streetCount];
      polygonOffsets = new short[polygonCount];
      objectOffsets = new short[objectCount];
      subwayOffsets = new short[lineCount];
      stationOffsets = new short[stationCount];
      segmentGroups = new short[segmentCount];
      groupFirstSegment = new short[streetCount];
      lineStartStation = new short[lineCount];
      entranceStation = new short[poiCount];
      entranceLine = new byte[poiCount];
      stationLineIndex = new short[stationCount];
      infoStream.close();
      System.gc();
      canvas.setProgress(5);
      final DataInputStream nodeStream = new DataInputStream(getClass().getResourceAsStream("/nodes.dat"));
      // Node data is copied byte for byte; nodeX and nodeY decode it later.
      for(int i = 0; i < nodeBytes; i++) nodeData[i] = (byte) (nodeStream.read() & 0xFF);
      nodeStream.close();
      System.gc();
      canvas.setProgress(15);
      final DataInputStream segmentStream = new DataInputStream(getClass().getResourceAsStream("/segments.dat"));
      // Starts at -1 so the first segment with bit 31 set opens group 0; segments before any
      // flagged segment would get group -1.
      int group = -1;
      for(int i = 0; i < segmentCount; i++) {
        segmentData[i] = segmentStream.readInt();
        // the top bit marks the first segment of a street
        if((segmentData[i] & 0x80000000) != 0) {
          group++;
          groupFirstSegment[group] = (short) i;
        }
        segmentGroups[i] = (short) group;
      }
      segmentStream.close();
      System.gc();
      canvas.setProgress(25);
      final DataInputStream streetStream = new DataInputStream(getClass().getResourceAsStream("/streets.dat"));
      for(int i = 0; i < streetBytes; i++) streetData[i] = (byte) (streetStream.read() & 0xFF);
      // Walks the variable-length street records: one header byte plus the name length in its low
      // 5 bits. A header of 0x27 gives type 1 and a 7-byte name, so the next record starts 8 bytes
      // later.
      int offset = 0;
      for(int i = 0; i < streetCount; i++) {
        streetOffsets[i] = offset;
        offset += (streetData[offset] & 0x1F) + 1;
      }
      streetStream.close();
      System.gc();
      canvas.setProgress(35);
      // House numbers are optional; without them buildingOffsets stays all zero.
      if(buildingBytes > 0) {
        final DataInputStream buildingStream = new DataInputStream(getClass().getResourceAsStream("/buildings.dat"));
        for(int i = 0; i < buildingBytes; i++) buildingData[i] = (byte) (buildingStream.read() & 0xFF);
        int buildingOffset = 0;
        for(int i = 0; i < streetCount; i++) {
          buildingOffsets[i] = (short) buildingOffset;
          // Each record is a count byte followed by count entries of 3 bytes; a count of 4 makes a
          // 13-byte record.
          buildingOffset += buildingData[buildingOffset] * 3 + 1;
        }
        buildingStream.close();
        System.gc();
      }
      canvas.setProgress(45);
      if(polygonBytes > 0) {
        final DataInputStream polygonStream = new DataInputStream(getClass().getResourceAsStream("/polygons.dat"));
        for(int i = 0; i < polygonBytes; i++) polygonData[i] = (byte) (polygonStream.read() & 0xFF);
        int polygonOffset = 0;
        for(int i = 0; i < polygonCount; i++) {
          polygonOffsets[i] = (short) polygonOffset;
          // Record length is 3 header bytes, the name (low 7 bits of byte 0) and 3 bytes per
          // vertex. A name of 5 and 4 vertices give 3 + 5 + 12 = 20 bytes.
          polygonOffset += 3 + (polygonData[polygonOffset] & 0x7F) + polygonData[polygonOffset + 2] * 3;
        }
        polygonStream.close();
        System.gc();
      }
      canvas.setProgress(55);
      if(objectBytes > 0) {
        final DataInputStream objectStream = new DataInputStream(getClass().getResourceAsStream("/objects.dat"));
        for(int i = 0; i < objectBytes; i++) objectData[i] = (byte) (objectStream.read() & 0xFF);
        int objectOffset = 0;
        for(int i = 0; i < objectCount; i++) {
          objectOffsets[i] = (short) objectOffset;
          // Kinds below 21 are recorded as present for listObjectKinds.
          if(objectData[objectOffset] < 21) objectKindPresent[objectData[objectOffset]] = 1;
          // A POI record has 5 header bytes (kind, 3 coordinate bytes, name length) followed by
          // the name.
          int nameLength = objectData[objectOffset + 4] & 0x7F;
          // the top bit of the length byte marks a second name
          if((objectData[objectOffset + 4] & 0x80) != 0) nameLength += objectData[objectOffset + 5 + nameLength] + 1;
          // With a second name, its length byte follows the first name. A length byte of 0x86 with
          // a second length of 3 gives 6 + 3 + 1 = 10 name bytes and a 15-byte record.
          objectOffset += 5 + nameLength;
        }
        objectStream.close();
        System.gc();
      }
      canvas.setProgress(65);
      // hash_seg.dat holds only one count byte per cell, columns outer; the ids themselves are
      // computed later by buildSegmentGrid, which needs the counters back at 0.
      final DataInputStream segmentHashStream = new DataInputStream(getClass().getResourceAsStream("/hash_seg.dat"));
      for(int cx = 0; cx < gridCols; cx++) for(int cy = 0; cy < gridRows; cy++) {
          cellSegmentCounts[cx][cy] = (short) (segmentHashStream.readByte() & 0xFF);
          if(cellSegmentCounts[cx][cy] > 0) cellSegments[cx][cy] = new short[cellSegmentCounts[cx][cy]];
          cellSegmentCounts[cx][cy] = 0;
        }
      segmentHashStream.close();
      System.gc();
      // Object counts work the same way and are filled by buildObjectGrid.
      final DataInputStream objectHashStream = new DataInputStream(getClass().getResourceAsStream("/hash_obj.dat"));
      for(int cx = 0; cx < gridCols; cx++) for(int cy = 0; cy < gridRows; cy++) {
          cellObjectCounts[cx][cy] = (short) (objectHashStream.readByte() & 0xFF);
          if(cellObjectCounts[cx][cy] > 0) cellObjects[cx][cy] = new short[cellObjectCounts[cx][cy]];
          cellObjectCounts[cx][cy] = 0;
        }
      objectHashStream.close();
      System.gc();
      // Polygon cells carry their ids in the file as big-endian 2-byte values after each count, so
      // the counts stay as read.
      final DataInputStream polygonHashStream = new DataInputStream(getClass().getResourceAsStream("/hash_poly.dat"));
      for(int cx = 0; cx < gridCols; cx++) for(int cy = 0; cy < gridRows; cy++) {
          cellPolygonCounts[cx][cy] = (short) (polygonHashStream.readByte() & 0xFF);
          if(cellPolygonCounts[cx][cy] > 0) {
            cellPolygons[cx][cy] = new short[cellPolygonCounts[cx][cy]];
            for(int n = 0; n < cellPolygonCounts[cx][cy]; n++) cellPolygons[cx][cy][n] = (short) ((polygonHashStream.readByte() & 0xFF) << 8 ^ polygonHashStream.readByte() & 0xFF);
          }
        }
      polygonHashStream.close();
      System.gc();
      // alph.dat holds one table of first indexes per record kind; the polygon and POI tables are
      // present only when those data exist.
      final DataInputStream alphabetStream = new DataInputStream(getClass().getResourceAsStream("/alph.dat"));
      for(int i = 0; i < alphabetLength; i++) alphaStreetIndex[i] = alphabetStream.readShort();
      if(polygonBytes > 0) {
        for(int i = 0; i < alphabetLength; i++) alphaPolygonIndex[i] = alphabetStream.readShort();
      }
      if(objectBytes > 0) {
        for(int i = 0; i < alphabetLength; i++) alphaObjectIndex[i] = alphabetStream.readShort();
      }
      canvas.setProgress(70);
      alphabetStream.close();
      System.gc();
      if(subwayBytes > 0) {
        final DataInputStream subwayStream = new DataInputStream(getClass().getResourceAsStream("/subway.dat"));
        // Subway bytes are stored without masking; the accessors mask where they need unsigned
        // values.
        for(int i = 0; i < subwayBytes; i++) subwayData[i] = (byte) subwayStream.read();
        int lineOffset = 0;
        // Line records: station count, point count, 3 bytes per point, a name length and the name.
        // Ten points put the name length at offset 32 and make a record of 33 + length bytes.
        for(int i = 0; i < lineCount; i++) {
          subwayOffsets[i] = (short) lineOffset;
          final int pointBytes = (subwayData[lineOffset + 1] & 0xFF) * 3;
          lineOffset += (subwayData[lineOffset + 2 + pointBytes] & 0xFF) + 3 + pointBytes;
        }
        // Station records start at stationDataStart and take 3 coordinate bytes, a flag and length
        // byte, the name and 2 entrance bytes, that is length + 6.
        int stationOffset = stationDataStart;
        int nextLineStart = subwayStationCount(0);
        int line = 0;
        lineStartStation[0] = 0;
        for(int i = 0; i < stationCount; i++) {
          if(nextLineStart == i) {
            line++;
            lineStartStation[line] = (short) nextLineStart;
            nextLineStart += subwayStationCount(line);
          }
          stationLineIndex[i] = (short) line;
          stationOffsets[i] = (short) stationOffset;
          final int sx = stationX(i);
          final int sy = stationY(i);
          // The largest station coordinates give the scheme extent used for the camera limits.
          if(mapExtentX < sx) mapExtentX = sx;
          if(mapExtentY < sy) mapExtentY = sy;
          stationOffset += (subwayData[stationOffset + 3] & 0x7F) + 6;
        }
        // Builds the reverse map from entrance to station and line; each station owns a
        // consecutive range of entrances.
        for(int i = 0; i < stationCount; i++) {
          final int first = stationEntranceIndex(i);
          final int end = first + stationEntranceCount(i);
          for(int n = first; n < end; n++) {
            entranceStation[n] = (short) i;
            entranceLine[n] = (byte) lineOfStation(i);
          }
        }
        subwayStream.close();
        System.gc();
      }
      canvas.setProgress(75);
      // Segment ids are computed into the arrays sized from hash_seg.dat.
      buildSegmentGrid(false);
      buildObjectGrid();
      // The map cursor starts at the screen centre.
      cursorScreenX = screenWidth / 2;
      cursorScreenY = screenHeight / 2;
      // The scheme camera starts centred on the scheme.
      cameraX = mapExtentX / 2 - screenWidth / 2;
      cameraY = mapExtentY / 2 - screenHeight / 2;
      // A scheme wider than the screen can scroll with a 10-pixel margin: an extent of 300 on a
      // 176-pixel screen allows -10 to 134. A narrower scheme is pinned centred.
      if(mapExtentX > screenWidth) {
        cameraMinX = -10;
        cameraMaxX = mapExtentX + 10 - screenWidth;
      } else {
        cameraMinX = mapExtentX / 2 - screenWidth / 2;
        cameraMaxX = mapExtentX / 2 - screenWidth / 2;
      }
      if(mapExtentY > screenHeight) {
        cameraMinY = -10;
        cameraMaxY = mapExtentY + 10 - screenHeight;
      } else {
        cameraMinY = mapExtentY / 2 - screenHeight / 2;
        cameraMaxY = mapExtentY / 2 - screenHeight / 2;
      }
      canvas.setProgress(85);
      return;
    } catch(Exception e) {
      return;
    }
  }

  /** Returns the X of a node. */
  final int nodeX(final int i) {
    tmpIndex = i * 3;
    // Coordinates are 12-bit values packed in three bytes: bytes 0x12 0x34 0x56 give X 0x123 (291)
    // and Y 0x456 (1110), so both range from 0 to 4095.
    return (nodeData[tmpIndex] & 0xFF) << 4 ^ (nodeData[tmpIndex + 1] & 0xF0) >> 4;
  }

  /** Returns the Y of a node. */
  final int nodeY(final int i) {
    tmpIndex = i * 3;
    return (nodeData[tmpIndex + 1] & 0xF) << 8 ^ nodeData[tmpIndex + 2] & 0xFF;
  }

  /** Returns the start node of a segment. */
  final int segmentStartNode(final int i) {
    // Segment bits: 0 to 12 end node, 13 to 25 start node, 27 drawn mark, 29 and 30 type, 31 first
    // segment of a street.
    return (segmentData[i] & 0x3FFE000) >> 13;
  }

  /** Returns the end node of a segment. */
  final int segmentEndNode(final int i) {
    return segmentData[i] & 0x1FFF;
  }

  final int segmentStartX(final int i) {
    return nodeX(segmentStartNode(i));
  }

  final int segmentStartY(final int i) {
    return nodeY(segmentStartNode(i));
  }

  final int segmentEndX(final int i) {
    return nodeX(segmentEndNode(i));
  }

  final int segmentEndY(final int i) {
    return nodeY(segmentEndNode(i));
  }

  /** Returns the road type of a segment. */
  final int segmentType(final int i) {
    // Type is 0 to 3 and indexes zoomLayerVisibility and palette[1 + type].
    return (segmentData[i] & 0x60000000) >> 29;
  }

  /** Returns the number of house numbers of a street. */
  final int houseNumberCount(final int i) {
    // The count is a signed byte.
    return buildingData[buildingOffsets[i]];
  }

  /** Returns house number j of street i. */
  final int houseNumber(final int i, final int j) {
    return buildingData[buildingOffsets[i] + 1 + j * 3] & 0xFF;
  }

  /** Returns the X step to house number j of street i. */
  final int houseStepX(final int i, final int j) {
    // Steps are signed bytes relative to the previous house; drawStreet starts from the street's
    // first segment.
    return buildingData[buildingOffsets[i] + 2 + j * 3];
  }

  /** Returns the Y step to house number j of street i. */
  final int houseStepY(final int i, final int j) {
    return buildingData[buildingOffsets[i] + 3 + j * 3];
  }

  /** Returns the street name followed by its type. */
  final String streetName(final int i) {
    // Header byte: type in bits 5 to 7, name length in bits 0 to 4.
    final byte type = (byte) ((streetData[streetOffsets[i]] & 0xE0) >> 5);
    final byte length = (byte) (streetData[streetOffsets[i]] & 0x1F);
    textBuffer.delete(0, 100);
    // Each name byte is converted through canvas.toCyrillicLower.
    for(int j = 0; j < length; j++) textBuffer.append(canvas.toCyrillicLower((char) (streetData[streetOffsets[i] + j + 1] & 0xFF)));

    textBuffer.append(' ').append(streetTypeNames[type]);
    return textBuffer.toString();
  }

  /** Returns non-zero when the polygon is drawn as a polyline. */
  final int polylineFlag(final int i) {
    // Byte 0 of a polygon holds the polyline flag (bit 7), the drawn mark (bit 6) and the name
    // length (bits 0 to 5).
    return polygonData[polygonOffsets[i]] & 0x80;
  }

  /** Returns the layer of a polygon; category 4 maps to layer 22. */
  final int polygonLayer(final int i) {
    int j;
    // Index 4 of layerEnabled gates metro entrances, so category 4 polygons use flag 22 instead,
    // which starts disabled.
    if((j = (polygonData[polygonOffsets[i] + 1] & 0xF0) >> 4) == 4) j = 22;
    return j;
  }

  /** Returns the category of a polygon. */
  final int polygonCategory(final int i) {
    return (polygonData[polygonOffsets[i] + 1] & 0xF0) >> 4;
  }

  /** Returns the group of a polygon; consecutive polygons of a non-zero group share a name. */
  final int polygonGroup(final int i) {
    return polygonData[polygonOffsets[i] + 1] & 0xF;
  }

  final int polygonVertexCount(final int i) {
    return polygonData[polygonOffsets[i] + 2];
  }

  final int polygonVertexX(final int i, final int j) {
    tmpIndex = polygonOffsets[i] + 3 + 3 * j;
    return (polygonData[tmpIndex] & 0xFF) << 4 ^ (polygonData[tmpIndex + 1] & 0xF0) >> 4;
  }

  final int polygonVertexY(final int i, final int j) {
    tmpIndex = polygonOffsets[i] + 4 + 3 * j;
    return (polygonData[tmpIndex] & 0xF) << 8 ^ polygonData[tmpIndex + 1] & 0xFF;
  }

  /** Returns the name of a polygon, taken from the first polygon of its group. */
  final String polygonName(int i) {
    // Only the first polygon of a group carries the name: for polygons 7 to 9 in group 3, asking
    // for 9 walks back to 7.
    if(polygonGroup(i) != 0) while(i > 0 && polygonGroup(i) == polygonGroup(i - 1)) i--;
    final byte length = (byte) (polygonData[polygonOffsets[i]] & 0x3F);
    // The name follows the 3 header bytes and the vertex bytes.
    final int j = polygonVertexCount(i) * 3;
    textBuffer.delete(0, 100);
    for(int k = 0; k < length; k++) textBuffer.append(canvas.toCyrillicLower((char) (polygonData[polygonOffsets[i] + 3 + j + k] & 0xFF)));

    return textBuffer.toString();
  }

  /** Returns the "already drawn" flag of a polygon. */
  final int polygonMarked(final int i) {
    // The mark lets paintMap draw a polygon once even when it is listed in several cells.
    return polygonData[polygonOffsets[i]] & 0x40;
  }

  final void markPolygon(final int i) {
    polygonData[polygonOffsets[i]] |= 0x40;
  }

  final void unmarkPolygon(final int i) {
    polygonData[polygonOffsets[i]] &= 0xBF;
  }

  /** Returns the number of stations of a metro line. */
  final int subwayStationCount(final int i) {
    return subwayData[subwayOffsets[i]];
  }

  /** Returns the number of points of a metro line. */
  final int subwayLinePointCount(final int i) {
    return subwayData[subwayOffsets[i] + 1];
  }

  final int subwayPointX(final int i, final int j) {
    final int k = subwayOffsets[i] + 2 + j * 3;
    // Same 12-bit packing as nodes, then shifted left by coordShift to scale the scheme.
    return ((subwayData[k] & 0xFF) << 4 ^ (subwayData[k + 1] & 0xF0) >> 4) << coordShift;
  }

  final int subwayPointY(final int i, final int j) {
    final int k = subwayOffsets[i] + 3 + j * 3;
    return ((subwayData[k] & 0xF) << 8 ^ subwayData[k + 1] & 0xFF) << coordShift;
  }

  final String subwayLineName(final int i) {
    final int j = subwayLinePointCount(i) * 3;
    final int length = subwayData[subwayOffsets[i] + 2 + j] & 0xFF;
    textBuffer.delete(0, 100);
    for(int l = 0; l < length; l++) textBuffer.append(canvas.toCyrillicLower((char) (subwayData[subwayOffsets[i] + 3 + j + l] & 0xFF)));

    return textBuffer.toString();
  }

  /** Returns the X of a station on the metro scheme. */
  final int stationX(final int i) {
    return ((subwayData[stationOffsets[i]] & 0xFF) << 4 ^ (subwayData[stationOffsets[i] + 1] & 0xF0) >> 4) << coordShift;
  }

  /** Returns the Y of a station on the metro scheme. */
  final int stationY(final int i) {
    return ((subwayData[stationOffsets[i] + 1] & 0xF) << 8 ^ subwayData[stationOffsets[i] + 2] & 0xFF) << coordShift;
  }

  /** Returns the X of the station icon in the sprite image. */
  final int stationIconX(final int i) {
    // Icon source is chosen by the station's line.
    return iconSrcX[stationLineIndex[i]] << coordShift;
  }

  /** Returns the Y of the station icon in the sprite image. */
  final int stationIconY(final int i) {
    return iconSrcY[stationLineIndex[i]] << coordShift;
  }

  /** Returns the next station of the transfer group of a station, or -1. */
  final int transferStationIndex(final int i) {
    // Bit 7 of the name length byte marks a transfer station; the table then holds groups of a
    // size byte and big-endian station ids. The next member is returned with wrap-around: in group
    // {5, 40, 71}, 71 gives 5.
    if((subwayData[stationOffsets[i] + 3] & 0x80) != 0) {
      int offset = transferTableStart;
      for(int l = 0; l < subwayRouteCount; l++) {
        final byte size = subwayData[offset];
        for(int j = 0; j < size; j++) {
          if(((subwayData[offset + 1 + j * 2] & 0xFF) << 8 ^ subwayData[offset + 2 + j * 2] & 0xFF) == i) {
            if(j < size - 1) j++;
            else j = 0;
            return (subwayData[offset + 1 + j * 2] & 0xFF) << 8 ^ subwayData[offset + 2 + j * 2] & 0xFF;
          }
        }

        offset += size * 2 + 1;
      }

      return -1;
    } else return -1;
  }

  final String stationName(final int i) {
    final int length = subwayData[stationOffsets[i] + 3] & 0x7F;
    textBuffer.delete(0, 100);
    for(int k = 0; k < length; k++) textBuffer.append(canvas.toCyrillicLower((char) (subwayData[stationOffsets[i] + 4 + k] & 0xFF)));

    return textBuffer.toString();
  }

  /** Returns the first entrance of a station. */
  final int stationEntranceIndex(final int i) {
    final int j = subwayData[stationOffsets[i] + 3] & 0x7F;
    // Entrance index is 10 bits: the byte after the name and the top two bits of the next byte.
    // Bytes 0x03 0x85 give index 14; the low 6 bits of the second byte give a count of 5.
    return (subwayData[stationOffsets[i] + 4 + j] & 0xFF) << 2 ^ (subwayData[stationOffsets[i] + 5 + j] & 0xC0) >> 6;
  }

  /** Returns the number of entrances of a station. */
  final int stationEntranceCount(final int i) {
    final int j = subwayData[stationOffsets[i] + 3] & 0x7F;
    return subwayData[stationOffsets[i] + 5 + j] & 0x3F;
  }

  /** Returns the metro line a station belongs to. */
  final int lineOfStation(final int i) {
    for(int j = 0; j < lineCount; j++) if(lineStartStation[j] <= i && lineStartStation[j] + subwayStationCount(j) > i) return j;

    return 0;
  }

  /** Returns the map X of an entrance. */
  final int entranceX(final int i) {
    // Entrance coordinates are city-map world coordinates, 3 bytes each, and are not scaled by
    // coordShift.
    return (subwayData[routeTableStart + i * 3] & 0xFF) << 4 ^ (subwayData[routeTableStart + i * 3 + 1] & 0xF0) >> 4;
  }

  /** Returns the map Y of an entrance. */
  final int entranceY(final int i) {
    return (subwayData[routeTableStart + i * 3 + 1] & 0xF) << 8 ^ subwayData[routeTableStart + i * 3 + 2] & 0xFF;
  }

  final int markX(final int i) {
    // Scheme sprite records take 7 bytes: 3 coordinate bytes, then source X, source Y, width and
    // height, all scaled by coordShift.
    return ((subwayData[lineTableStart + i * 7] & 0xFF) << 4 ^ (subwayData[lineTableStart + i * 7 + 1] & 0xF0) >> 4) << coordShift;
  }

  final int markY(final int i) {
    return ((subwayData[lineTableStart + i * 7 + 1] & 0xF) << 8 ^ subwayData[lineTableStart + i * 7 + 2] & 0xFF) << coordShift;
  }

  final int markSrcX(final int i) {
    return (subwayData[lineTableStart + i * 7 + 3] & 0xFF) << coordShift;
  }

  final int markSrcY(final int i) {
    return (subwayData[lineTableStart + i * 7 + 4] & 0xFF) << coordShift;
  }

  final int markW(final int i) {
    return (subwayData[lineTableStart + i * 7 + 5] & 0xFF) << coordShift;
  }

  final int markH(final int i) {
    return (subwayData[lineTableStart + i * 7 + 6] & 0xFF) << coordShift;
  }

  /** Returns the station at position i of the sorted station table. */
  final int sortedStation(final int i) {
    // Sorted station table of big-endian 2-byte station ids, used for alphabetical listings and
    // searches.
    return (subwayData[extraTableStart + i * 2] & 0xFF) << 8 ^ subwayData[extraTableStart + i * 2 + 1] & 0xFF;
  }

  /** Returns the kind of a POI. */
  final int objectKind(final int i) {
    // Kind is a signed byte that also selects the icon and the layer flag.
    return objectData[objectOffsets[i]];
  }

  final int objectX(final int i) {
    return (objectData[objectOffsets[i] + 1] & 0xFF) << 4 ^ (objectData[objectOffsets[i] + 2] & 0xF0) >> 4;
  }

  final int objectY(final int i) {
    return (objectData[objectOffsets[i] + 2] & 0xF) << 8 ^ objectData[objectOffsets[i] + 3] & 0xFF;
  }

  final String objectName(int i) {
    final byte length = (byte) (objectData[objectOffsets[i] + 4] & 0x7F);
    textBuffer.delete(0, 100);
    for(int j = 0; j < length; j++) textBuffer.append(canvas.toCyrillicLower((char) (objectData[objectOffsets[i] + j + 5] & 0xFF)));

    return textBuffer.toString();
  }

  /** Reads the second name of a POI into {@link #selectedNameText}; returns false if it has none. */
  final boolean loadObjectAltName(final int i) {
    if((objectData[objectOffsets[i] + 4] & 0x80) != 0) {
      final byte nameLength = (byte) (objectData[objectOffsets[i] + 4] & 0x7F);
      final byte altLength = objectData[objectOffsets[i] + 5 + nameLength];
      textBuffer.delete(0, 100);
      for(int j = 0; j < altLength; j++) textBuffer.append(canvas.toCyrillicLower((char) (objectData[objectOffsets[i] + j + 6 + nameLength] & 0xFF)));

      selectedNameText = textBuffer.toString();
      return true;
    } else return false;
  }

  /** Puts every segment into the grid cells it crosses; with countOnly just counts and reallocates. */
  final void buildSegmentGrid(final boolean countOnly) {
    // Adds each segment to the cells of both endpoints, then to every other cell of their bounding
    // box whose diagonals it crosses. Endpoints beyond the grid are clamped to the last row or
    // column.
    for(int i = 0; i < segmentCount; i++) {
      segX1 = segmentStartX(i);
      segY1 = segmentStartY(i);
      segX2 = segmentEndX(i);
      segY2 = segmentEndY(i);
      segCellX0 = segX1 / cellWidth;
      segCellY0 = segY1 / cellHeight;
      if(segCellX0 > gridCols - 1) segCellX0 = gridCols - 1;
      if(segCellY0 > gridRows - 1) segCellY0 = gridRows - 1;
      segCellX1 = segX2 / cellWidth;
      segCellY1 = segY2 / cellHeight;
      if(segCellX1 > gridCols - 1) segCellX1 = gridCols - 1;
      if(segCellY1 > gridRows - 1) segCellY1 = gridRows - 1;
      // On the filling pass the counter doubles as the write position, so the cell arrays must
      // already match the counts.
      if(!countOnly) cellSegments[segCellX0][segCellY0][cellSegmentCounts[segCellX0][segCellY0]] = (short) i;
      cellSegmentCounts[segCellX0][segCellY0]++;
      cellEntryCount++;
      if(segCellX0 != segCellX1 || segCellY0 != segCellY1) {
        if(!countOnly) cellSegments[segCellX1][segCellY1][cellSegmentCounts[segCellX1][segCellY1]] = (short) i;
        cellSegmentCounts[segCellX1][segCellY1]++;
        cellEntryCount++;
      }
      cellI = Math.min(segCellX0, segCellX1);
      while(cellI <= Math.max(segCellX0, segCellX1)) {
        cellJ = Math.min(segCellY0, segCellY1);
        while(cellJ <= Math.max(segCellY0, segCellY1)) {
          // Endpoint cells were added above and are skipped here.
          if((cellI != segCellX0 || cellJ != segCellY0) && (cellI != segCellX1 || cellJ != segCellY1)) {
            cellSpanX = 1;
            cellSpanY = 1;
            // Because endpoints are clamped into the last column or row, cells there are tested as
            // 10 cells wide or tall so that the clamped part still meets the test.
            if(segCellX0 == gridCols - 1 || segCellX1 == gridCols - 1) cellSpanX = 10;
            if(segCellY0 == gridRows - 1 || segCellY1 == gridRows - 1) cellSpanY = 10;
            // test the segment against both diagonals of the cell
            if(segmentCrossesCell(segX1, segY1, segX2, segY2, cellI * cellWidth, cellJ * cellHeight, (cellI + cellSpanX) * cellWidth, (cellJ + cellSpanY) * cellHeight, false) || segmentCrossesCell(segX1, segY1, segX2, segY2, (cellI + cellSpanX) * cellWidth, cellJ * cellHeight, cellI * cellWidth,
                (cellJ + cellSpanY) * cellHeight, false)) {
              if(!countOnly) cellSegments[cellI][cellJ][cellSegmentCounts[cellI][cellJ]] = (short) i;
              cellSegmentCounts[cellI][cellJ]++;
              cellEntryCount++;
            }
          }
          cellJ++;
        }
        cellI++;
      }
    }

    System.gc();
    // A counting pass allocates arrays to the counts and resets the counters, so a later call with
    // false can fill them.
    if(countOnly) {
      for(int k = 0; k < gridCols; k++) for(int n = 0; n < gridRows; n++) {
          if(cellObjectCounts[k][n] != cellSegmentCounts[k][n]) System.out.println(new StringBuffer().append("(").append(k).append(",").append(n).append(") ").append(cellObjectCounts[k][n]).append(" ").append(cellSegmentCounts[k][n]).toString());

          if(cellSegmentCounts[k][n] > 0) cellSegments[k][n] = new short[cellSegmentCounts[k][n]];
          cellSegmentCounts[k][n] = 0;
        }

    }
  }

  /** Puts the metro entrances and POIs into their grid cells. */
  final void buildObjectGrid() {
    try {
      // Entrances go in before POIs.
      for(short entry = 0; entry < poiCount; entry++) {
        final int i = entranceX(entry) / cellWidth;
        final int j = entranceY(entry) / cellHeight;
        // Metro entrance ids are stored offset by entranceIdOffset so one short array holds both kinds.
        // Entrances go in first. Cell indices are not clamped here, so every entrance and POI must
        // lie inside the grid.
        cellObjects[i][j][cellObjectCounts[i][j]] = (short) (entranceIdOffset + entry);
        cellObjectCounts[i][j]++;
      }

      for(short object = 0; object < objectCount; object++) {
        final int k = objectX(object) / cellWidth;
        final int l = objectY(object) / cellHeight;
        cellObjects[k][l][cellObjectCounts[k][l]] = object;
        cellObjectCounts[k][l]++;
      }

      return;
    } catch(Exception e) {
      return;
    }
  }

  /** Converts world units to screen pixels. */
  final int scaleDownByZoom(final int i) {
    // Zoom is a power-of-two shift: at zoom 2, 100 world units become 25 pixels.
    return i >> zoomLevel;
  }

  /** Converts screen pixels to world units. */
  final int scaleUpByZoom(final int i) {
    // At zoom 4 a 176-pixel screen covers 176 << 4 = 2816 world units.
    return i << zoomLevel;
  }

  /** Draws the icon of the given kind. */
  final void drawIcon(final Graphics graphics, int kind, int x, int y, final boolean worldCoords, final boolean centered, final boolean highlight) {
    try {
      if(kind != noIcon) {
        if(worldCoords) {
          // World coordinates are converted relative to the view.
          x = scaleDownByZoom(x - viewX);
          y = scaleDownByZoom(y - viewY);
          if(kind == 19) kind = lastIconKind;
        }
        if(centered) {
          // Centering subtracts half the sprite size.
          x -= spriteWidths[kind] >> 1;
          y -= spriteHeights[kind] >> 1;
        }
        // A highlighted line icon is swapped for the larger highlight sprite and moved up and left
        // by one pixel, because the 14 by 12 highlight then centres on the 12 by 10 icon.
        if(highlight && kind >= lineIconBase && kind < lastIconKind) {
          kind = highlightIcon;
          x--;
          y--;
        }
        canvas.drawSprite(graphics, canvas.images[spriteAtlasIndex[kind]], spriteAtlasX[kind], spriteAtlasY[kind], spriteWidths[kind], spriteHeights[kind], 0, x, y, Graphics.LEFT | Graphics.TOP);
        // Other kinds are highlighted with two rectangles around the sprite instead.
        if(highlight && (kind < lineIconBase || kind >= lastIconKind)) {
          graphics.setColor(palette[5]);
          graphics.drawRect(x, y, spriteWidths[kind] - 1, spriteHeights[kind] - 1);
          graphics.drawRect(x - 1, y - 1, spriteWidths[kind] + 1, spriteHeights[kind] + 1);
        }
      }
      return;
    } catch(Exception e) {
      return;
    }
  }

  /** Paints the city map. */
  final void paintMap(final Graphics graphics) {
    // Applies the pending command, shifts the previous frame by the scroll distance, redraws only
    // the uncovered cells, snapshots that into overlayImage, then adds cursor hits, highlights,
    // icons, scale bar, mini map and zoom text before blitting.
    try {
      labelShown = false;
      viewW = scaleUpByZoom(screenWidth);
      viewH = scaleUpByZoom(screenHeight);
      handleScroll();
      // Scrolling right once at zoom 2 adds 32 << 2 = 128 to viewX, giving a delta of -128 and an
      // image offset of -32 pixels.
      dragDeltaX = prevViewX - viewX;
      dragDeltaY = prevViewY - viewY;
      mapOffsetX = scaleDownByZoom(dragDeltaX);
      mapOffsetY = scaleDownByZoom(dragDeltaY);
      mapGraphics.setColor(palette[0]);
      int clipX = 0;
      int clipY = 0;
      int clipW = screenWidth;
      int clipH = screenHeight;
      mapGraphics.fillRect(0, 0, screenWidth, screenHeight);
      // The old frame is placed at its shifted position first, so only the uncovered strip needs
      // new drawing.
      mapGraphics.drawImage(overlayImage, mapOffsetX, mapOffsetY, Graphics.LEFT | Graphics.TOP);
      scrollW = 0;
      scrollH = 0;
      // Full repaint: the whole view is redrawn, so the shifted copy is cleared again.
      if(moveMode == 0) {
        scrollX = viewX;
        scrollY = viewY;
        scrollW = viewW;
        scrollH = viewH;
        mapGraphics.fillRect(0, 0, screenWidth, screenHeight);
      } else if(moveMode == 1 && (dragDeltaX != 0 || dragDeltaY != 0)) {
        // only the strip uncovered by scrolling is repainted
        scrollW = dragDeltaX;
        scrollH = dragDeltaY;
        // A vertical scroll repaints a full-width strip 32 pixels tall.
        if(scrollW == 0) {
          scrollX = viewX;
          scrollW = viewW;
          clipH = 32;
        }
        if(scrollH == 0) {
          scrollY = viewY;
          scrollH = viewH;
          clipW = 32;
        }
        // Movement right or down leaves the strip at the far edge: for the -32 pixel offset above,
        // clipping starts at screenWidth - 32.
        if(scrollW < 0) {
          scrollW = -1 * scrollW;
          scrollX = viewX + viewW - scrollW;
          clipX = screenWidth - 32;
        } else if(scrollW > 0) scrollX = viewX;
        if(scrollH < 0) {
          scrollH = -1 * scrollH;
          scrollY = viewY + viewH - scrollH;
          clipY = screenHeight - 32;
        } else if(scrollH > 0) scrollY = viewY;
      }
      // Mode 2 and mode 1 without movement skip the map redraw; the unshifted copy of the previous
      // frame stands.
      if(moveMode == 0 || scrollW > 0 || scrollH > 0) {
        // Converts the repaint area to grid cells clamped to the grid.
        int cx0 = scrollX / cellWidth;
        int cy0 = scrollY / cellHeight;
        int cx1 = (scrollX + scrollW) / cellWidth;
        int cy1 = (scrollY + scrollH) / cellHeight;
        if(cx1 > gridCols - 1) cx1 = gridCols - 1;
        if(cy1 > gridRows - 1) cy1 = gridRows - 1;
        if(cx0 > gridCols - 1) cx0 = gridCols - 1;
        if(cy0 > gridRows - 1) cy0 = gridRows - 1;
        if(cx0 < 0) cx0 = 0;
        if(cy0 < 0) cy0 = 0;
        g = mapGraphics;
        g.setClip(clipX, clipY, clipW, clipH);
        // Polygons are drawn before segments in each cell, so roads appear over areas.
        for(int cx = cx0; cx <= cx1; cx++) for(int cy = cy0; cy <= cy1; cy++) {
            for(int n = 0; n < cellPolygonCounts[cx][cy]; n++) {
              final short polygon = cellPolygons[cx][cy][n];
              if(polygonMarked(polygon) == 0 && layerEnabled[polygonLayer(polygon)] == 1) {
                drawPolygon(polygon, true, false, false, false);
                markPolygon(polygon);
              }
            }
            for(int n = 0; n < cellSegmentCounts[cx][cy]; n++) {
              final short segment = cellSegments[cx][cy][n];
              // bit 27 marks a segment already drawn in this frame
              if((segmentData[segment] & 0x8000000) == 0) {
                final int type = segmentType(segment);
                if(zoomLayerVisibility[zoomLevel][type] != 0) {
                  mapGraphics.setColor(palette[1 + type]);
                  drawSegmentLine(segment, type, true, false);
                }
                // Marks the segment drawn so cells sharing it skip it this frame.
                segmentData[segment] |= 0x8000000;
              }
            }
          }

        // A second pass over the same cells clears the polygon and segment marks for the next
        // frame.
        for(int cx = cx0; cx <= cx1; cx++) for(int cy = cy0; cy <= cy1; cy++) {
            for(int n = 0; n < cellPolygonCounts[cx][cy]; n++) unmarkPolygon(cellPolygons[cx][cy][n]);

            for(int n = 0; n < cellSegmentCounts[cx][cy]; n++) segmentData[cellSegments[cx][cy][n]] &= 0xF7FFFFFF;

          }

        g.setClip(0, 0, screenWidth, screenHeight);
      }
      // The snapshot is taken before icons, labels and cursor are drawn, so the next frame's
      // shifted copy holds only the map.
      overlayGraphics.drawImage(mapImage, 0, 0, Graphics.LEFT | Graphics.TOP);
      if(selectMode == 1) {
        labelRefresh = false;
        cursorX = viewX + scaleUpByZoom(cursorScreenX);
        cursorY = viewY + scaleUpByZoom(cursorScreenY);
        // The hit radius is 3 pixels converted to world units.
        cursorRadius = scaleUpByZoom(3);
        // Mode 2 moves to the next list entry and wraps to 0 after the last, without rebuilding
        // the list.
        if(moveMode == 2) {
          if(listCursor < listSize - 1) listCursor++;
          else listCursor = 0;
        } else {
          // POIs and entrances are hit-tested over a 3 by 3 block of cells around the cursor.
          int cx0 = cursorX / cellWidth - 1;
          int cy0 = cursorY / cellHeight - 1;
          int cx1 = cx0 + 2;
          int cy1 = cy0 + 2;
          if(cx0 > gridCols - 1) cx0 = gridCols - 1;
          if(cy0 > gridRows - 1) cy0 = gridRows - 1;
          if(cx1 > gridCols - 1) cx1 = gridCols - 1;
          if(cy1 > gridRows - 1) cy1 = gridRows - 1;
          if(cx0 < 0) cx0 = 0;
          if(cy0 < 0) cy0 = 0;
          if(cx1 < 0) cx1 = 0;
          if(cy1 < 0) cy1 = 0;
          // The list is rebuilt from what lies under the cursor.
          clearList();
          for(int cx = cx0; cx <= cx1; cx++) for(int cy = cy0; cy <= cy1; cy++) {
              for(int n = 0; n < cellObjectCounts[cx][cy]; n++) {
                short id;
                if((id = cellObjects[cx][cy][n]) < entranceIdOffset) {
                  // POIs are hit-tested only below zoom 4, where they are drawn.
                  if(layerEnabled[objectKind(id)] == 1 && zoomLevel < 4) drawObject(id, false, true, false);
                } else if(layerEnabled[4] == 1) drawEntrance(id - entranceIdOffset, false, true, false);
              }

            }

          // Segments and polygons are hit-tested only in the cursor's own cell.
          int cx = cursorX / cellWidth;
          int cy = cursorY / cellHeight;
          if(cx > gridCols - 1) cx = gridCols - 1;
          if(cy > gridRows - 1) cy = gridRows - 1;
          if(cx < 0) cx = 0;
          if(cy < 0) cy = 0;
          for(int n = 0; n < cellSegmentCounts[cx][cy]; n++) {
            final int type = segmentType(cellSegments[cx][cy][n]);
            if(zoomLayerVisibility[zoomLevel][type] != 0) {
              mapGraphics.setColor(palette[1 + type]);
              drawSegmentLine(cellSegments[cx][cy][n], type, false, true);
            }
          }

          for(int n = 0; n < cellPolygonCounts[cx][cy]; n++) drawPolygon(cellPolygons[cx][cy][n], false, true, false, false);

        }
      }
      // Polygon highlights are drawn before the icons so icons stay on top.
      if(selectMode == 1 && listSize > 0 || labelRefresh) {
        prepareLabel(listCursor);
        if(listKinds[listCursor] == 2) {
          int polygon = listIds[listCursor];
          final int group = polygonGroup(polygon);
          statusText = labelText;
          canvas.setTitle(statusText);
          if(polygonGroup(polygon) != 0) {
            // highlight every polygon of the group
            for(; polygon > 0 && polygonGroup(polygon - 1) == group; polygon--);
            for(; polygon < polygonCount && polygonGroup(polygon) == group; polygon++) {
              drawPolygon(polygon, true, false, true, false);
              if(polygon + 1 >= polygonCount || polygonGroup(polygon + 1) != group) break;
            }
          } else drawPolygon(polygon, true, false, true, false);
        }
      }
      // Visible cells for the icon pass.
      int cx0 = viewX / cellWidth;
      int cy0 = viewY / cellHeight;
      int cx1 = (viewX + viewW) / cellWidth;
      int cy1 = (viewY + viewH) / cellHeight;
      if(cx1 > gridCols - 1) cx1 = gridCols - 1;
      if(cy1 > gridRows - 1) cy1 = gridRows - 1;
      if(cx0 > gridCols - 1) cx0 = gridCols - 1;
      if(cy0 > gridRows - 1) cy0 = gridRows - 1;
      if(cx0 < 0) cx0 = 0;
      if(cy0 < 0) cy0 = 0;
      // Below zoom 4 icons come from the grid; at zoom 4 one icon per station is drawn instead.
      if(zoomLevel < 4) {
        for(int cx = cx0; cx <= cx1; cx++) for(int cy = cy0; cy <= cy1; cy++) {
            for(int n = 0; n < cellObjectCounts[cx][cy]; n++) {
              short id;
              if((id = cellObjects[cx][cy][n]) < entranceIdOffset) {
                if(layerEnabled[objectKind(id)] == 1) drawObject(id, true, false, false);
              } else if(layerEnabled[4] == 1) {
                final int entry = id - entranceIdOffset;
                boolean draw = true;
                // when zoomed out only the first entrance of each station is drawn
                if(zoomLevel > 1) {
                  draw = false;
                  if(entry == 0) draw = true;
                  else if(entranceStation[entry] != entranceStation[entry - 1]) draw = true;
                }
                if(draw) drawEntrance(entry, true, false, false);
              }
            }

          }

      } else if(layerEnabled[4] == 1) {
        // Fully zoomed out, only the first entrance of each station is drawn, as a station icon
        // for its line.
        for(int station = 0; station < stationCount; station++) if(stationEntranceCount(station) > 0) {
            final int entry = stationEntranceIndex(station);
            final byte line = entranceLine[entry];
            final int ex = entranceX(entry);
            final int ey = entranceY(entry);
            if(ex >= viewX && ex <= viewX + viewW && ey >= viewY && ey <= viewY + viewH) {
              final int icon = stationIconBase + line;
              canvas.drawSprite(mapGraphics, canvas.images[4], spriteAtlasX[icon], spriteAtlasY[icon], spriteWidths[icon], spriteHeights[icon], 0, (ex - viewX >> zoomLevel) - (spriteWidths[icon] >> 1), (ey - viewY >> zoomLevel) - (spriteHeights[icon] >> 1), Graphics.LEFT | Graphics.TOP);
            }
          }

      }
      // Other selected kinds are highlighted over the icons, and the status title shows their
      // label.
      if(selectMode == 1 && listSize > 0 || labelRefresh) {
        if(listKinds[listCursor] == 0) {
          mapGraphics.setColor(palette[5]);
          drawStreet(listIds[listCursor], true, false, true);
          statusText = labelText;
          canvas.setTitle(statusText);
        } else if(listKinds[listCursor] == 3) {
          drawObject(listIds[listCursor], true, false, true);
          statusText = labelText;
          canvas.setTitle(statusText);
        } else if(listKinds[listCursor] == 7) {
          drawEntrance(listIds[listCursor], true, false, true);
          statusText = labelText;
          canvas.setTitle(statusText);
        } else if(listKinds[listCursor] == 4) {
          final int first = stationEntranceIndex(listIds[listCursor]);
          final int count = stationEntranceCount(listIds[listCursor]);
          // A selected station highlights all its entrances.
          for(int n = 0; n < count; n++) drawEntrance(first + n, true, false, true);

          statusText = labelText;
          canvas.setTitle(statusText);
        }
        labelShown = true;
      }
      if(selectMode == 1) canvas.drawCursor(mapGraphics, cursorScreenX, cursorScreenY);
      if(showScaleBar) {
        // The bar is centred above the bottom text line.
        final int barX = screenWidth / 2 - scaleBarWidth / 2;
        final int barY = screenHeight - canvas.lineHeight - 6;
        mapGraphics.setColor(palette[11]);
        mapGraphics.drawLine(barX, barY + 2, barX + scaleBarWidth, barY + 2);
        mapGraphics.drawLine(barX, barY + 4, barX + scaleBarWidth, barY + 4);
        mapGraphics.setColor(palette[12]);
        mapGraphics.drawLine(barX, barY + 3, barX + scaleBarWidth, barY + 3);
        canvas.drawSprite(mapGraphics, canvas.images[3], 25, 18, 3, 7, 0, barX, barY, 0);
        canvas.drawSprite(mapGraphics, canvas.images[3], 27, 19, 3, 5, 0, barX + scaleBarWidth / 2 - 1, barY + 1, 0);
        canvas.drawSprite(mapGraphics, canvas.images[3], 29, 18, 3, 7, 0, barX + scaleBarWidth - 2, barY, 0);
        canvas.digitShift = false;
        canvas.textAnchor = 1;
        canvas.textItalic = false;
        textBuffer.delete(0, textBuffer.length());
        // The distance doubles with each zoom step: 250 at zoom 0, 1000 at zoom 2.
        textBuffer.append(scaleMeters << zoomLevel).append(uiLabels[25]);
        canvas.drawText(g, textBuffer.toString(), screenWidth / 2, barY + 7, 0, true);
      }
      if(showMiniMap) {
        mapGraphics.setColor(palette[11]);
        mapGraphics.drawRect(screenWidth - miniMapWidth, 0, miniMapWidth, miniMapHeight);
        // The mini map frame shows the view at 1/100 scale: viewX 1600 is drawn 16 pixels in, and
        // the frame is clamped inside the mini map with a size of at least 1.
        int frameX = viewX / miniMapDivisor;
        int frameY = viewY / miniMapDivisor;
        int frameW = scaleUpByZoom(screenWidth) / miniMapDivisor;
        int frameH = scaleUpByZoom(screenHeight) / miniMapDivisor;
        if(frameX <= 0) frameX = 0;
        if(frameY <= 0) frameY = 0;
        if(frameX + frameW > miniMapWidth) frameW = miniMapWidth - frameX;
        if(frameY + frameH > miniMapHeight) frameH = miniMapHeight - frameY;
        if(frameW <= 0) frameW = 1;
        if(frameH <= 0) frameH = 1;
        mapGraphics.drawRect(screenWidth - miniMapWidth + frameX, frameY, frameW, frameH);
      }
      canvas.digitShift = false;
      canvas.textAnchor = 1;
      canvas.textItalic = false;
      textBuffer.delete(0, textBuffer.length());
      // Zoom indicator: zoom 4 shows 1 and zoom 0 shows 5.
      textBuffer.append("*").append(4 - zoomLevel + 1);
      canvas.drawText(g, textBuffer.toString(), 2, 1, 0, false);
      graphics.drawImage(mapImage, drawOffsetX, drawOffsetY, Graphics.LEFT | Graphics.TOP);
      return;
    } catch(Exception e) {
      return;
    }
  }

  /** Paints the metro scheme with the selected station marker. */
  final void paintScheme(final Graphics graphics) {
    try {
      // The command is applied first, so the camera and selection are current before drawing.
      handleCursor();
      // While the selected line blinks the scheme is always redrawn, because the line changes colour.
      if(updateState == 0 || canvas.blinkActive) {
        g = mapGraphics;
        g.setColor(16777215);
        g.fillRect(0, 0, screenWidth, screenHeight);
        for(int i = 0; i < lineCount; i++) {
          final int points = subwayLinePointCount(i);
          g.setColor(lineColors[i]);
          if(canvas.blinkActive && i == selectedLine) {
            if(canvas.blinkOn) g.setColor(palette[11]);
            else g.setColor(palette[13]);
          }
          // Each line's path is drawn as consecutive thick segments relative to the camera.
          tmpX2 = subwayPointX(i, 0);
          tmpY2 = subwayPointY(i, 0);
          for(int l = 1; l < points; l++) {
            tmpX1 = tmpX2;
            tmpY1 = tmpY2;
            tmpX2 = subwayPointX(i, l);
            tmpY2 = subwayPointY(i, l);
            drawThickLine(tmpX1 - cameraX + coordShift, tmpY1 - cameraY + coordShift, tmpX2 - cameraX + coordShift, tmpY2 - cameraY + coordShift);
          }

        }

        // Stations without the transfer flag get their line's icon; transfer stations get none
        // here.
        for(int k = 0; k < stationCount; k++) if((subwayData[stationOffsets[k] + 3] & 0x80) == 0) canvas.drawSprite(g, canvas.images[4], stationIconX(k), stationIconY(k), iconSize << coordShift, iconSize << coordShift, 0, stationX(k) - cameraX, stationY(k) - cameraY, Graphics.LEFT | Graphics.TOP);

        // Scheme sprites from the 7-byte records are drawn over the lines.
        for(int n = 0; n < subwayRouteCount; n++) canvas.drawSprite(g, canvas.images[4], markSrcX(n), markSrcY(n), markW(n), markH(n), 0, markX(n) - cameraX, markY(n) - cameraY, Graphics.LEFT | Graphics.TOP);

        canvas.digitShift = false;
        canvas.textAnchor = 1;
        canvas.textItalic = false;
        for(int n = 0; n < metroLineNames.length; n++) {
          int dx = 0;
          int dy = 0;
          // At coordShift 1 the labels are nudged right and down.
          if(coordShift == 1) {
            dx = 3;
            dy = canvas.lineHeight / 2;
          }
          canvas.drawText(g, metroLineNames[n], (lineLabelX[n] << coordShift) - cameraX + dx, (lineLabelY[n] << coordShift) - cameraY + dy, 0, false);
        }

      }
      // The pin is drawn on every frame, even when the scheme itself is not redrawn.
      pendingIconX = pinOffsetX;
      pendingIconY = pinOffsetY;
      // The two pin sets alternate with the blink phase.
      if(canvas.blinkOn) {
        pinSrcX = pinIconX;
        pinSrcY = pinIconY;
        pinSrcW = pinIconW;
        pinSrcH = pinIconH;
      } else {
        pinSrcX = altPinIconX;
        pinSrcY = altPinIconY;
        pinSrcW = altPinIconW;
        pinSrcH = altPinIconH;
      }
      // transfer stations get the larger marker
      if(transferStationIndex(selectedStation) != -1) {
        // The 10-pixel transfer pin moves two further pixels up and left, to an offset of -3, so
        // it centres on the 4-pixel icon.
        pendingIconX -= 2;
        pendingIconY -= 2;
        if(canvas.blinkOn) {
          pinSrcX = selPinIconX;
          pinSrcY = selPinIconY;
          pinSrcW = selPinIconW;
          pinSrcH = selPinIconH;
        } else {
          pinSrcX = altSelPinIconX;
          pinSrcY = altSelPinIconY;
          pinSrcW = altSelPinIconW;
          pinSrcH = altSelPinIconH;
        }
      }
      // Source rectangle and offsets scale with coordShift.
      canvas.drawSprite(g, canvas.images[4], pinSrcX << coordShift, pinSrcY << coordShift, pinSrcW << coordShift, pinSrcH << coordShift, 0, stationX(selectedStation) - cameraX + pendingIconX * (1 << coordShift), stationY(selectedStation) - cameraY + pendingIconY * (1 << coordShift),
          Graphics.LEFT | Graphics.TOP);
      graphics.drawImage(mapImage, drawOffsetX, drawOffsetY, Graphics.LEFT | Graphics.TOP);
      return;
    } catch(Exception e) {
      return;
    }
  }

  /** Appends an entry to the selection list, optionally skipping duplicates. */
  final void addListItem(final byte kind, final int id, final boolean unique) {
    int found = -1;
    // The duplicate check is a linear scan of the list.
    if(unique) for(int k = 0; k < listSize; k++) if(listIds[k] == id && listKinds[k] == kind) found = k;

    // Once 500 entries are held, further items are dropped.
    if(listSize < 500 && found == -1) {
      listKinds[listSize] = kind;
      listIds[listSize] = (short) id;
      listSize++;
    }
  }

  /** Sets {@link #labelText} and {@link #labelIconKind} for list entry i. */
  final void prepareLabel(final int i) {
    labelIconKind = noIcon;
    // An index past the list gives an empty label and no icon.
    if(i >= listSize) {
      labelText = "";
      return;
    }
    if(listKinds[i] == 0) {
      labelText = streetName(listIds[i]);
      labelIconKind = 21;
      return;
    }
    // Kind 1 returns without setting labelText, so the previous label stays.
    if(listKinds[i] == 1) return;
    if(listKinds[i] == 2) {
      labelText = polygonName(listIds[i]);
      labelIconKind = polygonLayer(listIds[i]);
      return;
    }
    if(listKinds[i] == 3) {
      labelText = objectName(listIds[i]);
      // A second name is appended after a separator.
      if(loadObjectAltName(listIds[i])) labelText = new StringBuffer().append(labelText).append(uiLabels[27]).append(selectedNameText).append("  ").toString();
      labelIconKind = objectKind(listIds[i]);
      return;
    }
    if(listKinds[i] == 4) {
      labelText = stationName(listIds[i]);
      labelIconKind = lineIconBase + lineOfStation(listIds[i]);
      return;
    }
    if(listKinds[i] == 5) {
      labelText = subwayLineName(listIds[i]);
      labelIconKind = lineIconBase + listIds[i];
      return;
    }
    if(listKinds[i] == 6) {
      // Category entries use the text and icon of their index; indexes above 21 have no icon.
      labelText = uiLabels[listIds[i]];
      labelIconKind = listIds[i];
      if(labelIconKind > 21) {
        labelIconKind = noIcon;
        return;
      }
    } else if(listKinds[i] == 7) {
      // Entrances are labelled by a prefix and their station name.
      labelText = new StringBuffer().append(uiLabels[26]).append(stationName(entranceStation[listIds[i]])).toString();
      labelIconKind = lineIconBase + lineOfStation(entranceStation[listIds[i]]);
    }
  }

  final void clearList() {
    listSize = 0;
    listCursor = 0;
    listAllItems = false;
  }

  final void toggleLayer(final int i) {
    if(layerEnabled[i] == 0) {
      layerEnabled[i] = 1;
      return;
    }
    layerEnabled[i] = 0;
  }

  final boolean isLayerEnabled(final int i) {
    if(layerEnabled[i] == 1) return true;
    return false;
  }

  /** Draws a POI and/or adds it to the list when it is under the cursor. */
  final void drawObject(final int i, final boolean draw, final boolean hitTest, final boolean highlight) {
    // World position; drawIcon converts it to the screen.
    tmpX1 = objectX(i);
    tmpY1 = objectY(i);
    if(draw) drawIcon(g, objectKind(i), tmpX1, tmpY1, true, true, highlight);
    if(hitTest) {
      // Hit area is a square of about 4 pixels around the POI in world units; each POI sits in one
      // cell, so no duplicate check is needed.
      final int range = scaleUpByZoom(4);
      if(cursorX - tmpX1 > -range && cursorX - tmpX1 < range && cursorY - tmpY1 > -range && cursorY - tmpY1 < range) addListItem((byte) 3, i, false);
    }
  }

  /** Draws a metro entrance and/or adds it to the list when it is under the cursor. */
  final void drawEntrance(final int i, final boolean draw, final boolean hitTest, final boolean highlight) {
    tmpX1 = entranceX(i);
    tmpY1 = entranceY(i);
    // Entrances are also checked against the view before drawing.
    if(draw && tmpX1 >= viewX && tmpX1 <= viewX + viewW && tmpY1 >= viewY && tmpY1 <= viewY + viewH) drawIcon(g, lineIconBase + entranceLine[i], tmpX1, tmpY1, true, true, highlight);
    if(hitTest) {
      final int range = scaleUpByZoom(4);
      if(cursorX - tmpX1 > -range && cursorX - tmpX1 < range && cursorY - tmpY1 > -range && cursorY - tmpY1 < range) addListItem((byte) 7, i, false);
    }
  }

  /** Draws the segments of a street, collects its bounds and draws its house numbers. */
  final void drawStreet(final int street, final boolean draw, final boolean collectBounds, final boolean showNumbers) {
    // A street's segments are consecutive, from groupFirstSegment to just before the next segment
    // with bit 31 set; the first one carries the bit itself, so the loop lets it through.
    loopIndex = groupFirstSegment[street];
    if(collectBounds) {
      // 20000 is above any 12-bit coordinate, so the first point always replaces it.
      boundMinX = 20000;
      boundMinY = 20000;
      boundMaxX = 0;
      boundMaxY = 0;
    }
    while(loopIndex < segmentCount && ((segmentData[loopIndex] & 0x80000000) == 0 || loopIndex == groupFirstSegment[street])) {
      if(draw) drawSegmentLine(loopIndex, segmentType(loopIndex), true, false);
      if(collectBounds) {
        tmpX1 = segmentStartX(loopIndex);
        tmpY1 = segmentStartY(loopIndex);
        tmpX2 = segmentEndX(loopIndex);
        tmpY2 = segmentEndY(loopIndex);
        if(tmpX1 < boundMinX) boundMinX = tmpX1;
        if(tmpY1 < boundMinY) boundMinY = tmpY1;
        if(tmpX1 > boundMaxX) boundMaxX = tmpX1;
        if(tmpY1 > boundMaxY) boundMaxY = tmpY1;
        if(tmpX2 < boundMinX) boundMinX = tmpX2;
        if(tmpY2 < boundMinY) boundMinY = tmpY2;
        if(tmpX2 > boundMaxX) boundMaxX = tmpX2;
        if(tmpY2 > boundMaxY) boundMaxY = tmpY2;
      }
      loopIndex++;
    }

    // House numbers are drawn only at zoom 0 or 1 and only when house number data exist.
    if(draw && showNumbers && buildingBytes > 0 && zoomLevel <= 1) {
      pointCount = houseNumberCount(street);
      canvas.textAnchor = 1;
      canvas.textItalic = false;
      canvas.digitShift = true;
      // Positions accumulate from the street's first node: steps of (5, -2) then (3, 1) place the
      // second number at (+8, -1).
      tmpX1 = segmentStartX(groupFirstSegment[street]);
      tmpY1 = segmentStartY(groupFirstSegment[street]);
      loopIndex = 0;
      while(loopIndex < pointCount) {
        textBuffer.delete(0, textBuffer.length());
        textBuffer.append(houseNumber(street, loopIndex));
        tmpX1 += houseStepX(street, loopIndex);
        tmpY1 += houseStepY(street, loopIndex);
        canvas.drawText(g, textBuffer.toString(), tmpX1 - viewX >> zoomLevel, (tmpY1 - viewY >> zoomLevel) - canvas.lineHeight / 2, 0, true);
        loopIndex++;
      }

      canvas.digitShift = false;
    }
  }

  /** Draws a segment and/or adds its street to the list when the cursor touches it. */
  final void drawSegmentLine(final int i, final int type, final boolean draw, final boolean hitTest) {
    tmpX1 = segmentStartX(i);
    tmpY1 = segmentStartY(i);
    tmpX2 = segmentEndX(i);
    tmpY2 = segmentEndY(i);
    // The stroke width comes from the zoom row; a width of 0 draws nothing.
    if(draw) drawStroke(tmpX1 - viewX >> zoomLevel, tmpY1 - viewY >> zoomLevel, tmpX2 - viewX >> zoomLevel, tmpY2 - viewY >> zoomLevel, zoomLayerVisibility[zoomLevel][type]);
    // Hit test checks the segment against both diagonals of the cursor square, and adds the
    // street, not the segment, without duplicates.
    if(hitTest && (segmentCrossesCell(tmpX1, tmpY1, tmpX2, tmpY2, cursorX - cursorRadius, cursorY - cursorRadius, cursorX + cursorRadius, cursorY + cursorRadius, false) || segmentCrossesCell(tmpX1, tmpY1, tmpX2, tmpY2, cursorX + cursorRadius, cursorY - cursorRadius, cursorX - cursorRadius, cursorY + cursorRadius, false))) addListItem((byte) 0, segmentGroups[i], true);
  }

  /** Draws a polygon, hit-tests it against the cursor, or only collects its bounds. */
  final void drawPolygon(final int i, final boolean draw, final boolean hitTest, final boolean highlight, final boolean boundsOnly) {
    if(draw) {
      if(!highlight) g.setColor(palette[6 + polygonCategory(i)]);
      else g.setColor(palette[5]);
    }
    if(!boundsOnly) {
      if(polylineFlag(i) == 0) {
        // filled area stored as a triangle strip
        pointCount = polygonVertexCount(i);
        loopIndex = 0;
        tmpX2 = polygonVertexX(i, loopIndex);
        tmpY2 = polygonVertexY(i, loopIndex);
        tmpX3 = polygonVertexX(i, loopIndex + 1);
        tmpY3 = polygonVertexY(i, loopIndex + 1);
        for(loopIndex = 2; loopIndex < pointCount; loopIndex++) {
          tmpX1 = tmpX2;
          tmpY1 = tmpY2;
          tmpX2 = tmpX3;
          tmpY2 = tmpY3;
          tmpX3 = polygonVertexX(i, loopIndex);
          tmpY3 = polygonVertexY(i, loopIndex);
          if(draw) g.fillTriangle(tmpX1 - viewX >> zoomLevel, tmpY1 - viewY >> zoomLevel, tmpX2 - viewX >> zoomLevel, tmpY2 - viewY >> zoomLevel, tmpX3 - viewX >> zoomLevel, tmpY3 - viewY >> zoomLevel);
          if(hitTest) {
            // A hit is the cursor point inside the triangle, or two of its edges crossing the
            // cursor square.
            hitFlag = pointInTriangle(cursorX, cursorY, tmpX1, tmpY1, tmpX2, tmpY2, tmpX3, tmpY3);
            if(!hitFlag && (segmentCrossesCell(tmpX1, tmpY1, tmpX2, tmpY2, cursorX - cursorRadius, cursorY - cursorRadius, cursorX + cursorRadius, cursorY + cursorRadius, false) || segmentCrossesCell(tmpX1, tmpY1, tmpX2, tmpY2, cursorX + cursorRadius, cursorY - cursorRadius, cursorX
              - cursorRadius, cursorY + cursorRadius, false))) hitFlag = true;
            if(!hitFlag && (segmentCrossesCell(tmpX2, tmpY2, tmpX3, tmpY3, cursorX - cursorRadius, cursorY - cursorRadius, cursorX + cursorRadius, cursorY + cursorRadius, false) || segmentCrossesCell(tmpX2, tmpY2, tmpX3, tmpY3, cursorX + cursorRadius, cursorY - cursorRadius, cursorX
                - cursorRadius, cursorY + cursorRadius, false))) hitFlag = true;
            // Many triangles can hit, so the polygon is added only once.
            if(hitFlag) addListItem((byte) 2, i, true);
          }
        }

      } else {
        pointCount = polygonVertexCount(i);
        loopIndex = 0;
        tmpX2 = polygonVertexX(i, loopIndex);
        tmpY2 = polygonVertexY(i, loopIndex);
        for(loopIndex = 1; loopIndex < pointCount; loopIndex++) {
          tmpX1 = tmpX2;
          tmpY1 = tmpY2;
          tmpX2 = polygonVertexX(i, loopIndex);
          tmpY2 = polygonVertexY(i, loopIndex);
          // Polylines use the width of segment type 1.
          if(draw) drawStroke(tmpX1 - viewX >> zoomLevel, tmpY1 - viewY >> zoomLevel, tmpX2 - viewX >> zoomLevel, tmpY2 - viewY >> zoomLevel, zoomLayerVisibility[zoomLevel][1]);
          if(hitTest && (segmentCrossesCell(tmpX1, tmpY1, tmpX2, tmpY2, cursorX - cursorRadius, cursorY - cursorRadius, cursorX + cursorRadius, cursorY + cursorRadius, false) || segmentCrossesCell(tmpX1, tmpY1, tmpX2, tmpY2, cursorX + cursorRadius, cursorY - cursorRadius, cursorX - cursorRadius,
            cursorY + cursorRadius, false))) addListItem((byte) 2, i, true);
        }

      }
    } else {
      // Bounds-only mode collects the vertex bounding box for centerView.
      boundMinX = 20000;
      boundMinY = 20000;
      boundMaxX = 0;
      boundMaxY = 0;
      pointCount = polygonVertexCount(i);
      for(loopIndex = 0; loopIndex < pointCount; loopIndex++) {
        tmpX1 = polygonVertexX(i, loopIndex);
        tmpY1 = polygonVertexY(i, loopIndex);
        if(tmpX1 < boundMinX) boundMinX = tmpX1;
        if(tmpY1 < boundMinY) boundMinY = tmpY1;
        if(tmpX1 > boundMaxX) boundMaxX = tmpX1;
        if(tmpY1 > boundMaxY) boundMaxY = tmpY1;
      }

    }
  }

  /** Draws a line 1 to 3 pixels wide. */
  final void drawStroke(final int i, final int j, final int k, final int l, final byte width) {
    // Mostly horizontal lines are thickened vertically and others horizontally. The cases fall
    // through on purpose: width 3 draws three lines, width 2 two and width 1 one.
    if(Math.abs(i - k) > Math.abs(j - l)) {
      switch(width) {
        case 3:
        g.drawLine(i, j + 1, k, l + 1);

        case 2:
        g.drawLine(i, j - 1, k, l - 1);

        case 1:
        g.drawLine(i, j, k, l);
        break;

        default:
        break;
      }
      return;
    }
    switch(width) {
      case 3:
      g.drawLine(i + 1, j, k + 1, l);

      case 2:
      g.drawLine(i - 1, j, k - 1, l);

      case 1:
      g.drawLine(i, j, k, l);
      break;

      default:
      break;
    }
  }

  /** Draws a two pixel wide line. */
  final void drawThickLine(final int i, final int j, final int k, final int l) {
    // Straight lines are doubled one pixel to the side; diagonals get the main line plus two lines
    // shifted by one pixel toward each side and shortened at the ends.
    if(i == k) {
      g.drawLine(i, j, k, l);
      g.drawLine(i + 1, j, k + 1, l);
      return;
    }
    if(j == l) {
      g.drawLine(i, j, k, l);
      g.drawLine(i, j + 1, k, l + 1);
      return;
    }
    if(k - i > 0 && l - j > 0) {
      bevelX0 = i;
      bevelY0 = j + 1;
      bevelX1 = k - 1;
      bevelY1 = l;
      bevelX2 = i + 1;
      bevelY2 = j;
      bevelX3 = k;
      bevelY3 = l - 1;
    } else if(k - i < 0 && l - j > 0) {
      bevelX0 = i;
      bevelY0 = j + 1;
      bevelX1 = k + 1;
      bevelY1 = l;
      bevelX2 = i - 1;
      bevelY2 = j;
      bevelX3 = k;
      bevelY3 = l - 1;
    } else if(k - i < 0 && l - j < 0) {
      bevelX0 = i;
      bevelY0 = j - 1;
      bevelX1 = k + 1;
      bevelY1 = l;
      bevelX2 = i - 1;
      bevelY2 = j;
      bevelX3 = k;
      bevelY3 = l + 1;
    } else if(k - i > 0 && l - j < 0) {
      bevelX0 = i;
      bevelY0 = j - 1;
      bevelX1 = k - 1;
      bevelY1 = l;
      bevelX2 = i + 1;
      bevelY2 = j;
      bevelX3 = k;
      bevelY3 = l + 1;
    }
    g.drawLine(i, j, k, l);
    g.drawLine(bevelX0, bevelY0, bevelX1, bevelY1);
    g.drawLine(bevelX2, bevelY2, bevelX3, bevelY3);
  }

  /** Applies the pending command to the map view and cursor. */
  final void handleScroll() {
    // Commands 1 to 4 move up, down, left and right. In cursor mode the cursor moves 4 pixels, and
    // the view scrolls 32 pixels only when the cursor leaves the screen.
    try {
      boolean moveView = false;
      prevViewX = viewX;
      prevViewY = viewY;
      if(pendingCommand == 1) {
        if(selectMode == 1) {
          cursorScreenY -= 4;
          if(cursorScreenY < 0) {
            // At zoom 1, moving the cursor above the top puts cursorY 8 units above viewY; the
            // view then moves up 64, so the cursor reappears at (64 - 8) >> 1 = 28 pixels.
            cursorY = viewY + scaleUpByZoom(cursorScreenY);
            if(cursorY < minY) cursorY = minY;
            moveView = true;
          }
        }
        if(selectMode == 0 || moveView) {
          viewY -= scaleUpByZoom(32);
          if(viewY < 0) viewY = 0;
          if(moveView) cursorScreenY = scaleDownByZoom(cursorY - viewY);
        }
        moveMode = 1;
      }
      if(pendingCommand == 2) {
        if(selectMode == 1) {
          cursorScreenY += 4;
          if(cursorScreenY > screenHeight) {
            cursorY = viewY + scaleUpByZoom(cursorScreenY);
            if(cursorY > mapH) cursorY = mapH;
            moveView = true;
          }
        }
        if(selectMode == 0 || moveView) {
          viewY += scaleUpByZoom(32);
          // The view is kept inside the map on the bottom and right edges.
          if(viewY + viewH > mapH) viewY = mapH - viewH;
          if(moveView) cursorScreenY = scaleDownByZoom(cursorY - viewY);
        }
        moveMode = 1;
      }
      if(pendingCommand == 3) {
        if(selectMode == 1) {
          cursorScreenX -= 4;
          if(cursorScreenX < 0) {
            cursorX = viewX + scaleUpByZoom(cursorScreenX);
            if(cursorX < minX) cursorX = minX;
            moveView = true;
          }
        }
        if(selectMode == 0 || moveView) {
          viewX -= scaleUpByZoom(32);
          if(viewX < 0) viewX = 0;
          if(moveView) cursorScreenX = scaleDownByZoom(cursorX - viewX);
        }
        moveMode = 1;
      }
      if(pendingCommand == 4) {
        if(selectMode == 1) {
          cursorScreenX += 4;
          if(cursorScreenX > screenWidth) {
            cursorX = viewX + scaleUpByZoom(cursorScreenX);
            if(cursorX > mapW) cursorX = mapW;
            moveView = true;
          }
        }
        if(selectMode == 0 || moveView) {
          viewX += scaleUpByZoom(32);
          if(viewX + viewW > mapW) viewX = mapW - viewW;
          if(moveView) cursorScreenX = scaleDownByZoom(cursorX - viewX);
        }
        moveMode = 1;
      }
      // A view larger than the map is centred on it.
      if(viewW > mapW) viewX = mapW / 2 - viewW / 2;
      if(viewH > mapH) viewY = mapH / 2 - viewH / 2;
      // Other codes: 6 and 7 zoom, 8 full repaint, 9 clears labelShown, 11 next list entry, 12
      // centres on the selected entry, 15 shows the selected station, 13 and 14 toggle the scale
      // bar and mini map.
      if(pendingCommand == 6) zoomIn();
      if(pendingCommand == 7) zoomOut();
      if(pendingCommand == 9) labelShown = false;
      if(pendingCommand == 8) moveMode = 0;
      if(pendingCommand == 11) moveMode = 2;
      if(pendingCommand == 12) {
        selectMode = 0;
        labelRefresh = true;
        // Station entries are centred on the station's first entrance.
        if(listKinds[listCursor] == 0) centerOnStreet(listIds[listCursor]);
        else if(listKinds[listCursor] == 2) centerOnPolygon(listIds[listCursor]);
        else if(listKinds[listCursor] == 3) centerOnObject(listIds[listCursor]);
        else if(listKinds[listCursor] == 4) centerOnEntry(listIds[listCursor]);
        moveMode = 0;
      }
      if(pendingCommand == 15) {
        selectMode = 0;
        labelRefresh = true;
        clearList();
        if(stationEntranceCount(selectedStation) > 0) addListItem((byte) 4, selectedStation, false);
        centerOnEntry(selectedStation);
        moveMode = 0;
      }
      if(pendingCommand == 13) showScaleBar = !showScaleBar;
      if(pendingCommand == 14) showMiniMap = !showMiniMap;
      // Cleared so each command is applied once.
      pendingCommand = 0;
      return;
    } catch(Exception e) {
      return;
    }
  }

  /** Applies the pending command to the metro scheme selection and camera. */
  final void handleCursor() {
    try {
      updateState = 0;
      // Up and down step within the line by moveSteps and are clamped to the line's range.
      if(pendingCommand == 1) selectedStation += moveSteps[selectedLine];
      if(pendingCommand == 2) selectedStation -= moveSteps[selectedLine];
      if(selectedStation < lineStartStation[selectedLine]) selectedStation = lineStartStation[selectedLine];
      if(selectedStation >= lineStartStation[selectedLine] + subwayStationCount(selectedLine)) selectedStation = lineStartStation[selectedLine] + subwayStationCount(selectedLine) - 1;
      // Left and right switch lines with wrap-around and select the line's first station.
      if(pendingCommand == 3) {
        selectedLine--;
        if(selectedLine < 0) selectedLine = lineCount - 1;
        selectedStation = lineStartStation[selectedLine];
      }
      if(pendingCommand == 4) {
        selectedLine++;
        if(selectedLine >= lineCount) selectedLine = 0;
        selectedStation = lineStartStation[selectedLine];
      }
      // Command 11 jumps to the next station of a transfer group, and the line follows the new
      // station.
      if(pendingCommand == 11) {
        int transfer;
        if((transfer = transferStationIndex(selectedStation)) >= 0) selectedStation = transfer;
        selectedLine = lineOfStation(selectedStation);
      }
      if(pendingCommand == 12) {
        selectedStation = listIds[listCursor];
        selectedLine = lineOfStation(selectedStation);
      }
      final int sx = stationX(selectedStation);
      final int sy = stationY(selectedStation);
      // The camera recentres on the station only when it comes within 10 pixels of an edge, and
      // stays inside the camera limits.
      if(sx - cameraX < 10) {
        cameraX = sx - screenWidth / 2;
        if(cameraX < cameraMinX) cameraX = cameraMinX;
      }
      if(sy - cameraY < 10) {
        cameraY = sy - screenHeight / 2;
        if(cameraY < cameraMinY) cameraY = cameraMinY;
      }
      if(sx - cameraX > screenWidth - 10) {
        cameraX = sx - screenWidth / 2;
        if(cameraX > cameraMaxX) cameraX = cameraMaxX;
      }
      if(sy - cameraY > screenHeight - 10) {
        cameraY = sy - screenHeight / 2;
        if(cameraY > cameraMaxY) cameraY = cameraMaxY;
      }
      // Movement commands and 8 show the station name as the title.
      if(pendingCommand == 8 || pendingCommand == 3 || pendingCommand == 4 || pendingCommand == 1 || pendingCommand == 2) {
        statusText = stationName(selectedStation);
        canvas.setTitle(statusText);
        labelShown = true;
      }
      // With no command this frame, state 2 lets paintScheme skip redrawing the scheme and draw
      // only the marker over the previous image.
      if(pendingCommand == 0) updateState = 2;
      pendingCommand = 0;
      return;
    } catch(Exception e) {
      return;
    }
  }

  final void zoomIn() {
    if(zoomLevel > 0) {
      // A quarter of the current view is added before halving, so the centre stays put: viewW 2816
      // adds 704, and the new width 1408 keeps the same centre.
      viewX += viewW >> 2;
      viewY += viewH >> 2;
      zoomLevel--;
      viewW = scaleUpByZoom(screenWidth);
      viewH = scaleUpByZoom(screenHeight);
      moveMode = 0;
    }
  }

  final void zoomOut() {
    if(zoomLevel < 4) {
      zoomLevel++;
      viewW = scaleUpByZoom(screenWidth);
      viewH = scaleUpByZoom(screenHeight);
      // After doubling, a quarter of the new size is subtracted, keeping the centre.
      viewX -= viewW >> 2;
      viewY -= viewH >> 2;
      moveMode = 0;
    }
  }

  /** Centers the view on a street. */
  final void centerOnStreet(final int i) {
    drawStreet(i, false, true, true);
    centerView();
  }

  final void centerOnPolygon(final int i) {
    drawPolygon(i, false, false, false, true);
    centerView();
  }

  /**
   * POIs and entrances use a 2-unit box around the point.
   */
  final void centerOnObject(final int i) {
    boundMinX = objectX(i) - 1;
    boundMinY = objectY(i) - 1;
    boundMaxX = boundMinX + 2;
    boundMaxY = boundMinY + 2;
    centerView();
  }

  /** Centers the view on the first entrance of a station. */
  final void centerOnEntry(final int i) {
    if(stationEntranceCount(i) > 0) {
      boundMinX = entranceX(stationEntranceIndex(i)) - 1;
      boundMinY = entranceY(stationEntranceIndex(i)) - 1;
      boundMaxX = boundMinX + 2;
      boundMaxY = boundMinY + 2;
      centerView();
    }
  }

  /** Returns true if the selected station has entrances on the map. */
  final boolean hasEntrance() {
    if(stationEntranceCount(selectedStation) == 0) return false;
    return true;
  }

  /** Picks the closest zoom that shows the collected bounds and centers on them. */
  public final void centerView() {
    // Starts at zoom 1 and zooms out until the bounds fit or zoom 4 is reached, so zoom 0 is never
    // chosen. A 600-unit wide street on a 176-pixel screen fails at zoom 1 (352) and fits at zoom
    // 2 (704).
    boolean fits = false;
    while(zoomLevel > 1) zoomIn();
    while(!fits && zoomLevel < 4) {
      if(boundMaxX - boundMinX < viewW && boundMaxY - boundMinY < viewH) {
        fits = true;
        continue;
      }
      zoomOut();
    }
    viewX = (boundMinX + boundMaxX) / 2 - viewW / 2;
    viewY = (boundMinY + boundMaxY) / 2 - viewH / 2;
  }

  /** Searches names starting with s; returns the first match, or fills the list when fillList is set. */
  final String search(final String s, final boolean streets, final boolean polygons, final boolean objects, final boolean stations, final boolean fillList) {
    try {
      if(s.length() > 0) {
        if(fillList) {
          clearList();
          listAllItems = true;
          statusText = uiLabels[28];
          canvas.setTitle(statusText);
        }
        searchLength = 0;
        // Each query character is kept in both cases so name bytes can match either.
        for(int j = 0; j < s.length() && j < 50; j++) {
          searchUpper[j] = canvas.toUpperByte(s.charAt(j));
          searchLower[j] = canvas.toLowerByte(s.charAt(j));
          searchLength++;
        }

        // letter block of the first character: digits, then the Cyrillic letters
        int block;
        // Digit bytes 49 to 57 give blocks 0 to 8 and bytes 192 to 223 give blocks 9 to 40;
        // anything else uses block 0.
        if((searchUpper[0] & 0xFF) >= 49 && (searchUpper[0] & 0xFF) <= 57) block = (searchUpper[0] & 0xFF) - 49;
        else if((searchUpper[0] & 0xFF) >= 192 && (searchUpper[0] & 0xFF) <= 223) block = (searchUpper[0] & 0xFF) - 183;
        else block = 0;
        int shift = 0;
        if(streets) {
          streetRangeStart = alphaStreetIndex[block];
          streetRangeEnd = alphaStreetIndex[block + 1];
          for(int l = streetRangeStart; l < streetRangeEnd; l++) {
            final byte length = (byte) (streetData[streetOffsets[l]] & 0x1F);
            int match = 1;
            // Prefix match: only the shorter of name and query is compared, so a name shorter than
            // the query can still match.
            for(int n = 0; n < length && n < searchLength; n++) {
              final byte ch = (byte) (streetData[streetOffsets[l] + n + 1] & 0xFF);
              if(searchUpper[n] != ch && searchLower[n] != ch) {
                match = 0;
                break;
              }
            }

            if(match == 1) {
              // Without fillList the first match's name is returned at once.
              if(!fillList) return streetName(l);
              addListItem((byte) 0, l, false);
            }
          }

        }
        if(polygons) {
          polygonRangeStart = alphaPolygonIndex[block];
          polygonRangeEnd = alphaPolygonIndex[block + 1];
          for(int p = polygonRangeStart; p < polygonRangeEnd; p++) {
            final byte length = (byte) (polygonData[polygonOffsets[p]] & 0x3F);
            final int pointBytes = polygonVertexCount(p) * 3;
            int match = 1;
            for(int n = 0; n < length && n < searchLength; n++) {
              final byte ch = (byte) (polygonData[polygonOffsets[p] + 3 + pointBytes + n] & 0xFF);
              if(searchUpper[n] != ch && searchLower[n] != ch) {
                match = 0;
                break;
              }
            }

            // Polygons without a name never match.
            if(length == 0) match = 0;
            if(match == 1) {
              if(!fillList) {
                System.out.println(new StringBuffer().append("name = ").append(polygonName(p)).toString());
                return polygonName(p);
              }
              addListItem((byte) 2, p, false);
            }
          }

        }
        if(objects) {
          objectRangeStart = alphaObjectIndex[block];
          objectRangeEnd = alphaObjectIndex[block + 1];
          for(int o = objectRangeStart; o < objectRangeEnd; o++) {
            final byte length = (byte) (objectData[objectOffsets[o] + 4] & 0x7F);
            int match = 1;
            for(int n = 0; n < length && n < searchLength; n++) {
              final byte ch = (byte) (objectData[objectOffsets[o] + n + 5] & 0xFF);
              if(searchUpper[n] != ch && searchLower[n] != ch) {
                match = 0;
                break;
              }
            }

            if(match == 1) {
              if(!fillList) return objectName(o);
              addListItem((byte) 3, o, false);
            }
          }

        }
        if(stations) {
          stationRangeStart = 0;
          stationRangeEnd = (short) stationCount;
          // Stations are scanned in sorted order over all stations, not by letter block.
          for(int k = stationRangeStart; k < stationRangeEnd; k++) {
            final int station = sortedStation(k);
            final int length = subwayData[stationOffsets[station] + 3] & 0x7F;
            int match = 1;
            for(int n = 0; n < length && n < searchLength; n++) {
              final byte ch = (byte) (subwayData[stationOffsets[station] + 4 + n] & 0xFF);
              if(searchUpper[n] != ch && searchLower[n] != ch) {
                match = 0;
                break;
              }
            }

            if(match == 1) {
              if(!fillList) return stationName(station);
              addListItem((byte) 4, station, false);
            }
          }

          // With stations enabled the method returns here once the scan is done.
          return "";
        }
      }
      return "";
    } catch(Exception e) {
      return "";
    }
  }

  /** Fills the list with all metro lines and the "all stations" entry. */
  final void listAllLines() {
    try {
      statusText = uiLabels[29];
      canvas.setTitle(statusText);
      clearList();
      listAllItems = true;
      // Lines take list indexes 0 to lineCount - 1, and the all-stations entry follows at
      // lineCount.
      for(int i = 0; i < lineCount; i++) addListItem((byte) 5, i, false);

      addListItem((byte) 6, 24, false);
      return;
    } catch(Exception e) {
      return;
    }
  }

  /** Fills the list with the stations of a line, or all stations sorted when i is {@link #lineCount}. */
  final void listLineStations(final int i) {
    try {
      // Labels the list from entry i of the current list, which after listAllLines is line i or,
      // at lineCount, the all-stations entry.
      prepareLabel(i);
      statusText = labelText;
      canvas.setTitle(statusText);
      clearList();
      short first;
      int end;
      if(i != lineCount) {
        first = lineStartStation[i];
        end = lineStartStation[i] + subwayStationCount(i);
      } else {
        first = 0;
        end = stationCount;
        listAllItems = true;
      }
      for(int l = first; l < end; l++) {
        int station = l;
        // The all-stations listing is taken through the sorted station table.
        if(i == lineCount) station = sortedStation(l);
        addListItem((byte) 4, station, false);
      }

      return;
    } catch(Exception e) {
      return;
    }
  }

  /** Fills the list with the POI kinds present in the data. */
  final void listObjectKinds() {
    try {
      statusText = uiLabels[30];
      canvas.setTitle(statusText);
      clearList();
      listAllItems = true;
      // Each present kind becomes a category entry labelled from uiLabels.
      for(int i = 0; i < objectKindPresent.length; i++) if(objectKindPresent[i] == 1) addListItem((byte) 6, i, false);

      return;
    } catch(Exception e) {
      return;
    }
  }

  /** Fills the list with the polygons, POIs or stations of the category at list entry i. */
  final void listByCategory(final int i) {
    try {
      final short category = listIds[i];
      prepareLabel(i);
      statusText = labelText;
      canvas.setTitle(statusText);
      clearList();
      // Categories 0 to 3 list polygons, 5 to 19 list POIs, and 4 lists all stations.
      if(category == 0 || category == 1 || category == 2 || category == 3) for(int k = 0; k < polygonCount; k++) if(polygonCategory(k) == category) addListItem((byte) 2, k, false);

      if(category >= 5 && category <= 19) for(int l = 0; l < objectCount; l++) if(objectKind(l) == category) addListItem((byte) 3, l, false);

      if(category == 4) {
        listAllItems = true;
        listLineStations(lineCount);
        // listLineStations labels the list from the emptied one, so the category's label comes back.
        labelText = uiLabels[category];
        statusText = labelText;
        canvas.setTitle(statusText);
      }
      return;
    } catch(Exception e) {
      return;
    }
  }

  /** Returns true if the segment (x1,y1)-(x2,y2) crosses the segment (x3,y3)-(x4,y4), with a small tolerance. */
  final boolean segmentCrossesCell(final int x1, final int y1, final int x2, final int y2, final int x3, final int y3, final int x4, final int y4, final boolean flag) {
    int denom;
    // A zero denominator means parallel or collinear segments, which count as not crossing.
    if((denom = (y2 - y1) * (x3 - x4) - (y3 - y4) * (x2 - x1)) != 0) {
      final int numA = (y2 - y1) * (x3 - x1) - (y3 - y1) * (x2 - x1);
      final int numB = (y3 - y1) * (x3 - x4) - (y3 - y4) * (x3 - x1);
      // ua and ub are the crossing positions along each segment in percent, truncated; anything
      // from -3 to 103 counts, so crossings at midpoints give 50 and touching ends still pass.
      final int ua = numA * 100 / denom;
      final int ub = numB * 100 / denom;
      if(ua <= 103 && ua >= -3 && ub >= -3 && ub <= 103) return true;
      return false;
    }
    return false;
  }

  /** Returns on which side of the line (ax,ay)-(bx,by) the point (px,py) lies. */
  final byte orientation(final int px, final int py, final int ax, final int ay, final int bx, final int by) {
    int cross;
    // The sign of the cross product tells on which side of the directed line the point lies; 0
    // means on the line.
    if((cross = (bx - ax) * (py - ay) - (px - ax) * (by - ay)) > 0) return orientPositive;
    if(cross < 0) return orientNegative;
    if(cross == 0) return orientZero;
    return orientOther;
  }

  /** Returns true if the point lies inside or on the triangle. */
  final boolean pointInTriangle(final int px, final int py, final int x1, final int y1, final int x2, final int y2, final int x3, final int y3) {
    final byte side1 = orientation(px, py, x1, y1, x2, y2);
    final byte side2 = orientation(px, py, x2, y2, x3, y3);
    final byte side3 = orientation(px, py, x3, y3, x1, y1);
    // Inside when no side is positive or no side is negative, so either winding works and points
    // on an edge count.
    if(side1 != orientPositive && side2 != orientPositive && side3 != orientPositive) return true;
    if(side1 != orientNegative && side2 != orientNegative && side3 != orientNegative) return true;
    return false;
  }
}
