/*
 * Runs every screen of a side-scrolling trick game on a MIDP canvas: the intro and loading
 * screens, character selection, world banners, the level itself, the pause box and the
 * level-complete and game-end boxes. Screen changes, sounds and vibrations are not done at once;
 * requestScreen and the drawing code store them in m_nGLCMD, m_nGLSND, m_nGLVIB or flag bits, and
 * processPending, called on each canvas tick, carries them out. changeScreen frees the old
 * screen's resources through unloadScreen, loads the new ones through enterScreen, and builds a
 * canvas with createScreen, whose drawContent calls drawScreen once per frame. drawScreen picks
 * the draw method from m_nScreen, and keys reach handleKey, which maps commands through
 * m_aanTransitions or latches one game key for the next frame. In the level, runScript plays the
 * player's animation script, and getGroundOffset tests the tile map below the player. saveState
 * and loadState write and read a short record of energy, score, level and character.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Basic game
 */

public final class GameScreen
{
    //////////////////
    // GAME RESOURCES
    //////////////////

    // palette key mask
    static byte[] paletteKey = {21, 24, 30, 4};

    // palette keys, one table per character
    static byte paletteTables[][] = null;
    static
    {
        // Six tables of 12 bytes, one per value of m_nCharacter (0..5); loadLevelTables passes the
        // current one with paletteKey to MIDletApp.getModifiedImage for both sprite sheets.
        paletteTables = new byte [6][];
        paletteTables[0] = new byte[] {-1, -1, -98, -1, -16, 104, -1, -42, 67, -1, -52, 0};
        paletteTables[1] = new byte[] {-1, -1, -1, -35, -35, -35, -65, -65, -65, 127, 127, 127};
        paletteTables[2] = new byte[] {-1, 60, 60, -45, 40, 40, -85, 20, 20, 127, 10, 10};
        paletteTables[3] = new byte[] {79, -73, -9, 0, -121, -45, 83, -125, -69, 35, 63, -117};
        paletteTables[4] = new byte[] {60, -1, 60, 40, -45, 40, 20, -85, 20, 10, 127, 10};
        paletteTables[5] = new byte[] {-1, 60, -65, -45, 40, -105, -85, 20, 127, 127, 10, 60};
    }

    // random gen
    static Random m_clsRand = new Random();

    /**
     * Parent application, used here for sounds, vibration, menus and forms, the unlocked-character
     * count and record writes.
     */
    MIDletApp midlet;

    // loading progress
    public int     m_nResLoaded  = 0;
    /**
     * m_nResLoaded is read as a percentage: drawIntro draws one bar per full 10 and leaves the
     * loading screen at exactly 100. This byte count is shown below the bar only while it is above
     * zero.
     */
    public int     m_nResLoadedB = 0;

    /** current screen id */
    protected int           m_nScreen;

    // pending screen command, sound and vibration
    protected int           m_nGLCMD   = -1;
    /**
     * Sound id waiting for processPending, or -1 for none; a later assignment in the same tick
     * replaces an earlier one, so only the last sound set before the tick is played.
     */
    private int             m_nGLSND   = -1;
    /**
     * Value handed to midlet.playVibration on the next tick, or -1 for none; like the sound, a
     * later assignment overwrites an earlier one, as awardBonus does with 200 and then 500.
     */
    private int             m_nGLVIB   = -1;

    /**
     * HUD score text: startNewGame sets it to the label and addScore rewrites it with the number
     * each time points change.
     */
    protected String        m_sScore = null;
    /**
     * Hint drawn during the first level's countdown; drawGame clears it on the last countdown
     * frame, and only the constructor sets it, so it shows once per run.
     */
    protected String        m_sHint  = null;

    // time vars
    protected long          m_lScreenStart;

    // splash
    Image                   m_pAGLTitle;
    /**
     * drawIntro draws the banner's top 65 rows on the intro screens and its rows from 65 onward,
     * 18 high, at the bottom of screen 1008.
     */
    Image                   m_pAGLBanner;

    // character select
    Image                   m_pAGLSelectBack = null;
    /**
     * Arrow strip; drawCharacterSelect draws its left half on the left edge and its right half on
     * the right edge.
     */
    Image                   m_pAGLArrows = null;
    /**
     * Portrait drawn by drawLevelComplete, loaded in setupLevelInfo and dropped in
     * releaseLevelInfo.
     */
    Image                   m_pAGLCharImage = null;
    /**
     * Seven portraits from images 19..25: slots 0..5 match the characters, and slot 6 stands in
     * for any character not yet unlocked.
     */
    Image[]                 m_pAGLPortraits = null;
    /**
     * Banner for the current world, image 12 + m_nLevel / 6, shown on screens 1015 and 1016.
     */
    Image                   m_pAGLWorldBanner = null;

    /** info lines of the pause and level screens */
    String[]                m_asInfoLines = null;
    /** max width (num pixels) of the info lines */
    int                     m_nInfoWidth;

    Image                   m_pBuffer1 = null;
    Image                   m_pBuffer2 = null;
    Graphics                m_gBuffer1 = null;
    Graphics                m_gBuffer2 = null;

    /**
     * Indexed by m_nLevel / 6, so five names cover level indices 0..29, six levels per world.
     */
    String[]                m_asWorldNames = {"Лос-Анджелес", "Париж", "Лондон", "Берлин", "Рим"};

    /** screen flags */
    int                     m_nFlags;

    /**
     * Countdown length in frames before the player moves; at 30 the countdown shows 3, 2 and 1 for
     * ten frames each.
     */
    public static int       m_nIntroTicks;
    /**
     * Divisors of m_nScrollX for the far and near background layers in drawBackground; at 1 both
     * layers move with the map.
     */
    public static int       m_nFarScrollDiv;
    public static int       m_nNearScrollDiv;

    /**
     * Top gap, horizon and map top come from loadLevel's layout step; m_nHudTop copies the top
     * gap.
     */
    int                     m_nTopGap;
    int                     m_nHorizonY;
    int                     m_nMapTop;

    /**
     * Per-character stats. Speed 1..3 sets the speed bar, how far right the player rides
     * (m_nPlayerOffset) and how fast the trick meter fills; tricks 5..9 multiply trick, ramp and
     * wheel points.
     */
    protected static final int[] m_anCharSpeed  = new int[] {1, 1, 1, 2, 2, 3};
    protected static final int[] m_anCharTricks = new int[] {5, 5, 6, 7, 8, 9};

    /**  Key currently pressed, passed on to sub-screens and reset */
    protected int           m_nKeyPressed;
    /** Original id of the last pressed key */
    protected int           m_nFrameKey;

    /**
     * Canvas for the current screen, replaced by each showCurrentScreen call; null for screens
     * createScreen does not build.
     */
    BaseCanvas              m_pCanvas = null;
    /**
     * While true, onScreenHidden leaves the music on; changeScreen sets it only around its
     * BaseCanvas.setScreen(null) call, for the two intro changes that keep the music.
     */
    boolean                 m_bKeepMusic = false;

    /** {current screen, command, next screen} */
    public final int[][]    m_aanTransitions = {{1014, 10005, 1015}, {1014, 10006, 1019}, {1015, 10005, 1009}, {1015, 10006, 1014},
            {1016, 10005, 1009}, {1016, 10006, 1020}, {1003, 10006, 1026}, {1004, 10006, 1026}, {1005, 10006, 1026},
            {1006, 10006, 1026}, {1007, 10005, 1008}, {1007, 10006, 1026}, {1008, 10005, 1018}, {1008, 10006, 1026},
            {1009, 10005, 1025}, {1009, 10006, 1024}, {1011, 10005, 1022}, {1013, 10005, 1016}, {1012, 10005, 1022}};

    /**
     * Level index 0..29 in the game; setupLevelInfo raises it to 30 after the last level, and
     * values 0..5 stay in one world.
     */
    byte                    m_nLevel;
    /**
     * Character index 0..5, wrapped by drawCharacterSelect and used to index the stat arrays and
     * palette tables.
     */
    byte                    m_nCharacter;
    /**
     * Title's top on screen 1008: initGame starts it at the screen height, and drawIntro lowers it
     * by 4 per frame down to 0.
     */
    int                     m_nTitleY;

    // level graphics
    Image                   m_pAGLHud;
    /**
     * Far background layer, picked per world in loadLevel as image 5 + m_nLevel / 6; the near
     * layer is shared by all worlds.
     */
    Image                   m_pAGLBk0Tile;
    Image                   m_pAGLBk1Tile;
    /**
     * The sprite sheet is split over these two images, which drawSprite treats as one tall sheet;
     * both are recoloured for the current character.
     */
    Image                   m_pAGLSpritesTop;
    Image                   m_pAGLSpritesBottom;
    Image                   m_pAGLTileset;
    /**
     * Tileset size in 12-pixel tiles; drawTileMap uses the column count to find a tile's cell in
     * the image.
     */
    int                     m_nTilesetCols;
    int                     m_nTilesetRows;
    int                     m_nHudTop;

    // level map and items
    int                     m_nSegments;
    /**
     * Tile map, column-major with 8 rows per column: the tile at column c, row r sits at c * 8 +
     * r. Each level segment is 11 columns wide, so the map is m_nSegments * 88 bytes.
     */
    byte[]                  m_abMap;
    /**
     * Item x in map pixels, already scaled by 3/2 in loadLevel; type 3 items move it left by 2 per
     * frame.
     */
    int[]                   m_anItemX;
    /**
     * Low byte is the item's y in map pixels; for type 5 items the bits above it hold a bounce
     * step 0..6.
     */
    int[]                   m_anItemY;
    /**
     * Item kinds 1..5 drawn by drawItems; collideItem sets a hit item to 0, which hides it and
     * stops further tests.
     */
    byte[]                  m_abItemType;
    /**
     * Counts down while grinding on tiles 13 or 14; awardBonus(2) fires when it reaches 0.
     */
    int                     m_nGrindTicks;
    /**
     * Counts down on each trick landing on tiles 21..24; awardBonus(1) fires when it reaches 0.
     */
    int                     m_nLandings;

    /**
     * Frame counter, zeroed by changeScreen; drawScreen does not advance it while the game is
     * paused, which stops the countdown, blinking and meter fill.
     */
    int                     m_nFrame;
    /**
     * After updateScroll this holds the negated scroll, so a map x plus m_nScrollX gives a screen
     * x.
     */
    int                     m_nScrollX;
    /**
     * Pixels added to m_nPlayerX per frame once the countdown is over; 6 at level start and after
     * each restart, lowered toward 0 during a crash.
     */
    int                     m_nSpeed;
    int                     m_nScore;
    /**
     * Energy 0..30, also the width in pixels of the HUD energy bar; crashes take 5, type 1 items
     * give 5 and finishing a world gives 10.
     */
    int                     m_nEnergy;
    int                     m_nWheelsTotal;
    /**
     * Wheels collected this level, against m_nWheelsTotal counted from the type 2 items in
     * loadLevel.
     */
    int                     m_nWheels;
    /**
     * Trick meter 0..15; above 7 it allows tricks on keys 1..3, and at 15 it allows the costly
     * tricks on keys 3, 7 and 9.
     */
    int                     m_nTrickMeter;
    /**
     * Bonus letters: 0 means not collected; awardBonus sets 1 and drawHud counts up to 15,
     * blinking the letter on the way.
     */
    int                     m_nBonusA;
    int                     m_nBonusB;
    int                     m_nBonusC;
    /**
     * Score when the current world began; setupLevelInfo compares against it to decide whether a
     * character unlocks.
     */
    int                     m_nWorldStartScore;
    /**
     * Digits of the last trick keys, at most five, tested by addKeyToSequence.
     */
    String                  m_sKeySequence;
    int                     m_nSpeedLevel;
    int                     m_nTrickLevel;

