/*
 * Loads two packed resource bundles into byte arrays and cuts images and big-endian int tables out
 * of them by absolute offset. It runs a numbered screen state machine: setState builds menuData
 * (four ints per entry), lays the entries out into seven WrappedTextPanel slots and chooses the
 * first selectable one, then paint draws the matching screen. A repeating GameTimerTask is
 * scheduled at startup, and paint waits on the shared updating and painting flags before drawing.
 * Strings come from one stream into a packed char array. Progress (rating, flags, solved puzzles,
 * saved positions) goes to an RMS record store as a single record.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Timer;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Also the MIDlet lifecycle target. Holds every piece of shared UI state that the canvas and
 * ticker read and write through these public fields.
 */
public class PoolMIDlet extends MIDlet implements LookupTables {
    public int speakerWidth;
    public PoolCanvas canvas;
    public GameTimerTask ticker;
    public Timer timer;
    public Display display;
    /**
     * Starts true, so paint draws nothing until startApp runs.
     */
    public boolean paused = true;
    public boolean[] keyStates;
    /**
     * -1 means no screen is ready. setState also holds this value while it rebuilds, and paint
     * then draws nothing.
     */
    public byte state = -1;
    public Font font;
    public Image backBuffer;
    public Image screenImage;
    public Image sidePointerImage;
    public Image topPointerImage;
    public Image topLeftCornerImage;
    public Image topRightCornerImage;
    public Image bottomLeftCornerImage;
    public Image bottomRightCornerImage;
    public Image headerImage;
    public Image logoImage;
    public int panelX;
    public int panelY;
    /**
     * One panel per menu entry, so a menuData table may describe at most seven entries.
     */
    public WrappedTextPanel[] menuItems = new WrappedTextPanel[7];
    /**
     * Four ints per entry: text id (-1 keeps the panel's current text), target state, panel mode
     * (4 selects an inverted colour layout), and 1 selectable, 2 greyed or 3 accent colour. Null
     * means one full-screen text panel.
     */
    public int[] menuData;
    public int selectedIndex;
    public int totalHeight;
    /**
     * Two bundles. Global offsets below 10729 fall in bundle 0 and the rest in bundle 1. Bundle 0
     * is released in the constructor once the pointer and corner images are cut.
     */
    public byte[][] resourceData = new byte[2][];
    /**
     * Bit 0 picks which name string state 7 substitutes. Bit 64 is set when a game is saved on
     * exit, and it changes the state 2 menu.
     */
    public byte flags;
    public char[] textChars;
    /**
     * Entry i is where string i starts and entry i+1 is where it ends, so 182 offsets bound 181
     * strings.
     */
    public short[] textOffsets;
    public boolean updating;
    public boolean painting;
    public boolean saveNeeded;
    public int itemWidth;
    public int menuHeight;
    /**
     * Persisted as a single byte, so only 0..255 survives a save and reload.
     */
    public int playerRating = 100;
    public int opponentRating = 100;
    public int ratedDifficulty = -1;
    public int ratingChange = 0;
    /**
     * One bit per puzzle, numbered group*3 + index. Four groups of three use 12 bits, and the
     * record stores 16.
     */
    public int solvedMask = 0;
    /**
     * 88 slots of four ints, written and read as 352 big-endian ints.
     */
    public int[] savedPositions;

    public PoolMIDlet() {
        String[] playerNames = {"Player 1", "Player 2"};
        int[] playerScores = new int[2];
        System.gc();
        // The buffer is sized to the whole bundle. The loop below keeps reading because a single
        // read may return fewer bytes than asked.
        this.resourceData[0] = new byte[10729];

        try {
            System.gc();
            InputStream in = this.getClass().getResourceAsStream("/rditch");

            int count = 0;
            // Stops when the buffer is full or read returns -1 at end of stream. Any exception
            // abandons the read and leaves the remaining bytes zero.
            for(int offset = 0; offset != this.resourceData[0].length && count != -1; offset += count) {
                count = in.read(this.resourceData[0], offset, this.resourceData[0].length - offset);
            }

            in.close();
            System.gc();
        } catch (Exception e) {
        }

        this.canvas = new PoolCanvas(this);
        // These six images come from bundle 0 and must be cut before the next lines release it.
        this.sidePointerImage = this.loadImage(3715, 172);
        this.topPointerImage = this.loadImage(3887, 164);
        this.topLeftCornerImage = this.loadImage(4051, 160);
        this.topRightCornerImage = this.loadImage(4211, 159);
        this.bottomLeftCornerImage = this.loadImage(4370, 159);
        this.bottomRightCornerImage = this.loadImage(4529, 160);
        // From here on, loadImage and readBytes only work for offsets of 10729 and above.
        this.resourceData[0] = null;
        this.display = Display.getDisplay(this);
        this.resourceData[1] = new byte[9828];

        try {
            System.gc();
            InputStream in = this.getClass().getResourceAsStream("/r0");

            int count = 0;
            for(int offset = 0; offset != this.resourceData[1].length && count != -1; offset += count) {
                count = in.read(this.resourceData[1], offset, this.resourceData[1].length - offset);
            }

            in.close();
            System.gc();
        } catch (Exception e) {
        }

        // The ticker must exist before setState, which resets its tick counter and nextTickTime.
        this.ticker = new GameTimerTask(this);
        this.timer = new Timer();
        this.timer.schedule(this.ticker, 0L, GameTimerTask.MSEC_PER_TICK);
        // One flag per key index 0..18. pollKey and pollKeyFiltered read and clear these flags.
        this.keyStates = new boolean[19];

        for(int i = 0; i < this.menuItems.length; ++i) {
            this.menuItems[i] = new WrappedTextPanel(this, true);
        }

        // Enters the first splash screen.
        this.setState(29);
    }

    public final void loadStrings() {
        // With no saved record, the canvas table hue falls back to 0. Loading the record also
        // fills rating, flags, solvedMask and savedPositions.
        if (!this.loadRecord()) {
            this.canvas.tableHue = 0;
        }

        System.gc();

        try {
            if (this.textChars == null) {
                // Allocated once and reused on later calls. The 181 strings together must fit in
                // 4500 chars.
                this.textChars = new char[4500];
                this.textOffsets = new short[182];
            }

            InputStream in = this.getClass().getResourceAsStream("/text");
            DataInputStream data = new DataInputStream(in);

            // all strings are packed into one char array; textOffsets[i] marks where string i starts
            for(int i = 0; i < 181; ++i) {
                // Each string is a modified-UTF-8 entry. textOffsets[0] stays 0 from array
                // initialisation; for example, if the first string has 5 chars, textOffsets[1]
                // becomes 5.
                char[] chars = data.readUTF().toCharArray();
                System.arraycopy(chars, 0, this.textChars, this.textOffsets[i], chars.length);
                this.textOffsets[i + 1] = (short)(this.textOffsets[i] + chars.length);
            }

            in.close();
        } catch (Exception e) {
        }

        System.gc();
        this.font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }

    public final void drawBackground() {
        // Takes over the canvas's buffer when one exists and clears the canvas reference, so only
        // this class holds it. Otherwise it allocates a screen-sized buffer.
        if (this.backBuffer == null) {
            if (this.canvas.backBuffer == null) {
                this.backBuffer = this.createBuffer(this.canvas.screenWidth, this.canvas.screenHeight);
            } else {
                this.backBuffer = this.canvas.backBuffer;
                this.canvas.backBuffer = null;
            }
        }

        System.gc();
        Image frameImage = this.loadImage(12899, 593);
        this.headerImage = this.loadImage(13492, 194);
        this.logoImage = this.loadImage(13686, 960);
        Graphics g = this.backBuffer.getGraphics();
        // The menu box is 20 pixels narrower than the screen. On a 176-wide screen, panelWidth is
        // 156 and panelX is (20 >> 1) + 2 = 12.
        int panelWidth = this.canvas.screenWidth - 4 - 16;
        // Seven rows, each two pixels taller than the font. For example, a 12-pixel font gives 98.
        int panelHeight = (this.menuItems[0].getFontHeight() + 2) * 7;
        int availableHeight = this.canvas.screenHeight - this.headerImage.getHeight();
        this.panelX = (this.canvas.screenWidth - panelWidth >> 1) + 2;
        // Centres the box in the space below the header.
        this.panelY = this.headerImage.getHeight() + (this.canvas.screenHeight - this.headerImage.getHeight() - panelHeight >> 1);
        this.itemWidth = panelWidth - 16 - 4;
        this.menuHeight = panelHeight - 16;
        // When the box is taller than that space, it moves up so its bottom lands exactly on the
        // screen bottom: panelY + panelHeight = header + availableHeight = screenHeight.
        if (panelHeight > availableHeight) {
            this.panelY = this.headerImage.getHeight() - (panelHeight - availableHeight);
        }

        g.setClip(0, 0, this.canvas.screenWidth, this.canvas.screenHeight);
        g.setColor(25906);
        g.fillRect(0, 0, this.canvas.screenWidth, this.canvas.screenHeight);
        g.drawImage(this.headerImage, this.canvas.screenWidth >> 1, 0, Graphics.TOP | Graphics.HCENTER);
        g.drawImage(this.logoImage, this.canvas.screenWidth >> 1, this.headerImage.getHeight() - this.logoImage.getHeight() >> 1, Graphics.TOP | Graphics.HCENTER);
        g.setColor(21794);
        // Fills the box interior before the frame is drawn over its edges.
        g.fillRect(this.panelX + 3, this.panelY + 3, panelWidth - 10, panelHeight - 14);
        int left = this.panelX;
        int top = this.panelY;
        // frame pieces are cut from one image using the offset table: corners, then tiled edges
        g.setClip(left, top, offsetTable[2], offsetTable[3]);
        g.drawImage(frameImage, left - offsetTable[0], top - offsetTable[1], Graphics.TOP | Graphics.LEFT);
        int topX = left + offsetTable[2];
        int edgeX = left + (panelWidth - offsetTable[10]);

        // Tiles the top edge from after the top-left corner up to the x where the top-right corner
        // starts. The last tile may run past that point before the corner is drawn over it.
        while(topX < edgeX) {
            g.setClip(topX, top, offsetTable[6], offsetTable[7]);
            g.drawImage(frameImage, topX - offsetTable[4], top - offsetTable[5], Graphics.TOP | Graphics.LEFT);
            topX += offsetTable[6];
        }

        g.setClip(edgeX, top, offsetTable[10], offsetTable[11]);
        g.drawImage(frameImage, edgeX - offsetTable[8], top - offsetTable[9], Graphics.TOP | Graphics.LEFT);
        int sideY = top + offsetTable[11];
        int edgeY = top + (panelHeight - offsetTable[31]);

        // Tiles the right edge downward, then the bottom-right corner is drawn at edgeY.
        while(sideY < edgeY) {
            g.setClip(edgeX, sideY, offsetTable[18], offsetTable[19]);
            g.drawImage(frameImage, edgeX - offsetTable[16], sideY - offsetTable[17], Graphics.TOP | Graphics.LEFT);
            sideY += offsetTable[19];
        }

        g.setClip(edgeX, edgeY, offsetTable[30], offsetTable[31]);
        g.drawImage(frameImage, edgeX - offsetTable[28], edgeY - offsetTable[29], Graphics.TOP | Graphics.LEFT);
        int bottomX = edgeX - offsetTable[26];

        // The loop init moves edgeX back to the box's left x. The bottom edge is then tiled right
        // to left, starting one tile left of the bottom-right corner.
        for(edgeX -= panelWidth - offsetTable[10]; bottomX > edgeX; bottomX -= offsetTable[26]) {
            g.setClip(bottomX, edgeY, offsetTable[26], offsetTable[27]);
            g.drawImage(frameImage, bottomX - offsetTable[24], edgeY - offsetTable[25], Graphics.TOP | Graphics.LEFT);
        }

        g.setClip(edgeX, edgeY, offsetTable[22], offsetTable[23]);
        g.drawImage(frameImage, edgeX - offsetTable[20], edgeY - offsetTable[21], Graphics.TOP | Graphics.LEFT);
        // The left edge is tiled upward from just above the bottom-left corner until it would pass
        // minY.
        edgeY -= offsetTable[15];

        int minY;
        for(minY = this.panelY + 11; edgeY >= minY; edgeY -= offsetTable[15]) {
            g.setClip(edgeX, edgeY, offsetTable[14], offsetTable[15]);
            g.drawImage(frameImage, edgeX - offsetTable[12], edgeY - offsetTable[13], Graphics.TOP | Graphics.LEFT);
        }

        // Limits how far the final partial tile can start above minY to 2 pixels.
        if (edgeY < minY - 2) {
            edgeY = minY - 2;
        }

        // Draws a final left-edge tile clipped to start at minY, with its height cut by the
        // overshoot, to close any gap below the top corner.
        if (edgeY < minY) {
            g.setClip(edgeX, minY, offsetTable[14], offsetTable[15] - (minY - edgeY));
            g.drawImage(frameImage, edgeX - offsetTable[12], edgeY - offsetTable[13], Graphics.TOP | Graphics.LEFT);
        }

        // Redraws the top-left corner last, so it sits on top of any left-edge tile that
        // overlapped it.
        g.setClip(edgeX, top, offsetTable[2], offsetTable[3]);
        g.drawImage(frameImage, edgeX - offsetTable[0], top - offsetTable[1], Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, this.canvas.screenWidth, this.canvas.screenHeight);
    }