    // player
    int                     m_nPlayerOffset;
    /**
     * Player position in map pixels; y runs down from the map top, so 0..95 is inside the 8 tile
     * rows.
     */
    int                     m_nPlayerX;
    int                     m_nPlayerY;
    /**
     * Player position on screen, set by updateScroll and by drawGameEnd for the end box.
     */
    int                     m_nPlayerScreenX;
    int                     m_nPlayerScreenY;
    /**
     * Sprite index for drawSprite, taken from the current script entry.
     */
    int                     m_nSprite;
    /**
     * Current animation phase, an index into m_anPhaseStart; -1 only while a caller is resetting
     * before setPhase.
     */
    int                     m_nPhase;
    /**
     * Phase that setPhase will switch to on its next call in place of the one asked for, or -1.
     */
    int                     m_nNextPhase;
    /**
     * Byte index into m_abPhaseScript; setPhase sets it to the phase start times 4, since each
     * script entry takes 4 bytes.
     */
    int                     m_nScriptPos;
    int                     m_nPhaseStep;
    /**
     * Crash state: crash sets 25 and drawGame counts down to 1, where the player restarts and the
     * value becomes -20; negative values count up to 0 while the player blinks.
     */
    int                     m_nCrashTimer;
    /**
     * Points waiting for landTrick; set when a trick starts and cleared by landing, by a crash or
     * by key 5.
     */
    int                     m_nTrickPoints;
    /**
     * Flags of the current script entry: bit 1 lets handleGameKey accept tricks, bit 4 asks
     * runScript for the full ground test and bit 2 for the wall test only.
     */
    int                     m_nFrameFlags;
    /**
     * Tile found by the last getGroundOffset call, or -1 after a wall, -2 for tile 3 outside phase
     * 14, and -4 when the test ran off the bottom of the map.
     */
    int                     m_nLastTile;

    /** sprite rectangles, 6 values per sprite */
    int[]                   m_anSpriteTable;
    /** compressed script with the animation frames of the player */
    byte[]                  m_abPhaseScript;
    /**
     * Start of each phase in the script, counted in 4-byte entries and read as unsigned bytes.
     */
    int[]                   m_anPhaseStart;

    /**
     * Static defaults; the constructor sets the countdown length again for each new instance.
     */
    static
    {
        m_nIntroTicks = 30;
        m_nFarScrollDiv = 1;
        m_nNearScrollDiv = 1;
    }

    /**
     * Screen 1002 is the neutral id: changeScreen accepts it but no loader or canvas belongs to
     * it.
     */
    public GameScreen(MIDletApp pParent)
    {
        midlet        = pParent;
        m_nIntroTicks = 30;
        m_nScreen     = 1002;
        m_nFlags      = 0;
        m_sHint       = "Заполните индикатор мастерства, чтобы выполнять трюки";
    }

    /**
     * Empty hook called by unloadScreen when screen 1003 is left.
     */
    protected void        onLevelHook()
    {
    }

    /**
     * Each sprite takes 6 table values: source left, top, width and height, then an anchor offset
     * subtracted from the target point. When the sprite crosses from the top image into the bottom
     * one, it is drawn in two parts. With a top image 100 high, a sprite at source top 90 and
     * height 20 draws rows 90..99 from the top image at nDestT and rows 0..9 from the bottom image
     * at nDestT + 10. A sprite at source top 120 draws only from the bottom image, at source row
     * 20.
     */
    public void            drawSprite(Graphics graphics, int nIdx, int nLeft, int nTop)
    {
        int nSrcL   = m_anSpriteTable[nIdx * 6 + 0];
        int nSrcT   = m_anSpriteTable[nIdx * 6 + 1];
        int nSrcW   = m_anSpriteTable[nIdx * 6 + 2];
        int nSrcH   = m_anSpriteTable[nIdx * 6 + 3];
        int nDestL = nLeft - m_anSpriteTable[nIdx * 6 + 4];
        int nDestT = nTop - m_anSpriteTable[nIdx * 6 + 5];

        // the sprite sheet is split over two images
        if(nSrcT < m_pAGLSpritesTop.getHeight())
            MIDletApp.drawImage(graphics, m_pAGLSpritesTop, nDestL,  nDestT,
                nSrcL, nSrcT, nSrcW, Math.min(nSrcH, m_pAGLSpritesTop.getHeight() - nSrcT));

        // The bottom part's target top, source top and height are each clamped, so the part lines
        // up under the top part, or with nDestT when the sprite lies wholly in the bottom image.
        if(nSrcT + nSrcH >= m_pAGLSpritesTop.getHeight())
            MIDletApp.drawImage(graphics, m_pAGLSpritesBottom, nDestL,
                Math.max(nDestT, nDestT - nSrcT + m_pAGLSpritesTop.getHeight()),
                nSrcL, Math.max(nSrcT - m_pAGLSpritesTop.getHeight(), 0), nSrcW,
                Math.min(nSrcH, nSrcT + nSrcH - m_pAGLSpritesTop.getHeight()));
    }