    public final boolean loadRecord() {
        RecordStore store = null;
        boolean loaded = false;
        ByteArrayInputStream stream = null;

        try {
            // Creates the store if it is absent. A new store has no record 1, so getRecord throws
            // and loaded stays false.
            store = RecordStore.openRecordStore("Snooker", true);
            stream = new ByteArrayInputStream(store.getRecord(1));
            // record layout: version 17, playerRating, flags, solvedMask (2 bytes little endian), then big endian ints
            if (stream.read() == 17) {
                // The rating is one byte, so it is read unsigned in 0..255. solvedMask is stored
                // low byte first, unlike the big-endian ints that follow.
                this.playerRating = stream.read() & 255;
                this.flags = (byte)stream.read();
                this.solvedMask = stream.read() & 255 | (stream.read() & 255) << 8;
                loaded = true;
                // Allocates the slot array only on the first load, as 88 four-int slots.
                if (this.savedPositions == null) {
                    this.savedPositions = new int[352];

                    for(int i = 0; i < 88; ++i) {
                        this.savedPositions[i << 2] = -1;
                        this.savedPositions[(i << 2) + 1] = 0;
                        this.savedPositions[(i << 2) + 2] = 0;
                        this.savedPositions[(i << 2) + 3] = 0;
                    }
                }

                for(int i = 0; i < this.savedPositions.length; ++i) {
                    // Rebuilds each int from four bytes, most significant first, mirroring
                    // saveRecord.
                    this.savedPositions[i] = (stream.read() & 255) << 24 | (stream.read() & 255) << 16 | (stream.read() & 255) << 8 | stream.read() & 255;
                }
            }
        } catch (Exception e) {
        } finally {
            // Each close has its own try, so a failure on one still lets the other run.
            try {
                stream.close();
            } catch (Exception e) {
            }

            try {
                store.closeRecordStore();
            } catch (Exception e) {
            }

        }

        // The ticker is null during the constructor's first load, hence the check.
        if (this.ticker != null) {
            this.ticker.nextTickTime = 0;
        }

        return loaded;
    }