    /** loading, logo and title screens */
    void                drawIntro(Graphics graphics)
    {
        // Screens 1003..1005 use a white background; 1003 shows only the loading text, while 1004
        // and 1005 show the title and advance on their own.
        if(m_nScreen == 1003 || m_nScreen == 1004 || m_nScreen == 1005) {
            graphics.setColor(0xffffff);
            graphics.fillRect(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
            if(m_nScreen == 1003) {
                graphics.setColor(0);
                graphics.setFont(BaseCanvas.fontSmall);
                graphics.drawString("Загрузка", BaseCanvas.screenWidth / 2, BaseCanvas.screenHeight / 2, Graphics.TOP | Graphics.HCENTER);
            }
            else {
                // The title is centred on the screen when it and four small lines fit; otherwise
                // it is centred in the space above the bottom text line.
                graphics.drawImage(m_pAGLTitle, BaseCanvas.screenWidth / 2,
                    m_pAGLTitle.getHeight() + 4 * BaseCanvas.fontSmallHeight + 6 < BaseCanvas.screenHeight
                        ? BaseCanvas.screenHeight / 2 : (BaseCanvas.screenHeight - BaseCanvas.fontSmallHeight - 3) / 2, Graphics.VCENTER | Graphics.HCENTER);
                graphics.setColor(0x646464);
                graphics.setFont(BaseCanvas.fontSmall);
                graphics.drawString("(C) 2005 Example Games", BaseCanvas.screenWidth / 2,
                    BaseCanvas.screenHeight - BaseCanvas.fontSmallHeight - 3, Graphics.TOP | Graphics.HCENTER);
                // After two seconds, 1004 asks for 1005, which requestScreen turns into 1006.
                // Screen 1005 goes straight to 1007 when m_nResLoaded has reached 100, and to 1006
                // otherwise.
                if(System.currentTimeMillis() - m_lScreenStart > 2000L)
                    requestScreen(m_nScreen != 1004 && m_nResLoaded >= 100 ? 1007 : m_nScreen + 1);
            }
        }
        if(m_nScreen == 1006 || m_nScreen == 1007 || m_nScreen == 1008) {
            graphics.setColor(128);
            graphics.fillRect(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
            // The banner sits at the top when its 65 rows plus the title height fit; otherwise it
            // is raised by 21 pixels, and the text below follows from y.
            int y = 65 + m_pAGLTitle.getHeight() + 3 < BaseCanvas.screenHeight ? 0 : -21;
            MIDletApp.drawImage(graphics, m_pAGLBanner, (BaseCanvas.screenWidth - m_pAGLBanner.getWidth()) / 2, y,
                0, 0, m_pAGLBanner.getWidth(), 65);
            if(m_nScreen == 1006) {
                graphics.setColor(0xffff00);
                graphics.setFont(BaseCanvas.fontMedium);
                y += 68;
                BaseCanvas.drawMultiline(graphics, "Загрузка", BaseCanvas.screenWidth / 2, y, Graphics.TOP | Graphics.HCENTER, BaseCanvas.fontHeight);
                // The progress bar goes under the text: up to ten 3-pixel bars spaced 4 pixels
                // apart inside a 40-pixel-wide centred strip. At 57 percent, 57 / 10 = 5 bars are
                // drawn.
                y += BaseCanvas.fontHeight + 3;
                // progress bar
                for(int i = 0; i < m_nResLoaded / 10 && i < 10; i++)
                    graphics.fillRect((BaseCanvas.screenWidth - 40) / 2 + 4 * i, y, 3, 5);
                // The byte count, when there is one, goes 8 pixels under the bar.
                if(m_nResLoadedB > 0) {
                    y += 8;
                    BaseCanvas.drawMultiline(graphics, (new StringBuffer().append("bytes: ").append(m_nResLoadedB)).toString(),
                        BaseCanvas.screenWidth / 2, y, Graphics.TOP | Graphics.HCENTER, BaseCanvas.fontHeight);
                }
                // Only the exact value 100 leaves the screen, so a count that skips past 100 would
                // keep this screen up.
                if(m_nResLoaded == 100)
                    requestScreen(1007);
            }
            if(m_nScreen == 1007) {
                graphics.setColor(0xffff00);
                graphics.setFont(BaseCanvas.fontSmall);
                // The notice is centred halfway between the banner's bottom and the screen's
                // bottom.
                y = (y + 65 + BaseCanvas.screenHeight) / 2 - 1;
                // The notice is shown for two seconds only when all its lines fit below that
                // point; otherwise the screen moves on to 1008 at once.
                if(y + BaseCanvas.fontSmallHeight * (BaseCanvas.countChar("All Skateline(R)\ntrademarks are\nproperty of\nSample Holdings", '\n') + 1) <= BaseCanvas.screenHeight) {
                    BaseCanvas.drawMultiline(graphics, "All Skateline(R)\ntrademarks are\nproperty of\nSample Holdings",
                        BaseCanvas.screenWidth / 2, y, Graphics.VCENTER | Graphics.HCENTER, BaseCanvas.fontSmallHeight);
                    if(System.currentTimeMillis() - m_lScreenStart > 2000L)
                        requestScreen(1008);
                }
                else
                    requestScreen(1008);
            }
            if(m_nScreen == 1008) {
                // title slides up while the player rolls through
                int titleY = Math.max(m_nTitleY, y + 65 + 3);
                // The title moves 4 pixels per frame; the clamp keeps it at 0 when the height is
                // not a multiple of 4.
                if(m_nTitleY > 0)
                    m_nTitleY -= 4;
                if(m_nTitleY < 0)
                    m_nTitleY = 0;
                MIDletApp.drawImage(graphics, m_pAGLBanner, (BaseCanvas.screenWidth - m_pAGLBanner.getWidth()) / 2,
                    BaseCanvas.screenHeight - 18, 0, 65, m_pAGLBanner.getWidth(), 18);
                graphics.drawImage(m_pAGLTitle, BaseCanvas.screenWidth / 2, titleY, Graphics.TOP | Graphics.HCENTER);
                // The player rides the script phase that initGame chose, and the extra 4 pixels
                // per frame below move it across the screen.
                runScript();
                drawSprite(graphics, m_nSprite, m_nPlayerX, m_nPlayerY);
                m_nPlayerX += 4;
                // The screen leaves only once the title has settled and the player has passed the
                // right edge; 1018 makes enterScreen show the main menu.
                if(titleY == y + 65 + 3 && m_nPlayerX > BaseCanvas.screenWidth)
                    requestScreen(1018);
            }
        }
    }

    /** Draws the skate type selection screen */
    void                drawCharacterSelect(Graphics graphics)
    {
        // The old value is kept so a change can be detected after the keys are applied.
        byte prevCharacter = m_nCharacter;

        // Keys 4 and 6 or the codes 10000 and 10001 step through the characters, and the two
        // checks below wrap the index between 0 and 5.
        if(m_nFrameKey == Canvas.KEY_NUM4 || m_nFrameKey == 10000)    m_nCharacter--;
        if(m_nFrameKey == Canvas.KEY_NUM6 || m_nFrameKey == 10001)    m_nCharacter++;

        if(m_nCharacter < 0) m_nCharacter = 5;
        if(m_nCharacter > 5) m_nCharacter = 0;

        // A change rebuilds the canvas through showCurrentScreen, so createScreen can give locked
        // characters no select command; nothing is drawn in that frame.
        if(prevCharacter != m_nCharacter) {
            showCurrentScreen();
        }
        else {
            graphics.setColor(128);
            graphics.fillRect(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);

            // Characters at or above the unlocked count show the shared locked portrait in slot 6.
            Image charImage = m_pAGLPortraits[(m_nCharacter < midlet.getUnlockedCharacters()) ? m_nCharacter : 6];

            graphics.drawImage(m_pAGLSelectBack, 0, 0, Graphics.LEFT | Graphics.TOP);
            graphics.drawImage(charImage, 7, 19, Graphics.LEFT | Graphics.TOP);
            // The stat bars sit 15 pixels right of the portrait, with the speed bar ending 32
            // pixels above the portrait's bottom and the tricks bar 31 pixels lower.
            int barX = charImage.getWidth() + 15;
            int barY = 19 + charImage.getHeight() - 32;

            // The chosen character's stats are stored here, so they are set when the game starts
            // from this screen.
            m_nSpeedLevel = m_anCharSpeed[m_nCharacter];
            m_nTrickLevel = m_anCharTricks[m_nCharacter];

            graphics.setColor(0xffff00);
            graphics.drawString("Скорость", barX + 37, barY, Graphics.RIGHT | Graphics.BOTTOM);
            graphics.drawString("Трюки", barX + 37, barY + 31, Graphics.RIGHT | Graphics.BOTTOM);
            graphics.drawRect(barX, barY, 38, 7);
            graphics.drawRect(barX, barY + 31, 38, 7);

            // Bars are 7 pixels per step inside 38-pixel frames: speed 1..3 gives 7..21 pixels,
            // and tricks 5..9 give (level - 5 + 1) * 7 = 7..35 pixels.
            graphics.fillRect(barX + 2, barY + 2, m_nSpeedLevel * 7, 4);
            graphics.fillRect(barX + 2, barY + 33, (m_nTrickLevel - m_anCharTricks[0] + 1) * 7, 4);

            // The arrows go 6 pixels under the lower of the background and the bars, but never
            // lower than 16 pixels from the screen bottom.
            int arrowY = Math.min(Math.max(m_pAGLSelectBack.getHeight(), barY + 39) + 6, BaseCanvas.screenHeight - 16);
            // (m_nFrame / 3 & 3) steps through 0..3 every three frames, so each arrow shifts up to
            // 3 pixels outward and back.
            MIDletApp.drawImage(graphics, m_pAGLArrows, 5 - (m_nFrame / 3 & 3), arrowY, 0, 0,
                m_pAGLArrows.getWidth() / 2, m_pAGLArrows.getHeight());
            MIDletApp.drawImage(graphics, m_pAGLArrows, BaseCanvas.screenWidth - 5 - m_pAGLArrows.getWidth() / 2 + (m_nFrame / 3 & 3), arrowY,
                m_pAGLArrows.getWidth() / 2, 0, m_pAGLArrows.getWidth() / 2, m_pAGLArrows.getHeight());
        }
    }

    /**
     * Called by unloadScreen when screen 1008 is left.
     */
    protected void        releaseMenuImages()
    {
        m_pAGLBanner = null;
        m_pAGLTitle = null;
    }

    /**
     * Called from the canvas's onKey for every key and command code.
     */
    protected void        handleKey(int lstKy)
    {
        // The fire key becomes the confirm command 10005 on every screen except the game, where it
        // stays a game key for handleGameKey.
        if((lstKy == Canvas.KEY_NUM5 || lstKy == 10004) && m_nScreen != 1009) lstKy = 10005;

        // Commands 10005 and 10006 go through the transition table; each screen and command pair
        // appears only once there, so at most one row fires.
        if(lstKy == 10005 || lstKy == 10006) {
            for(int i = 0; i < m_aanTransitions.length; i++) {
                if(m_nScreen == m_aanTransitions[i][0] && lstKy == m_aanTransitions[i][1]) {
                    int pNewScr = m_aanTransitions[i][2];
                    /* special commands */
                    if(m_nScreen == 1014 && pNewScr == 1015 && m_nCharacter >= midlet.getUnlockedCharacters()) pNewScr = -1;
                    // A new game is set up before the switch to the game screen.
                    if(m_nScreen == 1015 && pNewScr == 1009) startNewGame();
                    // m_nLevel has already been raised in setupLevelInfo, so a multiple of 6 here
                    // means a world was just finished; flag 4 sends the player to the unlock form
                    // 1021.
                    if(m_nScreen == 1013 && pNewScr == 1016 && (m_nLevel % 6) == 0 && (m_nFlags & 4) > 0) pNewScr = 1021;
                    // After level index 29 the count is 30, so the win box 1012 comes instead of
                    // the next banner.
                    if(m_nScreen == 1013 && pNewScr == 1016 && m_nLevel == 30) pNewScr = 1012;
                    // Flag 0x10 is set only by loadSavedGameBanner, so the back command reaches
                    // the saved-game form only for a continued game.
                    if(m_nScreen == 1016 && pNewScr == 1020 && (m_nFlags & 0x10) == 0) pNewScr = 1018;
                    /* firing change */
                    requestScreen(pNewScr);
                }
            }
            // Commands are never latched as game keys.
            return;
        }
        // Only the first key since the last frame is kept; drawScreen copies it to m_nFrameKey and
        // clears it.
        if(m_nKeyPressed == 0)
            m_nKeyPressed = lstKy;
    }

    /** draws the level items and tests them for collision */
    public void            drawItems(Graphics graphics)
    {
        // Items are kept in three parallel arrays and walked each frame; type 0 items fall to the
        // default branch and are skipped.
        for(int i = 0; i < m_abItemType.length; i++) {
            // m_nScrollX is negated, so adding it gives a screen x; items within 12 pixels of
            // either edge are still drawn and tested.
            int x = m_anItemX[i] + m_nScrollX;
            if(x > -12 && x < BaseCanvas.screenWidth + 12) {
                // Only the low byte is the position; the high byte of type 5 items is the bounce
                // step.
                int y = (m_anItemY[i] & 0xff) + m_nMapTop;
                // Each case draws the item and then hit-tests it with collideItem, which clears
                // the item type on a hit.
                switch(m_abItemType[i]) {
                    case 1:
                        drawSprite(graphics, 31, x, y);
                        if(collideItem(i, 4, 4, 4, 4) != 0) {
                            // Energy may go past 30 here; drawHud clamps it before drawing the
                            // bar.
                            m_nEnergy += 5;
                            m_nGLSND = 94;
                        }
                        break;
                    case 2:
                        drawSprite(graphics, 32, x, y);
                        if(collideItem(i, 4, 4, 4, 4) != 0) {
                            // A wheel scores 5 points per trick level, for example 45 with trick
                            // level 9.
                            addScore(m_nTrickLevel * 5);
                            m_nWheels++;
                            // The last wheel gives bonus letter C and leaves the case early, so
                            // awardBonus's own sound is not replaced by the pickup sound.
                            if(m_nWheels == m_nWheelsTotal) {
                                awardBonus(2);
                                break;
                            }
                            m_nGLSND = 94;
                        }
                        break;
                    case 3:
                        // While the game runs unpaused, this item flips between sprites 33 and 34
                        // every frame.
                        drawSprite(graphics, m_nFrame % 2 != 0 && m_nScreen == 1009 && (m_nFlags & 2) == 0 ? 33 : 34, x, y);
                        if(collideItem(i, 4, 4, 4, 4) != 0) {
                            // collideItem zeroed the type, so it is written back and the obstacle
                            // stays after the crash.
                            crash();
                            m_abItemType[i] = 3;
                        }
                        // It also moves 2 map pixels left per frame, only while the game runs
                        // unpaused.
                        if(m_nScreen == 1009 && (m_nFlags & 2) == 0)
                            m_anItemX[i] -= 2;
                        break;
                    case 4:
                        drawSprite(graphics, 30, x, y);
                        // Bonus letter A uses a deeper box below the item: bottom 8 instead of 4.
                        if(collideItem(i, 4, 8, 4, 4) != 0)
                            awardBonus(0);
                        break;
                    case 5:
                        drawSprite(graphics, 36, x, y);
                        if(collideItem(i, 4, 4, 4, 4) != 0) {
                            // As with type 3, the item is restored after the crash.
                            crash();
                            m_abItemType[i] = 5;
                        }
                        if(m_nScreen == 1009 && (m_nFlags & 2) == 0) {
                            // the high byte holds the bounce step
                            int itemY = m_anItemY[i] & 0xff;
                            // The step runs 0..6 and moves y by step - 3, that is -3, -2, -1, 0,
                            // 1, 2, 3, so a full cycle returns the item to where it started. At y
                            // 50 and step 0, the item moves to 47 with step 1.
                            int step = m_anItemY[i] / 256;
                            int newY = itemY + (step - 3);
                            if(++step > 6)
                                step = 0;
                            m_anItemY[i] = step * 256 + newY;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The caller's clip is saved so it can be restored after each tile is drawn through its own 12
     * by 12 clip.
     */
    public void            drawTileMap(Graphics graphics)
    {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        for(int col = 0; col < m_nSegments * 11; col++) {
            // Only columns with part of their 12 pixels on screen are drawn; m_nScrollX is
            // negated, so left is the column's screen x.
            if(col * 12 + 12 - 1 + m_nScrollX >= 0 && col * 12 + m_nScrollX < BaseCanvas.screenWidth) {
                int left = m_nScrollX + col * 12;
                for(int row = 0; row < 8; row++) {
                    int top = m_nMapTop + row * 12;
                    byte tile = m_abMap[col * 8 + row];
                    // Tile values 1..76 and 82..85 have images; 0, 77..81 and everything above 85
                    // are left empty, although getGroundOffset still tests them.
                    if(tile > 0 && (tile < 77 || tile >= 82 && tile <= 85)) {
                        graphics.clipRect(left, top, 12, 12);
                        // The whole tileset is drawn offset so the tile's cell falls into the
                        // clip. With 10 columns, tile 23 is at source (36, 24), so the image is
                        // drawn at left - 36, top - 24.
                        graphics.drawImage(m_pAGLTileset, left - tile % m_nTilesetCols * 12, top - tile / m_nTilesetCols * 12, Graphics.TOP | Graphics.LEFT);
                        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                    }
                }
            }
        }
    }

    /** draws the player, blinking after a crash */
    public void            drawPlayer(Graphics graphics)
    {
        // During the 20 frames after a restart the timer is negative and the player shows only on
        // odd frames, which makes it blink.
        if(m_nCrashTimer >= 0 || m_nFrame % 2 != 0)
            drawSprite(graphics, m_nSprite, m_nPlayerScreenX, m_nPlayerScreenY);
    }

    /** Shows the pause box over the level. */
    public void            drawPause(Graphics graphics)
    {
        // The canvas does not clear itself, so the frozen level is redrawn under the box each
        // frame.
        drawLevel(graphics);
        drawItems(graphics);
        drawHud(graphics);

        graphics.setFont(BaseCanvas.fontMedium);
        // The box fits every info line plus 4 pixels, and is at least half the screen wide with 8
        // pixels beyond the widest line.
        int h = BaseCanvas.fontHeight * m_asInfoLines.length + 4;
        int bxw = Math.max(BaseCanvas.screenWidth / 2, m_nInfoWidth) + 8;
        graphics.setColor(0xffffff);
        graphics.fillRect((BaseCanvas.screenWidth - bxw) / 2, (BaseCanvas.screenHeight - h) / 2, bxw, h);
        graphics.setColor(128);
        graphics.drawRect((BaseCanvas.screenWidth - bxw) / 2 + 1, (BaseCanvas.screenHeight - h) / 2 + 1, bxw - 2, h - 2);
        graphics.setColor(0xff0000);        // red
        // The first line is on for 500 ms and off for 500 ms.
        if(System.currentTimeMillis() / 500L % 2L == 0L)
            MIDletApp.rk_draw_string(graphics, m_asInfoLines[0], (BaseCanvas.screenHeight - h) / 2 + 2);
        graphics.setColor(0);
        for(int i = 1; i < m_asInfoLines.length; i++)
            MIDletApp.rk_draw_string(graphics, m_asInfoLines[i], (BaseCanvas.screenHeight - h) / 2 + 2 + BaseCanvas.fontHeight * i);
    }

    /**
     * Called by unloadScreen when the game-over screen 1011 is left, which frees the level kept
     * for its backdrop.
     */
    protected void        unloadLevel()
    {
        releaseLevelAssets();
    }

    /** game over or game won box */
    void                drawGameEnd(Graphics graphics, boolean won)
    {
        // The level is drawn behind the box, which works because changeScreen keeps the level data
        // on this change.
        drawLevel(graphics);
        drawItems(graphics);
        String title = won ? "Отлично!" : "Игра окончена";
        String score = (new StringBuffer().append("Счет").append(":").append(" ").append(m_nScore)).toString();
        graphics.setFont(BaseCanvas.fontMedium);
        // The box holds a title line, the player sprite area and a score line: 30 middle pixels
        // when won and 22 when lost (15 * 3 / 2).
        int h = BaseCanvas.fontHeight + 10 + (won ? 20 : 15) * 3 / 2 + BaseCanvas.fontHeight;
        int w = Math.max(2 * BaseCanvas.screenWidth / 3,
            Math.max(graphics.getFont().stringWidth(title), graphics.getFont().stringWidth(score)) + 8);
        int x = (BaseCanvas.screenWidth - w) / 2;
        int y = (BaseCanvas.screenHeight - h) / 2;
        graphics.setColor(0xffffff);
        graphics.fillRect(x, y, w, h);
        graphics.setColor(128);
        graphics.drawRect(x + 1, y + 1, w - 3, h - 3);
        graphics.setColor(0xff0000);
        MIDletApp.rk_draw_string(graphics, title, y + 2);
        // The player keeps playing the phase chosen by startGameOver or startGameWon, centred near
        // the box's bottom.
        runScript();
        m_nPlayerScreenX = BaseCanvas.screenWidth / 2;
        m_nPlayerScreenY = y + h - 5 - BaseCanvas.fontHeight;
        drawPlayer(graphics);
        // Bit 1 of the frame counter hides the score on two frames out of every four.
        if((m_nFrame & 2) == 0) {
            graphics.setColor(0xff0000);
            MIDletApp.rk_draw_string(graphics, score, y + h - BaseCanvas.fontHeight - 2);
        }
    }

    /**
     * Empty hook called by unloadScreen when screen 1007 is left.
     */
    protected void        onSplashLeave()
    {
    }

    /**
     * Called when screen 1015 is left.
     */
    protected void        releaseLevelBanner()
    {
        m_pAGLWorldBanner = null;
    }

    /** world banner with the level number */
    void                drawWorldBanner(Graphics graphics)
    {
        graphics.setColor(128);
        graphics.fillRect(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
        graphics.setColor(0xffffff);
        graphics.setFont(BaseCanvas.fontMedium);
        // Three layouts: banner and two text lines centred together; banner at the top with one
        // text line at the bottom; or, when even one line does not fit under the banner, the
        // banner centred with the line over it. With a 128-pixel screen, 16-pixel font and
        // 80-pixel banner, 80 + 32 + 2 = 114 fits, so the block starts at (128 - 32 - 2 - 80) / 2
        // = 7.
        int height = m_pAGLWorldBanner.getHeight();
        boolean compact = height + 2 * BaseCanvas.fontHeight + 2 > BaseCanvas.screenHeight;
        int top = compact
            ? (height + BaseCanvas.fontHeight + 2 > BaseCanvas.screenHeight ? (BaseCanvas.screenHeight - height) / 2 : 0)
            : (BaseCanvas.screenHeight - 2 * BaseCanvas.fontHeight - 2 - height) / 2;
        graphics.drawImage(m_pAGLWorldBanner, BaseCanvas.screenWidth / 2, top, Graphics.TOP | Graphics.HCENTER);
        if(compact) {
            MIDletApp.rk_draw_string(graphics,
                (new StringBuffer().append("Уровень").append(" ").append(m_nLevel + 1)).toString(),
                BaseCanvas.screenHeight - 1 - BaseCanvas.fontHeight);
        }
        else {
            MIDletApp.rk_draw_string(graphics, "Уровень", top + height + 2);
            MIDletApp.rk_draw_string(graphics, (new StringBuffer().append("").append(m_nLevel + 1)).toString(),
                top + height + 2 + BaseCanvas.fontHeight);
        }
    }

    /**
     * Called when screen 1004 is left.
     */
    protected void        releaseLogoImage()
    {
        m_pAGLTitle = null;
    }

    /**
     * The level index is not reset here; loadLevelBanner sets it to 0 when screen 1015 is entered.
     */
    public void            startNewGame()
    {
        midlet.setLastCharacter(m_nCharacter);
        m_nScore = 0;
        m_nEnergy = 30;
        m_nWorldStartScore = 0;
        m_sScore = "Счет";
    }

    ///////////////////////
    // GAME LOOP
    ///////////////////////

    public void            drawGame(Graphics graphics)
    {
        // Bit 2 of m_nFlags is the paused state; while it is set nothing moves and only the pause
        // box is drawn.
        if((m_nFlags & 2) != 0)
            drawPause(graphics);
        else {
            // update state and position once the countdown is over
            if(m_nFrame >= m_nIntroTicks) {
                // Trick keys and forward motion wait for the countdown to end.
                handleGameKey(m_nFrameKey);
                m_nPlayerX += m_nSpeed;
            }
            // Passing the last map column ends the level with screen 1013.
            if(m_nPlayerX >= m_nSegments * 11 * 12)
                requestScreen(1013);
            else {
                // runScript moves the player and checks the ground first, updateScroll then turns
                // map positions into screen ones, and the layers are drawn back to front with the
                // player last.
                runScript();
                updateScroll();
                drawLevel(graphics);
                drawItems(graphics);
                drawHud(graphics);
                drawPlayer(graphics);

                // screen startup
                if(m_nFrame < m_nIntroTicks) {
                    if(m_sHint != null) {    // Draw help text
                        // During the countdown the trick meter area alternates between source rows
                        // 9 and 17, so it flashes.
                        MIDletApp.drawImage(graphics, m_pAGLHud, BaseCanvas.screenWidth / 2 - 18, m_nHudTop + 1, 24,
                            (m_nFrame % 2 == 1) ? 9 : 17, 36, 6);
                        graphics.setFont(BaseCanvas.fontMedium);
                        int w = BaseCanvas.screenWidth * 4 / 5;
                        // The hint is wrapped for a box 4/5 of the screen wide, and the box's
                        // height follows from the returned text's line count; it is drawn only
                        // when it fits under the HUD.
                        String text = MIDletApp.parseString(m_sHint, w - 4, graphics.getFont());
                        int x = (BaseCanvas.screenWidth - w) / 2, y = m_nHudTop + 30, lineHeight = BaseCanvas.fontHeight + 1;
                        int h = (BaseCanvas.countChar(text, '\n') + 1) * lineHeight + 10;
                        if(y + h <= BaseCanvas.screenHeight) {
                            graphics.setColor(0xffffff);
                            graphics.fillRect(x, y, w, h);
                            graphics.setColor(128);
                            graphics.drawRect(x + 1, y + 1, w - 3, h - 3);
                            BaseCanvas.drawMultiline(graphics, text, x + w / 2, y + h / 2, Graphics.VCENTER | Graphics.HCENTER, lineHeight);
                        }
                    }

                    // The count is rounded up in steps of a third of the countdown. With 30 ticks,
                    // frames 0..9 show 3, frames 10..19 show 2 and frames 20..29 show 1, for
                    // example (30 - 10 + 9) / 10 = 2.
                    String countdown = String.valueOf((m_nIntroTicks - m_nFrame + (m_nIntroTicks / 3 - 1)) / (m_nIntroTicks / 3));
                    graphics.setColor(0xff0000);
                    graphics.setFont(BaseCanvas.fontLarge);
                    graphics.drawString(countdown, BaseCanvas.screenWidth / 2, m_nHudTop + 13, Graphics.TOP | Graphics.HCENTER);

                    // On the last countdown frame the player starts riding in phase 1, and the
                    // hint is dropped for later levels.
                    if(m_nFrame == m_nIntroTicks - 1) {
                        setPhase(1);
                        m_sHint = null;
                    }

                    // A tick sound plays on frames 9, 19 and 29.
                    if((m_nFrame + 1) % 10 == 0)
                        m_nGLSND = 93;
                }
                else {
                    // In the final segment, riding (phase 1) or phase 12 switches to the level-end
                    // phases 20 or 21.
                    if(m_nPlayerX >= (m_nSegments - 1) * 11 * 12) {
                        // end of the level reached
                        if(m_nPhase == 1) setPhase(20);
                        if(m_nPhase == 12) setPhase(21);
                    }

                    // The timer counts from 25 down to 2. Speed drops by one on each odd value, so
                    // a speed of 6 reaches 0 well before the restart.
                    if(m_nCrashTimer > 1) {
                        // after a crash: slow down and keep the player on the ground
                        m_nCrashTimer--;
                        if(m_nSpeed > 0 && (m_nCrashTimer & 1) != 0)
                            m_nSpeed--;

                        // The player is snapped to the top of the first ground tile (1..32, except
                        // 3) in its column; with none, it is placed at row 6 (y 72).
                        int row;
                        for(row = 0; row < 8; row++) {
                            byte tile = m_abMap[m_nPlayerX / 12 * 8 + row];
                            if(tile >= 1 && tile <= 32 && tile != 3) {
                                m_nPlayerY = row * 12;
                                break;
                            }
                        }
                        if(row == 8)
                            m_nPlayerY = (row - 2) * 12;
                        // Returning here skips the trick meter fill for the rest of the crash.
                        return;
                    }
                    else if(m_nCrashTimer == 1) {
                        // restart after the crash
                        if(m_nEnergy == 0) {
                            requestScreen(1011);
                            return;
                        }
                        // The search moves right one column at a time, scrolling along, until it
                        // finds a column with ground.
                        while(true) {
                            int row;
                            for(row = 0; row < 8; row++) {
                                byte tile = m_abMap[m_nPlayerX / 12 * 8 + row];
                                if(tile >= 1 && tile <= 32 && tile != 3) {
                                    m_nPlayerY = row * 12;
                                    break;
                                }
                            }
                            // The restart rides from the found ground with 20 frames of blinking,
                            // during which collideItem still reports hits because the timer is not
                            // above 0.
                            if(row != 8) {
                                setPhase(1);
                                m_nPlayerY += getGroundOffset(m_nPlayerX, m_nPlayerY);
                                m_nCrashTimer = -20;
                                m_nSpeed = 6;
                                break;
                            }
                            // no ground here, move on
                            m_nPlayerX += 12;
                            updateScroll();
                        }
                    }
                    else if(m_nCrashTimer < 0)
                        m_nCrashTimer++;

                    // The meter fills one step every 10 - speed level frames: every 9 frames at
                    // speed 1 and every 7 at speed 3, up to 15.
                    if(m_nFrame % (10 - m_nSpeedLevel) == 0 && m_nTrickMeter < 15)
                        m_nTrickMeter++;
                }
            }
        }
    }

    /**
     * Empty hook called by enterScreen for screen 1003.
     */
    protected void        onSplashLoad()
    {
    }

    /**
     * Keeps the widest info line in pixels for the pause box and the level-complete layout.
     */
    protected void        measureInfoLines(Font font)
    {
        m_nInfoWidth = 0;
        for(int i = 0; i < m_asInfoLines.length; i++) {
            int stringWidth = font.stringWidth(m_asInfoLines[i]);
            if(stringWidth > m_nInfoWidth)
                m_nInfoWidth = stringWidth;
        }
    }

    /**
     * addScore(0) only rebuilds the text, as loadState uses it.
     */
    protected void        addScore(int pPoints)
    {
        m_nScore += pPoints;
        m_sScore = (new StringBuffer().append("").append(m_nScore)).toString();
    }

    /**
     * Called when screen 1014 is left.
     */
    protected void        releaseCharacterImages()
    {
        m_pAGLSelectBack = null;
        m_pAGLArrows = null;
        m_pAGLPortraits  = null;
    }

    /**
     * Called when screen 1016 is left.
     */
    protected void        releaseLevelImage()
    {
        m_pAGLWorldBanner = null;
    }

    /**
     * loadLevelTables reloads each of these fields on its next call; the tables only when null,
     * the sprite sheets every time.
     */
    public void            releaseTileData()
    {
        m_pAGLSpritesTop = null;
        m_pAGLSpritesBottom = null;
        m_abPhaseScript = null;
        m_anPhaseStart = null;
        m_anSpriteTable = null;
    }

    /**
     * Prepares the intro ride of screen 1008: the title starts below the screen and the player,
     * drawn as character 0, enters from 10 pixels left of it.
     */
    protected void        initGame()
    {
        m_nTitleY = BaseCanvas.screenHeight;
        m_nCharacter = 0;
        loadLevelTables();
        setPhase(17);
        m_nPlayerX = -10;
        m_nPlayerY = 42;
    }

    /** distance from y to the ground below x, -1 outside of the map */
    public int            getGroundOffset(int x, int y)
    {
        // Outside the map the result is -1 and m_nLastTile is left unchanged.
        if(x >= 0 && x < m_nSegments * 11 * 12 && y >= 0 && y < 96) {
            // The search starts at the top of the tile row containing y and walks tile by tile in
            // the column. Empty tiles (0 or 76 and up) move one row down; solid tiles 33..75 move
            // one row up. From y 30 with an empty row 2 and tile 5 in row 3, the ground moves 24,
            // 36, 43, and the result is 13.
            int ground = y / 12 * 12;
            int col = x / 12;
            int row = y / 12;
            int climbs = 0;
            while(true) {
                byte tile = m_abMap[col * 8 + row];
                m_nLastTile = tile;
                if(tile == 0 || tile >= 76) {
                    ground += 12;
                    row++;
                }
                // Tiles 1..12 have their surface 7 pixels into the tile.
                if(tile >= 1 && tile <= 12) {
                    ground += 7;
                    break;
                }
                if(tile >= 13 && tile <= 17) {
                    ground += 0;
                    break;
                }
                if(tile >= 18 && tile <= 28) {
                    ground += 0;
                    break;
                }
                // A ramp start (29 is its left half, 30 its right) gives offset 0, starts phase 10
                // and scores 20 per trick level. The pair is rewritten as tiles 31 and 32, so each
                // ramp scores once.
                if(tile >= 29 && tile <= 30) {
                    ground = y;
                    setPhase(10);
                    int rampCol = tile == 29 ? col : col - 1;
                    m_abMap[rampCol * 8 + row] = 31;
                    m_abMap[(rampCol + 1) * 8 + row] = 32;
                    addScore(m_nTrickLevel * 20);
                    break;
                }
                if(tile >= 31 && tile <= 32) {
                    ground += 0;
                    break;
                }
                // A second climb means a wall: the search stops with m_nLastTile -1, which
                // runScript treats as a crash.
                if(tile >= 33 && tile <= 75) {
                    ground -= 12;
                    row--;
                    if(++climbs > 1) {
                        m_nLastTile = -1;
                        break;
                    }
                }
                // The search gives up once the ground is more than 8 pixels from y, or has climbed
                // above the map.
                if(Math.abs(ground - y) > 8 || row < 0)
                    break;
                // Falling past the last row marks -4, which runScript also treats as a crash.
                if(row >= 8) {
                    m_nLastTile = -4;
                    break;
                }
            }
            return ground - y;
        }
        return -1;
    }

    /** sky, ground and the two parallax layers */
    public void            drawBackground(Graphics graphics)
    {
        // The layer pattern repeats every 88 pixels: a scroll of -200 with divisor 1 gives 200 %
        // 88 = 24, so tiles start at x -24 and repeat across the screen.
        int farX = -(Math.abs(m_nScrollX / m_nFarScrollDiv) % 88);
        int horizon = m_nHorizonY;
        graphics.setColor(0x6bffff);
        graphics.fillRect(0, 0, BaseCanvas.screenWidth, horizon);
        graphics.setColor(0x6b4a52);
        // Sky fills above the horizon and ground colour below it, before the two layers are laid
        // over the join.
        graphics.fillRect(0, horizon, BaseCanvas.screenWidth, BaseCanvas.screenHeight - horizon);
        for(int x = farX; x < BaseCanvas.screenWidth; x += m_pAGLBk0Tile.getWidth())
            graphics.drawImage(m_pAGLBk0Tile, x, horizon, Graphics.TOP | Graphics.LEFT);
        int nearX = -(Math.abs(m_nScrollX / m_nNearScrollDiv) % 88);
        // The near layer sits directly under the far layer.
        int nearY = horizon + m_pAGLBk0Tile.getHeight();
        for(int x = nearX; x < BaseCanvas.screenWidth; x += m_pAGLBk1Tile.getWidth())
            graphics.drawImage(m_pAGLBk1Tile, x, nearY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Background and tiles only; items, HUD and player are drawn by the callers.
     */
    void                drawLevel(Graphics graphics)
    {
        drawBackground(graphics);
        drawTileMap(graphics);
    }

    /**
     * Phase and next phase are cleared before setPhase, so no queued phase and no phase 12
     * redirect can replace phase 22.
     */
    protected void        startGameOver()
    {
        m_nPhase = -1;
        m_nNextPhase = -1;
        m_nCrashTimer = 0;
        setPhase(22);
        m_nGLSND = 97;
    }

    /**
     * Called when screen 1005 is left.
     */
    protected void        releaseTitleImage()
    {
        m_pAGLTitle = null;
    }

    /**
     * Called when the win screen 1012 is left.
     */
    protected void        releaseGameData()
    {
        releaseLevelAssets();
    }

    /**
     * Used for screen 1007; images kept from screen 1006 are reused.
     */
    protected void        loadTitleImages()
    {
        if(m_pAGLBanner == null)
            m_pAGLBanner = MIDletApp.getImage(2);
        if(m_pAGLTitle == null)
            m_pAGLTitle = MIDletApp.getImage(18);
        // Request music playback
        m_nGLSND = 99;
    }

    /**
     * Called when screen 1013 is left.
     */
    protected void        releaseLevelInfo()
    {
        m_pAGLCharImage = null;
        m_asInfoLines = null;
    }

    /**
     * Entered as screen 1015 from a new game, so play always starts at level index 0 and world
     * banner 12.
     */
    protected void        loadLevelBanner()
    {
        m_nLevel = 0;
        m_pAGLWorldBanner = MIDletApp.getImage(12 + m_nLevel / 6);
        // Request music playback
        m_nGLSND = 100;
    }

    /** landing after a trick */
    public void            landTrick()
    {
        // Phase 4 is the landing; vibration happens only when the trick carried points.
        setPhase(4);
        if(m_nTrickPoints > 0)
            m_nGLVIB = 100;
        addScore(m_nTrickPoints);
        m_nTrickPoints = 0;
        // The landing count falls only when the player lands on tiles 21..24, because the
        // decrement sits after those tests.
        if(m_nLastTile >= 21 && m_nLastTile <= 24 && --m_nLandings == 0)
            awardBonus(1);
    }

    /**
     * Crash costs 5 energy and empties the trick meter, pending trick points and the key sequence;
     * the 25-frame timer is then run by drawGame.
     */
    public void            crash()
    {
        m_nGLSND  = 98;
        m_nGLVIB = 500;
        m_nNextPhase = -1;
        setPhase(6);
        m_nTrickPoints = 0;
        m_nCrashTimer = 25;
        m_nTrickMeter = 0;
        m_nEnergy -= 5;
        m_sKeySequence = "";
    }

    public void            setPhase(int phase)
    {
        // A crash takes over at once: any queued phase is dropped, and the phase 12 redirect below
        // does not apply because m_nPhase is already 6.
        if(phase == 6) {
            m_nPhase = phase;
            m_nNextPhase = -1;
        }
        // A queued phase replaces whatever the caller asked for.
        if(m_nNextPhase != -1) {
            phase = m_nNextPhase;
            m_nNextPhase = -1;
        }
        // phase 12 is always left through phase 13
        if(m_nPhase == 12 && phase != 13) {
            m_nNextPhase = phase;
            phase = 13;
        }
        // In phase 12, asking for phase 3 gives phase 13 with 3 queued; the next setPhase call,
        // usually from a -1 marker in phase 13's script, then switches to 3.
        m_nScriptPos = m_anPhaseStart[phase] * 4;
        m_nPhase = phase;
        m_nPhaseStep = 0;
        m_nFrameFlags = 0;
    }

    /** executes the pending screen change, sound and vibration */
    protected synchronized void processPending()
    {
        // The screen changes first, so a sound set by the new screen's loader plays in this same
        // tick. Requests made during changeScreen are dropped, because m_nGLCMD is still set then
        // and is cleared afterward.
        if(m_nGLCMD != -1) {
            changeScreen(m_nGLCMD);
            m_nGLCMD = -1;
        }
        if(m_nGLSND >= 0) {
            midlet.playSound(m_nGLSND);
            m_nGLSND = -1;
        }
        if(m_nGLVIB >= 0) {
            midlet.playVibration(m_nGLVIB);
            m_nGLVIB = -1;
        }
    }

    ////////////////////////
    // SCREEN HANDLING
    ////////////////////////

    protected void        unloadScreen()
    {
        // schedule unused screen resources for removal
        int nPScreen = m_nScreen;
        // The id is neutral while the old screen's resources are released.
        m_nScreen = 1002;

        // The old screen id picks its release step; screens without one, such as the menu ids,
        // need none.
        if(nPScreen == 1003)    onLevelHook();
        if(nPScreen == 1004)    releaseLogoImage();
        if(nPScreen == 1005)    releaseTitleImage();
        if(nPScreen == 1006)    onLoadingLeave();
        if(nPScreen == 1007)    onSplashLeave();
        if(nPScreen == 1008)    releaseMenuImages();
        if(nPScreen == 1009)    releaseLevelAssets();
        if(nPScreen == 1011)    unloadLevel();
        if(nPScreen == 1012)    releaseGameData();
        if(nPScreen == 1013)    releaseLevelInfo();
        if(nPScreen == 1014)    releaseCharacterImages();
        if(nPScreen == 1015)    releaseLevelBanner();
        if(nPScreen == 1016)    releaseLevelImage();
    }

    /** Loads RMS data stamp and reconstructs the game state */
    public void            loadState(byte[] abRecord)
    {
        // Record layout: a boolean for the game-active flag, energy and score as ints, then level
        // and character as bytes; the order must match saveState.
        try {
            ByteArrayInputStream  clsBAIS = new ByteArrayInputStream(abRecord);
            DataInputStream     clsDIS = new DataInputStream(clsBAIS);

            if(clsDIS.readBoolean())
                m_nFlags |= 0x01;     // set the game active flag
            else
                m_nFlags &= ~0x01;

            m_nEnergy = clsDIS.readInt();
            m_nScore = clsDIS.readInt();
            m_nLevel = clsDIS.readByte();
            m_nCharacter = clsDIS.readByte();
            // The stats are looked up again from the restored character.
            m_nSpeedLevel = m_anCharSpeed[m_nCharacter];
            m_nTrickLevel = m_anCharTricks[m_nCharacter];

        } catch (Exception e) {}
        // Rebuilds the score text from whatever was read, even when reading stopped early.
        addScore(0);
    }

    public synchronized void changeScreen(int pCMD)
    {
        // Only ids 1002..1022 change screens; 1024..1026 are handled as flags or exit by
        // requestScreen.
        if(pCMD <= 1001 || pCMD >= 1023)
            return;

        // keep the music playing through these changes
        if(m_nScreen == 1007 && pCMD == 1008 || m_nScreen == 1008 && pCMD == 1018)
            m_bKeepMusic = true;

        BaseCanvas.setScreen(null);
        m_bKeepMusic = false;

        // Going from the game to game over, or to level complete after level index 29, keeps the
        // level loaded, since both end boxes draw it; unloadLevel or releaseGameData frees it when
        // those screens are left.
        if(m_nScreen != 1009 || pCMD != 1011 && !(pCMD == 1013 && m_nLevel == 29))
            unloadScreen();      // perform custom screen unload

        // A new screen starts its timer, frame count and key latch from zero.
        m_lScreenStart = System.currentTimeMillis();
        m_nFrame = 0;
        m_nKeyPressed = 0;
        // Released images are collected before enterScreen loads the next ones.
        System.gc();
        enterScreen(pCMD);
        showCurrentScreen();
    }

    /**
     * Loader for screen 1004.
     */
    protected void        loadLogo()
    {
        m_pAGLTitle = MIDletApp.getImage(0);
    }

    /**
     * Empty hook called when screen 1006 is left.
     */
    protected void        onLoadingLeave()
    {
    }

    /** Fills RMS data stamp before written to memory */
    public byte[]         saveState(boolean bGameActive)
    {
        // Stays null only if writing throws; the layout mirrors loadState.
        byte[] bytes = null;

        try {
            ByteArrayOutputStream  clsBAOS = new ByteArrayOutputStream();
            DataOutputStream    clsDOS = new DataOutputStream(clsBAOS);

            // The in-memory active flag is updated along with the record.
            if(bGameActive)
                m_nFlags |= 0x01;      // game active
            else
                m_nFlags &= ~0x01;

            clsDOS.writeBoolean(bGameActive);

            clsDOS.writeInt(m_nEnergy);
            clsDOS.writeInt(m_nScore);
            clsDOS.writeByte(m_nLevel);
            clsDOS.writeByte(m_nCharacter);

            bytes = clsBAOS.toByteArray();
        } catch (Exception e) {}
        return bytes;
    }

    /** Creates and shows the canvas for the current screen */
    public void            showCurrentScreen()
    {
        // Menu and form ids get no canvas, because createScreen returns null for them.
        m_pCanvas = createScreen(m_nScreen);
        if(m_pCanvas != null) {
            m_pCanvas.show();
        }
    }

    /** back from the exit-game menu: the game's screen again, paused */
    public void            resumeGame()
    {
        // onScreenHidden already queued the pause when the game canvas was hidden, so the rebuilt
        // canvas shows the pause box.
        showCurrentScreen();
    }

    /** remembers the last five trick keys and checks them for the bonus codes */
    public void            addKeyToSequence(int key)
    {
        // Keys are single digits, so the string holds the last five keys. Pressing 9, 3, 8, 2, 4
        // builds 93824 and gives bonus A.
        m_sKeySequence = (new StringBuffer().append(m_sKeySequence).append(key)).toString();
        if(m_sKeySequence.length() > 5)
            m_sKeySequence = m_sKeySequence.substring(m_sKeySequence.length() - 5);
        // A matching code clears the string, so the same keys must be entered in full again.
        if(m_sKeySequence.length() == 5) {
            if(m_sKeySequence.compareTo("93824") == 0) {
                awardBonus(0);
                m_sKeySequence = "";
            }
            if(m_sKeySequence.compareTo("71846") == 0) {
                awardBonus(1);
                m_sKeySequence = "";
            }
        }
    }

    protected void        releaseLevelAssets()
    {
        // Called when the game screen is left, and from unloadLevel and releaseGameData.
        m_pAGLBk0Tile = null;
        m_pAGLBk1Tile = null;
        m_pAGLTileset = null;
        m_pAGLHud = null;
        m_abMap = null;

        m_anItemX = null;
        m_anItemY = null;
        m_abItemType = null;
        m_asInfoLines = null;

        releaseTileData();
    }

    protected void        loadCharacterImages()
    {
        // Selection starts at the character chosen last time.
        m_nCharacter = midlet.getLastCharacter();
        if(m_pAGLSelectBack == null)
            m_pAGLSelectBack = MIDletApp.getImage(10);
        if(m_pAGLArrows == null)
            m_pAGLArrows = MIDletApp.getImage(11);
        if(m_pAGLPortraits == null) {
            m_pAGLPortraits = new Image[7];
            // Portraits come from images 19..25; slot 6 is the locked picture.
            for(int i = 0; i < 7; i++) {
                m_pAGLPortraits[i] = MIDletApp.getImage(19 + i);
            }
        }
    }

    public void            loadLevelTables()
    {
        // The phase script and both tables are loaded once and kept until releaseTileData.
        if(m_abPhaseScript == null) m_abPhaseScript = MIDletApp.getRes(29);
        if(m_anPhaseStart == null) {
            byte[] phaseData = MIDletApp.getRes(30);
            m_anPhaseStart = new int[phaseData.length];
            for(int i = 0; i < m_anPhaseStart.length; i++) {
                m_anPhaseStart[i] = phaseData[i];
                // Bytes are widened as unsigned, so a stored -56 becomes 200.
                if(m_anPhaseStart[i] < 0) m_anPhaseStart[i] += 256;
            }
        }

        if(m_anSpriteTable == null) {
            byte[] spriteData = MIDletApp.getRes(31);
            m_anSpriteTable = new int[spriteData.length];
            for(int i = 0; i < m_anSpriteTable.length; i++) {
                m_anSpriteTable[i] = spriteData[i];
                if(m_anSpriteTable[i] < 0) m_anSpriteTable[i] += 256;
            }
        }

        // The sheets are reloaded on every call, without a null test, so their colours follow the
        // current m_nCharacter.
        m_pAGLSpritesTop = MIDletApp.getModifiedImage(3, paletteKey, paletteTables[m_nCharacter]);
        m_pAGLSpritesBottom = MIDletApp.getModifiedImage(4, paletteKey, paletteTables[m_nCharacter]);

        // How far right of the scroll the player rides: 18 pixels at speed 1 and 38 at speed 3.
        m_nPlayerOffset = m_nSpeedLevel * 10 + 24 - 16;
        m_nPlayerX = m_nPlayerOffset;
        m_nPlayerY = 80;
        // Phase state is cleared first, so no queued phase and no phase 12 redirect affects phase
        // 18.
        m_nNextPhase = -1;
        m_nPhase = -1;
        setPhase(18);
        m_nCrashTimer = 0;
    }

    //////////////////////////////////
    // LEVEL COMPLETE INFO
    //////////////////////////////////

    void                drawLevelComplete(Graphics graphics)
    {
        graphics.setColor(128);
        graphics.fillRect(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
        graphics.setColor(0xffff00);
        graphics.setFont(BaseCanvas.fontMedium);
        // The title is shown only when it and all info lines fit with 6 pixels to spare; the
        // remaining height is split into three gaps with it, or two without.
        boolean showTitle = BaseCanvas.screenHeight > BaseCanvas.fontHeight * (m_asInfoLines.length + 1) + 6;
        int contentHeight = (showTitle ? BaseCanvas.fontHeight : 0)
            + Math.max(m_pAGLCharImage.getHeight(), BaseCanvas.fontHeight * m_asInfoLines.length + (showTitle ? 6 : 0));
        int gap = (BaseCanvas.screenHeight - contentHeight) / (showTitle ? 3 : 2);
        int y = gap;
        if(showTitle) {
            MIDletApp.rk_draw_string(graphics, "Уровень пройден!", y);
            y += BaseCanvas.fontHeight + gap;
        }
        // The free width is split into three equal gaps. With a 176-pixel screen, a 60-pixel
        // portrait and 80-pixel lines, the 36 spare pixels put the portrait at 12 and centre the
        // lines at 176 - 12 - 40 = 124.
        int space = BaseCanvas.screenWidth - m_pAGLCharImage.getWidth() - m_nInfoWidth;
        // When nothing is free the portrait goes to x 1 and the lines are right-aligned 1 pixel
        // from the edge, overlapping if they must.
        boolean narrow = space <= 0;
        int imageX;
        if(narrow)
            imageX = 1;
        else
            imageX = space / 3;
        graphics.drawImage(m_pAGLCharImage, imageX, y, Graphics.TOP | Graphics.LEFT);
        // The info lines start 6 pixels lower than the portrait when the title is shown.
        if(showTitle)
            y += 6;
        for(int i = 0; i < m_asInfoLines.length; i++) {
            graphics.drawString(m_asInfoLines[i], BaseCanvas.screenWidth - (narrow ? imageX : imageX + m_nInfoWidth / 2),
                y + BaseCanvas.fontHeight * i, Graphics.TOP | (narrow ? Graphics.RIGHT : Graphics.HCENTER));
        }
    }

    /**
     * Entered as screen 1016 when a saved game continues; flag 0x10 tells handleKey to send the
     * back command to the saved-game form.
     */
    protected void        loadSavedGameBanner()
    {
        m_nFlags |= 0x10;
        m_pAGLWorldBanner = MIDletApp.getImage(12 + m_nLevel / 6);
        m_nGLSND = 100;
    }

    /** returns 1 and removes the item when the player touches it */
    public int            collideItem(int idx, int top, int bottom, int right, int left)
    {
        // The box is scaled by 3/2 like the item coordinates. With the sizes 4, 4, 4, 4 it spans
        // from 12 left to 12 right of the item and from 6 above to 28 below; bonus letter A's
        // bottom of 8 reaches 34 below.
        int itemX = m_anItemX[idx];
        int itemY = m_anItemY[idx] & 0xff;
        // Nothing is hit while a crash timer runs; the negative blinking timer of a restart is not
        // excluded.
        if(m_nCrashTimer > 0)
            return 0;
        int maxX = itemX + (right + 4) * 3 / 2;
        int maxY = itemY + (bottom + 15) * 3 / 2;
        int minX = itemX - (left + 4) * 3 / 2;
        int minY = itemY - top * 3 / 2;
        if(m_nPlayerX < minX)
            return 0;
        if(m_nPlayerX > maxX)
            return 0;
        if(m_nPlayerY < minY)
            return 0;
        if(m_nPlayerY > maxY)
            return 0;
        // The item is removed on a hit; callers that need it again write the type back.
        m_abItemType[idx] = 0;
        return 1;
    }

    public void            updateScroll()
    {
        // The scroll keeps the player m_nPlayerOffset pixels right of the screen's left edge,
        // clamped to the map. With player x 300 and offset 18 the scroll is 282 and the player is
        // drawn at x 18.
        m_nScrollX = m_nPlayerX - m_nPlayerOffset;
        if(m_nScrollX < 0)
            m_nScrollX = 0;
        // The largest scroll leaves the last 12 map pixels off screen.
        if(m_nScrollX > m_nSegments * 11 * 12 - 12 - BaseCanvas.screenWidth)
            m_nScrollX = m_nSegments * 11 * 12 - 12 - BaseCanvas.screenWidth;
        m_nPlayerScreenX = m_nPlayerX - m_nScrollX;
        m_nPlayerScreenY = m_nMapTop + m_nPlayerY;
        // kept negated as drawing offset
        m_nScrollX = -m_nScrollX;
    }

    protected BaseCanvas  createScreen(int screenId)
    {
        // One canvas class serves every screen, forwarding drawing, keys, ticks and hiding to this
        // object.
        BaseCanvas screen = new BaseCanvas()
        {
            GameScreen game;

            {
                game = GameScreen.this;
                // Without auto clear, every draw method paints the whole screen itself.
                super.autoClear = false;
                commandsActive = false;
            }

            protected void onHide()
            {
                // The game reacts first, so it can stop music and request the pause, before the
                // canvas runs its own hide handling.
                game.onScreenHidden();
                super.onHide();
            }

            protected void drawContent(Graphics graphics)
            {
                game.drawScreen(graphics);
            }

            protected void paint(Graphics graphics)
            {
                super.paint(graphics);
                super.painted = true;
            }

            protected void onKey(int key)
            {
                super.onKey(key);
                game.handleKey(key);
            }

            // Pending screen changes, sounds and vibrations are carried out on each tick.
            protected void onTick()
            {
                game.processPending();
            }
        };
        // Screens listed here get the two soft commands that suit them; any other id gets no
        // canvas.
        switch(screenId) {
            case 1003:
            case 1004:
            case 1005:
            case 1006:
                midlet.setCommandListener(screen, MIDletApp.commandNONE1, MIDletApp.commandEXIT);
                break;
            case 1007:
            case 1008:
            case 1016:
                midlet.setCommandListener(screen, MIDletApp.commandNEXT, MIDletApp.commandEXIT);
                break;
            case 1009:
                midlet.setCommandListener(screen, MIDletApp.commandPAUSE, MIDletApp.commandEXIT);
                break;
            case 1011:
            case 1012:
            case 1013:
                // The end and level-complete boxes offer only OK.
                midlet.setCommandListener(screen, MIDletApp.commandOK, null);
                break;
            case 1014:
                // A locked character shows commandNONE1 in place of the select command, which
                // handleKey also blocks.
                midlet.setCommandListener(screen,
                    m_nCharacter < midlet.getUnlockedCharacters() ? MIDletApp.commandSELECT : MIDletApp.commandNONE1,
                    MIDletApp.commandBACK);
                break;
            case 1015:
                midlet.setCommandListener(screen, MIDletApp.commandNEXT, MIDletApp.commandBACK);
                break;
            default:
                screen = null;
                break;
        }
        return screen;
    }

    protected void        onScreenHidden()
    {
        // Leaving the canvas stops the sound, except during the intro changes that set
        // m_bKeepMusic.
        if(!m_bKeepMusic)
            midlet.stopSound();
        // pause the running game
        if(m_nScreen == 1009 && (m_nFlags & 2) == 0)
            requestScreen(1025);
    }

    protected synchronized void drawScreen(Graphics graphics)
    {
        // The key latched since the last frame becomes this frame's key, and the latch is cleared
        // for new input.
        m_nFrameKey = m_nKeyPressed;
        m_nKeyPressed = 0;

        // toggle pause
        if((m_nFlags & 0x20) != 0) {
            // A pause toggle request is handled here, between draws. Pausing builds the info
            // lines, and resuming drops them.
            m_nFlags &= ~0x20;
            if((m_nFlags & 2) != 0)
                m_asInfoLines = null;
            else {
                // Very narrow screens get five short lines, with labels and values on separate
                // lines, in place of three.
                if(BaseCanvas.screenWidth <= BaseCanvas.fontHeight + 4) {
                    m_asInfoLines = new String[5];
                    m_asInfoLines[0] = m_asWorldNames[m_nLevel / 6];
                    m_asInfoLines[1] = (new StringBuffer().append("Уровень").append(":")).toString();
                    m_asInfoLines[2] = (new StringBuffer().append("").append(m_nLevel + 1)).toString();
                    m_asInfoLines[3] = (new StringBuffer().append("Счет").append(":")).toString();
                    m_asInfoLines[4] = (new StringBuffer().append("").append(m_nScore)).toString();
                }
                else {
                    m_asInfoLines = new String[3];
                    m_asInfoLines[0] = m_asWorldNames[m_nLevel / 6];
                    m_asInfoLines[1] = (new StringBuffer().append("Уровень").append(":")).append(" ").append(m_nLevel + 1).toString();
                    m_asInfoLines[2] = (new StringBuffer().append("Счет").append(":")).append(" ").append(m_nScore).toString();
                }
                measureInfoLines(BaseCanvas.fontMedium);
            }
            // The paused bit is flipped only after the lines are ready, so drawPause never sees
            // them missing.
            m_nFlags ^= 2;
        }
        // exit menu requested
        if((m_nFlags & 0x40) != 0) {
            // The exit menu replaces the canvas and nothing is drawn this frame.
            m_nFlags &= ~0x40;
            midlet.menuExitGame.setSelected(1);
            midlet.menuExitGame.show();
            return;
        }
        // While the game is paused the frame counter stands still.
        if(m_nScreen != 1009 || (m_nFlags & 2) == 0)
            m_nFrame++;
        switch(m_nScreen) {
            case 1003:
            case 1004:
            case 1005:
            case 1006:
            case 1007:
            case 1008:
                drawIntro(graphics);
                break;
            case 1009:
                drawGame(graphics);
                break;
            case 1011:
                drawGameEnd(graphics, false);
                break;
            case 1012:
                drawGameEnd(graphics, true);
                break;
            case 1013:
                drawLevelComplete(graphics);
                break;
            case 1014:
                drawCharacterSelect(graphics);
                break;
            case 1015:
            case 1016:
                drawWorldBanner(graphics);
                break;
            default:
                break;
        }
    }

    /** energy, trick meter, bonus letters and score */
    public void            drawHud(Graphics graphics)
    {
        // Energy is clamped here to 0..30, the width in pixels of the energy bar image: energy 15
        // draws 15 pixels.
        if(m_nEnergy > 30)
            m_nEnergy = 30;
        if(m_nEnergy < 0)
            m_nEnergy = 0;
        MIDletApp.drawImage(graphics, m_pAGLHud, 0, m_nHudTop + 2, 0, 0, m_nEnergy, 8);
        if(m_nTrickMeter > 15)
            m_nTrickMeter = 15;
        if(m_nTrickMeter < 0)
            m_nTrickMeter = 0;
        // The meter is scaled to 36 pixels: a meter of 8 gives 8 * 36 / 15 = 19 pixels from source
        // row 17, and the remaining 17 come from row 9.
        int meter = m_nTrickMeter * 36 / 15;
        MIDletApp.drawImage(graphics, m_pAGLHud, BaseCanvas.screenWidth / 2 - 18, m_nHudTop + 1, 24, 17, meter, 6);
        MIDletApp.drawImage(graphics, m_pAGLHud, BaseCanvas.screenWidth / 2 - 18 + meter, m_nHudTop + 1, 24 + meter, 9, 36 - meter, 6);
        // The three letters are 9, 7 and 8 pixels wide at source x 0, 9 and 16, so together they
        // fill 24 pixels placed 1 pixel from the right edge.
        int srcXA = 0;
        // Odd counters use source row 8 and even ones row 19: a new letter counts 1..15, one step
        // per frame, blinking until it rests at 15 on row 8, while an uncollected 0 stays on row
        // 19.
        int srcYA = m_nBonusA % 2 != 0 ? 8 : 19;
        int widthA = 9;
        int heightA = 11;
        MIDletApp.drawImage(graphics, m_pAGLHud, BaseCanvas.screenWidth - 24 - 1, m_nHudTop + 1, srcXA, srcYA, widthA, heightA);
        if(m_nBonusA > 0 && m_nBonusA < 15)
            m_nBonusA++;
        int srcXB = 9;
        int srcYB = m_nBonusB % 2 != 0 ? 8 : 19;
        int widthB = 7;
        int heightB = 11;
        MIDletApp.drawImage(graphics, m_pAGLHud, BaseCanvas.screenWidth - 24 - 1 + srcXB - srcXA, m_nHudTop + 1, srcXB, srcYB, widthB, heightB);
        if(m_nBonusB > 0 && m_nBonusB < 15)
            m_nBonusB++;
        int srcXC = 16;
        int srcYC = m_nBonusC % 2 != 0 ? 8 : 19;
        int widthC = 8;
        int heightC = 11;
        MIDletApp.drawImage(graphics, m_pAGLHud, BaseCanvas.screenWidth - 24 - 1 + srcXC - srcXA, m_nHudTop + 1, srcXC, srcYC, widthC, heightC);
        if(m_nBonusC > 0 && m_nBonusC < 15)
            m_nBonusC++;
        graphics.setFont(BaseCanvas.fontMedium);
        graphics.setColor(0);
        // The score is hidden during the countdown, where the countdown digits take its place.
        if(m_nFrame >= m_nIntroTicks)
            graphics.drawString(m_sScore, BaseCanvas.screenWidth / 2, m_nHudTop + 12, Graphics.TOP | Graphics.HCENTER);
    }

    protected void        startGameWon()
    {
        // As in startGameOver, phase state is cleared first so phase 20 is set as asked.
        m_nPhase = -1;
        m_nNextPhase = -1;
        m_nCrashTimer = 0;
        setPhase(20);
        m_nGLSND = 96;
    }

    /** Prepares the information shown after the level is finished */
    protected void        setupLevelInfo()
    {
        // Portrait of the played character, from the same images as the selection portraits.
        m_pAGLCharImage = MIDletApp.getImage(19 + m_nCharacter);

        // When the screen is no taller than one line of text, six short lines are built; otherwise
        // three lines hold label and value together.
        if(BaseCanvas.screenHeight <= BaseCanvas.fontHeight) {
            m_asInfoLines = new String[6];
            m_asInfoLines[0] = (new StringBuffer().append("Уровень").append(":")).toString();
            m_asInfoLines[1] = (new StringBuffer().append("").append(m_nLevel + 1)).toString();
            m_asInfoLines[2] = (new StringBuffer().append("Счет").append(":")).toString();
            m_asInfoLines[3] = (new StringBuffer().append("").append(m_nScore)).toString();
            m_asInfoLines[4] = (new StringBuffer().append("Колес").append(":")).toString();
            m_asInfoLines[5] = (new StringBuffer().append("").append(m_nWheels)).append("/").append(m_nWheelsTotal).toString();
        }
        else {
            m_asInfoLines = new String[3];
            m_asInfoLines[0] = (new StringBuffer().append("Уровень").append(":")).append(" ").append(m_nLevel + 1).toString();
            m_asInfoLines[1] = (new StringBuffer().append("Счет").append(":")).append(" ").append(m_nScore).toString();
            m_asInfoLines[2] = (new StringBuffer().append("Колес").append(":")).append(" ").append(m_nWheels).append("/").append(m_nWheelsTotal).toString();
        }

        measureInfoLines(BaseCanvas.fontMedium);

        // every 6th level ends a world
        if(++m_nLevel % 6 == 0) {
            // After a world, flags 4 and 8 are set again: 4 while fewer than six characters are
            // unlocked, and 8 when the world earned 10000 points and midlet.unlockNextCharacter
            // accepts. Finishing level index 5 makes m_nLevel 6 and passes 6 / 6 + 2 = 3.
            m_nFlags &= ~0xC;
            if(midlet.getUnlockedCharacters() < 6)
                m_nFlags |= 0x4;
            if((m_nScore - m_nWorldStartScore) >= 10000 && midlet.unlockNextCharacter(m_nLevel / 6 + 2))
                m_nFlags |= 0x8;
            m_nWorldStartScore = m_nScore;
            // Finishing a world also returns 10 energy, capped at 30.
            m_nEnergy += 10;
            if(m_nEnergy > 30)
                m_nEnergy = 30;
        }

        // Record 2 gets 0 once all 30 levels are done and 1 otherwise.
        midlet.rs_write(2, (m_nLevel == 30) ? 0 : 1);

        m_nGLSND = 95;
    }

    public void            awardBonus(int letter)
    {
        // The letter's counter starts at 1, so drawHud blinks it. A letter already held is just
        // restarted, and each call still gives 1000 points.
        m_nGLVIB = 200;
        m_nGLSND = 101;
        switch(letter) {
            case 0:
                m_nBonusA = 1;
                break;
            case 1:
                m_nBonusB = 1;
                break;
            case 2:
                m_nBonusC = 1;
                break;
            default:
                break;
        }
        addScore(1000);
        // all three letters collected
        if(m_nBonusA > 0 && m_nBonusB > 0 && m_nBonusC > 0) {
            // The third letter gives 1000 + 10000 = 11000 points in one call and clears all three
            // for the next set.
            m_nGLVIB = 500;
            addScore(10000);
            m_nBonusC = 0;
            m_nBonusB = 0;
            m_nBonusA = 0;
        }
    }

    protected void        loadBackground()
    {
        // Loader for screen 1005.
        m_pAGLTitle = MIDletApp.getImage(1);
    }

    /** advances the player animation script by one frame and handles the ground contact */
    public void            runScript()
    {
        // Each script entry is 4 bytes: sprite, x step, y step and frame flags; negative sprite
        // bytes are markers.
        byte frame = m_abPhaseScript[m_nScriptPos++];
        // -1: continue with the phase given by the next byte
        if(frame == -1) {
            // The phase byte is passed to setPhase, which may pick a queued phase instead, and the
            // frame is then read from the start of the phase finally chosen.
            setPhase(m_abPhaseScript[m_nScriptPos]);
            frame = m_abPhaseScript[m_nScriptPos++];
        }
        // -2: jump back the given number of frames
        if(frame == -2) {
            // After the marker at position p is read, the position points at the count n, so
            // subtracting n * 4 + 1 lands on p - 4n. With n 2 and the marker at 40, play resumes
            // at entry 32 and repeats two entries.
            m_nScriptPos -= m_abPhaseScript[m_nScriptPos] * 4 + 1;
            frame = m_abPhaseScript[m_nScriptPos++];
        }
        // The entry's x and y steps move the player, on top of the speed that drawGame adds.
        m_nPlayerX += m_abPhaseScript[m_nScriptPos++];
        m_nPlayerY += m_abPhaseScript[m_nScriptPos++];
        m_nFrameFlags = m_abPhaseScript[m_nScriptPos++];
        m_nPhaseStep++;
        m_nSprite = frame;
        // Bit 4 asks for the full ground test after the move.
        if((m_nFrameFlags & 4) != 0) {
            int offset = getGroundOffset(m_nPlayerX, m_nPlayerY);
            // Near a rail (tiles 13..17) within 6 pixels, the player snaps onto it and starts
            // grinding, unless already in a grind phase.
            if(offset >= -6 && offset <= 6 && m_nLastTile >= 13 && m_nLastTile <= 17 && m_nPhase != 5 && m_nPhase != 19) {
                // start grinding
                m_nPlayerY += offset;
                offset = 0;
                setPhase(5);
            }
            // Ground up to 6 pixels below is stepped down to, and a trick in the air (phase 3)
            // lands.
            if(offset > 0 && offset <= 6) {
                m_nPlayerY += offset;
                if(m_nPhase == 3)
                    landTrick();
            }
            // Ground further below means the player is in the air: a trick lands if the ground is
            // under 12 pixels away, and any other phase becomes phase 3.
            if(offset > 6 && m_nLastTile != -1) {
                if(offset < 12 && m_nPhase == 3)
                    landTrick();
                if(m_nPhase != 3)
                    setPhase(3);
            }
            // Ground up to 6 pixels above is stepped up to, with the same landing rule.
            if(offset < 0 && offset >= -6) {
                m_nPlayerY += offset;
                if(m_nPhase == 3)
                    landTrick();
            }
            // Tile 3 can be passed only in phase 14; in any other phase it is marked -2 so the
            // next test crashes.
            if(m_nLastTile == 3 && m_nPhase != 14)
                m_nLastTile = -2;
            // A step of more than 6 pixels up or any negative tile code crashes; after a wall the
            // player is first moved down one row.
            if(offset < -6 || m_nLastTile < 0) {
                if(m_nLastTile == -1)
                    m_nPlayerY += 12;
                crash();
            }
            // Grinding on tiles 13 or 14 counts down the grind frames for bonus letter C.
            if((m_nPhase == 5 || m_nPhase == 19) && (m_nLastTile == 13 || m_nLastTile == 14) && --m_nGrindTicks == 0)
                awardBonus(2);
            // Plain riding over tile 9 crashes, except while a crash is already under way.
            if(m_nLastTile == 9 && m_nPhase == 1 && m_nCrashTimer == 0)
                crash();
        }
        else if((m_nFrameFlags & 2) != 0) {
            // Bit 2 only tests for walls: landing inside tiles 33..75 crashes.
            getGroundOffset(m_nPlayerX, m_nPlayerY);
            if(m_nLastTile >= 33 && m_nLastTile <= 75)
                crash();
        }
    }

    /** trick keys, only while the script allows input */
    public void            handleGameKey(int key)
    {
        // Input is taken only on script entries that allow it, so tricks cannot start mid-trick
        // unless the script permits.
        if((m_nFrameFlags & 1) == 0)
            return;

        switch(key) {
            case Canvas.KEY_NUM1:
                // Keys 1 and 2 need a meter above 7 but do not lower it, and score 10 points per
                // trick level.
                if(m_nTrickMeter > 7) {
                    setPhase(7);
                    m_nTrickPoints = m_nTrickLevel * 10;
                    addKeyToSequence(1);
                }
                break;
            case Canvas.KEY_NUM2:
                if(m_nTrickMeter > 7) {
                    setPhase(8);
                    m_nTrickPoints = m_nTrickLevel * 10;
                    addKeyToSequence(2);
                }
                break;
            case Canvas.KEY_NUM3:
                if(m_nTrickMeter > 7) {
                    // Key 3 scores 10 per trick level with a part-full meter; with a full meter it
                    // spends 7 and scores 20 per level in phase 16.
                    addKeyToSequence(3);
                    if(m_nTrickMeter < 15) {
                        setPhase(15);
                        m_nTrickPoints = m_nTrickLevel * 10;
                        break;
                    }
                    m_nTrickMeter -= 7;
                    setPhase(16);
                    m_nTrickPoints = m_nTrickLevel * 20;
                }
                break;
            case Canvas.KEY_NUM4:
            case 10000:
                // Key 4 works only while riding in phase 1.
                if(m_nPhase == 1) {
                    setPhase(11);
                    addKeyToSequence(4);
                }
                break;
            case Canvas.KEY_NUM5:
            case 10002:
            case 10004:
                // Key 5 starts phase 2 and drops any pending trick points and the key sequence.
                setPhase(2);
                m_nTrickPoints = 0;
                m_sKeySequence = "";
                break;
            case Canvas.KEY_NUM6:
            case 10001:
                // Key 6 works only in phase 12 and leads to phase 13.
                if(m_nPhase == 12) {
                    setPhase(13);
                    addKeyToSequence(6);
                }
                break;
            case Canvas.KEY_NUM7:
                // Keys 7 and 9 need a full meter, spend 7 of it and score 20 per trick level: with
                // trick level 9 that is 180 points, leaving a meter of 8.
                if(m_nTrickMeter >= 15) {
                    m_nTrickMeter -= 7;
                    setPhase(9);
                    m_nTrickPoints = m_nTrickLevel * 20;
                    addKeyToSequence(7);
                }
                break;
            case Canvas.KEY_NUM8:
            case 10003:
                // Key 8 starts phase 14 unless the player is grinding.
                if(m_nPhase != 5 && m_nPhase != 19) {
                    setPhase(14);
                    addKeyToSequence(8);
                }
                break;
            case Canvas.KEY_NUM9:
                if(m_nTrickMeter >= 15) {
                    m_nTrickMeter -= 7;
                    setPhase(10);
                    m_nTrickPoints = m_nTrickLevel * 20;
                    addKeyToSequence(9);
                }
                break;
            default:
                break;
        }
    }

    public void            requestScreen(int pScreen)
    {
        // Screen 1005 is never requested directly; it becomes 1006.
        if(pScreen == 1005)
            pScreen = 1006;
        // These ids do not change screens: 1024 and 1025 set flags that drawScreen handles on the
        // next frame, and 1026 ends the application.
        if(pScreen == 1024)
            m_nFlags |= 0x40;       // exit menu
        else if(pScreen == 1025)
            m_nFlags |= 0x20;       // toggle pause
        else if(pScreen == 1026)
            midlet.terminate();
        else if(m_nGLCMD == -1)
            m_nGLCMD = pScreen;
    }

    protected void        enterScreen(int pScreen)
    {
        // Stale pause and exit requests from the previous screen are cleared.
        m_nFlags &= ~0x60;

        // run screen-entrance callbacks here
        if(pScreen == 1003)     onSplashLoad();
        if(pScreen == 1004)     loadLogo();
        if(pScreen == 1005)     loadBackground();
        if(pScreen == 1006)     loadIntroImages();
        if(pScreen == 1007)     loadTitleImages();
        if(pScreen == 1008)     initGame();
        if(pScreen == 1009)     loadLevel();
        if(pScreen == 1011)     startGameOver();
        if(pScreen == 1012)     startGameWon();
        if(pScreen == 1013)     setupLevelInfo();
        if(pScreen == 1014)     loadCharacterImages();
        if(pScreen == 1015)     loadLevelBanner();
        if(pScreen == 1016)     loadSavedGameBanner();
        // Ids 1018..1022 hand over to the midlet's menus and forms; createScreen builds no canvas
        // for them.
        if(pScreen == 1018)     midlet.menuMain.show();
        if(pScreen == 1019)     midlet.menuNewGame.show();
        if(pScreen == 1020)     midlet.formGameSaved.show();
        if(pScreen == 1021)     midlet.startFormUnlock((m_nFlags & 8) != 0);
        if(pScreen == 1022)     midlet.setGameOver();

        // The id is set last, after the loader has prepared its data.
        m_nScreen = pScreen;
    }

    protected void        loadIntroImages()
    {
        // Loader for screen 1006, reused by loadTitleImages on screen 1007.
        m_pAGLBanner = MIDletApp.getImage(2);
        m_pAGLTitle = MIDletApp.getImage(18);
    }

    ///////////////////
    // GAME LOADING
    ///////////////////

    protected void        loadLevel()
    {
        // resources
        m_nFlags &= ~0x182;
        // The paused bit was just cleared, so each level starts running; the far layer is chosen
        // per world.
        m_pAGLBk0Tile = MIDletApp.getImage(5 + m_nLevel / 6);
        if(m_pAGLBk1Tile == null) m_pAGLBk1Tile = MIDletApp.getImage(26);
        if(m_pAGLTileset == null) m_pAGLTileset = MIDletApp.getImage(17);
        if(m_pAGLHud == null) m_pAGLHud = MIDletApp.getImage(27);
        // The tileset's cell count follows from its size in 12-pixel tiles.
        m_nTilesetCols = m_pAGLTileset.getWidth() / 12;
        m_nTilesetRows = m_pAGLTileset.getHeight() / 12;

        // level data
        byte[] v = MIDletApp.getRes(32 + m_nLevel);
        // Level resource 32 + m_nLevel starts with two unsigned words, followed by one segment
        // index per byte.
        ByteArrayInputStream levelInputStream = new ByteArrayInputStream(v);
        // The grind count is scaled by 2 * 75 / 100, that is 1.5: a stored 40 gives 60 frames.
        m_nGrindTicks = MIDletApp.rk_read_uword(levelInputStream) * 2 * 75 / 100;
        m_nLandings = MIDletApp.rk_read_uword(levelInputStream);
        // Every byte after the 4-byte header is a segment, so a 7-byte resource gives 3 segments
        // and 33 columns.
        m_nSegments = v.length - 4;
        m_abMap = new byte[m_nSegments * 11 * 8];
        // Resource 62 is the segment library, 88 bytes per segment in the same column-major order
        // as the map.
        byte[] segmentTiles = MIDletApp.getRes(62);

        // each level byte selects a segment of 11 x 8 tiles
        for(int i = 0; i < m_nSegments; i++) {
            // Each level byte is read as unsigned and selects which 88-byte block is copied into
            // the next 11 columns.
            int nSegmentIdx = MIDletApp.rk_read_ubyte(levelInputStream);
            for(int nCellIdx = 0; nCellIdx < 88; nCellIdx++)
                m_abMap[i * 11 * 8 + nCellIdx] = segmentTiles[nSegmentIdx * 11 * 8 + nCellIdx];
        }

        try {
            levelInputStream.close();
        }
        catch(Exception imsg) {}
        finally {
            // The local references are dropped so the resources can be collected.
            v = null; segmentTiles = null; levelInputStream = null;
        }

        // Per-level counters start fresh, with the trick meter at 1.
        m_nWheelsTotal = 0;
        m_nWheels = 0;
        m_nTrickMeter = 1;
        m_nBonusA = 0;
        m_nBonusB = 0;
        m_nBonusC = 0;

        // level items
        v = MIDletApp.getRes(63 + m_nLevel);
        // Items take 5 bytes each: x and y as unsigned words, then a type byte; both coordinates
        // are scaled by 3/2, so a stored x of 100 becomes 150.
        levelInputStream = new ByteArrayInputStream(v);
        m_anItemX = new int[v.length / 5];
        m_anItemY = new int[v.length / 5];
        m_abItemType = new byte[v.length / 5];

        for(int i = 0; i < m_abItemType.length; i++) {
            m_anItemX[i] = MIDletApp.rk_read_uword(levelInputStream) * 3 / 2;
            m_anItemY[i] = MIDletApp.rk_read_uword(levelInputStream) * 3 / 2;
            m_abItemType[i] = (byte)levelInputStream.read();
            // Wheels are counted while reading so the last pickup can be recognised.
            if(m_abItemType[i] == 2) m_nWheelsTotal++;
        }

        try {levelInputStream.close();} catch(Exception imsg) {}
        finally {v = null; levelInputStream = null;}

        // The tables also place the player at its start and set the start phase 18.
        loadLevelTables();

        // Each level starts at the left edge with speed 6 and no pending trick or key sequence.
        m_nScrollX = 0;
        m_nSpeed = 6;
        m_nTrickPoints = 0;
        m_sKeySequence = "";

        // vertical layout of hud, background and map
        int hudHeight = 12 + BaseCanvas.fontHeight + 1;
        // Layout needs room for the HUD (12 pixels plus a line), the two background layers and the
        // 96-pixel map, with 24 pixels under the horizon layers.
        int backHeight = m_pAGLBk0Tile.getHeight() + m_pAGLBk1Tile.getHeight();
        int mapHeight = 12 * 8;
        // With a 208-pixel screen, a 16-pixel font and 60 pixels of layers, hudHeight is 29 and
        // needed is max(89, 72) + 24 = 113.
        int needed = Math.max(hudHeight + backHeight, 72) + 24;

        // When it fits, a third of the spare height goes above the HUD and a third below the map:
        // in the example the top gap is 31, the horizon 93 and the map top 81.
        if(needed < BaseCanvas.screenHeight) {
            m_nTopGap = (BaseCanvas.screenHeight - hudHeight - backHeight - 24) / 3;
            m_nHorizonY = BaseCanvas.screenHeight - (BaseCanvas.screenHeight - needed) / 3 - 24 - backHeight;
            m_nMapTop = BaseCanvas.screenHeight - (BaseCanvas.screenHeight - needed) / 3 - mapHeight;
        } else if(needed - 12 < BaseCanvas.screenHeight) {
            m_nTopGap = (needed - 24 - backHeight - hudHeight) / 2;
            m_nHorizonY = needed - 24 - backHeight;
            m_nMapTop = needed - mapHeight;
        } else {
            m_nTopGap = Math.max(0, (BaseCanvas.screenHeight - 12 - backHeight - hudHeight) / 2);
            m_nHorizonY = BaseCanvas.screenHeight - 12 - backHeight;
            m_nMapTop = BaseCanvas.screenHeight + 12 - mapHeight;
        }
        // The HUD sits at the top gap.
        m_nHudTop = m_nTopGap;
    }
}