    public final void saveRecord() {
        System.gc();

        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // write(int) keeps only the low 8 bits, so playerRating and flags are stored as single
            // bytes.
            stream.write(17);
            stream.write(this.playerRating);
            stream.write(this.flags);
            stream.write(this.solvedMask & 255);
            stream.write(this.solvedMask >> 8 & 255);
            if (this.savedPositions != null) {
                for(int i = 0; i < this.savedPositions.length; ++i) {
                    stream.write(this.savedPositions[i] >> 24 & 255);
                    stream.write(this.savedPositions[i] >> 16 & 255);
                    stream.write(this.savedPositions[i] >> 8 & 255);
                    stream.write(this.savedPositions[i] & 255);
                }
            }

            stream.close();
            byte[] bytes = stream.toByteArray();

            try {
                // Deleting and recreating the store makes the single added record id 1, which
                // loadRecord reads. Failure here, such as no store existing yet, is printed and
                // ignored.
                RecordStore.deleteRecordStore("Snooker");
            } catch (Exception e) {
                e.printStackTrace();
            }

            RecordStore store = RecordStore.openRecordStore("Snooker", true);

            try {
                store.addRecord(bytes, 0, bytes.length);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Any failure opening or closing the store drops the whole save silently through the
            // outer catch.
            store.closeRecordStore();
        } catch (Exception e) {
        }

        this.ticker.nextTickTime = 0;
    }

    public final int pollKey() {
        int key = -1;

        // Returns the highest pressed index and clears every flag. For example, with keys 3 and 7
        // set it returns 7, and both are reset.
        for(int i = 0; i < 19; ++i) {
            if (this.keyStates[i]) {
                key = i;
            }

            this.keyStates[i] = false;
        }

        return key;
    }

    public final int pollKeyFiltered() {
        int key = -1;

        for(int i = 0; i < 19; ++i) {
            // Keys 2, 8, 12 and 13 are neither reported nor cleared here, so their flags survive
            // this poll.
            if (i != 12 && i != 13 && i != 2 && i != 8) {
                if (this.keyStates[i]) {
                    key = i;
                }

                this.keyStates[i] = false;
            }
        }

        return key;
    }

    public final void startApp() {
        // Clearing paused lets paint draw again.
        this.display.setCurrent(this.canvas);
        this.paused = false;
    }

    public final void pauseApp() {
        this.paused = true;
        // Pausing during play (state 18) redraws the menu background and switches to state 19, so
        // the app resumes on that screen rather than in the game.
        if (this.state == 18) {
            this.drawBackground();
            this.setState(19);
        }

        this.ticker.nextTickTime = 0;
    }

    public final void destroyApp(boolean unconditional) {
        // A game in progress in canvas mode 0 is saved through the canvas, flagged with bit 64,
        // and marked for writing to the store below.
        if (this.state == 18 && this.canvas.mode == 0) {
            this.canvas.saveGame();
            this.flags |= 64;
            this.saveNeeded = true;
        }

        if (saveNeeded) {
            this.saveRecord();
        }

        // Runs the pause handling before the timer is cancelled and the MIDlet reports itself
        // destroyed.
        this.pauseApp();
        this.timer.cancel();
        this.notifyDestroyed();
    }

    public final void setState(int newState) {
        // Leaving state 31 frees its splash image and builds the menu background that later menu
        // screens draw from.
        if (this.state == 31) {
            this.screenImage = null;
            this.drawBackground();
        }

        System.gc();
        // Only a real change of screen discards pending key presses and restarts the tick count.
        // Re-entering the same state keeps both.
        if (newState != this.state) {
            this.pollKey();
            this.ticker.ticks = 0;
        }

        this.ticker.nextTickTime = 0;
        // Parks the state at -1 so paint draws nothing while menuData and the panels are half
        // rebuilt. The real state is set at the end.
        this.state = -1;
        this.canvas.markDirty(0, 0, this.canvas.screenWidth, this.canvas.screenHeight);
        // A pending save is written only on entry to state 1 or state 18.
        if (saveNeeded && (newState == 1 || newState == 18)) {
            this.saveRecord();
            this.saveNeeded = false;
        }

        // menuData holds four ints per entry: text id, target, style, selectable state
        switch(newState) {
            case 1:
                this.menuData = this.readInts(19901, 96);
                this.layoutMenu();
                break;
            case 2:
                this.menuData = this.readInts(19997, 48);
                // With a saved game flagged, a four-entry menu built in code replaces the table
                // from the bundle.
                if ((this.flags & 64) != 0) {
                    this.menuData = new int[16];
                    this.menuData[0] = 125;
                    this.menuData[1] = -1;
                    this.menuData[2] = 0;
                    this.menuData[3] = 1;
                    this.menuData[4] = 4;
                    this.menuData[5] = 5;
                    this.menuData[6] = 0;
                    this.menuData[7] = 1;
                    this.menuData[8] = 5;
                    this.menuData[9] = 32;
                    this.menuData[10] = 0;
                    this.menuData[11] = 1;
                    this.menuData[12] = 6;
                    this.menuData[13] = 1;
                    this.menuData[14] = 0;
                    this.menuData[15] = 1;
                }

                this.layoutMenu();
                break;
            case 3:
                this.canvas.computerOpponent = true;
                this.menuData = this.readInts(20301, 96);
                this.layoutMenu();
                // Greys difficulty rows above the one the rating allows. Rating 100 gives 1 +
                // 33/33 = 2, greying row 3 only. Rating 40 gives 1 + 93/33 = 3, greying none.
                int lastEnabled = 1 + (100 - this.playerRating + 33) / 33;

                for(int i = 3; i > lastEnabled; --i) {
                    this.menuItems[i].textColor = 34867;
                }

                // Row 4 stays in its normal colour only when the rating is 10 or below.
                if (this.playerRating > 10) {
                    this.menuItems[4].textColor = 34867;
                }
                break;
            case 4:
                this.menuData = this.readInts(20045, 64);
                this.layoutMenu();
                break;
            case 5:
                this.menuData = this.readInts(20045, 64);
                this.layoutMenu();
                break;
            case 7:
                this.menuData = this.readInts(20141, 48);
                // Fills the %N in string 11 with string 13 or 14, chosen by flag bit 0, into panel
                // 0. layoutMenu re-lays out entry 0 only if its text id is not -1.
                int nameId = (this.flags & 1) == 0 ? 13 : 14;
                char[] name = new char[this.textOffsets[nameId + 1] - this.textOffsets[nameId]];
                System.arraycopy(this.textChars, this.textOffsets[nameId], name, 0, name.length);
                this.menuItems[0].layoutText(new String(this.substitute(this.textChars, this.textOffsets[11], this.textOffsets[12], name)), 1, 0, 16777215, 0, this.itemWidth);
                this.layoutMenu();
                break;
            case 8:
                this.menuData = this.readInts(20109, 32);
                this.layoutMenu();
                break;
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
                // States 9..14 show resources 15..20 (state 9 gives 15) in one panel. The null
                // menuData makes paint use its single-panel path.
                this.menuItems[0].showResource(15 + newState - 9, this.canvas.screenWidth - 16, 0, -1);
                this.menuData = null;
                break;
            case 15:
                this.menuData = this.readInts(20189, 48);
                this.layoutMenu();
                break;
            case 16:
                this.menuItems[0].showResource(123, this.canvas.screenWidth - 16, 0, -1);
                this.menuData = null;
                break;
            case 18:
                this.ratedDifficulty = -1;
                this.canvas.drawTableBackground();
                this.canvas.startGame();
                // Screens wider than 160 get 0. Screens narrower than 120 get -13. Others get
                // -(160 - w) / 3, so width 130 gives -10. The box below is then widened by that
                // amount.
                int widthAdjust = this.canvas.screenWidth > 160 ? 0 : -(this.canvas.screenWidth < 120 ? 13 : (160 - this.canvas.screenWidth) / 3);
                // Mode bit 1 opens a message box and sets game state 12. Otherwise, with mode bit
                // 2 clear, the intro is shown.
                if ((this.canvas.mode & 1) != 0) {
                    this.canvas.messageBox = new WrappedTextPanel(this, false);
                    this.canvas.messageBox.showResource(22, this.canvas.screenWidth - widthAdjust - speakerWidth, 3, -1);
                    this.canvas.gameState = 12;
                } else if ((this.canvas.mode & 2) == 0) {
                    this.canvas.showIntro();
                }
                break;
            case 19:
                this.menuData = this.readInts(20493, 64);
                if (this.canvas.mode != 0) {
                    // Index 11 is entry 2's selectable field. Setting it to 2 greys that entry
                    // whenever the canvas mode is not 0.
                    this.menuData[11] = 2;
                }

                this.layoutMenu();
                break;
            case 20:
                this.menuData = this.readInts(20397, 96);
                this.layoutMenu();
                break;
            case 21:
                this.menuData = this.readInts(20237, 64);
                this.layoutMenu();
                break;
            case 22:
                this.menuData = new int[24];

                // Five entries with text ids 30..34 and no target, then a back entry (text 6)
                // leading to state 20.
                for(int i = 0; i < 20; i += 4) {
                    this.menuData[i] = 30 + (i >> 2);
                    this.menuData[i + 1] = -1;
                    this.menuData[i + 2] = 0;
                    this.menuData[i + 3] = 1;
                }

                this.menuData[20] = 6;
                this.menuData[21] = 20;
                this.menuData[22] = 0;
                this.menuData[23] = 1;
                this.layoutMenu();
                break;
            case 23:
                this.menuData = new int[20];

                for(int i = 0; i < 16; i += 4) {
                    this.menuData[i] = 31 + (i >> 2);
                    this.menuData[i + 1] = -1;
                    this.menuData[i + 2] = 0;
                    this.menuData[i + 3] = 1;
                }

                this.menuData[16] = 6;
                this.menuData[17] = 20;
                this.menuData[18] = 0;
                this.menuData[19] = 1;
                this.layoutMenu();
                break;
            case 24:
                this.menuData = new int[24];
                this.menuData[0] = 170;
                this.menuData[1] = -1;
                this.menuData[2] = 0;
                this.menuData[3] = 3;

                // A header entry (style 3, never the initial selection) plus four levels with text
                // 7 + level and target state 25 + level, greyed by default.
                for(int i = 4; i < 20; i += 4) {
                    int level = (i >> 2) - 1;
                    int levelMask = (1 << level * 3) - 1;
                    this.menuData[i] = 7 + level;
                    this.menuData[i + 1] = 25 + level;
                    this.menuData[i + 2] = 0;
                    this.menuData[i + 3] = 2;
                    // A level unlocks when (100 - rating) / 33 reaches it, or when all puzzles of
                    // every lower group are solved. levelMask for level 2 is (1 << 6) - 1,
                    // covering bits 0..5. Level 0 has mask 0, so it is always open.
                    if ((100 - this.playerRating) / 33 >= level) {
                        this.menuData[i + 3] = 1;
                    } else if ((this.solvedMask & levelMask) == levelMask) {
                        this.menuData[i + 3] = 1;
                    }
                }

                this.menuData[20] = 6;
                this.menuData[21] = 1;
                this.menuData[22] = 0;
                this.menuData[23] = 1;
                this.layoutMenu();
                break;
            case 25:
            case 26:
            case 27:
            case 28:
                this.menuData = new int[20];
                int group = newState - 25;
                this.menuData[0] = 7 + group;
                this.menuData[1] = -1;
                this.menuData[2] = 0;
                this.menuData[3] = 3;

                for(int i = 4; i < 16; i += 4) {
                    this.menuData[i] = 36 + ((i >> 2) - 1);
                    // Puzzle k of group g uses bit g*3 + k. A set bit shifts the text id by 3, so
                    // 36..38 become 39..41. For example, group 1, puzzle 2 tests bit 5.
                    if ((this.solvedMask & 1 << group * 3 + ((i >> 2) - 1)) != 0) {
                        this.menuData[i] += 3;
                    }

                    this.menuData[i + 1] = -1;
                    this.menuData[i + 2] = 0;
                    this.menuData[i + 3] = 1;
                }

                this.menuData[16] = 6;
                // The back entry returns to the level list in state 24.
                this.menuData[17] = 24;
                this.menuData[18] = 0;
                this.menuData[19] = 1;
                this.layoutMenu();
                break;
            case 29:
                this.screenImage = this.loadImage(14646, 420);
                break;
            case 30:
                this.screenImage = this.loadImage(15066, 791);
                break;
            case 31:
                this.screenImage = this.loadImage(15857, 4044);
                break;
            case 32:
                this.menuData = new int[12];
                this.menuData[0] = 23;
                this.menuData[1] = -1;
                this.menuData[2] = 0;
                this.menuData[3] = 0;
                this.menuData[4] = 125;
                this.menuData[5] = 3;
                this.menuData[6] = 0;
                this.menuData[7] = 1;
                this.menuData[8] = 6;
                this.menuData[9] = 2;
                this.menuData[10] = 0;
                this.menuData[11] = 1;
                this.layoutMenu();
                break;
            case 33:
            case 34:
            case 35:
            case 36:
                // States 33..36 show pages 126..129. Each page's second entry leads to the next
                // state, and the last one leads back to state 1.
                this.menuData = new int[8];
                this.menuData[0] = 126 + (newState - 33);
                this.menuData[1] = -1;
                this.menuData[2] = 0;
                this.menuData[3] = 0;
                if (newState == 36) {
                    this.menuData[4] = 6;
                    this.menuData[5] = 1;
                    this.menuData[6] = 0;
                    this.menuData[7] = 1;
                } else {
                    this.menuData[4] = 125;
                    this.menuData[5] = newState + 1;
                    this.menuData[6] = 0;
                    this.menuData[7] = 1;
                }

                this.layoutMenu();
                break;
            default:
                break;
        }

        // Set last, so paint only sees the new state after all of its data is ready.
        this.state = (byte)newState;
    }

    public final void layoutMenu() {
        this.selectedIndex = -1;
        // Starts at 1 and adds each panel height plus a one-pixel gap.
        this.totalHeight = 1;

        for(int i = 0; i < this.menuData.length >> 2; ++i) {
            if (this.menuData[i << 2] != -1) {
                // Mode 4 lays text out inverted and at a fixed width of 100. Every other mode uses
                // light text on the panel colour at itemWidth.
                if (this.menuData[(i << 2) + 2] != 4) {
                    this.menuItems[i].layoutResource(this.menuData[i << 2], 1, this.menuData[(i << 2) + 2], 16777215, 21794, this.itemWidth);
                } else {
                    this.menuItems[i].layoutResource(this.menuData[i << 2], 1, this.menuData[(i << 2) + 2], 0, 16777215, 100);
                }
            }

            // These colours are applied after layout so they override the colour the layout set.
            if (this.menuData[(i << 2) + 3] == 2) {
                this.menuItems[i].textColor = 34867;
            }

            if (this.menuData[(i << 2) + 3] == 3) {
                this.menuItems[i].textColor = 15710802;
            }

            this.menuItems[i].mode = (byte)this.menuData[(i << 2) + 2];
            // The first entry marked 1 becomes the selection. It stays -1 if no entry is marked 1.
            if (this.selectedIndex == -1 && this.menuData[(i << 2) + 3] == 1) {
                this.selectedIndex = i;
            }

            this.totalHeight += this.menuItems[i].getDrawHeight() + 1;
        }

    }

    public final void paint(Graphics g) {
        if (!this.paused) {
            // Busy-waits until neither the ticker's update nor another paint is running, then
            // claims the painting flag.
            while(this.updating || this.painting) {
                ;
            }

            this.painting = true;
            PoolCanvas.randomInt(2);

            switch(this.state) {
                case -1:
                    break;
                case 18:
                    this.canvas.renderScreen(g);
                    break;
                case 29:
                case 30:
                case 31:
                    g.setColor(0);
                    g.fillRect(0, 0, this.canvas.screenWidth, this.canvas.screenHeight);
                    // Splash states centre their image on a black screen.
                    g.drawImage(this.screenImage, this.canvas.screenWidth - this.screenImage.getWidth() >> 1, this.canvas.screenHeight - this.screenImage.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
                    break;
                default:
                    g.drawImage(this.backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
                    if (this.menuData == null) {
                        // Without menuData, only panel 0 is drawn, from the top left, bounded by
                        // the screen bottom.
                        this.menuItems[0].paint(g, 0, this.canvas.screenHeight - 1);
                        break;
                    }

                    int contentHeight = 0;
                    for(int i = 0; i < this.menuData.length >> 2; ++i) {
                        contentHeight += this.menuItems[i].getDrawHeight();
                    }

                    // Centres the entries vertically in the box, ignoring the one-pixel gaps. For
                    // example, menuHeight 82 and content 60 give panelY + 11.
                    int itemY = this.panelY + (this.menuHeight - contentHeight >> 1);
                    for(int i = 0; i < this.menuData.length >> 2; ++i) {
                        // The clip is reset for every entry because panel painting may change it.
                        g.setClip(this.panelX + 8, this.panelY, this.itemWidth, this.menuHeight);
                        int savedColor = this.menuItems[i].textColor;
                        // the selected entry is drawn highlighted, then its own text colour is restored
                        if (i == this.selectedIndex) {
                            this.menuItems[i].backColor = 14988122;
                            this.menuItems[i].textColor = 0;
                        } else {
                            this.menuItems[i].backColor = 21794;
                        }

                        this.menuItems[i].paint(g, this.panelX + 8, itemY);
                        this.menuItems[i].textColor = savedColor;
                        itemY += this.menuItems[i].getDrawHeight() + 1;
                    }
                    break;
            }

            // Restores a full-screen clip and releases the painting flag for the ticker.
            g.setClip(0, 0, this.canvas.screenWidth, this.canvas.screenHeight);
            this.painting = false;
        }
    }

    public final Image loadImage(int offset, int length) {
        // offsets past the first bundle index into the second one
        byte bundle;
        // For example, offset 12899 maps to bundle 1 at 12899 - 10729 = 2170.
        if (offset < 10729) {
            bundle = 0;
        } else {
            bundle = 1;
            offset -= 10729;
        }

        byte[] bytes = new byte[length];
        // Copies the slice into its own array before decoding it as an image.
        System.arraycopy(this.resourceData[bundle], offset, bytes, 0, length);
        return Image.createImage(bytes, 0, length);
    }

    public final byte[] readBytes(int offset, int length) {
        byte[] bytes = new byte[length];
        byte bundle;
        if (offset < 10729) {
            bundle = 0;
        } else {
            bundle = 1;
            offset -= 10729;
        }

        System.arraycopy(this.resourceData[bundle], offset, bytes, 0, length);
        return bytes;
    }

    public final int[] readInts(int offset, int length) {
        byte[] bytes = this.readBytes(offset, length);
        int[] values = new int[length >> 2];

        // Big-endian, four bytes per int, so length must be a multiple of 4. For example, 96 bytes
        // give 24 ints, which is six menu entries.
        for(int i = 0; i < length; i += 4) {
            values[i >> 2] = ((bytes[i] & 255) << 24) + ((bytes[i + 1] & 255) << 16) + ((bytes[i + 2] & 255) << 8) + (bytes[i + 3] & 255);
        }

        return values;
    }

    public final Image createBuffer(int width, int height) {
        // Creates a mutable image so drawBackground can draw into it.
        Image image = Image.createImage(width, height);
        System.gc();
        return image;
    }

    // copies source[start..end) and replaces the "%N" placeholder with the given text
    public final char[] substitute(char[] source, int start, int end, char[] replacement) {
        int out = 0;
        int length = end - start;
        // Sized for exactly one two-char %N. For example, "Hi %N!" with "Bob" has length 6 and
        // yields 7 chars, "Hi Bob!".
        char[] result = new char[length - 2 + replacement.length];

        for(int i = 0; i < length; ++i) {
            // The i != length - 1 check keeps a trailing '%' from reading past end.
            if (i != length - 1 && source[start + i] == '%' && source[start + i + 1] == 'N') {
                System.arraycopy(replacement, 0, result, out, replacement.length);
                out += replacement.length;
                // Skips the 'N' of the placeholder.
                ++i;
            } else {
                result[out++] = source[start + i];
            }
        }

        return result;
    }

    public final char[] formatTextWith(int textId, char[] replacement) {
        // textId must be 0..180 so that textId + 1 is a valid offset.
        return this.substitute(this.textChars, this.textOffsets[textId], this.textOffsets[textId + 1], replacement);
    }

    public final char[] formatTextById(int textId, int argId) {
        // Both ids use the same bounds as getString.
        return this.substitute(this.textChars, this.textOffsets[textId], this.textOffsets[textId + 1], this.getString(argId).toCharArray());
    }

    public final String getString(int textId) {
        // Builds a new String from the packed chars between offsets textId and textId + 1.
        return new String(this.textChars, this.textOffsets[textId], this.textOffsets[textId + 1] - this.textOffsets[textId]);
    }
}
