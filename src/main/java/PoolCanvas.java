/*
 * Runs a cue-sports table game on a MIDP Canvas. The constructor loads images and table geometry
 * from the midlet's data; drawTableBackground paints the static table and side panel once into a
 * back buffer; initLevel lays out the balls. tick advances one frame: it steps ball physics,
 * judges a finished shot for the current mode, lets the computer player write simulated key
 * presses, and turns midlet.keyStates into gameState changes. processKeys turns key events into
 * keyStates and repaints the area gathered by markDirty, while renderScreen draws balls, guides,
 * scores and meters over the back buffer. Ball positions are table units shifted left 8 bits,
 * mapped to pixels by scale, and saveGame and loadGame move the same fields in one fixed order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Most state is public and shared with PoolMIDlet, which supplies keyStates, the ticker, text
 * resources and save data; implementing LookupTables gives direct access to the ball spots, point
 * values and trick-shot tables read by the rack, scoring and demonstration code.
 */
public class PoolCanvas extends Canvas implements LookupTables
{
	/**
	 * Selects the rule set: 0 applies the scoring, foul and turn logic and shows the score panel,
	 * 1 resets allowedMask to -1 after every shot so any ball may be played, and 2 judges
	 * trick-shot levels against LookupTables.trickShotGoals.
	 */
	public int mode;
	/**
	 * Shared by all instances through randomInt.
	 */
	public static Random rng = new Random();
	public PoolMIDlet midlet;
	/**
	 * Taken over from the midlet in drawTableBackground; holds the static table and panel that
	 * renderScreen copies first on every frame, so it must be set before the first render.
	 */
	public Image backBuffer;
	public Image speakerImage;
	public Image gaugeImage;
	public Image sliderImage;
	public Image markerImage;
	public Image cornerImage;
	public Image hudImage;
	public Image meterImage;
	public Image meterBackImage;
	/**
	 * Indexed by ball type 0 to 7 for the balls themselves; entry 8 is the shadow drawn under
	 * every ball.
	 */
	public Image[] ballImages;
	/**
	 * Read by the physics and bank search as eight-int records: start point at 0 and 1, an angle
	 * in degrees at 2, end point at 3 and 4, a second angle at 5 and a normal vector at 6 and 7.
	 * drawTableBackground reads the same data in groups of three records (24 ints).
	 */
	public int[] cushionSegments;
	/**
	 * Triplets of centre x, centre y and radius in plain table units, without the 8-bit shift that
	 * ball coordinates carry.
	 */
	public int[] pockets;
	public int tableHue;
	/**
	 * RGB derived from tableHue by hueToRgb in drawTableBackground; also tints the gauge box and
	 * the pulsing option text.
	 */
	public int tableColor;
	/**
	 * Ball centres in table units shifted left by 8, so one table unit is 256 and the table spans
	 * 0 to 914 << 8 across and 0 to 1676 << 8 down. Slot index and ball type are separate:
	 * ballTypes tells what each slot holds.
	 */
	public int[] ballX;
	public int[] ballY;
	/**
	 * Direction of travel as a vector of length about 16384 (sinFixed output shifted left 4), so
	 * velX * speed >> 14 moves a ball by speed fixed-point units per tick; zero when at rest.
	 */
	public int[] ballVelX;
	public int[] ballVelY;
	/**
	 * Distance per tick in shifted units; tick multiplies it by 251/256 every tick and zeroes it
	 * once it falls below 400.
	 */
	public int[] ballSpeed;
	/**
	 * Set to 5 on each cushion bounce and counted down by one per physics tick.
	 */
	public int[] ballCooldown;
	/**
	 * -1 marks an empty slot; any other value indexes ballImages and is used as a bit position in
	 * pocketedMask, touchedMask and allowedMask.
	 */
	public byte[] ballTypes;
	/**
	 * Pairs of half-extents (a, b) from which drawOvalShape builds a shape symmetric in eight
	 * directions; the last pair also gives the solid centre rectangle.
	 */
	public byte[] ovalPoints;
	public byte[] scaledOvalPoints;
	public int savedCounterJ;
	public int savedCounterI;
	/**
	 * In sixteenths of a degree, 5760 to a full turn, kept within -2880..2880; 0 points towards
	 * smaller y and 1440 towards larger x, the same convention as sinFixed, cosFixed and
	 * atan2Fixed.
	 */
	public int aimAngle;
	/**
	 * Angle change per aiming step; doubled after every applied step up to a limit and reset to 1
	 * whenever no direction key is held.
	 */
	public int aimStep;
	/**
	 * Slot of the ball the aim line first reaches: -1 for none or for a ball whose type is not
	 * allowed, and -100 as a request to recompute on the next aiming tick even without input.
	 */
	public int aimTargetBall;
	/**
	 * Direction drawn from the aimed-at ball, in sixteenths of a degree, written by findNextBall
	 * when called with updateAim.
	 */
	public int cueDeflection;
	public boolean ballsMoving;
	/**
	 * Allows returning to cue-ball placement with key 0 during aiming; true after initLevel and
	 * cleared after every judged shot.
	 */
	public boolean cueCanShoot;
	/**
	 * Set while the cue ball (or, in state 13, the selected ball) overlaps another ball or lies
	 * outside the placement area; placement and colour choice refuse to confirm while it is set.
	 */
	public boolean cueBlocked;
	public boolean pendingReset;
	public boolean pauseFlag;
	/**
	 * Set when a match or trick-shot sequence ends; it also shifts message boxes' pace by 5
	 * instead of 6 bits, halving their scrolling speed.
	 */
	public boolean roundOver;
	/**
	 * When true, player 1 is driven by the planning code in tick and handleKey ignores the human's
	 * keys (except #) during that turn.
	 */
	public boolean computerOpponent;
	/**
	 * Which of the two prompt options is highlighted; left and right keys flip it, and the prompt
	 * states read it on confirmation.
	 */
	public boolean firstOptionChosen;
	public boolean tossHeads;
	public boolean spareFlag;
	public boolean firstShot;
	/**
	 * Computer strength: loops run 4 << difficulty, 8 << difficulty and 24 << difficulty attempts,
	 * aim noise applies below 2, and values 0 or above also select rated-match messages.
	 */
	public int difficulty;
	/**
	 * One bit per ball type pocketed during the current shot; cleared after each shot is judged.
	 */
	public int pocketedMask;
	/**
	 * One bit per type struck by the ball whose type equals cueBallIndex during the current shot.
	 */
	public int touchedMask;
	public int pocketedCount;
	/**
	 * Type of the first ball struck by the ball in slot 0, or -1 until that first collision.
	 */
	public int firstHitType;
	/**
	 * Slot of the cue ball; initLevel sets 0, which is also the slot the standard rack gives type
	 * 0.
	 */
	public int cueBallIndex;
	/**
	 * Phase dispatched on by tick: 0 aiming, 1 placing the cue ball, 2 setting spin, 3 power
	 * meter, 4 to 7 two-option prompts, 8 coin toss, 9 choosing a type 2 to 7, 10 slider before
	 * release, 12 and 13 choosing and moving a ball, 14 computer demonstration, 15 match won.
	 */
	public int gameState;
	/**
	 * Runs 0 to 511; the meter value is a triangle wave rising to 256 and falling back, so 384
	 * reads as 128.
	 */
	public int powerPhase;
	/**
	 * Pause counter for the power meter: 10 ticks are spent at the top of each swing.
	 */
	public int idleTicks;
	/**
	 * Spin in -256..256 on each axis, kept inside a circle of radius 256 while set, scaled by shot
	 * power on release and decayed by 250/256 on every physics tick.
	 */
	public int spinX;
	public int spinY;
	/**
	 * 0 or 1; also indexes scores and gamesWon.
	 */
	public int currentPlayer;
	public int playerChoice;
	public int extraCounter;
	/**
	 * One bit per ball type that may be struck first and potted without a foul; -1 allows every
	 * type, 252 allows types 2 to 7.
	 */
	public int allowedMask;
	/**
	 * Counts down during states 0 to 2 and forces a full repaint every 900 ticks.
	 */
	public int idleTimer;
	/**
	 * Ticks the computer waits on a two-option prompt before confirming; it confirms when this
	 * reaches 30.
	 */
	public int menuCounter;
	public int digitWidth;
	public int digitHeight;
	/**
	 * Match length: a player wins the match once gamesWon exceeds winGoal / 2.
	 */
	public int winGoal;
	public int[] scores;
	public int[] gamesWon;
	/**
	 * Sequence of target types in mode 0, indexed by nextBallIndex; in states 12 and 13
	 * nextBallIndex holds a ball slot instead.
	 */
	public int[] ballOrder;
	public int nextBallIndex;
	/**
	 * 1 after a type-1 ball was potted legally, meaning the next shot is at a chosen type from 2
	 * to 7.
	 */
	public int shotPending;
	/**
	 * Type-1 balls still on the table; 15 after a standard rack.
	 */
	public int ballsLeft;
	/**
	 * Type-1 balls pocketed during the current shot; each one scores on a type-1 shot.
	 */
	public int ballsPottedThisTurn;
	/**
	 * Collisions of the ball whose type equals cueBallIndex with type-1 balls during the current
	 * shot.
	 */
	public int redContacts;
	/**
	 * Points gained in the current visit; announced when the turn passes with a positive total.
	 */
	public int turnScore;
	/**
	 * Type the current shot is aimed at; scoring and foul values are read from ballPoints by it.
	 */
	public int targetType;
	/**
	 * Pixels per table unit times 256, derived from the screen height so the 1676-unit table
	 * length fills the screen; scale(n) applies it.
	 */
	public int scale;
	/**
	 * Raised by 16 per tick in state 10 up to 256, pulling the power slider back before the balls
	 * start.
	 */
	public int sliderOffset;
	public int currentLevel;
	/**
	 * Trick-shot failures by the human; two in a row start the computer demonstration.
	 */
	public int consecutiveLosses;
	/**
	 * Cushion contacts of the ball whose type equals cueBallIndex during the current shot.
	 */
	public int cushionHits;
	/**
	 * Player who began the current frame; the next frame is begun by the other.
	 */
	public int lastPlayer;
	/**
	 * Ticks a direction key has been held while aiming; drives the repeat delay and step limits.
	 */
	public int aimHoldTicks;
	/**
	 * Cue-ball placement the computer has planned; -1 in targetX means none.
	 */
	public int targetX;
	public int targetY;
	/**
	 * Aim the computer steers towards, in sixteenths of a degree like aimAngle.
	 */
	public int targetAngle;
	/**
	 * Power the computer waits for on the meter, on the scale 0..320 used in state 3; -1 means no
	 * shot planned yet, which triggers planning.
	 */
	public int targetPower;
	/**
	 * Spin the computer steers towards in state 2, on the same -256..256 scale as spinX and spinY.
	 */
	public int spinTargetX;
	public int spinTargetY;
	/**
	 * Type the computer settles on in state 9; 0 or less means not chosen yet.
	 */
	public int aiBallType;
	/**
	 * Ticks between the computer's simulated type changes in state 9.
	 */
	public int aiTimer;
	/**
	 * While non-null, tick only animates and dismisses it; its nextAction decides what happens on
	 * dismissal.
	 */
	public WrappedTextPanel messageBox;
	public WrappedTextPanel titleBox;
	public WrappedTextPanel optionA;
	public WrappedTextPanel optionB;
	/**
	 * Option the computer has chosen on a two-option prompt; null until it decides.
	 */
	public WrappedTextPanel selectedOption;
	public byte[][] midiData;
	/**
	 * May stay null if loading failed; playSound ignores the resulting error.
	 */
	public Player ballSound;
	public Image digitFont;
	public Image smallFont;
	/**
	 * Pixel height of the score header at the top of the side panel; the meter and gauge are laid
	 * out below it.
	 */
	public int topMargin;
	public int bottomY;
	/**
	 * Pixel top of the power gauge box, set in drawTableBackground.
	 */
	public int gaugeTop;
	public int gaugeHeight;
	public int panelSpacing;
	/**
	 * Pixel top of the spin meter, set in drawTableBackground.
	 */
	public int meterTop;
	public short screenWidth;
	public short screenHeight;
	/**
	 * Both indexed by the action numbers handleKey assigns (0 to 16 are used); keyHeld becomes
	 * true on release, keyPressedEvent on press.
	 */
	public boolean[] keyHeld;
	public boolean[] keyPressedEvent;
	/**
	 * Inclusive pixel bounds of the area to repaint; markDirty treats it as empty while left
	 * equals right or top equals bottom, as after processKeys resets all four to 0.
	 */
	public int dirtyX;
	public int dirtyY;
	public int dirtyRight;
	public int dirtyBottom;
	/**
	 * Last released key codes in mode 0, written in a ring of four and checked as a sequence
	 * whenever the fourth entry has been filled.
	 */
	public int keyBufferPos;
	public int[] keyBuffer;


	/**
	 * Loads images and table geometry from the midlet, measures the screen and derives scale; the
	 * table itself is drawn later by drawTableBackground and the balls are placed by initLevel.
	 */
	public PoolCanvas(PoolMIDlet midlet)
	{
		this.mode = 0;
		this.idleTicks = 0;
		this.scores = new int[] { 0, 0 };
		this.gamesWon = new int[] { 0, 0 };
		this.ballOrder = new int[] { 1, 2, 3, 4, 5, 6, 7 };
		this.turnScore = 0;
		this.targetType = 1;
		this.scale = 1;
		this.sliderOffset = 0;
		this.currentLevel = 0;
		this.consecutiveLosses = 0;
		this.cushionHits = 0;
		this.lastPlayer = 0;
		this.aimHoldTicks = 0;
		this.topMargin = 28;
		this.panelSpacing = 2;
		this.keyBufferPos = 0;
		this.keyBuffer = new int[] { 0, 0, 0, 0 };
		this.midlet = midlet;
		this.speakerImage = midlet.loadImage(782, 1757);
		// Half the speaker image width; later taken off message-box widths.
		midlet.speakerWidth = speakerImage.getWidth() >> 1;
		this.markerImage = midlet.loadImage(2539, 194);
		this.keyHeld = new boolean[19];
		this.keyPressedEvent = new boolean[19];
		this.cushionSegments = midlet.readInts(0, 576);
		this.pockets = midlet.readInts(576, 72);
		this.ovalPoints = midlet.readBytes(648, 18);

		this.titleBox = new WrappedTextPanel(midlet, false);
		this.optionA = new WrappedTextPanel(midlet, false);
		this.optionB = new WrappedTextPanel(midlet, false);
		this.screenWidth = (short)this.getWidth();
		this.screenHeight = (short)this.getHeight();
		// Example: a 208-pixel-high screen gives (208 << 8) / 1676 = 31, so scale(914) = 914 * 31
		// >> 8 = 110 pixels of table width and the side panel gets the rest.
		this.scale = (this.screenHeight << 8) / 1676;
		this.scaledOvalPoints = new byte[this.ovalPoints.length];
		for (int i = 0; i < this.ovalPoints.length; ++i)
		{
			// Each point is multiplied by (scale(10800) + 256) / 60 and shifted down 8; with scale
			// 31 that factor is (1307 + 256) / 60 = 26.
			this.scaledOvalPoints[i] = (byte)(this.ovalPoints[i] * ((this.scale(10800) + 256) / 60) >> 8);
		}

		this.ballImages = new Image[9];
		// Pairs of arguments for loadImage, two per ball image.
		int[] imageSpecs = midlet.readInts(678, 72);
		for (int i = 0; i < this.ballImages.length; ++i)
		{
			this.ballImages[i] = midlet.loadImage(imageSpecs[i << 1], imageSpecs[(i << 1) + 1]);
		}

		this.digitFont = midlet.loadImage(2733, 319);
		this.smallFont = midlet.loadImage(3052, 233);
		this.cornerImage = midlet.loadImage(3285, 273);
		this.hudImage = midlet.loadImage(3558, 157);
		// The digit strip holds 14 glyphs; the extra pixel of height separates the two score rows.
		this.digitWidth = this.digitFont.getWidth() / 14;
		this.digitHeight = this.digitFont.getHeight() + 1;
		this.loadResources();

	}

	/**
	 * Maps table units to pixels, or shifted table positions to pixels times 256 (callers then
	 * shift right 8); with scale 31, scale(392) = 47.
	 */
	private final int scale(final int n)
	{
		return n * this.scale >> 8;
	}

	/**
	 * Loads optional audio; both blocks swallow every exception, so midiData entries and ballSound
	 * may remain null.
	 */
	public final void loadResources()
	{
		try
		{
			// Offset and length pairs; a zero length leaves that entry null.
			int[] sizes = this.midlet.readInts(10725, 4);
			this.midiData = new byte[1][];
			for (int index = 0; index < 1; ++index)
			{
				if (sizes[(index << 1) + 1] != 0)
				{
					this.midiData[index] = this.midlet.readBytes(sizes[index << 1], sizes[(index << 1) + 1]);
				}
			}
		}
		catch (final Exception ex) { }
		try
		{
			this.ballSound = Manager.createPlayer(this.getClass().getResourceAsStream("/ball1.mid"), "audio/midi");
			this.ballSound.prefetch();
		}
		catch (final Exception ex2) { }
	}

	/**
	 * Returns silently when bit 0 of midlet.flags is set; the player is stopped before being
	 * started, and any error, including a null player, is ignored.
	 */
	public final void playSound(final int n)
	{
		if ((this.midlet.flags & 0x1) != 0x0)
		{
			return;
		}
		try
		{
			this.ballSound.stop();
			this.ballSound.start();
		}
		catch (final Exception ex) { }
	}

	/**
	 * Builds a filled round shape by symmetry: each (a, b) pair, scaled by scaleX/256 and
	 * scaleY/256, gives horizontal chords at ±b with half-width a and vertical chords at ±a with
	 * half-height b, and the last pair's rectangle fills the centre. With fill false the lower and
	 * left chords are redrawn darker and a single highlight pixel is set up and to the right of
	 * centre.
	 */
	public final void drawOvalShape(Graphics g, int color, int x, int y, int scaleX, int scaleY, boolean fill)
	{
		g.setColor(color);
		for (int i = 0; i < (this.ovalPoints.length >> 1); ++i)
		{
			g.drawLine(x - (this.ovalPoints[i << 1] * scaleX >> 8), y - (this.ovalPoints[(i << 1) + 1] * scaleY >> 8), x + (this.ovalPoints[i << 1] * scaleX >> 8), y - (this.ovalPoints[(i << 1) + 1] * scaleY >> 8));
			g.drawLine(x - (this.ovalPoints[i << 1] * scaleX >> 8), y + (this.ovalPoints[(i << 1) + 1] * scaleY >> 8), x + (this.ovalPoints[i << 1] * scaleX >> 8), y + (this.ovalPoints[(i << 1) + 1] * scaleY >> 8));
			g.drawLine(x - (this.ovalPoints[(i << 1) + 1] * scaleX >> 8), y - (this.ovalPoints[i << 1] * scaleY >> 8), x - (this.ovalPoints[(i << 1) + 1] * scaleX >> 8), y + (this.ovalPoints[i << 1] * scaleY >> 8));
			g.drawLine(x + (this.ovalPoints[(i << 1) + 1] * scaleX >> 8), y - (this.ovalPoints[i << 1] * scaleY >> 8), x + (this.ovalPoints[(i << 1) + 1] * scaleX >> 8), y + (this.ovalPoints[i << 1] * scaleY >> 8));
		}
		g.fillRect(x - (this.ovalPoints[this.ovalPoints.length - 2] * scaleX >> 8), y - (this.ovalPoints[this.ovalPoints.length - 1] * scaleY >> 8), (this.ovalPoints[this.ovalPoints.length - 2] * scaleX >> 8 << 1) + 1, (this.ovalPoints[this.ovalPoints.length - 1] * scaleY >> 8 << 1) + 1);
		if (!fill)
		{
			// Each channel multiplied by 192/256, so 0x808080 becomes 0x606060.
			g.setColor((color >> 16) * 192 >> 8 << 16 | ((color >> 8 & 0xFF) * 192 & 0xFF00) | (color & 0xFF) * 192 >> 8);
			for (int i = 0; i < (this.ovalPoints.length >> 1); ++i)
			{
				g.drawLine(x - (this.ovalPoints[i << 1] * scaleX >> 8), y + (this.ovalPoints[(i << 1) + 1] * scaleY >> 8), x + (this.ovalPoints[i << 1] * scaleX >> 8), y + (this.ovalPoints[(i << 1) + 1] * scaleY >> 8));
				g.drawLine(x - (this.ovalPoints[(i << 1) + 1] * scaleX >> 8), y - (this.ovalPoints[i << 1] * scaleY >> 8), x - (this.ovalPoints[(i << 1) + 1] * scaleX >> 8), y + (this.ovalPoints[i << 1] * scaleY >> 8));
			}
			// Inverting, taking a quarter and inverting back moves each channel three quarters of
			// the way to white: 0x808080 gives inverse 0x7F7F7F, quarter 0x1F1F1F, result
			// 0xE0E0E0.
			color = 16777215 - color;
			g.setColor(16777215 - (((color >> 16) * 64 >> 8 << 16) | ((color >> 8 & 0xFF) * 64 & 0xFF00) | (color & 0xFF) * 64 >> 8));
			// One pixel at half the last pair's offsets, up and right of centre.
			g.drawLine(x + (this.ovalPoints[this.ovalPoints.length - 2] * scaleX >> 8 >> 1), y - (this.ovalPoints[this.ovalPoints.length - 1] * scaleY >> 8 >> 1), x + (this.ovalPoints[this.ovalPoints.length - 2] * scaleX >> 8 >> 1), y - (this.ovalPoints[this.ovalPoints.length - 1] * scaleY >> 8 >> 1));
		}
	}

	/**
	 * Maps hue 0..255 to a cloth colour. Up to 128 red is 0, green falls from 170 to 100 and blue
	 * rises along a square curve: hue 0 gives 0x00AA00, hue 128 gives 0x0064C8. Above 128 red
	 * grows towards 200 and blue falls back: hue 129 gives (7, 100, 200) and hue 255 gives (200,
	 * 1, 4).
	 */
	public final int hueToRgb(final int hue)
	{
		int rgb;
		if (hue <= 128)
		{
			rgb = (170 - (70 * hue >> 7)) << 8 | (200 - ((128 - hue) * (128 - hue) * 200 >> 14));
		}
		else
		{
			rgb = (200 - ((255 - hue) * (255 - hue) * 200 >> 14)) << 16 | (200 - (100 * hue >> 7)) << 8 | (200 - ((hue - 128) * (hue - 128) * 200 >> 14));
		}
		return rgb;
	}

	/**
	 * Glyphs sit 6 pixels apart in one strip; the 6×10 clip shows glyph number digit after
	 * shifting the image left by 6 × digit. Negative values draw their magnitude, and the clip is
	 * left set for the caller to reset.
	 */
	public final void drawDigit(final int x, final int y, Graphics g, final Image digitImage, int digit)
	{
		if (digit < 0)
		{
			digit = 0 - digit;
		}
		g.setClip(x, y, 6, 10);
		g.drawImage(digitImage, x - 6 * digit, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Paints everything that does not move into the back buffer and lays out the side panel; it
	 * also clears gamesWon and consecutiveLosses, so calling it starts a new match tally.
	 * renderScreen relies on backBuffer being set here first.
	 */
	public final void drawTableBackground()
	{
		this.gamesWon[0] = 0;
		this.gamesWon[1] = 0;
		this.consecutiveLosses = 0;
		// The midlet's image is taken over and the midlet's reference cleared, leaving this canvas
		// as the only one drawing into it.
		this.backBuffer = this.midlet.backBuffer;
		this.midlet.backBuffer = null;
		Graphics graphics = this.backBuffer.getGraphics();
		this.tableColor = this.hueToRgb(this.tableHue);
		graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
		graphics.setColor(this.tableColor);
		graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
		// Each channel moves a quarter of the way to white, 255 - (255 - c) * 3 / 4: 0 becomes 64
		// and 200 becomes 214.
		graphics.setColor(16777215 - ((255 - (this.tableColor >> 16)) * 3 / 4 << 8 << 8) - ((255 - (this.tableColor >> 8 & 0xFF)) * 3 / 4 << 8) - (255 - (this.tableColor & 0xFF)) * 3 / 4);
		// A line across at y 392, two single-pixel spots at x 457, and a half circle of radius 152
		// above the line's midpoint; placement checks in tick use the same centre (457, 392) and
		// radius (23104 is 152 squared).
		graphics.drawLine(0, this.scale(392), this.scale(914), this.scale(392));
		graphics.drawLine(this.scale(457), this.scale(1230), this.scale(457), this.scale(1230));
		graphics.drawLine(this.scale(457), this.scale(1330), this.scale(457), this.scale(1330));

		graphics.drawArc(this.scale(457) - this.scale(152), this.scale(392) - this.scale(152), this.scale(152) << 1, this.scale(304), 180, -180);
		graphics.setColor((this.tableColor >> 16) * 210 >> 8 << 16 | ((this.tableColor >> 8 & 0xFF) * 210 & 0xFF00) | (this.tableColor & 0xFF) * 210 >> 8);
		// Each group of three records is filled as 16 interpolated lines between the edge from
		// ints 0,1 to 3,4 and the edge from ints 19,20 to 16,17; this pass uses the colour at
		// 210/256, shifted one pixel left and down, as a shadow.
		for (int segment = 0; segment < this.cushionSegments.length / 24; ++segment)
		{
			for (int step = 0; step < 16; ++step)
			{
				graphics.drawLine(this.scale(this.cushionSegments[segment * 24 + 0] + ((this.cushionSegments[segment * 24 + 3] - this.cushionSegments[segment * 24 + 0]) * step >> 4)) - 1, this.scale(this.cushionSegments[segment * 24 + 1] + ((this.cushionSegments[segment * 24 + 4] - this.cushionSegments[segment * 24 + 1]) * step >> 4)) + 1, this.scale(this.cushionSegments[segment * 24 + 19] + ((this.cushionSegments[segment * 24 + 16] - this.cushionSegments[segment * 24 + 19]) * step >> 4)) - 1, this.scale(this.cushionSegments[segment * 24 + 20] + ((this.cushionSegments[segment * 24 + 17] - this.cushionSegments[segment * 24 + 20]) * step >> 4)) + 1);
			}
		}
		graphics.setColor(16777215 - ((255 - (this.tableColor >> 16)) * 3 >> 2 << 8 << 8) - ((255 - (this.tableColor >> 8 & 0xFF)) * 3 >> 2 << 8) - ((255 - (this.tableColor & 0xFF)) * 3 >> 2));
		// Second pass of the same bands in the lightened line colour, without the offset, over the
		// shadow.
		for (int segment = 0; segment < this.cushionSegments.length / 24; ++segment)
		{
			for (int step = 0; step < 16; ++step)
			{
				graphics.drawLine(this.scale(this.cushionSegments[segment * 24 + 0] + ((this.cushionSegments[segment * 24 + 3] - this.cushionSegments[segment * 24 + 0]) * step >> 4)), this.scale(this.cushionSegments[segment * 24 + 1] + ((this.cushionSegments[segment * 24 + 4] - this.cushionSegments[segment * 24 + 1]) * step >> 4)), this.scale(this.cushionSegments[segment * 24 + 19] + ((this.cushionSegments[segment * 24 + 16] - this.cushionSegments[segment * 24 + 19]) * step >> 4)), this.scale(this.cushionSegments[segment * 24 + 20] + ((this.cushionSegments[segment * 24 + 17] - this.cushionSegments[segment * 24 + 20]) * step >> 4)));
			}
		}
		// Rail textures are tiled over four strips, left and right scale(30) wide and top and
		// bottom scale(30) high; each clip keeps tiles inside its strip.
		Image endRailImage = this.midlet.loadImage(11430, 231);
		Image sideRailImage = this.midlet.loadImage(11661, 242);
		graphics.setClip(0, 0, this.scale(30), this.scale(1676));
		for (int tileX = 0; tileX < this.scale(30); tileX += sideRailImage.getWidth())
		{
			for (int tileY = 0; tileY < this.scale(1676); tileY += sideRailImage.getHeight())
			{
				graphics.drawImage(sideRailImage, tileX, tileY, Graphics.TOP | Graphics.LEFT);
			}
		}
		graphics.setClip(0, 0, this.scale(914), this.scale(30));
		for (int tileX = 0; tileX < this.scale(914); tileX += endRailImage.getWidth())
		{
			for (int tileY = 0; tileY < this.scale(30); tileY += endRailImage.getHeight())
			{
				graphics.drawImage(endRailImage, tileX, tileY, Graphics.TOP | Graphics.LEFT);
			}
		}
		graphics.setClip(this.scale(884), 0, this.scale(30) + 1, this.scale(1676));
		for (int tileX = 0; tileX < this.scale(30) + 1; tileX += sideRailImage.getWidth())
		{
			for (int tileY = 0; tileY < this.scale(1676); tileY += sideRailImage.getHeight())
			{
				graphics.drawImage(sideRailImage, this.scale(884) + tileX, tileY, Graphics.TOP | Graphics.LEFT);
			}
		}
		graphics.setClip(0, this.scale(1646), this.scale(914), this.scale(30));
		for (int tileX = 0; tileX < this.scale(914); tileX += endRailImage.getWidth())
		{
			for (int tileY = 0; tileY < this.scale(30); tileY += endRailImage.getHeight())
			{
				graphics.drawImage(endRailImage, tileX, this.scale(1646) + tileY, Graphics.TOP | Graphics.LEFT);
			}
		}
		graphics.setClip(0, 0, this.scale(914), this.scale(1676));
		// Fixed highlight and shade lines around the rails, then solid corner blocks 80 by 30 and
		// 30 by 80 table units, each with its own edge lines; the colours are literal RGB values.
		graphics.setColor(11764831);
		graphics.drawLine(this.scale(80) + 1, 1, this.scale(834) - 2, 1);
		graphics.drawLine(this.scale(834) - 2, 1, this.scale(834) - 2, this.scale(30) - 3);
		graphics.drawLine(1, this.scale(80) + 1, this.scale(30) - 3, this.scale(80) + 1);
		graphics.drawLine(this.scale(30) - 3, this.scale(80) + 1, this.scale(30) - 3, this.scale(1596) - 2);
		graphics.drawLine(this.scale(884) + 2, this.scale(80) + 1, this.scale(914) - 2, this.scale(80) + 1);
		graphics.drawLine(this.scale(914) - 2, this.scale(80) + 1, this.scale(914) - 2, this.scale(1596) - 2);
		graphics.drawLine(this.scale(80) + 1, this.scale(1646) + 2, this.scale(834) - 2, this.scale(1646) + 2);
		graphics.drawLine(this.scale(834) - 2, this.scale(1646) + 2, this.scale(834) - 2, this.scale(1676) - 2);
		graphics.setColor(14930371);
		graphics.drawLine(this.scale(834) - 2, 1, this.scale(834) - 2, 1);
		graphics.drawLine(this.scale(30) - 3, this.scale(80) + 1, this.scale(30) - 3, this.scale(80) + 1);
		graphics.drawLine(this.scale(914) - 2, this.scale(80) + 1, this.scale(914) - 2, this.scale(80) + 1);
		graphics.drawLine(this.scale(834) - 2, this.scale(1646) + 2, this.scale(834) - 2, this.scale(1646) + 2);
		graphics.setColor(6106633);
		graphics.drawLine(this.scale(80), 1, this.scale(80), this.scale(30) - 2);
		graphics.drawLine(this.scale(80), this.scale(30) - 2, this.scale(834) - 2, this.scale(30) - 2);
		graphics.drawLine(0, this.scale(80) + 1, 0, this.scale(1596) - 1);
		graphics.drawLine(0, this.scale(1596) - 1, this.scale(30) - 2, this.scale(1596) - 1);
		graphics.drawLine(this.scale(884) + 1, this.scale(80) + 1, this.scale(884) + 1, this.scale(1596) - 1);
		graphics.drawLine(this.scale(884) + 1, this.scale(1596) - 1, this.scale(914) - 2, this.scale(1596) - 1);
		graphics.drawLine(this.scale(80), this.scale(1646) + 2, this.scale(80), this.scale(1676) - 1);
		graphics.drawLine(this.scale(80), this.scale(1676) - 1, this.scale(834) - 2, this.scale(1676) - 1);
		graphics.setColor(8940052);
		graphics.fillRect(0, 0, this.scale(80), this.scale(30));
		graphics.fillRect(0, 0, this.scale(30), this.scale(80));
		graphics.fillRect(this.scale(834), 0, this.scale(80) + 1, this.scale(30));
		graphics.fillRect(this.scale(884), 0, this.scale(30) + 1, this.scale(80));
		graphics.fillRect(0, this.scale(1646), this.scale(80), this.scale(30) + 1);
		graphics.fillRect(0, this.scale(1596), this.scale(30), this.scale(80) + 1);
		graphics.fillRect(this.scale(834), this.scale(1646), this.scale(80) + 1, this.scale(30) + 1);
		graphics.fillRect(this.scale(884), this.scale(1596), this.scale(30) + 1, this.scale(80) + 1);
		graphics.setColor(12891530);
		graphics.drawLine(1, 1, this.scale(80) - 2, 1);
		graphics.drawLine(this.scale(80) - 2, 1, this.scale(80) - 2, this.scale(30) - 2);
		graphics.drawLine(this.scale(834) + 1, 1, this.scale(914) - 2, 1);
		graphics.drawLine(this.scale(914) - 2, 1, this.scale(914) - 2, this.scale(80) - 2);
		graphics.drawLine(1, this.scale(1596) + 1, this.scale(30) - 2, this.scale(1596) + 1);
		graphics.drawLine(this.scale(80) - 2, this.scale(1646), this.scale(80) - 2, this.scale(1676) - 2);
		graphics.drawLine(this.scale(884) + 1, this.scale(1596) + 1, this.scale(914) - 2, this.scale(1596) + 1);
		graphics.drawLine(this.scale(914) - 2, this.scale(1596) + 1, this.scale(914) - 2, this.scale(1676) - 2);
		graphics.setColor(14867141);
		graphics.drawLine(this.scale(80) - 2, 1, this.scale(80) - 2, 1);
		graphics.drawLine(this.scale(914) - 2, 1, this.scale(914) - 2, 1);
		graphics.drawLine(this.scale(914) - 2, this.scale(1596) + 1, this.scale(914) - 2, this.scale(1596) + 1);
		graphics.setColor(5916173);
		graphics.drawLine(0, 1, 0, this.scale(80) - 1);
		graphics.drawLine(0, this.scale(80) - 1, this.scale(30) - 2, this.scale(80) - 1);
		graphics.drawLine(this.scale(834), 1, this.scale(834), this.scale(30) - 1);
		graphics.drawLine(this.scale(884), this.scale(80) - 1, this.scale(914) - 2, this.scale(80) - 1);
		graphics.drawLine(0, this.scale(1596) + 1, 0, this.scale(1676) - 1);
		graphics.drawLine(0, this.scale(1676) - 1, this.scale(80) - 2, this.scale(1676) - 1);
		graphics.drawLine(this.scale(834), this.scale(1646) + 1, this.scale(834), this.scale(1676) - 1);
		graphics.drawLine(this.scale(834), this.scale(1676) - 1, this.scale(914) - 2, this.scale(1676) - 1);
		graphics.setColor(5592405);
		graphics.drawLine(this.scale(80), this.scale(30) - 1, this.scale(834) - 1, this.scale(30) - 1);
		graphics.drawLine(this.scale(30) - 1, this.scale(80), this.scale(30) - 1, this.scale(1596) - 1);
		graphics.drawLine(this.scale(884), this.scale(80), this.scale(884), this.scale(1596) - 1);
		graphics.drawLine(this.scale(80), this.scale(1646), this.scale(834) - 1, this.scale(1646));
		// Pockets are flat black shapes; radius * 256 / 30 makes ovalPoints' shape correspond to a
		// radius of 30, scaled by the actual pocket radius.
		for (int pocket = 0; pocket < this.pockets.length / 3; ++pocket)
		{
			this.drawOvalShape(graphics, 0, this.scale(this.pockets[pocket * 3]), this.scale(this.pockets[pocket * 3 + 1]), this.scale(this.pockets[pocket * 3 + 2] * 256 / 30), this.scale(this.pockets[pocket * 3 + 2] * 256 / 30), true);
		}
		// Side panel from the table's right edge to the screen edge; its top 28 pixels form the
		// score header inside a 2-pixel black frame.
		int x = this.scale(914);
		int y = 0;
		int w = this.screenWidth - x;
		int h = this.screenHeight;
		graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
		graphics.setColor(3695213);
		graphics.fillRect(x, y, w, h);
		graphics.setColor(0);
		graphics.fillRect(x, y, w, 28);
		graphics.setColor(14800779);
		graphics.fillRect(x + 2, y + 2, w - 4, 24);
		// Header corners: each 8×8 clip exposes one quadrant of cornerImage, chosen by where the
		// image is drawn relative to the clip.
		final int cornerBottom = y + 6 + (this.digitFont.getHeight() << 1);
		graphics.setClip(x, y + 1, 8, 8);
		graphics.drawImage(this.cornerImage, x, y + 1, Graphics.TOP | Graphics.LEFT);
		graphics.setClip(this.screenWidth - 8, y + 1, 8, 8);
		graphics.drawImage(this.cornerImage, this.screenWidth - 16, y + 1, Graphics.TOP | Graphics.LEFT);
		graphics.setClip(x, cornerBottom - 9, 8, 8);
		graphics.drawImage(this.cornerImage, x, cornerBottom - 17, Graphics.TOP | Graphics.LEFT);
		graphics.setClip(this.screenWidth - 8, cornerBottom - 9, 8, 8);
		graphics.drawImage(this.cornerImage, this.screenWidth - 16, cornerBottom - 17, Graphics.TOP | Graphics.LEFT);
		graphics.setClip(0, 0, this.screenWidth, this.screenHeight);

		int panelLeft = this.scale(914);
		this.meterImage = this.midlet.loadImage(10980, 450);
		this.meterBackImage = this.midlet.loadImage(10729, 251);

		// Layout example: screen height 208 and a 40-pixel meter back give bottomY 180 and
		// gaugeHeight 180 - 40 - 6 - 4 = 130, capped to 76; spacing (180 - 76 - 40) / 3 = 21 puts
		// meterTop at 49 and gaugeTop at 110.
		this.bottomY = screenHeight - topMargin;
		this.gaugeHeight = bottomY - meterBackImage.getHeight() - panelSpacing * 3 - 4;
		if (gaugeHeight > 76)
		{
			gaugeHeight = 76;
		}
		int itemSpacing = (bottomY - gaugeHeight - meterBackImage.getHeight()) / 3;

		this.meterTop = topMargin + itemSpacing;
		this.gaugeTop = meterTop + meterBackImage.getHeight() + itemSpacing;
		graphics.drawImage(this.meterBackImage, panelLeft + (screenWidth - panelLeft >> 1), this.meterTop, Graphics.TOP | Graphics.HCENTER);
		graphics.drawImage(this.meterImage, panelLeft + (screenWidth - panelLeft >> 1), meterTop, Graphics.TOP | Graphics.HCENTER);
		// Loaded on the first call only and kept for later matches.
		if (this.gaugeImage == null)
		{
			this.gaugeImage = this.midlet.loadImage(11903, 588);
			this.sliderImage = this.midlet.loadImage(12491, 408);
		}
		// Gauge box 10 pixels wider than gaugeImage, centred in the panel, with two offset
		// rectangles as a drop shadow and a black outline one pixel outside.
		int boxWidth = gaugeImage.getWidth() + 10;
		int boxHeight = gaugeHeight - 1;
		int boxX = this.scale(914) + (screenWidth - this.scale(914) - boxWidth >> 1);
		int boxY = gaugeTop + 1;
		graphics.setColor(3299425);
		graphics.fillRect(boxX + 2, boxY + 2, boxWidth + 3, boxHeight + 3);
		graphics.setColor(1847607);
		graphics.fillRect(boxX + 3, boxY + 3, boxWidth + 1, boxHeight + 1);
		graphics.setColor(tableColor);
		graphics.fillRect(boxX, boxY, boxWidth, boxHeight);
		graphics.setColor(0);
		graphics.drawRect(boxX - 1, boxY - 1, boxWidth + 1, boxHeight + 1);

		graphics.drawImage(this.gaugeImage, boxX + (boxWidth >> 1), boxY + 3, Graphics.TOP | Graphics.HCENTER);
		graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
	}

	/**
	 * Lays out a standard rack through initLevel(-1).
	 */
	public final void startGame()
	{
		this.initLevel(-1);
	}

	/**
	 * Clears all 22 slots and fills them from one of three sources: levels 16 and above use
	 * LookupTables.trickShotBalls plus instruction text; levels 0 to 15 use midlet.savedPositions
	 * if present; otherwise, or for a negative level, the standard rack. It then resets per-frame
	 * and per-shot state and zeroes scores while keeping gamesWon.
	 */
	public final void initLevel(int level)
	{
		// Extra message width on narrow screens: 0 above 160 pixels, -15 below 120, else -((160 -
		// width) * 3 >> 3), so 128 pixels gives -12; boxes are drawn at x = margin and made
		// -margin wider.
		int margin = ((this.screenWidth > 160) ? 0 : (-((this.screenWidth < 120) ? 15 : (160 - this.screenWidth) * 3 >> 3)));
		this.ballX = new int[22];
		this.ballY = new int[22];
		this.ballSpeed = new int[22];
		this.ballCooldown = new int[22];
		this.ballVelX = new int[22];
		this.ballVelY = new int[22];
		this.ballTypes = new byte[22];
		for (int i = 0; i < this.ballTypes.length; ++i)
		{
			this.ballTypes[i] = -1;
			this.ballCooldown[i] = 0;
		}
		this.currentLevel = level;
		if (level >= 0)
		{
			if (level >= 16)
			{
				level -= 16;
				// Each level holds 22 records of four ints (type, x, y and one skipped), hence the
				// start level * 22 << 2.
				int i = level * 22 << 2;
				for (int j = 0; j < 22; ++j)
				{
					this.ballTypes[j] = (byte)LookupTables.trickShotBalls[i++];
					this.ballX[j] = LookupTables.trickShotBalls[i++];
					this.ballY[j] = LookupTables.trickShotBalls[i++];
					++i;
				}
				this.messageBox = new WrappedTextPanel(this.midlet, false);
				// Instruction text is resource 43 plus the level number after 16 is taken off.
				this.messageBox.showResource(43 + level, this.screenWidth - margin - this.midlet.speakerWidth, 3, -1);
			}
			else if (this.midlet.savedPositions != null)
			{
				int i = level * 22 << 2;
				for (int j = 0; j < 22; ++j)
				{
					this.ballTypes[j] = (byte)this.midlet.savedPositions[i++];
					this.ballX[j] = this.midlet.savedPositions[i++];
					this.ballY[j] = this.midlet.savedPositions[i++];
					++i;
				}
				this.gameState = 12;
			}
			else
			{
				level = -1;
			}
		}
		if (level < 0)
		{
			int i;
			// Each coordinate pair in ballSpots becomes one ball, slot k getting type k, so slot 0
			// holds the type-0 ball that cueBallIndex 0 refers to.
			for (i = 0; i < LookupTables.ballSpots.length; i += 2)
			{
				this.ballX[i >> 1] = LookupTables.ballSpots[i];
				this.ballY[i >> 1] = LookupTables.ballSpots[i + 1];
				this.ballTypes[i >> 1] = (byte)(i >> 1);
			}
			// Rows 1 to 4 add 2, 3, 4 and 5 type-1 balls behind the type-1 spot at ballSpots[2]
			// and [3]; each row starts row * spacingX / 2 to the left, so balls sit between those
			// of the row ahead. spacingX is a little over the 10800 contact distance, and with the
			// spot ball this gives the 15 type-1 balls ballsLeft counts.
			int counter = i >> 1;
			int spacingY = 9703;
			int spacingX = 10968;
			for (int row = 1; row < 5; ++row)
			{
				int x = LookupTables.ballSpots[2] - (row * spacingX >> 1);
				int j = 0;
				while (j <= row)
				{
					this.ballX[counter] = x;
					this.ballY[counter] = LookupTables.ballSpots[3] + row * spacingY;
					this.ballTypes[counter++] = 1;
					++j;
					x += spacingX;
				}
			}
			// Every slot is nudged by -32..32 fixed-point units (at most an eighth of a table
			// unit) on each axis, so no two racks are exactly alike; empty slots stay empty
			// because only coordinates change.
			for (i = 0; i < this.ballX.length; ++i)
			{
				this.ballX[i] += randomInt(65) - 32;
				this.ballY[i] += randomInt(65) - 32;
			}
		}
		// 2880 aims towards larger y; aimTargetBall -100 makes the first aiming tick compute a
		// target.
		this.aimAngle = 2880;
		this.aimTargetBall = -100;
		this.cueBallIndex = 0;
		this.spinX = 0;
		this.spinY = 0;
		this.ballsLeft = 15;
		this.ballsPottedThisTurn = 0;
		this.shotPending = 0;
		this.nextBallIndex = 0;
		this.targetType = 1;
		this.turnScore = 0;
		this.ballsMoving = false;
		this.cueCanShoot = true;
		this.roundOver = false;
		this.firstShot = true;
		this.gameState = 1;
		this.firstHitType = -1;
		this.targetPower = -1;
		this.targetX = -1;
		this.aiBallType = 0;
		this.aiTimer = 0;
		this.pocketedMask = 0;
		this.touchedMask = 0;
		this.pocketedCount = 0;
		this.redContacts = 0;
		this.currentPlayer = 0;
		this.scores[0] = 0;
		this.scores[1] = 0;
		// Mode 0 begins with only type 1 legal (bit 1 is the value 2); other modes allow every
		// type.
		if (this.mode == 0)
		{
			this.allowedMask = 2;
		}
		else
		{
			this.allowedMask = -1;
		}
		this.spareFlag = false;
		this.pauseFlag = false;
		this.pendingReset = false;
		this.idleTimer = 1200;
	}

	/**
	 * Centres the shadow image on pixel (x, y); (width - 1) >> 1 keeps odd-sized images exactly
	 * centred.
	 */
	public final void drawShadow(final Graphics g, final int x, final int y)
	{
		g.drawImage(this.ballImages[8], x - (this.ballImages[8].getWidth() - 1 >> 1), y - (this.ballImages[8].getHeight() - 1 >> 1), Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Same centring as drawShadow, choosing the image by ball type.
	 */
	public final void drawBall(final Graphics g, final int x, final int y, final int type)
	{
		g.drawImage(this.ballImages[type], x - (this.ballImages[type].getWidth() - 1 >> 1), y - (this.ballImages[type].getHeight() - 1 >> 1), Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Draws one frame over the back buffer: shadows, balls with their blinking rules, aim guides,
	 * the mode-0 score panel, the spin marker or winGoal display, the power slider, then either
	 * the message box or the two-option prompt. It reads ticker.ticks for blinking and changes no
	 * game state apart from resetting sliderOffset in state 2.
	 */
	public final void renderScreen(final Graphics graphics)
	{
		int guideX = -1;
		int guideY = -1;
		graphics.drawImage(this.backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
		if (this.ballX != null)
		{

			// All shadows go in a first pass, so no shadow lands on a ball drawn earlier.
			for (int i = 0; i < this.ballX.length; ++i)
			{
				if (this.ballTypes[i] != -1)
				{
					this.drawShadow(graphics, this.scale(this.ballX[i]) >> 8, this.scale(this.ballY[i]) >> 8);
				}
			}

			for (int i = 0; i < this.ballX.length; ++i)
			{
				// The cue ball is hidden in state 1 except on ticks with bit 3 set while not
				// blocked, so it blinks while being placed and disappears while its position is
				// illegal; in state 9 balls of targetType blink on tick bit 2.
				if (this.ballTypes[i] != -1 && (i != this.cueBallIndex || this.gameState != 1 || ((this.midlet.ticker.ticks & 0x8) == 0x8 && !this.cueBlocked)) && (this.gameState != 9 || this.ballTypes[i] != this.targetType || (this.midlet.ticker.ticks & 0x4) == 0x4))
				{

					// In states 12 and 13 the selected slot blinks; in 13 a marker point is set
					// 10800 fixed-point units (one contact distance) above it.
					if (((this.gameState != 13) & (this.gameState != 12)) || i != this.nextBallIndex || (this.midlet.ticker.ticks & 0x4) == 0x4)
					{
						this.drawBall(graphics, this.scale(this.ballX[i]) >> 8, this.scale(this.ballY[i]) >> 8, this.ballTypes[i]);
					}
					if (this.gameState == 13 && i == this.nextBallIndex)
					{
						guideX = this.scale(this.ballX[i]) >> 8;
						guideY = this.scale(this.ballY[i] - 10800) >> 8;
					}
				}
				if (guideX >= 0)
				{
					graphics.drawImage(this.markerImage, guideX, guideY, Graphics.BOTTOM | Graphics.HCENTER);
				}
			}
			// Aim guides appear only while aiming with no message; pulse runs 0..16 and back over
			// 32 ticks (values over 16 fold to 31 - pulse), and 986895 is 0x0F0F0F, so the line
			// fades between black and 0xF0F0F0.
			if (!this.ballsMoving && this.gameState == 0 && this.messageBox == null)
			{
				int pulse = this.midlet.ticker.ticks & 0x1F;
				if (pulse > 16)
				{
					pulse = 31 - pulse;
				}
				graphics.setColor(986895 * pulse);
				// The guide is 256 table units long: sinFixed's 1024 shifted right by 2.
				graphics.drawLine(this.scale(this.ballX[this.cueBallIndex] >> 8), this.scale(this.ballY[this.cueBallIndex] >> 8), this.scale((this.ballX[this.cueBallIndex] >> 8) + (this.sinFixed(this.aimAngle) >> 2)), this.scale((this.ballY[this.cueBallIndex] >> 8) - (this.cosFixed(this.aimAngle) >> 2)));
				if (this.aimTargetBall >= 0)
				{
					// Deflection line from the aimed-at ball, also 256 table units long, since
					// sinFixed << 6 gives 65536, that is 256 << 8 in fixed point.
					graphics.drawLine(this.scale(this.ballX[this.aimTargetBall] >> 8), this.scale(this.ballY[this.aimTargetBall] >> 8), this.scale(this.ballX[this.aimTargetBall] + (this.sinFixed(this.cueDeflection) << 6) >> 8), this.scale(this.ballY[this.aimTargetBall] - (this.cosFixed(this.cueDeflection) << 6) >> 8));
				}
			}
		}

		// Score rows: 125 draws 1, 2, 5; 7 draws only 7; -15 draws glyph 16, then 1 and 5 because
		// drawDigit shows magnitudes. Glyph 11 sits left of the current player's score, and the
		// wins count is drawn between glyphs 12 and 13 at the right edge.
		if (this.mode == 0)
		{
			int scoreTop = 3;
			for (int player = 0; player < 2; ++player)
			{
				int scoreLeft = this.scale(914);
				scoreLeft += 4;
				if (player == this.currentPlayer)
				{
					this.drawDigit(scoreLeft, scoreTop, graphics, this.digitFont, 11);
				}
				int digitX = scoreLeft + this.digitWidth;
				if (this.scores[player] < 0)
				{
					this.drawDigit(digitX, scoreTop, graphics, this.digitFont, 16);
					digitX += this.digitWidth;
				}
				int hundreds = this.scores[player] / 100;
				if (hundreds != 0)
				{
					this.drawDigit(digitX, scoreTop, graphics, this.digitFont, hundreds);
					digitX += this.digitWidth;
				}
				int tens = (this.scores[player] - hundreds * 100) / 10;
				if (tens != 0 || hundreds != 0)
				{
					this.drawDigit(digitX, scoreTop, graphics, this.digitFont, tens);
					digitX += this.digitWidth;
				}
				int ones = this.scores[player] - hundreds * 100 - tens * 10;
				this.drawDigit(digitX, scoreTop, graphics, this.digitFont, ones);
				int winsX = this.screenWidth - 3 * this.digitWidth - 4;
				this.drawDigit(winsX, scoreTop, graphics, this.digitFont, 12);
				int winsDigitX = winsX + this.digitWidth;
				this.drawDigit(winsDigitX, scoreTop, graphics, this.digitFont, this.gamesWon[player]);
				this.drawDigit(winsDigitX + this.digitWidth, scoreTop, graphics, this.digitFont, 13);
				scoreTop += this.digitHeight;
			}
		}
		// Spin marker: panel centre plus spinX * 12 >> 8, so at most 12 pixels sideways, and spinY
		// scaled to half the meter height with positive spin drawn upwards; it pulses like the aim
		// guide.
		if (!this.ballsMoving && this.gameState == 2)
		{
			graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
			this.sliderOffset = 0;
			final int markerX = (this.screenWidth + this.scale(914) >> 1) + (this.spinX * 12 >> 8);
			final int markerY = this.meterTop + (this.meterImage.getHeight() >> 1) - (this.spinY * (this.meterImage.getHeight() >> 1) >> 8);
			int pulse = this.midlet.ticker.ticks & 0x1F;
			if (pulse > 16)
			{
				pulse = 31 - pulse;
			}
			graphics.setColor(789516 * pulse);
			graphics.drawLine(markerX - 3, markerY, markerX + 3, markerY);
			graphics.drawLine(markerX, markerY - 3, markerX, markerY + 3);
		}
		else if (!this.ballsMoving && this.mode == 0)
		{
			graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
			graphics.drawImage(this.hudImage, this.screenWidth + this.scale(914) >> 1, this.meterTop + (this.meterImage.getHeight() - this.hudImage.getHeight() >> 1), Graphics.TOP | Graphics.HCENTER);
			this.drawDigit((this.screenWidth + this.scale(914) >> 1) - 3, this.meterTop + (this.meterImage.getHeight() - this.smallFont.getHeight() >> 1), graphics, this.smallFont, this.winGoal);
		}

		// The slider follows the meter's triangle wave: phase 128 of 256 puts it halfway down the
		// free height, minus sliderOffset and clamped at 0, and it is clipped to the area below
		// the gauge image.
		if (this.ballsMoving || this.gameState == 3 || this.gameState == 10)
		{
			int boxWidth = this.meterImage.getWidth();
			int boxHeight = gaugeHeight - 3;
			int boxX = this.scale(914) + (this.screenWidth - this.scale(914) - boxWidth >> 1);
			int clipY = gaugeTop + this.gaugeImage.getHeight() + 3;
			int phase = this.powerPhase;
			if (phase > 256)
			{
				phase = 512 - phase;
			}
			int offset = ((boxHeight - this.gaugeImage.getHeight() - 10) * phase >> 8) - sliderOffset;
			if (offset < 0)
			{
				offset = 0;
			}
			graphics.setClip(boxX, clipY, boxWidth, boxHeight - this.gaugeImage.getHeight());
			graphics.drawImage(this.sliderImage, boxX + (boxWidth >> 1), clipY + offset, Graphics.TOP | Graphics.HCENTER);
		}

		graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
		// The message box is drawn at the lower left with the narrow-screen margin; only without
		// one does the prompt of states 4 to 7 appear.
		if (this.messageBox != null)
		{
			int margin = ((this.screenWidth > 160) ? 0 : (-((this.screenWidth < 120) ? 15 : (160 - this.screenWidth) * 3 >> 3)));
			this.messageBox.paint(graphics, margin, this.screenHeight - margin - 1);
		}
		else
		{
			switch (this.gameState)
			{
				case 4:
				case 5:
				case 6:
				case 7:
				{
					this.titleBox.paint(graphics, 16, this.screenHeight >> 2);
					graphics.setColor(0);
					graphics.drawRect(15, (this.screenHeight >> 2) - 1, this.titleBox.getWidth() + 1, this.titleBox.getDrawHeight() + 1);
					// On the computer's turn only the option it picked is shown, centred, and only
					// once it has picked.
					if (this.currentPlayer == 1 && this.computerOpponent)
					{
						if (this.selectedOption != null)
						{
							this.selectedOption.paint(graphics, this.screenWidth - this.selectedOption.getWidth() >> 1, (this.screenHeight >> 1) + this.titleBox.getDrawHeight());
						}
						break;
					}
					int pulse = this.midlet.ticker.ticks & 0x1F;
					if (pulse > 16)
					{
						pulse = 31 - pulse;
					}
					// The highlighted option pulses: each channel's top four bits times pulse, so
					// a channel of 0xA0 reaches 0xA0 again at pulse 16; the other option stays
					// grey 0xAAAAAA.
					if (this.firstOptionChosen)
					{
						this.optionA.textColor = ((this.tableColor & 0xF0F0F0) >> 4) * pulse;
						this.optionB.textColor = 11184810;
					}
					else
					{
						this.optionB.textColor = ((this.tableColor & 0xF0F0F0) >> 4) * pulse;
						this.optionA.textColor = 11184810;
					}
					this.optionA.paint(graphics, 16, (this.screenHeight >> 1) + this.titleBox.getDrawHeight());
					this.optionB.paint(graphics, (this.screenWidth >> 1) + 8, (this.screenHeight >> 1) + this.titleBox.getDrawHeight());
					break;
				}
				default:
				{
					break;
				}
			}
		}
	}

	/**
	 * Returns the slot of the nearest live ball, other than excludeBall, that a ball travelling
	 * from start towards end would strike, or -1. The direction is normalised to length 1024 in
	 * table units; cross is each ball's sideways offset and dot its forward distance, both times
	 * 1024, and a ball counts when ahead and within 11059200 = 10800 * 1024 sideways, one contact
	 * distance. A zero-length direction returns -1.
	 */
	public final int findBallAlong(final int startX, final int startY, final int endX, final int endY, final int excludeBall, final boolean updateAim)
	{
		int bestBall = -1;
		int bestDot = 0;
		final int dirX = (endX - startX) >> 8;
		final int dirY = (endY - startY) >> 8;
		final int len = isqrt(dirX * dirX + dirY * dirY);
		if (len == 0)
		{
			return -1;
		}
		final int unitX = (dirX << 10) / len;
		final int unitY = (dirY << 10) / len;
		for (int i = 0; i < this.ballX.length; ++i)
		{
			if (this.ballTypes[i] != -1 && i != excludeBall)
			{
				final int relX = this.ballX[i] - startX;
				final int relY = this.ballY[i] - startY;
				final int cross = relX * unitY - relY * unitX;
				final int dot = relX * unitX + relY * unitY;
				if (cross > -11059200 && cross < 11059200 && dot > 0)
				{
					if (bestBall == -1 || dot < bestDot)
					{
						bestBall = i;
						bestDot = dot;
						if (updateAim)
						{
							// With updateAim, cueDeflection becomes aimAngle in degrees plus a
							// term growing with the square of the sideways offset, signed opposite
							// to cross; every call in this class passes false.
							int sign = (cross > 0) ? -1 : 1;
							this.cueDeflection = (this.aimAngle >> 4) + (sign * 90 * (cross >> 18) * (cross >> 18)) / 1779;
						}
					}
				}
			}
		}
		return bestBall;
	}

	/**
	 * Like findBallAlong, but the direction arrives as a vector of length 16384 (shifted down 4 to
	 * 1024), as aiming passes sinFixed << 4. For the nearest hit, offset = sqrt(10800² -
	 * sideways²) (116640000 is 10800 squared) steps back from the point of closest approach to
	 * where the travelling ball's centre is at contact.
	 */
	public final int findNextBall(final int startX, final int startY, final int dirX, final int dirY, final int excludeBall, final boolean updateAim)
	{
		int bestBall = -1;
		int bestDot = 0;
		for (int i = 0; i < this.ballX.length; ++i)
		{
			if (this.ballTypes[i] != -1 && i != excludeBall)
			{
				final int relX = this.ballX[i] - startX;
				final int relY = this.ballY[i] - startY;
				final int cross = relX * (dirY >> 4) - relY * (dirX >> 4);
				final int dot = relX * (dirX >> 4) + relY * (dirY >> 4);
				if (cross > -11059200 && cross < 11059200 && dot > 0)
				{
					if (bestBall == -1 || dot < bestDot)
					{
						bestBall = i;
						bestDot = dot;
						final int distance = dot >> 10;
						final int checkX = startX + ((dirX >> 6) * distance >> 8);
						final int checkY = startY + ((dirY >> 6) * distance >> 8);
						if (updateAim)
						{
							final int offsetDist = cross >> 10;
							final int offset = isqrt(116640000 - offsetDist * offsetDist);
							final int aimX = checkX - ((dirX >> 6) * offset >> 8);
							final int aimY = checkY - ((dirY >> 6) * offset >> 8);
							final int dx = this.ballX[i] - aimX;
							final int dy = this.ballY[i] - aimY;
							// The normal from that contact point to the struck ball is scaled so
							// 10800 becomes 16384, averaged with that ball's own velocity, and
							// turned into cueDeflection by atan2Fixed; for a resting ball this is
							// the line of centres.
							final int nx = (dx << 14) / 10800;
							final int ny = (dy << 14) / 10800;
							this.cueDeflection = this.atan2Fixed(this.ballVelX[i] + nx >> 1, this.ballVelY[i] + ny >> 1);
						}
					}
				}
			}
		}
		return bestBall;
	}

	/**
	 * Counts, over live balls whose type bit is set in typeMask, how many of four contact points
	 * on each ball a straight shot from (cueX, cueY) reaches with no other ball first; the
	 * computer uses the total to rate cue-ball positions. The points lie one contact distance
	 * short of the ball's centre along the line from the cue, shifted sideways by -630, -450, -270
	 * and -90 1024ths of that distance.
	 */
	public final int countPocketChances(final int cueX, final int cueY, final int typeMask)
	{
		int count = 0;
		for (int i = 0; i < this.ballX.length; ++i)
		{
			if (this.ballTypes[i] != -1 && (typeMask & 1 << this.ballTypes[i]) != 0x0)
			{
				final int dx = this.ballX[i] - cueX >> 8;
				final int dy = this.ballY[i] - cueY >> 8;
				final int dist = isqrt(dx * dx + dy * dy);
				// The +1 keeps the division defined when the cue point sits on a ball's centre.
				final int ux = (dx << 10) / (dist + 1);
				final int uy = (dy << 10) / (dist + 1);
				for (int offset = 0; offset < 4; ++offset)
				{
					final int deg = offset * 180 - 630;
					final int tx = this.ballX[i] - (10800 * (ux - (deg * uy >> 10)) >> 10);
					final int ty = this.ballY[i] - (10800 * (uy + (deg * ux >> 10)) >> 10);
					if (this.findBallAlong(cueX, cueY, tx, ty, this.cueBallIndex, false) == i)
					{
						++count;
					}
				}
			}
		}
		return count;
	}

	/**
	 * Advances the game by one frame. While messageBox is set it only scrolls or dismisses it,
	 * then returns. While balls move it runs one physics step and, once all have stopped, judges
	 * the shot for the current mode. With nothing moving, the computer player may write simulated
	 * presses into midlet.keyStates, which the gameState switch then consumes like real keys. Only
	 * a held # key (keyStates[10]) reaches the end, which leaves play for midlet state 19, or 20
	 * in mode 1. Exceptions are printed and the frame dropped.
	 */
	public final void tick()
	{
		try
		{
			int margin = ((this.screenWidth > 160) ? 0 : (-((this.screenWidth < 120) ? 15 : (160 - this.screenWidth) * 3 >> 3)));
			if (this.messageBox != null)
			{
				// Step is frame × 256 divided by the box's area shifted right by 6 (5 when
				// roundOver), so larger boxes advance more slowly and roundOver halves the pace.
				this.messageBox.step = (++this.messageBox.frame << 8) / (this.messageBox.getDrawHeight() * this.messageBox.getWidth() >> (this.roundOver ? 5 : 6));
				// Down keys (8, 13) and up keys (2, 12) scroll; any other pending key dismisses
				// the box.
				if (this.midlet.keyStates[8] || this.midlet.keyStates[13])
				{
					this.messageBox.scrollDown();
				}
				else if (this.midlet.keyStates[2] || this.midlet.keyStates[12])
				{
					this.messageBox.scrollUp();
				}
				else if (this.midlet.pollKey() != -1)
				{
					// nextAction is read before the box is cleared, because several actions open a
					// new box in its place.
					int action = this.messageBox.nextAction;
					this.messageBox = null;
					this.markDirty(0, 0, this.screenWidth, this.screenHeight);
					switch (action)
					{
						// Action 0 shows text resource 131 and sets up the first two-option prompt
						// with options 64 and 65, the first highlighted.
						case 0:
						{
							final String text = new String(this.midlet.textChars, this.midlet.textOffsets[131], this.midlet.textOffsets[132] - this.midlet.textOffsets[131]);
							this.markDirty(0, 0, this.screenWidth, this.screenHeight);
							this.messageBox = new WrappedTextPanel(this.midlet, false);
							this.messageBox.showScrolling(text, this.screenWidth - margin - this.midlet.speakerWidth, 3, 1);
							this.titleBox.layoutText("Hello", 1, 0, 0, 16777215, this.screenWidth - 32);
							this.optionA.showResource(64, this.screenWidth - 48 >> 1, -1, -1);
							this.optionB.showResource(65, this.screenWidth - 48 >> 1, -1, -1);
							this.firstOptionChosen = true;
							break;
						}
						case 1:
						{
							this.markDirty(0, 0, this.screenWidth, this.screenHeight);
							this.messageBox = new WrappedTextPanel(this.midlet, false);
							// Action 1 shows message 63 for the current player and enters state 4
							// with the computer's choice cleared.
							this.messageBox.showScrolling(new String(this.midlet.formatTextById(63, 176 + this.currentPlayer)), this.screenWidth - margin - this.midlet.speakerWidth, 3, -1);
							this.gameState = 4;
							this.selectedOption = null;
							this.menuCounter = 0;
							break;
						}
						case 2:
						{
							// Action 2 ends the coin toss: player 0 goes next when tossHeads
							// equals the highlighted option, otherwise player 1, and that player
							// is then asked the state-7 question (options 69 and 70).
							this.currentPlayer = ((this.tossHeads == this.firstOptionChosen) ? 0 : 1);
							this.markDirty(0, 0, this.screenWidth, this.screenHeight);
							this.messageBox = new WrappedTextPanel(this.midlet, false);
							this.messageBox.showScrolling(new String(this.midlet.formatTextById(68, 176 + this.currentPlayer)), this.screenWidth - margin - this.midlet.speakerWidth, 3, -1);
							this.gameState = 7;
							this.selectedOption = null;
							this.menuCounter = 0;
							this.titleBox.layoutText(new String(this.midlet.formatTextById(135, 176 + this.currentPlayer)), 1, 0, 0, 16777215, this.screenWidth - 32);
							this.optionA.showResource(69, this.screenWidth - 48 >> 1, -1, -1);
							this.optionB.showResource(70, this.screenWidth - 48 >> 1, -1, -1);
							this.firstOptionChosen = true;
							break;
						}
						case 3:
						{
							this.markDirty(0, 0, this.screenWidth, this.screenHeight);
							this.messageBox = new WrappedTextPanel(this.midlet, false);
							// Action 3 shows one of two random messages and asks the state-6
							// question about placing the cue ball.
							this.messageBox.showResource(98 + randomInt(2), this.screenWidth - margin - this.midlet.speakerWidth, 2, -1);
							this.gameState = 6;
							this.selectedOption = null;
							this.menuCounter = 0;
							this.titleBox.layoutText(new String(this.midlet.formatTextById(134, 176 + this.currentPlayer)), 1, 0, 0, 16777215, this.screenWidth - 32);
							this.optionA.showResource(69, this.screenWidth - 48 >> 1, -1, -1);
							this.optionB.showResource(70, this.screenWidth - 48 >> 1, -1, -1);
							this.firstOptionChosen = true;
							break;
						}
						case 5:
						{
							// Action 5 leaves play: midlet state 32 when difficulty is 0 or more,
							// otherwise state 1, with a save requested first.
							this.midlet.drawBackground();
							this.midlet.saveNeeded = true;
							if (this.difficulty >= 0)
							{
								this.midlet.setState(32);
								break;
							}
							this.midlet.setState(1);
							break;
						}
						case 6:
						{
							this.markDirty(0, 0, this.screenWidth, this.screenHeight);
							this.messageBox = new WrappedTextPanel(this.midlet, false);
							// Action 6 shows message 172 and marks the round over; its own
							// nextAction 5 then leaves play.
							this.messageBox.showResource(172, this.screenWidth - margin - this.midlet.speakerWidth, 3, 5);
							this.roundOver = true;
							break;
						}
						case 7:
						{
							// Action 7 shows the current player's name string, as after a foul or
							// miss message.
							final String text = this.midlet.getString(176 + this.currentPlayer);
							this.markDirty(0, 0, this.screenWidth, this.screenHeight);
							this.messageBox = new WrappedTextPanel(this.midlet, false);
							this.messageBox.showScrolling(text, this.screenWidth - margin - this.midlet.speakerWidth, 3, -1);
							break;
						}
						case 8:
						{
							this.midlet.drawBackground();
							// Action 8 opens a level menu state: levels are grouped three per
							// state from 25, so 16 to 18 give 25 and 19 to 21 give 26.
							this.midlet.setState(25 + (this.currentLevel - 16) / 3);
							break;
						}
						default:
						{
							break;
						}
					}
				}
				// While a box is shown the prompt states still repaint fully so their options keep
				// pulsing; every path returns here.
				switch (this.gameState)
				{
					case 4:
					case 5:
					case 6:
					case 7:
					{
						this.markDirty(0, 0, this.screenWidth, this.screenHeight);
						return;
					}
					default:
					{
						return;
					}
				}
			}
			if (this.ballsMoving)
			{
				// Only the table area changes during motion, so only it is marked for repaint.
				this.markDirty(0, 0, this.scale(914), this.scale(1676));
				int collisionSound = 0;
				int rebound = 0;
				this.ballsMoving = false;
				// Spin fades by 250/256 per tick, so spin not used by a collision or cushion soon
				// disappears.
				this.spinX = this.spinX * 250 >> 8;
				this.spinY = this.spinY * 250 >> 8;
				for (int ball = 0; ball < this.ballX.length; ++ball)
				{
					if (this.ballCooldown[ball] > 0)
					{
						--this.ballCooldown[ball];
					}
					if (this.ballTypes[ball] != -1 && this.ballSpeed[ball] != 0)
					{
						// Trial end point for this tick's move; a collision or cushion may pull it
						// back.
						int newX = this.ballX[ball] + (this.ballVelX[ball] * this.ballSpeed[ball] >> 14);
						int newY = this.ballY[ball] + (this.ballVelY[ball] * this.ballSpeed[ball] >> 14);
						int collisionBall = -1;
						int collisionDist = 0;
						// Only balls ahead of the move (positive dot product with the
						// displacement) are tested, at five points 0, 1/4, ... 1 along it. Offsets
						// are shifted down 4 before squaring, so 455625 = 675² matches the 10800
						// contact distance without overflowing; among touched balls the one
						// nearest the start is taken.
						for (int other = 0; other < this.ballX.length; ++other)
						{
							if (this.ballTypes[other] != -1 && ball != other && (this.ballX[other] - this.ballX[ball]) * (newX - this.ballX[ball]) + (this.ballY[other] - this.ballY[ball]) * (newY - this.ballY[ball]) > 0)
							{
								boolean touching = false;
								for (int step = 0; step < 5; ++step)
								{
									int dx = this.ballX[ball] + ((newX - this.ballX[ball]) * step >> 2) - this.ballX[other] >> 4;
									int dy = this.ballY[ball] + ((newY - this.ballY[ball]) * step >> 2) - this.ballY[other] >> 4;
									if (dx * dx + dy * dy < 455625)
									{
										touching = true;
										step = 5;
									}
								}
								if (touching)
								{
									int dx = this.ballX[ball] - this.ballX[other];
									int dy = this.ballY[ball] - this.ballY[other];
									if (collisionBall == -1 || dx * dx + dy * dy < collisionDist)
									{
										collisionBall = other;
										collisionDist = dx * dx + dy * dy;
									}
								}
							}
						}
						if (collisionBall != -1)
						{
							// touchedMask and redContacts are counted when the moving ball's type
							// equals cueBallIndex.
							if (this.ballTypes[ball] == this.cueBallIndex)
							{
								this.touchedMask |= 1 << this.ballTypes[collisionBall];
								if (this.ballTypes[collisionBall] == 1)
								{
									++this.redContacts;
								}
							}
							// The mover is advanced along its own direction by the gap between the
							// two balls' surfaces and fixed there as the contact position.
							final int distX = this.ballX[collisionBall] - this.ballX[ball];
							final int distY = this.ballY[collisionBall] - this.ballY[ball];
							final int travel = isqrt(distX * distX + distY * distY) - 10800;
							final int contactX = this.ballX[ball] + (this.ballVelX[ball] * travel >> 14);
							final int contactY = this.ballY[ball] + (this.ballVelY[ball] * travel >> 14);
							newX = contactX;
							newY = contactY;
							this.ballX[ball] = contactX;
							this.ballY[ball] = contactY;
							// Both velocities are expanded to speed × 64 per component, and their
							// difference is shifted down 6 for the impulse arithmetic.
							final int velX1 = this.ballVelX[ball] * this.ballSpeed[ball] >> 8;
							final int velY1 = this.ballVelY[ball] * this.ballSpeed[ball] >> 8;
							final int velX2 = this.ballVelX[collisionBall] * this.ballSpeed[collisionBall] >> 8;
							final int velY2 = this.ballVelY[collisionBall] * this.ballSpeed[collisionBall] >> 8;
							final int relVelX = velX2 - velX1 >> 6;
							final int relVelY = velY2 - velY1 >> 6;
							final int normalX = this.ballX[collisionBall] - newX;
							final int normalY = this.ballY[collisionBall] - newY;
							// Normal to the struck ball scaled to length 16384; impulse is isqrt
							// of the relative velocity along it (isqrt hands back zero or negative
							// input unchanged). Each ball gets plus or minus that impulse along
							// the normal, and speed and unit direction are then rebuilt; a zero
							// speed leaves a zero direction so no division by zero occurs there.
							final int normalLength = isqrt(normalX * normalX + normalY * normalY);
							final int unitX = (normalX << 14) / normalLength;
							final int unitY = (normalY << 14) / normalLength;
							final int impulse = isqrt(relVelX * (unitX >> 6) + relVelY * (unitY >> 6) >> 8);
							final int impulseX = (unitX >> 6) * impulse >> 8;
							final int impulseY = (unitY >> 6) * impulse >> 8;
							final int outX1 = velX1 + (impulseX << 6);
							final int outY1 = velY1 + (impulseY << 6);
							final int outX2 = velX2 - (impulseX << 6);
							final int outY2 = velY2 - (impulseY << 6);
							this.ballSpeed[ball] = isqrt((outX1 >> 6) * (outX1 >> 6) + (outY1 >> 6) * (outY1 >> 6));
							if (this.ballSpeed[ball] != 0)
							{
								this.ballVelX[ball] = (outX1 << 8) / this.ballSpeed[ball];
								this.ballVelY[ball] = (outY1 << 8) / this.ballSpeed[ball];
							}
							else
							{
								this.ballVelX[ball] = 0;
								this.ballVelY[ball] = 0;
							}
							this.ballSpeed[collisionBall] = isqrt((outX2 >> 6) * (outX2 >> 6) + (outY2 >> 6) * (outY2 >> 6));
							if (this.ballSpeed[collisionBall] != 0)
							{
								this.ballVelX[collisionBall] = (outX2 << 8) / this.ballSpeed[collisionBall];
								this.ballVelY[collisionBall] = (outY2 << 8) / this.ballSpeed[collisionBall];
							}
							else
							{
								this.ballVelX[collisionBall] = 0;
								this.ballVelY[collisionBall] = 0;
							}
							// spin on the cue ball bends its path after hitting another ball
							if (ball == this.cueBallIndex && (this.spinX != 0 || this.spinY != 0))
							{
								// The cue ball's new move is added to a kick made by combining the
								// relative velocity with the two spin components and scaling by
								// twice the impulse; the sum gives the new direction (length
								// 16384) and its length is added to speed, after which the spin is
								// used up.
								final int moveX = this.ballVelX[ball] * this.ballSpeed[ball] >> 14;
								final int moveY = this.ballVelY[ball] * this.ballSpeed[ball] >> 14;
								final int hitX = relVelX >> 8;
								final int hitY = relVelY >> 8;
								final int spinDirX = hitX * this.spinY - hitY * this.spinX >> 8;
								final int spinDirY = hitY * this.spinY + hitX * this.spinX >> 8;
								final int spinKickX = (spinDirX << 1) * impulse >> 8;
								final int spinKickY = (spinDirY << 1) * impulse >> 8;
								final int totalX = moveX + spinKickX;
								final int totalY = moveY + spinKickY;
								final int totalLength = isqrt(totalX * totalX + totalY * totalY);
								this.ballVelX[ball] = (totalX << 8) / totalLength << 6;
								this.ballVelY[ball] = (totalY << 8) / totalLength << 6;
								this.ballSpeed[ball] += totalLength;
								this.spinX = 0;
								this.spinY = 0;
							}
							// Recorded only for slot 0 and only for its first collision of the
							// shot.
							if (this.firstHitType == -1 && ball == 0)
							{
								this.firstHitType = this.ballTypes[collisionBall];
							}
							// Each collision adds 17, so the sound plays after at least one
							// collision this tick.
							collisionSound += 17;
						}
						// A cushion record is considered when the trial point is within 1382400
						// (5400 × 256) along its normal and the ball moves towards it. It counts
						// as hit near its start point (offsets shifted down 4, 113569 = 337²),
						// anywhere between its ends by projection, or near its end point; both
						// end-point tests apply only when the angles at ints 2 and 5 differ.
						for (int segment = 0; segment < this.cushionSegments.length >> 3; ++segment)
						{
							final int moveX = this.ballVelX[ball] * this.ballSpeed[ball] >> 14;
							final int moveY = this.ballVelY[ball] * this.ballSpeed[ball] >> 14;
							final int offX = newX - (this.cushionSegments[segment << 3] << 8);
							final int offY = newY - (this.cushionSegments[(segment << 3) + 1] << 8);
							if (offX * this.cushionSegments[(segment << 3) + 6] + offY * this.cushionSegments[(segment << 3) + 7] < 1382400 && moveX * this.cushionSegments[(segment << 3) + 6] + moveY * this.cushionSegments[(segment << 3) + 7] < 0)
							{
								boolean hit = false;
								if (this.cushionSegments[(segment << 3) + 2] != this.cushionSegments[(segment << 3) + 5] && (offX >> 4) * (offX >> 4) + (offY >> 4) * (offY >> 4) < 113569)
								{
									hit = true;
								}
								final int localX = offX >> 8;
								final int localY = offY >> 8;
								int edgeX = this.cushionSegments[(segment << 3) + 3] - this.cushionSegments[segment << 3];
								int edgeY = this.cushionSegments[(segment << 3) + 4] - this.cushionSegments[(segment << 3) + 1];
								int along = localX * edgeX + localY * edgeY;
								if (along > 0 && along < edgeX * edgeX + edgeY * edgeY)
								{
									hit = true;
								}
								if (this.cushionSegments[(segment << 3) + 2] != this.cushionSegments[(segment << 3) + 5])
								{
									final int endX = newX - (this.cushionSegments[(segment << 3) + 3] << 8);
									final int endY = newY - (this.cushionSegments[(segment << 3) + 4] << 8);
									if ((endX >> 4) * (endX >> 4) + (endY >> 4) * (endY >> 4) < 113569)
									{
										hit = true;
									}
								}
								if (hit)
								{
									if (this.ballTypes[ball] == this.cueBallIndex)
									{
										++this.cushionHits;
									}
									// The move is retried from the ball's last position; the step
									// before the first blocked eighth becomes the new end point,
									// and along keeps the projection of the last eighth checked.
									final int stepX = newX - this.ballX[ball];
									final int stepY = newY - this.ballY[ball];
									boolean blocked = false;
									newX = this.ballX[ball];
									newY = this.ballY[ball];
									// walk the move in eighths and stop just before the cushion
									for (int part = 1; part < 9; ++part)
									{
										newX = this.ballX[ball] + (stepX * part >> 3);
										newY = this.ballY[ball] + (stepY * part >> 3);
										final int partX = newX - (this.cushionSegments[segment << 3] << 8);
										final int partY = newY - (this.cushionSegments[(segment << 3) + 1] << 8);
										if (partX * this.cushionSegments[(segment << 3) + 6] + partY * this.cushionSegments[(segment << 3) + 7] < 1382400)
										{
											if (this.cushionSegments[(segment << 3) + 2] != this.cushionSegments[(segment << 3) + 5] && (partX >> 4) * (partX >> 4) + (partY >> 4) * (partY >> 4) < 113569)
											{
												blocked = true;
											}
											final int partLocalX = partX >> 8;
											final int partLocalY = partY >> 8;
											edgeX = this.cushionSegments[(segment << 3) + 3] - this.cushionSegments[segment << 3];
											edgeY = this.cushionSegments[(segment << 3) + 4] - this.cushionSegments[(segment << 3) + 1];
											along = partLocalX * edgeX + partLocalY * edgeY;
											if (along > 0 && along < edgeX * edgeX + edgeY * edgeY)
											{
												blocked = true;
											}
											if (this.cushionSegments[(segment << 3) + 2] != this.cushionSegments[(segment << 3) + 5])
											{
												final int endX = newX - (this.cushionSegments[(segment << 3) + 3] << 8);
												final int endY = newY - (this.cushionSegments[(segment << 3) + 4] << 8);
												if ((endX >> 4) * (endX >> 4) + (endY >> 4) * (endY >> 4) < 113569)
												{
													blocked = true;
												}
											}
											if (blocked)
											{
												newX -= stepX >> 3;
												newY -= stepY >> 3;
												part = 9;
											}
										}
									}
									// The projection is clamped to -1/8 .. 9/8 of the squared edge
									// length and used to interpolate the wall angle between ints 2
									// and 5; halfway along gives (L/2 + L/8) / (10L/8) = 1/2, the
									// mean of the two angles.
									final int edgeLengthSq = edgeX * edgeX + edgeY * edgeY;
									if (along < -(edgeLengthSq >> 3))
									{
										along = -edgeLengthSq >> 3;
									}
									else if (along > edgeLengthSq * 9 >> 3)
									{
										along = edgeLengthSq * 9 >> 3;
									}
									int normalAngle = this.cushionSegments[(segment << 3) + 2] + (this.cushionSegments[(segment << 3) + 5] - this.cushionSegments[(segment << 3) + 2]) * (along + (edgeLengthSq >> 3)) / (edgeLengthSq * 10 >> 3);
									if (normalAngle < 0)
									{
										normalAngle += 360;
									}
									// Heading in degrees; bounce = 2 × mirror - heading reflects
									// it about the wall line at normalAngle - 90 and wraps it into
									// 0..360. Example: normal 0 gives mirror 270, and heading 150
									// becomes 150 + 240 = 390, wrapped to 30.
									int heading = this.atan2Fixed(this.ballVelX[ball], this.ballVelY[ball]) >> 4;
									if (heading < 0)
									{
										heading += 360;
									}
									int mirror = normalAngle - 90;
									if (mirror < 0)
									{
										mirror += 360;
									}
									int bounce = heading + (mirror - heading << 1);
									if (bounce > 360)
									{
										bounce -= 360;
									}
									else if (bounce < 0)
									{
										bounce += 360;
									}
									// New direction of length 16384; speed is kept unchanged
									// through the bounce.
									final int bounceX = this.sinFixed(bounce << 4) << 4;
									final int bounceY = -this.cosFixed(bounce << 4) << 4;
									final int impact = moveX * this.cushionSegments[(segment << 3) + 6] + moveY * this.cushionSegments[(segment << 3) + 7] >> 8;
									this.ballVelX[ball] = bounceX;
									this.ballVelY[ball] = bounceY;
									this.ballCooldown[ball] = 5;
									if (ball == this.cueBallIndex && (this.spinX != 0 || this.spinY != 0))
									{
										// Spin turns into a kick scaled by speed on a cushion;
										// only the direction changes, and the spin is then used
										// up.
										final int curX = this.ballVelX[ball] * this.ballSpeed[ball] >> 14;
										final int curY = this.ballVelY[ball] * this.ballSpeed[ball] >> 14;
										final int backX = -bounceX * this.ballSpeed[ball] >> 20;
										final int backY = -bounceY * this.ballSpeed[ball] >> 20;
										final int spinDirX = backX * this.spinY - backY * this.spinX >> 8;
										final int spinDirY = backY * this.spinY + backX * this.spinX >> 8;
										final int spinKickX = spinDirX * this.ballSpeed[ball] >> 8;
										final int spinKickY = spinDirY * this.ballSpeed[ball] >> 8;
										final int totalX = curX + spinKickX;
										final int totalY = curY + spinKickY;
										final int totalLength = isqrt(totalX * totalX + totalY * totalY);
										this.ballVelX[ball] = (totalX << 8) / totalLength << 6;
										this.ballVelY[ball] = (totalY << 8) / totalLength << 6;
										this.spinX = 0;
										this.spinY = 0;
									}
									// Pushing segment past the end stops the search, so each ball
									// bounces off at most one cushion per tick.
									segment = this.cushionSegments.length >> 3;
									rebound -= impact;
								}
							}
						}
						this.ballX[ball] = newX;
						this.ballY[ball] = newY;
						// Rolling friction: 18750 becomes 18750 × 251 >> 8 = 18383 after one tick;
						// below 400 the ball stops dead.
						if (this.ballSpeed[ball] < 400)
						{
							this.ballSpeed[ball] = 0;
							this.ballVelX[ball] = 0;
							this.ballVelY[ball] = 0;
						}
						else
						{
							this.ballSpeed[ball] = this.ballSpeed[ball] * 251 >> 8;
						}
						// A ball is captured within pocket radius + 15 table units of a pocket
						// centre (radius + 5 in mode 2); type-1 captures also lower ballsLeft and
						// raise ballsPottedThisTurn.
						for (int pocket = 0; pocket < this.pockets.length / 3; ++pocket)
						{
							final int dx = (this.ballX[ball] >> 8) - this.pockets[pocket * 3];
							final int dy = (this.ballY[ball] >> 8) - this.pockets[pocket * 3 + 1];
							int reach = 15;
							if (this.mode == 2)
							{
								reach = 5;
							}
							if (dx * dx + dy * dy < (this.pockets[pocket * 3 + 2] + reach) * (this.pockets[pocket * 3 + 2] + reach))
							{
								if (this.ballTypes[ball] == 1)
								{
									--this.ballsLeft;
									++this.ballsPottedThisTurn;
								}
								++this.pocketedCount;
								this.pocketedMask |= 1 << this.ballTypes[ball];
								this.ballSpeed[ball] = 0;
								this.ballVelX[ball] = 0;
								this.ballVelY[ball] = 0;
								this.ballTypes[ball] = -1;
							}
						}
						// A ball outside the 914 × 1676 table rectangle is removed and counted as
						// pocketed too.
						if (this.ballTypes[ball] != -1 && (this.ballX[ball] < 0 || this.ballY[ball] < 0 || this.ballX[ball] > 233984 || this.ballY[ball] > 429056))
						{
							this.pocketedMask |= 1 << this.ballTypes[ball];
							this.ballTypes[ball] = -1;
							++this.pocketedCount;
						}
						this.ballsMoving = true;
					}
				}
				if (collisionSound > 16)
				{
					this.playSound(0);
				}
				// Judging runs once, on the first tick with no ball moving; the whole table
				// repaints.
				if (!this.ballsMoving)
				{
					this.markDirty(0, 0, this.screenWidth, this.screenHeight);
					int foul = 0;
					int missed = 0;
					int turnOver = 1;
					int points = 0;
					// Shot type and pending flag are captured before the rules below change
					// targetType and shotPending.
					final int shotType = this.targetType;
					final int startShotPending = this.shotPending;
					this.aimTargetBall = -100;
					this.gameState = 0;
					this.spinX = 0;
					this.spinY = 0;
					this.cueCanShoot = false;
					if (this.mode == 0)
					{
						// Cue ball pocketed: a foul worth at least 4, the cue ball goes back to
						// ballSpots[0], and state 1 lets the next player place it.
						if ((this.pocketedMask & 0x1) != 0x0)
						{
							foul = 1;
							// Penalty is the shot type's value made negative, raised to at least
							// 4: a value of 5 gives -5, a value of 2 gives -2 and so -4.
							int penalty = -LookupTables.ballPoints[shotType];
							if (penalty > -4)
							{
								penalty = -4;
							}
							if (points > penalty)
							{
								points = penalty;
							}
							this.ballX[this.cueBallIndex] = LookupTables.ballSpots[0];
							this.ballY[this.cueBallIndex] = LookupTables.ballSpots[1];
							this.ballTypes[this.cueBallIndex] = 0;
							this.gameState = 1;
							this.messageBox = new WrappedTextPanel(this.midlet, false);
							this.messageBox.showResource(72 + randomInt(3), this.screenWidth - margin - this.midlet.speakerWidth, 2, -1);
							this.gameState = 1;
						}
						else if ((this.pocketedMask & ~this.allowedMask) != 0x0)
						{
							foul = 1;
							int type = 7;
							while (type >= 1)
							{
								if ((this.pocketedMask & 1 << type) == 0x0)
								{
									--type;
									continue;
								}
								int penalty;
								if (type > shotType)
								{
									penalty = -LookupTables.ballPoints[type];
								}
								else
								{
									penalty = -LookupTables.ballPoints[shotType];
								}
								if (penalty > -4)
								{
									penalty = -4;
								}
								if (points > penalty)
								{
									points = penalty;
								}
								break;
							}
							this.messageBox = new WrappedTextPanel(this.midlet, false);
							this.messageBox.showResource(82 + randomInt(3), this.screenWidth - margin - this.midlet.speakerWidth, 2, 7);
						}
						// firstHitType of 1 or more means slot 0 struck a non-cue ball; a
						// forbidden first contact is a foul valued as above. The turn continues
						// only with a legal first contact, a legal pot and no foul.
						if (this.firstHitType >= 1)
						{
							if ((1 << this.firstHitType & ~this.allowedMask) != 0x0)
							{
								foul = 1;
								int penalty;
								if (this.firstHitType > shotType)
								{
									penalty = -LookupTables.ballPoints[this.firstHitType];
								}
								else
								{
									penalty = -LookupTables.ballPoints[shotType];
								}
								if (penalty > -4)
								{
									penalty = -4;
								}
								if (points > penalty)
								{
									points = penalty;
								}
								if (this.messageBox == null)
								{
									this.messageBox = new WrappedTextPanel(this.midlet, false);
									this.messageBox.showResource(79 + randomInt(3), this.screenWidth - margin - this.midlet.speakerWidth, 2, 7);
								}
							}
							else if ((this.pocketedMask & this.allowedMask) != 0x0 && foul == 0)
							{
								if (foul == 0)
								{
									turnOver = 0;
									// On a type-1 shot every type-1 ball potted counts, so two of
									// them give twice ballPoints[1].
									if (shotType == 1)
									{
										points += LookupTables.ballPoints[shotType] * this.ballsPottedThisTurn;
									}
									else
									{
										points += LookupTables.ballPoints[shotType];
									}
								}
								if (this.shotPending == 0 && foul == 0)
								{
									// While nextBallIndex is 0 a legal pot moves to state 9 to
									// choose a type 2 to 7; if ballsLeft has reached 0,
									// nextBallIndex advances so play continues with ballOrder[1]
									// afterwards. In the later stage each pot advances
									// nextBallIndex, held at the last entry.
									if (this.nextBallIndex == 0)
									{
										this.shotPending = 1;
										this.gameState = 9;
										this.targetType = 2;
										this.aiBallType = 0;
										if (this.ballsLeft <= 0)
										{
											++this.nextBallIndex;
										}
										this.messageBox = new WrappedTextPanel(this.midlet, false);
										this.messageBox.showResource(102, this.screenWidth - margin - this.midlet.speakerWidth, 1, -1);
									}
									else
									{
										this.shotPending = 0;
										++this.nextBallIndex;
										if (this.nextBallIndex >= this.ballOrder.length)
										{
											this.nextBallIndex = this.ballOrder.length - 1;
										}
										this.targetType = this.ballOrder[this.nextBallIndex];
									}
								}
								else
								{
									this.shotPending = 0;
									this.targetType = this.ballOrder[this.nextBallIndex];
								}
							}
						}
						else
						{
							// Nothing struck: a miss costing the shot type's value, raised to 4
							// below.
							missed = 1;
							if (points > -LookupTables.ballPoints[shotType])
							{
								points = -LookupTables.ballPoints[shotType];
							}
							if (this.messageBox == null)
							{
								this.messageBox = new WrappedTextPanel(this.midlet, false);
								this.messageBox.showResource(75 + randomInt(4), this.screenWidth - margin - this.midlet.speakerWidth, 2, 7);
							}
						}
						if (this.ballsLeft <= 0 && foul != 0 && this.nextBallIndex == 0)
						{
							++this.nextBallIndex;
						}
						// After a shot at a chosen type, or after any foul, allowedMask is emptied
						// so the loop below puts every pocketed type from 2 to 7 back.
						if (startShotPending == 1 || foul == 1)
						{
							this.allowedMask = 0;
						}
						// put wrongly potted coloured balls back on their spots
						for (int type = 7; type >= 2; --type)
						{
							if ((this.pocketedMask & ~this.allowedMask & 1 << type) != 0x0)
							{
								for (int slot = 0; slot < this.ballX.length; ++slot)
								{
									if (this.ballTypes[slot] == -1)
									{
										// Its own spot is tried first, then the spots of higher
										// types; if all are covered the ball steps 8 units (2048)
										// up from its own spot while above y 60, then down while
										// below y 1616, and finally sits on its own spot
										// regardless.
										int spot = type;
										while (spot < 8 && !this.isFreeSpace(LookupTables.ballSpots[spot << 1], LookupTables.ballSpots[(spot << 1) + 1]))
										{
											++spot;
										}
										if (spot > 7)
										{
											this.ballX[slot] = LookupTables.ballSpots[type << 1];
											this.ballY[slot] = LookupTables.ballSpots[(type << 1) + 1];
											int placed = -1;
											do
											{
												this.ballY[slot] -= 2048;
												if (this.isFreeSpace(this.ballX[slot], this.ballY[slot]))
												{
													placed = type;
												}
											}
											while (this.ballY[slot] > 15360 && placed < 0);
											if (placed < 0)
											{
												this.ballY[slot] = LookupTables.ballSpots[(type << 1) + 1];
												do
												{
													this.ballY[slot] += 2048;
													if (this.isFreeSpace(this.ballX[slot], this.ballY[slot]))
													{
														placed = type;
													}
												}
												while (this.ballY[slot] < 413696 && placed < 0);
												if (placed < 0)
												{
													this.ballX[slot] = LookupTables.ballSpots[type << 1];
													this.ballY[slot] = LookupTables.ballSpots[(type << 1) + 1];
												}
											}
										}
										else
										{
											this.ballX[slot] = LookupTables.ballSpots[spot << 1];
											this.ballY[slot] = LookupTables.ballSpots[(spot << 1) + 1];
										}
										this.ballTypes[slot] = (byte)type;
										break;
									}
								}
							}
						}
						// A foul or miss always costs at least 4; negative points are given to the
						// opponent as a positive amount, so -5 adds 5 to the other player's score.
						if ((foul != 0 || missed != 0) && points > -4)
						{
							points = -4;
						}
						this.turnScore += points;
						if (points >= 0)
						{
							this.scores[this.currentPlayer] += points;
						}
						else
						{
							this.scores[1 - this.currentPlayer] -= points;
						}
						// Frame end: a shot at type 7 with nextBallIndex above 2 that potted
						// something, fouled or missed. Different scores decide the frame; equal
						// scores put type 7 back and play goes on.
						if (shotType == 7 && this.nextBallIndex > 2 && (this.pocketedMask != 0 || foul != 0 || missed != 0))
						{
							int winner = -1;
							if (this.scores[0] != this.scores[1])
							{
								if (this.scores[0] > this.scores[1])
								{
									winner = 0;
								}
								else
								{
									winner = 1;
								}
							}
							if (winner >= 0)
							{
								this.gamesWon[winner]++;
								this.messageBox = new WrappedTextPanel(this.midlet, false);
								this.messageBox.showResource(100 + winner, this.screenWidth - margin - this.midlet.speakerWidth, 1, -1);
								// The new frame is racked with scores reset, and the first shot
								// goes to whoever did not begin the last frame; the match ends
								// when a player's wins exceed winGoal / 2, so winGoal 3 needs two.
								this.startGame();
								this.currentPlayer = 1 - this.lastPlayer;
								this.lastPlayer = this.currentPlayer;
								this.turnScore = 0;
								this.gameState = 1;
								if (this.gamesWon[0] > (this.winGoal >> 1))
								{
									this.currentPlayer = 0;
									this.roundOver = true;
									this.gameState = 15;
									this.messageBox = new WrappedTextPanel(this.midlet, false);
									if (this.difficulty >= 0)
									{
										if (this.difficulty < 3)
										{
											// Player 0 wins: below difficulty 3, gain =
											// (playerRating - opponentRating) / 2 and a positive
											// gain is subtracted, so 40 against 20 becomes 30; at
											// 3 or above the value is set to 1. It is then held at
											// least 1, and at least 2 unless difficulty is 4.
											int gain = this.midlet.playerRating - this.midlet.opponentRating >> 1;
											if (gain <= 0)
											{
												this.messageBox.showResource(180, this.screenWidth - margin - this.midlet.speakerWidth, 1, 5);
											}
											else
											{
												this.midlet.ratingChange = gain;
												this.midlet.playerRating -= gain;
												this.messageBox.showResource(178, this.screenWidth - margin - this.midlet.speakerWidth, 1, 5);
											}
										}
										else
										{
											this.midlet.playerRating = 1;
											this.messageBox.showResource(42, this.screenWidth - margin - this.midlet.speakerWidth, 1, 5);
										}
									}
									else
									{
										this.messageBox.showResource(172 + this.currentPlayer, this.screenWidth - margin - this.midlet.speakerWidth, 1, 5);
									}
									if (this.midlet.playerRating < 1)
									{
										this.midlet.playerRating = 1;
									}
									if (this.difficulty != 4 && this.midlet.playerRating < 2)
									{
										this.midlet.playerRating = 2;
									}
								}
								else if (this.gamesWon[1] > (this.winGoal >> 1))
								{
									this.currentPlayer = 1;
									this.roundOver = true;
									this.gameState = 15;
									this.messageBox = new WrappedTextPanel(this.midlet, false);
									if (this.difficulty >= 0)
									{
										// Player 1 wins: a gain of 0 or less is subtracted, so 20
										// against 40 becomes 30; a positive gain adds half of it,
										// so 40 against 20 becomes 45; the value is capped at 100.
										int gain = this.midlet.playerRating - this.midlet.opponentRating >> 1;
										if (gain <= 0)
										{
											this.midlet.ratingChange = gain;
											this.midlet.playerRating -= gain;
											this.messageBox.showResource(179, this.screenWidth - margin - this.midlet.speakerWidth, 1, 5);
										}
										else
										{
											this.midlet.ratingChange = -(gain >> 1);
											this.midlet.playerRating -= -(gain >> 1);
											this.messageBox.showResource(179, this.screenWidth - margin - this.midlet.speakerWidth, 1, 5);
										}
										if (this.midlet.playerRating > 100)
										{
											this.midlet.playerRating = 100;
										}
									}
									else
									{
										this.messageBox.showResource(172 + this.currentPlayer, this.screenWidth - margin - this.midlet.speakerWidth, 1, 5);
									}
								}
								this.midlet.saveNeeded = true;
							}
							else
							{
								this.allowedMask = 0;
								// a black potted on level scores goes back on its spot, or above it while that is taken
								for (int slot = 0; (this.pocketedMask & 0x80) != 0x0 && slot < this.ballX.length; ++slot)
								{
									// The ball steps up 8 units at a time until its position is
									// free, with no lower limit on y.
									if (this.ballTypes[slot] == -1)
									{
										this.ballX[slot] = LookupTables.ballSpots[14];
										this.ballY[slot] = LookupTables.ballSpots[15];
										while (!this.isFreeSpace(this.ballX[slot], this.ballY[slot]))
										{
											this.ballY[slot] -= 2048;
										}
										this.ballTypes[slot] = 7;
										break;
									}
								}
								this.messageBox = new WrappedTextPanel(this.midlet, false);
								this.messageBox.showResource(103, this.screenWidth - margin - this.midlet.speakerWidth, 1, -1);
							}
						}
						this.ballsPottedThisTurn = 0;
						// The turn passes: a positive visit total is announced first, any pending
						// chosen type is dropped, and the target returns to
						// ballOrder[nextBallIndex].
						if (turnOver == 1)
						{
							if (foul == 0 && this.turnScore > 0)
							{
								this.messageBox = new WrappedTextPanel(this.midlet, false);
								this.messageBox.showScrolling(new StringBuffer().append(this.midlet.getString(85 + this.currentPlayer)).append(" ").append(this.turnScore).toString(), this.screenWidth - margin - this.midlet.speakerWidth, 1, -1);
							}
							this.shotPending = 0;
							this.targetType = this.ballOrder[this.nextBallIndex];
							this.currentPlayer = 1 - this.currentPlayer;
							this.turnScore = 0;
						}
						// Next shot's legal set: the single type ballOrder[nextBallIndex], or
						// types 2 to 7 (252) while a chosen-type shot is pending.
						if (!this.roundOver)
						{
							if (this.shotPending == 0)
							{
								if (this.ballsLeft < 0 && this.nextBallIndex == 0)
								{
									this.nextBallIndex = 1;
								}
								this.allowedMask = 1 << this.ballOrder[this.nextBallIndex];
							}
							else
							{
								this.allowedMask = 252;
							}
						}
					}
					else if (this.mode == 1)
					{
						if ((this.pocketedMask & 0x1) != 0x0)
						{
							// Mode 1 only returns a pocketed cue ball to its spot; every type
							// stays legal.
							this.ballX[this.cueBallIndex] = LookupTables.ballSpots[0];
							this.ballY[this.cueBallIndex] = LookupTables.ballSpots[1];
							this.ballTypes[this.cueBallIndex] = 0;
						}
						this.allowedMask = -1;
					}
					else
					{
						// Six goal ints per level: required cushion hits (negative ignores), exact
						// touchedMask, exact pocketedMask, minimum type-1 contacts and minimum
						// type-1 pots (negative ignores each), and a flag requiring the cue ball
						// to finish inside the placement half circle. Shots by player 1 never
						// count.
						final int entry = (this.currentLevel - 16) * 6;
						int solved = 1;
						final int requiredCushionHits = LookupTables.trickShotGoals[entry + 0];
						if (requiredCushionHits >= 0 && this.cushionHits != requiredCushionHits)
						{
							solved = 0;
						}
						final int requiredTouched = LookupTables.trickShotGoals[entry + 1];
						if (this.touchedMask != requiredTouched)
						{
							solved = 0;
						}
						final int requiredPocketed = LookupTables.trickShotGoals[entry + 2];
						if (this.pocketedMask != requiredPocketed)
						{
							solved = 0;
						}
						final int requiredRedContacts = LookupTables.trickShotGoals[entry + 3];
						if (requiredRedContacts >= 0 && this.redContacts < requiredRedContacts)
						{
							solved = 0;
						}
						final int requiredPotted = LookupTables.trickShotGoals[entry + 4];
						if (requiredPotted >= 0 && this.ballsPottedThisTurn < requiredPotted)
						{
							solved = 0;
						}
						if (LookupTables.trickShotGoals[entry + 5] == 1)
						{
							final int fromSpotX = this.ballX[this.cueBallIndex] - 116992 >> 8;
							final int fromSpotY = this.ballY[this.cueBallIndex] - 100352 >> 8;
							if (fromSpotY > 0 || fromSpotX * fromSpotX + fromSpotY * fromSpotY > 23104)
							{
								solved = 0;
							}
						}
						if (this.currentPlayer == 1)
						{
							solved = 0;
						}
						if (solved != 0)
						{
							// Level 16 is bit 0 of solvedMask; the success message's nextAction 8
							// leads to the level menu.
							this.midlet.solvedMask = this.midlet.solvedMask | 1 << this.currentLevel - 16;
							this.midlet.saveNeeded = true;
							this.messageBox = new WrappedTextPanel(this.midlet, false);
							this.messageBox.showResource(56 + randomInt(1), this.screenWidth - margin - this.midlet.speakerWidth, 1, 8);
						}
						else
						{
							// A failed attempt relays the level; the human's second failure in a
							// row switches to state 14, where player 1 is set below to play the
							// stored demonstration.
							this.initLevel(this.currentLevel);
							this.allowedMask = -1;
							if (this.currentPlayer == 0)
							{
								++this.consecutiveLosses;
							}
							if (this.consecutiveLosses >= 2)
							{
								this.gameState = 14;
								this.consecutiveLosses = 0;
								this.messageBox = new WrappedTextPanel(this.midlet, false);
								this.messageBox.showResource(55, this.screenWidth - margin - this.midlet.speakerWidth, 1, -1);
							}
							else
							{
								this.currentPlayer = 0;
								this.gameState = 0;
							}
						}
					}
					// Per-shot counters are cleared after any mode's judging so the next shot
					// starts clean.
					this.pocketedMask = 0;
					this.touchedMask = 0;
					this.redContacts = 0;
					this.pocketedCount = 0;
					this.cushionHits = 0;
					this.firstHitType = -1;
					this.targetPower = -1;
					this.targetX = -1;
					this.idleTimer = 900;
					this.firstShot = false;
					if (this.gameState == 14)
					{
						this.computerOpponent = true;
						this.currentPlayer = 1;
					}
				}
			}
			else
			{
				// With nothing moving, the whole screen repaints when the computer plays, in
				// states 1 or 3, or while any key state is set; in state 2 only the side panel.
				// Otherwise only a strip one font-height tall at the bottom of the panel.
				boolean refreshAll = (this.currentPlayer == 1 && this.computerOpponent) | this.gameState == 1 | this.gameState == 3;
				for (int key = 0; key < this.midlet.keyStates.length; ++key)
				{
					refreshAll |= this.midlet.keyStates[key];
				}
				if (refreshAll)
				{
					switch (this.gameState)
					{
						case 0:
						case 1:
						{
							this.markDirty(0, 0, this.screenWidth, this.screenHeight);
							break;
						}
						case 2:
						{
							this.markDirty(this.scale(914), 0, this.screenWidth - this.scale(914), this.screenHeight);
							break;
						}
						case 3:
						{
							this.markDirty(0, 0, this.screenWidth, this.screenHeight);
							break;
						}
						default:
						{
							this.markDirty(0, 0, this.screenWidth, this.screenHeight);
							break;
						}
					}
				}
				else
				{
					this.markDirty(this.scale(914), this.screenHeight - this.midlet.font.getHeight(), this.screenWidth - this.scale(914), this.midlet.font.getHeight());
				}
			}
			if (this.ballsMoving)
			{
				return;
			}
			// Everything below runs unless # is held; holding it falls through to the exit at the
			// end of tick.
			if (!this.midlet.keyStates[10])
			{
				// computer player: plan a shot and simulate key presses
				if (this.currentPlayer == 1 && this.computerOpponent && this.messageBox == null)
				{
					// Pending real input is discarded before the computer writes its own key
					// states.
					this.midlet.pollKey();
					final int planMask = this.allowedMask;
					final int fallbackMask = this.allowedMask;
					switch (this.gameState)
					{
						case 4:
						{
							if (this.selectedOption == null)
							{
								// State 4: the computer picks either option at random.
								this.selectedOption = ((randomInt(2) == 0) ? this.optionA : this.optionB);
							}
							break;
						}
						case 5:
						{
							if (this.selectedOption == null)
							{
								// State 5: for each of types 1 and 2, sums every ball's distance
								// to its nearest pocket, and picks optionA when type 1's total is
								// smaller.
								int[] distances = new int[2];
								for (int candidate = 0; candidate < this.ballX.length; ++candidate)
								{
									if (this.ballTypes[candidate] == 1 || this.ballTypes[candidate] == 2)
									{
										int nearest = 999999;
										for (int pocket = 0; pocket < this.pockets.length / 3; ++pocket)
										{
											int dx = (this.ballX[candidate] >> 8) - this.pockets[pocket * 3];
											int dy = (this.ballY[candidate] >> 8) - this.pockets[pocket * 3 + 1];
											int dist = isqrt(dx * dx + dy * dy);
											if (dist < nearest)
											{
												nearest = dist;
											}
										}
										distances[this.ballTypes[candidate] - 1] += nearest;
									}
								}
								this.selectedOption = ((distances[0] < distances[1]) ? this.optionA : this.optionB);
							}
							break;
						}
						case 6:
						{
							if (this.selectedOption == null)
							{
								// State 6: tries 4 << difficulty random spots inside the half
								// circle that touch no ball, and picks optionA with the best spot
								// only if it rates more contacts than where the cue ball lies now;
								// otherwise optionB.
								final int current = this.countPocketChances(this.ballX[this.cueBallIndex], this.ballY[this.cueBallIndex], planMask);
								int bestX = 0;
								int bestY = 0;
								int bestCount = current;
								for (int attempt = 0; attempt < 4 << this.difficulty; ++attempt)
								{
									int candX;
									int candY;
									do
									{
										// + binds tighter than <<, so x is (228 + 1..304) << 8,
										// giving 229 to 532 units, and y 81 to 392; spots outside
										// radius 152 of (457, 392) or touching a ball are redrawn.
										candX = 228 + (randomInt(304) + 1) << 8;
										candY = 81 + randomInt(312) << 8;
										int fromSpotX = candX - 116992 >> 8;
										int fromSpotY = candY - 100352 >> 8;
										if (fromSpotX * fromSpotX + fromSpotY * fromSpotY > 23104)
										{
											candX = -1;
										}
										else
										{
											for (int other = 0; other < this.ballX.length; ++other)
											{
												if (other != this.cueBallIndex && this.ballTypes[other] != -1)
												{
													int dx = candX - this.ballX[other] >> 8;
													int dy = candY - this.ballY[other] >> 8;
													if (dx * dx + dy * dy < 1779)
													{
														candX = -1;
													}
												}
											}
										}
									}
									while (candX == -1);
									final int count = this.countPocketChances(candX, candY, planMask);
									if (count > bestCount)
									{
										bestCount = count;
										bestX = candX;
										bestY = candY;
									}
								}
								if (bestCount == current)
								{
									this.selectedOption = this.optionB;
									break;
								}
								this.selectedOption = this.optionA;
								this.targetX = bestX;
								this.targetY = bestY;
							}
							break;
						}
						case 7:
						{
							if (this.selectedOption == null)
							{
								this.selectedOption = ((randomInt(3) != 1) ? this.optionA : this.optionB);
							}
							break;
						}
						case 8:
						{
							break;
						}
						case 9:
						{
							if (this.aiBallType <= 0)
							{
								int best = -1;
								for (int candidate = 0; candidate < this.ballX.length; ++candidate)
								{
									// State 9: only types 2 to 7 (mask 0xFC) are candidates, each
									// tried against every pocket.
									if (this.ballTypes[candidate] != -1 && (0xFC & 1 << this.ballTypes[candidate]) != 0x0)
									{
										final int toBallX = this.ballX[candidate] - this.ballX[this.cueBallIndex] >> 8;
										final int toBallY = this.ballY[candidate] - this.ballY[this.cueBallIndex] >> 8;
										for (int pocket = 0; pocket < this.pockets.length / 3; ++pocket)
										{
											final int pocketX = this.pockets[pocket * 3];
											final int pocketY = this.pockets[pocket * 3 + 1];
											// Aim point inside the pocket mouth, moved towards the
											// table centre (457, 838): for a pocket at (0, 0) both
											// axes move inwards by about radius + 10 units, as (4
											// × radius + 42) >> 2.
											final int fromCenterX = pocketX - 457;
											final int fromCenterY = pocketY - 838;
											final int absX = fromCenterX > 0 ? fromCenterX : -fromCenterX;
											final int absY = fromCenterY > 0 ? fromCenterY : -fromCenterY;
											final int aimX = pocketX + -fromCenterX * (this.pockets[pocket * 3 + 2] * 4 + 10800 * absY / 214528 >> 2) / 457;
											final int aimY = pocketY + -fromCenterY * (this.pockets[pocket * 3 + 2] * 4 + 10800 * absX / 116992 >> 2) / 838;
											final int lineX = aimX - (this.ballX[candidate] >> 8);
											final int lineY = aimY - (this.ballY[candidate] >> 8);
											// Needs the ball-to-pocket line to point away from the
											// cue, a clear path from the ball to the aim point,
											// and a straight cue line reaching this ball first at
											// the contact point one contact distance behind it.
											if (lineX * toBallX + lineY * toBallY > 0 && this.findBallAlong(this.ballX[candidate], this.ballY[candidate], aimX << 8, aimY << 8, candidate, false) == -1)
											{
												final int length = isqrt(lineX * lineX + lineY * lineY);
												final int dirX = (lineX << 10) / (length + 1);
												final int dirY = (lineY << 10) / (length + 1);
												final int contactX = this.ballX[candidate] - (dirX * 10800 >> 10);
												final int contactY = this.ballY[candidate] - (dirY * 10800 >> 10);
												if (this.findBallAlong(this.ballX[this.cueBallIndex], this.ballY[this.cueBallIndex], contactX, contactY, this.cueBallIndex, false) == candidate)
												{
													// Cosine of the cut in 1024ths; above 256 (cuts
													// under about 75 degrees) is accepted. cost = 2^20 /
													// cosine, so a straight pot costs 1024 and cosine
													// 512 costs 2048; it is quadrupled when the aim
													// point lies in the middle half of the table length
													// and |dirX| is under 640, and subtracting the type
													// favours higher types on near ties.
													final int cosine = (toBallX * dirX + toBallY * dirY) / (isqrt(toBallX * toBallX + toBallY * toBallY) + 1);
													if (cosine > 256)
													{
														int cost = 1048576 / cosine;
														if (aimY > 419 && aimY < 1257 && dirX > -640 && dirX < 640)
														{
															cost <<= 2;
														}
														final int score = cost - this.ballTypes[candidate];
														if (best == -1 || score < best)
														{
															this.targetAngle = this.atan2Fixed(contactX - this.ballX[this.cueBallIndex], contactY - this.ballY[this.cueBallIndex]);
															// Power 64 + 132864 / (cosine + 1): a straight pot
															// gives 193, cosine 512 gives 323; spin is random up
															// to ±128 per axis, with positive spinY removed on
															// near-straight shots.
															this.targetPower = 64 + 132864 / (cosine + 1);
															this.spinTargetX = randomInt(257) - 128;
															this.spinTargetY = randomInt(257) - 128;
															if (cosine > 1000 && this.spinTargetY > 0)
															{
																this.spinTargetY = 0;
															}
															best = score;
															this.aiBallType = this.ballTypes[candidate];
														}
													}
												}
											}
										}
									}
								}
								// With no workable pot, type 7 is chosen.
								if (this.aiBallType <= 0)
								{
									this.aiBallType = 7;
								}
								this.aiTimer = 0;
							}
							// Every 20 ticks targetType steps one type towards aiBallType, like a
							// key press; once equal the choice is confirmed with a single-type
							// allowedMask.
							++this.aiTimer;
							if (this.aiTimer >= 20)
							{
								this.aiTimer = 0;
								if (this.aiBallType < this.targetType)
								{
									--this.targetType;
									break;
								}
								if (this.aiBallType > this.targetType)
								{
									++this.targetType;
									break;
								}
								this.allowedMask = 1 << this.targetType;
								this.gameState = 0;
								this.midlet.pollKey();
							}
							break;
						}
						case 14:
						{
							// Five demo ints per level: velocity x and y, speed, spin x and spin
							// y; the velocity is scaled down before atan2Fixed and speed >> 5
							// gives a meter target, while the exact values are forced at release.
							final int entry = (this.currentLevel - 16) * 5;
							this.targetAngle = this.atan2Fixed(LookupTables.trickShotDemos[entry + 0] >> 6, LookupTables.trickShotDemos[entry + 1] >> 6);
							this.targetPower = LookupTables.trickShotDemos[entry + 2] >> 5;
							this.spinTargetX = LookupTables.trickShotDemos[entry + 3];
							this.spinTargetY = LookupTables.trickShotDemos[entry + 4];
							this.targetX = -1;
							this.targetY = -1;
							this.gameState = 0;
							break;
						}
						default:
						{
							// Planning runs once per shot, since targetPower stays set until
							// judging resets it to -1.
							if (this.targetPower == -1)
							{
								int found = 0;
								// Placement is planned only in state 1 with none planned yet: the
								// first shot of a frame uses y 392 at one of two fixed x, later
								// placements the best of 8 << difficulty random spots.
								if (this.targetX == -1 && this.gameState == 1)
								{
									int clear;
									do
									{
										if (this.firstShot)
										{
											int side = randomInt(10) & 0x1;
											if (side <= 0)
											{
												side = -1;
											}
											this.targetY = 100352;
											if (side > 0)
											{
												this.targetX = 143992;
											}
											else
											{
												this.targetX = 89992;
											}
										}
										else
										{
											int bestCount = -1;
											for (int attempt = 0; attempt < 8 << this.difficulty; ++attempt)
											{
												int candX;
												int candY;
												do
												{
													// Distance up to 38912 (152 << 8) and angle -89..90
													// degrees wrapped into 0..360 keep candidates in the
													// half circle above the line, where 0 points up and
													// 90 right.
													final int distance = randomInt(38912);
													int angle = 90 - randomInt(180);
													if (angle > 360)
													{
														angle -= 360;
													}
													else if (angle < 0)
													{
														angle += 360;
													}
													final int offsetX = this.sinFixed(angle << 4) * distance >> 10;
													final int offsetY = -this.cosFixed(angle << 4) * distance >> 10;
													candX = 116992 + offsetX;
													candY = 100352 + offsetY;
													final int fromSpotX = candX - 116992 >> 8;
													final int fromSpotY = candY - 100352 >> 8;
													if (fromSpotX * fromSpotX + fromSpotY * fromSpotY > 23104)
													{
														candX = -1;
													}
													else
													{
														for (int other = 0; other < this.ballX.length; ++other)
														{
															if (other != this.cueBallIndex && this.ballTypes[other] != -1)
															{
																final int dx = candX - this.ballX[other] >> 8;
																final int dy = candY - this.ballY[other] >> 8;
																if (dx * dx + dy * dy < 1779)
																{
																	candX = -1;
																}
															}
														}
													}
												}
												while (candX == -1);
												final int count = this.countPocketChances(candX, candY, planMask);
												if (count > bestCount)
												{
													bestCount = count;
													this.targetX = candX;
													this.targetY = candY;
												}
											}
											this.targetPower = -1;
										}
										// The whole choice repeats until the planned spot touches
										// no ball.
										clear = 1;
										for (int other = 0; other < this.ballX.length; ++other)
										{
											if (other != this.cueBallIndex && this.ballTypes[other] != -1)
											{
												final int dx = this.targetX - this.ballX[other] >> 8;
												final int dy = this.targetY - this.ballY[other] >> 8;
												if (dx * dx + dy * dy < 1779)
												{
													clear = 0;
												}
											}
										}
									}
									while (clear == 0);
								}
								// Plans are made from the planned placement if any, otherwise from
								// where the cue ball lies.
								final int fromX = (this.targetX != -1) ? this.targetX : this.ballX[this.cueBallIndex];
								final int fromY = (this.targetX != -1) ? this.targetY : this.ballY[this.cueBallIndex];
								int rackIntact = 1;
								int bestCost = -1;
								if (found == 0)
								{
									for (int candidate = 0; candidate < this.ballX.length; ++candidate)
									{
										if (this.ballTypes[candidate] == 1)
										{
											if (this.ballX[candidate] <= 84592 || this.ballX[candidate] >= 149392)
											{
												rackIntact = 0;
												break;
											}
											if (this.ballY[candidate] < LookupTables.ballSpots[13] || this.ballY[candidate] > LookupTables.ballSpots[15])
											{
												rackIntact = 0;
												break;
											}
										}
									}
									// direct pots: ball into pocket with a clear line from the cue ball
									for (int candidate = 0; candidate < this.ballX.length; ++candidate)
									{
										// Same pot geometry as the state-9 search, ranked by cost
										// alone with no type bonus.
										if (this.ballTypes[candidate] != -1 && (planMask & 1 << this.ballTypes[candidate]) != 0x0)
										{
											final int toBallX = this.ballX[candidate] - fromX >> 8;
											final int toBallY = this.ballY[candidate] - fromY >> 8;
											for (int pocket = 0; pocket < this.pockets.length / 3; ++pocket)
											{
												final int pocketX = this.pockets[pocket * 3];
												final int pocketY = this.pockets[pocket * 3 + 1];
												final int fromCenterX = pocketX - 457;
												final int fromCenterY = pocketY - 838;
												final int absX = fromCenterX > 0 ? fromCenterX : -fromCenterX;
												final int absY = fromCenterY > 0 ? fromCenterY : -fromCenterY;
												final int aimX = pocketX + -fromCenterX * (this.pockets[pocket * 3 + 2] * 4 + 10800 * absY / 214528 >> 2) / 457;
												final int aimY = pocketY + -fromCenterY * (this.pockets[pocket * 3 + 2] * 4 + 10800 * absX / 116992 >> 2) / 838;
												final int lineX = aimX - (this.ballX[candidate] >> 8);
												final int lineY = aimY - (this.ballY[candidate] >> 8);
												if (lineX * toBallX + lineY * toBallY > 0 && this.findBallAlong(this.ballX[candidate], this.ballY[candidate], aimX << 8, aimY << 8, candidate, false) == -1)
												{
													final int length = isqrt(lineX * lineX + lineY * lineY);
													final int dirX = (lineX << 10) / (length + 1);
													final int dirY = (lineY << 10) / (length + 1);
													final int contactX = this.ballX[candidate] - (dirX * 10800 >> 10);
													final int contactY = this.ballY[candidate] - (dirY * 10800 >> 10);
													if (this.findBallAlong(fromX, fromY, contactX, contactY, this.cueBallIndex, false) == candidate)
													{
														final int cosine = (toBallX * dirX + toBallY * dirY) / (isqrt(toBallX * toBallX + toBallY * toBallY) + 1);
														if (cosine > 256)
														{
															final int cost = 1048576 / cosine;
															if (bestCost == -1 || cost < bestCost)
															{
																this.targetAngle = this.atan2Fixed(contactX - fromX, contactY - fromY);
																// Power 64 + 132960 / (cosine + 1), so a straight
																// pot gives 193.
																this.targetPower = 64 + 132960 / (cosine + 1);
																this.spinTargetX = randomInt(257) - 128;
																this.spinTargetY = randomInt(257) - 128;
																if (cosine > 1000 && this.spinTargetY > 0)
																{
																	this.spinTargetY = 0;
																}
																bestCost = cost;
																found = 1;
															}
														}
													}
												}
											}
										}
									}
								}
								// A cost above 3000 means a cosine under 350, a cut beyond about
								// 70 degrees, and the pot is discarded for the fallback.
								if (found != 0 && bestCost > 3000)
								{
									found = 0;
								}
								// no good pot: just hit a legal ball at some angle
								if (found == 0)
								{
									// For each legal ball, eight contact points spread -630..630
									// in steps of 180; score = squared distance × (1024 + spread)
									// / 1024 × a weight of 4, 5, 6, 7, 7, 6, 5, 4 by position, and
									// the lowest wins. Offset 0 thus scales by 394/1024 and weight
									// 4.
									int bestScore = -1;
									for (int target = 0; target < this.ballX.length; ++target)
									{
										if (this.ballTypes[target] != -1 && (fallbackMask & 1 << this.ballTypes[target]) != 0x0)
										{
											final int toBallX = this.ballX[target] - fromX >> 8;
											final int toBallY = this.ballY[target] - fromY >> 8;
											final int length = isqrt(toBallX * toBallX + toBallY * toBallY);
											final int dirX = (toBallX << 10) / (length + 1);
											final int dirY = (toBallY << 10) / (length + 1);
											for (int offset = 0; offset < 8; ++offset)
											{
												final int spread = offset * 180 - 630;
												final int contactX = this.ballX[target] - (10800 * (dirX - (spread * dirY >> 10)) >> 10);
												final int contactY = this.ballY[target] - (10800 * (dirY + (spread * dirX >> 10)) >> 10);
												if (this.findBallAlong(fromX, fromY, contactX, contactY, this.cueBallIndex, false) == target)
												{
													final int shotX = contactX - fromX >> 8;
													final int shotY = contactY - fromY >> 8;
													final int score = ((shotX * shotX + shotY * shotY) * (1024 + spread) >> 10) * (4 + (offset > 3 ? 7 - offset : offset));
													if (bestScore == -1 || score < bestScore)
													{
														this.targetAngle = this.atan2Fixed(contactX - fromX, contactY - fromY);
														// Power 96 plus 0..95 plus (2 - difficulty) × 0..63,
														// with no spin.
														this.targetPower = 96 + randomInt(96) + (2 - this.difficulty) * randomInt(64);
														this.spinTargetX = 0;
														this.spinTargetY = 0;
														bestScore = score;
														found = 1;
													}
												}
											}
										}
									}
								}
								// still nothing: try random directions with cushion bounces
								if (found == 0)
								{
									// 24 << difficulty random angles are tried, each followed for
									// 2 + difficulty straight legs.
									this.spinTargetY = 0;
									int hitBall = -1;
									byte nearType = -1;
									int nearMiss = 0;
									for (int attempt = 0; attempt < 24 << this.difficulty; ++attempt)
									{
										final int angle = randomInt(360) << 4;
										int rayX = fromX;
										int rayY = fromY;
										int rayDirX = this.sinFixed(angle);
										int rayDirY = -this.cosFixed(angle);
										for (int bounceStep = 0; bounceStep < 2 + this.difficulty; ++bounceStep)
										{
											int firstBall = -1;
											int firstDist = 0;
											int index;
											for (index = 0; index < this.ballX.length; ++index)
											{
												if (this.ballTypes[index] != -1 && index != this.cueBallIndex)
												{
													final int relX = this.ballX[index] - rayX;
													final int relY = this.ballY[index] - rayY;
													final int cross = relX * rayDirY - relY * rayDirX;
													final int dot = relX * rayDirX + relY * rayDirY;
													if (dot > 0)
													{
														// A ball within one contact distance of the ray ends
														// the leg; a ball ahead but outside it is kept as
														// the nearest miss so far, by smallest sideways
														// offset, with its angle and a power of 96 per leg.
														if (cross > -11059200 && cross < 11059200)
														{
															if (firstBall == -1 || dot < firstDist)
															{
																firstBall = index;
																firstDist = dot;
															}
														}
														else if (nearType == -1 || (cross >> 8) * (cross >> 8) < (nearMiss >> 8) * (nearMiss >> 8))
														{
															nearType = this.ballTypes[index];
															nearMiss = cross;
															this.targetAngle = angle;
															this.targetPower = 96 * (bounceStep + 1);
														}
													}
												}
											}
											if (firstBall != -1)
											{
												// A legal first ball accepts the angle and ends both
												// loops; an illegal one only ends this angle.
												if ((fallbackMask & 1 << this.ballTypes[firstBall]) != 0x0)
												{
													hitBall = index;
													this.targetAngle = angle;
													this.targetPower = 96 * (bounceStep + 1);
													attempt = 1000;
												}
												bounceStep = 100;
											}
											else
											{
												int nextX = rayX;
												int nextY = rayY;
												int nextDirX = rayDirX;
												int nextDirY = rayDirY;
												int nearest = 99999999;
												for (int cushion = 1; cushion < this.cushionSegments.length >> 3; cushion += 3)
												{
													final int toX = (this.cushionSegments[cushion << 3] << 8) + (10800 * this.cushionSegments[(cushion << 3) + 6] >> 9) - rayX;
													final int toY = (this.cushionSegments[(cushion << 3) + 1] << 8) + (10800 * this.cushionSegments[(cushion << 3) + 7] >> 9) - rayY;
													final int facing = rayDirX * this.cushionSegments[(cushion << 3) + 6] + rayDirY * this.cushionSegments[(cushion << 3) + 7];
													if (facing < 0)
													{
														final int travel = ((toX >> 8) * this.cushionSegments[(cushion << 3) + 6] + (toY >> 8) * this.cushionSegments[(cushion << 3) + 7]) / (facing >> 8);
														if (travel < nearest)
														{
															nearest = travel;
															nextX = rayX + travel * rayDirX;
															nextY = rayY + travel * rayDirY;
															nextDirX = rayDirX - (facing * this.cushionSegments[(cushion << 3) + 6] >> 15);
															nextDirY = rayDirY - (facing * this.cushionSegments[(cushion << 3) + 7] >> 15);
														}
													}
												}
												rayX = nextX;
												rayY = nextY;
												rayDirX = nextDirX;
												rayDirY = nextDirY;
											}
										}
									}
									if (hitBall == -1)
									{
										// Without a legal hit, side spin comes from the near miss:
										// nearMiss × 64 / 11059200, so a miss at twice the contact
										// distance gives 128, clamped to ±250.
										this.spinTargetX = (nearMiss << 6) / 11059200;
										if (this.spinTargetX > 250)
										{
											this.spinTargetX = 250;
										}
										else if (this.spinTargetX < -250)
										{
											this.spinTargetX = -250;
										}
									}
								}
								if (this.difficulty < 2)
								{
									// Below difficulty 2 the aim gets noise of ±16 sixteenths
									// (difficulty 0) or ±8 (difficulty 1), and power is pulled
									// towards 320 by up to 15/16 or 7/16 of the gap.
									this.targetAngle += randomInt((8 << 2 - this.difficulty) + 1) - (8 << 1 - this.difficulty);
									this.targetPower += (320 - this.targetPower) * randomInt(16 >> this.difficulty) >> 4;
								}
								break;
							}
							switch (this.gameState)
							{
								case 0:
								{
									// The turn is taken the short way round; right (15) or left
									// (14) is pressed while the gap is at least aimStep, nothing
									// while smaller, which resets aimStep to 1, and fire only at
									// exactly 0.
									int turn = this.targetAngle - this.aimAngle;
									while (turn < -2880)
									{
										turn += 5760;
									}
									while (turn > 2880)
									{
										turn -= 5760;
									}
									if (turn > 0 && turn >= this.aimStep)
									{
										this.midlet.keyStates[15] = true;
										break;
									}
									if (turn < 0 && turn <= -this.aimStep)
									{
										this.midlet.keyStates[14] = true;
										break;
									}
									if (turn == 0)
									{
										this.midlet.keyStates[16] = true;
									}
									break;
								}
								case 1:
								{
									// Moves the cue ball until it is within 2048 (8 units) on both
									// axes, then snaps it exactly and confirms.
									if (this.ballX[this.cueBallIndex] > this.targetX + 2048)
									{
										this.midlet.keyStates[14] = true;
										break;
									}
									if (this.ballX[this.cueBallIndex] < this.targetX - 2048)
									{
										this.midlet.keyStates[15] = true;
										break;
									}
									if (this.ballY[this.cueBallIndex] > this.targetY + 2048)
									{
										this.midlet.keyStates[12] = true;
										break;
									}
									if (this.ballY[this.cueBallIndex] < this.targetY - 2048)
									{
										this.midlet.keyStates[13] = true;
										break;
									}
									this.ballX[this.cueBallIndex] = this.targetX;
									this.ballY[this.cueBallIndex] = this.targetY;
									this.midlet.keyStates[16] = true;
									break;
								}
								case 2:
								{
									// Spin is steered to within 20 of the target; the human step
									// is 24.
									final int tolerance = 20;
									if (this.spinX > this.spinTargetX + tolerance)
									{
										this.midlet.keyStates[14] = true;
										break;
									}
									if (this.spinX < this.spinTargetX - tolerance)
									{
										this.midlet.keyStates[15] = true;
										break;
									}
									if (this.spinY > this.spinTargetY + tolerance)
									{
										this.midlet.keyStates[13] = true;
										break;
									}
									if (this.spinY < this.spinTargetY - tolerance)
									{
										this.midlet.keyStates[12] = true;
										break;
									}
									this.midlet.keyStates[16] = true;
									break;
								}
								case 3:
								{
									int phase = this.powerPhase;
									if (phase > 256)
									{
										phase = 512 - phase;
									}
									// Waits while the rising meter value phase² × 320 >> 16 has
									// not passed targetPower, and fires once it has or at once on
									// the falling half; with target 193 and phase stepping 16 from
									// 0, phase 192 gives 180 and 208 gives 211, so it fires at
									// 208.
									if ((phase * phase * 320 >> 16) <= this.targetPower && this.powerPhase <= 256)
									{
										break;
									}
									this.midlet.keyStates[16] = true;
									break;
								}
								default:
								{
									break;
								}
							}
							break;
						}
					}
				}
				// States 0 to 2 force a full repaint every 900 ticks.
				if ((this.gameState == 1 || this.gameState == 0 || this.gameState == 2) && --this.idleTimer <= 0)
				{
					this.markDirty(0, 0, this.screenWidth, this.screenHeight);
					this.idleTimer = 900;
				}
				switch (this.gameState)
				{
					case 0:
					{
						// -1 for left (4 or 14), +1 for right (6 or 15), 0 for both or neither.
						final int direction = ((!this.midlet.keyStates[4] && !this.midlet.keyStates[14]) ? 0 : -1) + ((!this.midlet.keyStates[6] && !this.midlet.keyStates[15]) ? 0 : 1);
						if (direction == 0)
						{
							this.aimHoldTicks = 0;
						}
						if (direction != 0 || this.aimTargetBall == -100)
						{
							++this.aimHoldTicks;
							// A step applies on the first tick of a hold and from the eleventh on,
							// so a tap moves once and holding repeats after a pause.
							if (this.aimHoldTicks <= 1 || this.aimHoldTicks > 10)
							{
								int stepLimit;
								// With a target, the limit depends on its distance in table units,
								// clamped at 129: 300 / dist is 2 at 129, 1 at 200 and 0 beyond
								// 300, giving limits of 4, 2 or 1 at first, 1 << (2 + that) after
								// 10 ticks, then 32 and 64; without a target 32, then 64.
								if (this.aimTargetBall >= 0)
								{
									final int dx = this.ballX[this.cueBallIndex] - this.ballX[this.aimTargetBall] >> 8;
									final int dy = this.ballY[this.cueBallIndex] - this.ballY[this.aimTargetBall] >> 8;
									int dist = isqrt(dx * dx + dy * dy);
									if (dist < 129)
									{
										dist = 129;
									}
									if (this.aimHoldTicks < 10)
									{
										stepLimit = 1 << 300 / dist;
									}
									else if (this.aimHoldTicks < 30)
									{
										stepLimit = 1 << 2 + 300 / dist;
									}
									else if (this.aimHoldTicks < 40)
									{
										stepLimit = 32;
									}
									else
									{
										stepLimit = 64;
									}
								}
								else if (this.aimHoldTicks < 10)
								{
									stepLimit = 32;
								}
								else
								{
									stepLimit = 64;
								}
								if (this.aimStep > stepLimit)
								{
									this.aimStep = stepLimit;
								}
								this.aimAngle += direction * this.aimStep;
								while (this.aimAngle < -2880)
								{
									this.aimAngle += 5760;
								}
								while (this.aimAngle > 2880)
								{
									this.aimAngle -= 5760;
								}
								// The target is recomputed after each step, which also refreshes
								// cueDeflection, and dropped when its type is not allowed.
								this.aimTargetBall = this.findNextBall(this.ballX[this.cueBallIndex], this.ballY[this.cueBallIndex], this.sinFixed(this.aimAngle) << 4, -(this.cosFixed(this.aimAngle) << 4), this.cueBallIndex, true);
								if (this.aimTargetBall != -1 && (this.allowedMask & 1 << this.ballTypes[this.aimTargetBall]) == 0x0)
								{
									this.aimTargetBall = -1;
								}
								this.aimStep <<= 1;
							}
						}
						if (direction == 0 || this.aimStep == 0)
						{
							this.aimStep = 1;
						}
						if (this.midlet.keyStates[5] || this.midlet.keyStates[16])
						{
							this.gameState = 2;
							this.midlet.pollKey();
						}
						// Key 0 in mode 0 returns to choosing a type while a chosen-type shot is
						// pending, or to placing when cueCanShoot allows.
						if (this.mode == 0 && this.midlet.keyStates[0])
						{
							if (this.shotPending == 1)
							{
								this.gameState = 9;
								return;
							}
							if (this.cueCanShoot)
							{
								this.gameState = 1;
								return;
							}
						}
						return;
					}
					case 1:
					{
						if ((!this.midlet.keyStates[5] && !this.midlet.keyStates[16]) || this.cueBlocked)
						{
							// Placement moves 16 units (4096) per tick, clamped to x 81..833 and y
							// 81..392 table units; fire is accepted only if the previous tick left
							// cueBlocked false, as it is recomputed after the move.
							this.ballX[this.cueBallIndex] += ((!this.midlet.keyStates[4] && !this.midlet.keyStates[14]) ? 0 : -4096) + ((!this.midlet.keyStates[6] && !this.midlet.keyStates[15]) ? 0 : 4096);
							if (this.ballX[this.cueBallIndex] < 20736)
							{
								this.ballX[this.cueBallIndex] = 20736;
							}
							else if (this.ballX[this.cueBallIndex] > 213248)
							{
								this.ballX[this.cueBallIndex] = 213248;
							}
							this.ballY[this.cueBallIndex] += ((!this.midlet.keyStates[2] && !this.midlet.keyStates[12]) ? 0 : -4096) + ((!this.midlet.keyStates[8] && !this.midlet.keyStates[13]) ? 0 : 4096);
							if (this.ballY[this.cueBallIndex] < 20736)
							{
								this.ballY[this.cueBallIndex] = 20736;
							}
							else if (this.ballY[this.cueBallIndex] > 100352)
							{
								this.ballY[this.cueBallIndex] = 100352;
							}
						}
						else
						{
							this.gameState = 0;
							this.aimTargetBall = -100;
							this.midlet.pollKey();
						}
						this.cueBlocked = false;
						final int fromSpotX = this.ballX[this.cueBallIndex] - 116992 >> 8;
						final int fromSpotY = this.ballY[this.cueBallIndex] - 100352 >> 8;
						// Blocked outside radius 152 of (457, 392) in mode 0, or when touching a
						// ball: 1779 is (10800 >> 8)² rounded down.
						if (this.mode == 0 && fromSpotX * fromSpotX + fromSpotY * fromSpotY > 23104)
						{
							this.cueBlocked = true;
						}
						for (int other = 0; other < this.ballX.length; ++other)
						{
							if (other != this.cueBallIndex && this.ballTypes[other] != -1)
							{
								final int dx = this.ballX[this.cueBallIndex] - this.ballX[other] >> 8;
								final int dy = this.ballY[this.cueBallIndex] - this.ballY[other] >> 8;
								if (dx * dx + dy * dy < 1779)
								{
									this.cueBlocked = true;
								}
							}
						}
						return;
					}
					case 2:
					{
						if (!this.midlet.keyStates[5] && !this.midlet.keyStates[16])
						{
							// Spin moves 24 per tick and is kept inside the radius-256 circle by
							// recomputing the other axis: spinX 200 with spinY 200 gives 80000 >
							// 65536, so spinY becomes sqrt(65536 - 40000) = 159.
							final int deltaX = ((!this.midlet.keyStates[4] && !this.midlet.keyStates[14]) ? 0 : -24) + ((!this.midlet.keyStates[6] && !this.midlet.keyStates[15]) ? 0 : 24);
							if (deltaX != 0)
							{
								this.spinX += deltaX;
								if (this.spinX < -256)
								{
									this.spinX = -256;
								}
								else if (this.spinX > 256)
								{
									this.spinX = 256;
								}
								if (this.spinX * this.spinX + this.spinY * this.spinY > 65536)
								{
									this.spinY = ((this.spinY > 0) ? 1 : -1) * isqrt(65536 - this.spinX * this.spinX);
								}
							}
							final int deltaY = ((!this.midlet.keyStates[8] && !this.midlet.keyStates[13]) ? 0 : -24) + ((!this.midlet.keyStates[2] && !this.midlet.keyStates[12]) ? 0 : 24);
							if (deltaY != 0)
							{
								this.spinY += deltaY;
								if (this.spinY < -256)
								{
									this.spinY = -256;
								}
								else if (this.spinY > 256)
								{
									this.spinY = 256;
								}
								if (this.spinX * this.spinX + this.spinY * this.spinY > 65536)
								{
									this.spinX = ((this.spinX > 0) ? 1 : -1) * isqrt(65536 - this.spinY * this.spinY);
									return;
								}
							}
							return;
						}
						this.gameState = 3;
						// The meter starts from a random phase of 0 to 7.
						this.powerPhase = randomInt(8);
						this.midlet.pollKey();
						return;
					}
					case 3:
					{
						break;
					}
					case 8:
					{
						// Waits until ticker.ticks reaches 34 after state 4's confirmation reset
						// it, then draws the toss; the message's nextAction 2 assigns the turn,
						// and the message stops this case from running again.
						if (this.midlet.ticker.ticks >= 34)
						{
							this.tossHeads = ((randomInt(256) & 0x20) == 32);
							this.markDirty(0, 0, this.screenWidth, this.screenHeight);
							this.messageBox = new WrappedTextPanel(this.midlet, false);
							this.messageBox.showResource(this.tossHeads ? 66 : 67, this.screenWidth - margin - this.midlet.speakerWidth, 3, 2);
						}
						return;
					}
					case 9:
					{
						if (this.midlet.keyStates[14] || this.midlet.keyStates[4])
						{
							// Left and right cycle the chosen type through 2..7 with wrap-around;
							// confirming is refused while cueBlocked is set.
							if (this.targetType <= 2)
							{
								this.targetType = 7;
							}
							else
							{
								--this.targetType;
							}
							this.midlet.pollKey();
						}
						if (this.midlet.keyStates[15] || this.midlet.keyStates[6])
						{
							if (this.targetType >= 7)
							{
								this.targetType = 2;
							}
							else
							{
								++this.targetType;
							}
							this.midlet.pollKey();
						}
						if ((!this.midlet.keyStates[5] && !this.midlet.keyStates[16]) || this.cueBlocked)
						{
							return;
						}
						this.gameState = 0;
						this.midlet.pollKey();
						this.allowedMask = 1 << this.targetType;
						return;
					}
					case 10:
					{
						// The slider retracts 16 per tick, so the balls start after 16 ticks;
						// states 3 and 10 both continue into the power-meter code after this
						// switch.
						if (this.sliderOffset < 256)
						{
							this.sliderOffset += 16;
							break;
						}
						this.ballsMoving = true;
						break;
					}
					case 12:
					{
						if (this.midlet.keyStates[14] || this.midlet.keyStates[4])
						{
							// Selection skips empty slots in both directions with wrap-around;
							// confirming moves to state 13.
							do
							{
								--this.nextBallIndex;
								if (this.nextBallIndex < 0)
								{
									this.nextBallIndex = this.ballTypes.length - 1;
								}
							}
							while (this.ballTypes[this.nextBallIndex] == -1);
							this.midlet.pollKey();
						}
						if (this.midlet.keyStates[15] || this.midlet.keyStates[6])
						{
							do
							{
								++this.nextBallIndex;
								if (this.nextBallIndex >= this.ballTypes.length)
								{
									this.nextBallIndex = 0;
								}
							}
							while (this.ballTypes[this.nextBallIndex] == -1);
							this.midlet.pollKey();
						}
						if (!this.midlet.keyStates[5] && !this.midlet.keyStates[16])
						{
							return;
						}
						this.gameState = 13;
						this.midlet.pollKey();
						return;
					}
					case 13:
					{
						if (!this.midlet.keyStates[5] && !this.midlet.keyStates[16])
						{
							int nearPocket = 0;
							// The selected ball moves 8 units per keyed tick; a ball not of type 0
							// near a pocket (radius + 5, plus 256 slack on the squared distance)
							// is not clamped, so it can be pushed in; otherwise x stays in 81..833
							// units and y from 81 to 402896 >> 8.
							final int moveX = ((!this.midlet.keyStates[4] && !this.midlet.keyStates[14]) ? 0 : -2048) + ((!this.midlet.keyStates[6] && !this.midlet.keyStates[15]) ? 0 : 2048);
							final int moveY = ((!this.midlet.keyStates[2] && !this.midlet.keyStates[12]) ? 0 : -2048) + ((!this.midlet.keyStates[8] && !this.midlet.keyStates[13]) ? 0 : 2048);
							if (moveY == 0 && moveX == 0)
							{
								return;
							}
							this.ballX[this.nextBallIndex] += moveX;
							this.ballY[this.nextBallIndex] += moveY;
							if (this.ballTypes[this.nextBallIndex] != 0)
							{
								for (int pocket = 0; pocket < this.pockets.length / 3; ++pocket)
								{
									final int dx = (this.ballX[this.nextBallIndex] >> 8) - this.pockets[pocket * 3];
									final int dy = (this.ballY[this.nextBallIndex] >> 8) - this.pockets[pocket * 3 + 1];
									if (dx * dx + dy * dy <= (this.pockets[pocket * 3 + 2] + 5) * (this.pockets[pocket * 3 + 2] + 5) + 256)
									{
										nearPocket = 1;
									}
								}
							}
							if (nearPocket == 0)
							{
								if (this.ballX[this.nextBallIndex] < 20736)
								{
									this.ballX[this.nextBallIndex] = 20736;
								}
								else if (this.ballX[this.nextBallIndex] > 213248)
								{
									this.ballX[this.nextBallIndex] = 213248;
								}
								if (this.ballY[this.nextBallIndex] < 20736)
								{
									this.ballY[this.nextBallIndex] = 20736;
									return;
								}
								if (this.ballY[this.nextBallIndex] > 402896)
								{
									this.ballY[this.nextBallIndex] = 402896;
									return;
								}
							}
							return;
						}
						// On confirm a ball within pocket reach (512 slack) is removed and
						// selection moves to the next occupied slot; selection returns to state 12
						// only when the ball overlaps nothing.
						for (int pocket = 0; pocket < this.pockets.length / 3; ++pocket)
						{
							final int dx = (this.ballX[this.nextBallIndex] >> 8) - this.pockets[pocket * 3];
							final int dy = (this.ballY[this.nextBallIndex] >> 8) - this.pockets[pocket * 3 + 1];
							if (dx * dx + dy * dy <= (this.pockets[pocket * 3 + 2] + 5) * (this.pockets[pocket * 3 + 2] + 5) + 512)
							{
								this.ballSpeed[this.nextBallIndex] = 0;
								this.ballVelX[this.nextBallIndex] = 0;
								this.ballVelY[this.nextBallIndex] = 0;
								this.ballTypes[this.nextBallIndex] = -1;
								do
								{
									++this.nextBallIndex;
									if (this.nextBallIndex >= this.ballTypes.length)
									{
										this.nextBallIndex = 0;
									}
								}
								while (this.ballTypes[this.nextBallIndex] == -1);
							}
						}
						this.cueBlocked = false;
						for (int other = 0; other < this.ballX.length; ++other)
						{
							if (other != this.nextBallIndex && this.ballTypes[other] != -1)
							{
								final int dx = this.ballX[this.nextBallIndex] - this.ballX[other] >> 8;
								final int dy = this.ballY[this.nextBallIndex] - this.ballY[other] >> 8;
								if (dx * dx + dy * dy < 1779)
								{
									this.cueBlocked = true;
								}
							}
						}
						if (!this.cueBlocked)
						{
							this.gameState = 12;
							this.midlet.pollKey();
						}
						return;
					}
					default:
					{
						// On the computer's turn its chosen option is confirmed after 30 ticks by
						// setting firstOptionChosen and simulating fire.
						if (this.currentPlayer == 1 && this.computerOpponent)
						{
							this.midlet.pollKey();
							if (++this.menuCounter == 30)
							{
								this.firstOptionChosen = (this.selectedOption == this.optionA);
								this.midlet.keyStates[16] = true;
							}
						}
						// Any left or right key flips the highlighted option; fire without them
						// applies it.
						if (!this.midlet.keyStates[4] && !this.midlet.keyStates[14] && !this.midlet.keyStates[6] && !this.midlet.keyStates[15])
						{
							if (this.midlet.keyStates[5] || this.midlet.keyStates[16])
							{
								switch (this.gameState)
								{
									case 4:
									{
										// State 4 confirmed: the ticker is reset so state 8 can
										// wait a fixed time before the toss.
										this.gameState = 8;
										this.midlet.ticker.ticks = 0;
										break;
									}
									case 5:
									{
										// playerChoice is 1 when player 0 takes the first option
										// or player 1 the second; the current player's legal type
										// is playerChoice for player 0 and 3 - playerChoice for
										// player 1, so the first option always gives the chooser
										// type 1, and text 160 names type 1, 161 type 2.
										this.playerChoice = (((this.currentPlayer == 0 && this.firstOptionChosen) || (this.currentPlayer == 1 && !this.firstOptionChosen)) ? 1 : 2);
										this.allowedMask = 1 << ((this.currentPlayer == 0) ? this.playerChoice : (3 - this.playerChoice));
										this.aimTargetBall = -100;
										this.gameState = 0;
										final int textIndex = (((this.currentPlayer == 0 && this.playerChoice == 1) || (this.currentPlayer == 1 && this.playerChoice == 2)) ? 160 : 161);
										char[] name = new char[this.midlet.textOffsets[textIndex + 1] - this.midlet.textOffsets[textIndex]];
										System.arraycopy(this.midlet.textChars, this.midlet.textOffsets[textIndex], name, 0, name.length);
										this.markDirty(0, 0, this.screenWidth, this.screenHeight);
										this.messageBox = new WrappedTextPanel(this.midlet, false);
										this.messageBox.showScrolling(new StringBuffer().append("Player - ").append(new String(this.midlet.formatTextWith(105, name))).toString(), this.screenWidth - margin - this.midlet.speakerWidth, 3, -1);
										break;
									}
									case 6:
									{
										// State 6: the first option puts the cue ball on
										// ballSpots[0] for placing, the second shoots from where
										// it lies.
										if (this.firstOptionChosen)
										{
											this.ballX[this.cueBallIndex] = LookupTables.ballSpots[0];
											this.ballY[this.cueBallIndex] = LookupTables.ballSpots[1];
											this.gameState = 1;
										}
										else
										{
											this.gameState = 0;
										}
										this.markDirty(0, 0, this.screenWidth, this.screenHeight);
										break;
									}
									case 7:
									{
										// State 7: the second option hands the shot to the other
										// player; lastPlayer records who begins the frame.
										if (!this.firstOptionChosen)
										{
											this.currentPlayer = 1 - this.currentPlayer;
										}
										this.lastPlayer = this.currentPlayer;
										this.markDirty(0, 0, this.screenWidth, this.screenHeight);
										this.messageBox = new WrappedTextPanel(this.midlet, false);
										this.messageBox.showScrolling(new String(this.midlet.formatTextById(71, 176 + this.currentPlayer)), this.screenWidth - margin - this.midlet.speakerWidth, 3, -1);
										this.gameState = 1;
										break;
									}
									default:
									{
										break;
									}
								}
							}
						}
						else
						{
							this.firstOptionChosen = !this.firstOptionChosen;
						}
						this.midlet.pollKey();
						return;
					}
				}
				// power meter: swing while waiting, shoot on fire
				if (!this.midlet.keyStates[5] && !this.midlet.keyStates[16])
				{
					// Any other key cancels the meter: back to aiming, or in mode 0 to placing
					// when cueCanShoot allows.
					if (this.midlet.pollKey() != -1)
					{
						if (this.mode != 0)
						{
							this.gameState = 0;
							return;
						}
						this.gameState = (this.cueCanShoot ? 1 : 0);
						return;
					}
					if (this.idleTicks > 0)
					{
						--this.idleTicks;
						return;
					}
					// The phase advances 16 per tick and wraps at 512, so one swing is 32 ticks
					// plus a 10-tick pause at the top.
					if (this.powerPhase < 256 && this.powerPhase + 16 >= 256)
					{
						this.idleTicks = 10;
					}
					this.powerPhase += 16;
					if (this.powerPhase >= 512)
					{
						this.powerPhase -= 512;
					}
					return;
				}
				this.idleTicks = 0;
				int triangle = this.powerPhase;
				if (triangle > 256)
				{
					triangle = 512 - triangle;
				}
				// Power = triangle² × 500 >> 16: phase 128 gives 125, phase 256 gives 500.
				final int power = triangle * triangle * 500 >> 16;
				// Spin is scaled by power / 256, so full power nearly doubles it (500/256) and
				// phase 128 roughly halves it.
				this.spinX = this.spinX * power >> 8;
				this.spinY = this.spinY * power >> 8;
				this.ballVelX[this.cueBallIndex] = this.sinFixed(this.aimAngle) << 4;
				this.ballVelY[this.cueBallIndex] = -this.cosFixed(this.aimAngle) << 4;
				// Speed = (power << 5) × 300 >> 8: power 125 gives 4687 and power 500 gives 18750.
				this.ballSpeed[this.cueBallIndex] = (power << 5) * 300 >> 8;
				// The computer's trick-shot demonstration replaces the meter result with the
				// stored velocity, speed and spin.
				if (this.mode == 2 && this.currentPlayer == 1)
				{
					final int entry = (this.currentLevel - 16) * 5;
					this.ballVelX[this.cueBallIndex] = LookupTables.trickShotDemos[entry + 0];
					this.ballVelY[this.cueBallIndex] = LookupTables.trickShotDemos[entry + 1];
					this.ballSpeed[this.cueBallIndex] = LookupTables.trickShotDemos[entry + 2];
					this.spinX = LookupTables.trickShotDemos[entry + 3];
					this.spinY = LookupTables.trickShotDemos[entry + 4];
				}
				this.gameState = 10;
				this.midlet.pollKey();
				return;
			}
			// Reached only while # is held: play is left for midlet state 19, or 20 in mode 1.
			this.midlet.drawBackground();
			if (this.mode != 1)
			{
				this.midlet.setState(19);
			}
			else
			{
				this.midlet.setState(20);
			}
		}
		catch (final Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Newton iteration starting from n itself, stopping when the estimate no longer shrinks, which
	 * gives floor(sqrt(n)): 10 goes 5, 3, 3 and returns 3. Zero and negative inputs are returned
	 * unchanged.
	 */
	public static int isqrt(int n)
	{
		int root = n;
		if (n > 0)
		{
			int previous;
			do
			{
				previous = root;
				root = previous + n / previous >> 1;
			}
			while (root < previous && root > 0);
			return root;
		}
		return root;
	}

	/**
	 * Sine of an angle in sixteenths of a degree, scaled to 1024. The angle is wrapped to ±2880,
	 * then folded by symmetry into ±720 (±45°): above 135° it uses sin(180° - a), from 45° to 135°
	 * cos(a - 90°), and the same mirrored for negatives.
	 */
	public final int sinFixed(int angle)
	{
		while (angle > 2880)
		{
			angle -= 5760;
		}
		while (angle < -2880)
		{
			angle += 5760;
		}
		if (angle > 2160)
		{
			return this.sinFixed(2880 - angle);
		}
		if (angle > 720)
		{
			return this.cosFixed(angle - 1440);
		}
		if (angle < -2160)
		{
			return -this.sinFixed(angle + 2880);
		}
		if (angle < -720)
		{
			return -this.cosFixed(angle + 1440);
		}
		// Taylor series on the angle converted to radians (fixed point)
		int x = angle * 143 >> 7;
		// x = angle × 143 >> 7 is the angle in radians × 1024 (1440 gives 1608 ≈ π/2 × 1024); the
		// series x - x³/6 + x⁵/120 - x⁷/5040 is kept in 1024ths, so 720 gives 724 ≈ 1024 × 0.707.
		int result = 0 + x;
		int term = (x * x >> 11) * x / 3 >> 10;
		result -= term;
		term = (term * x >> 12) * x / 5 >> 10;
		result += term;
		return result - ((term * x / 6 >> 10) * x / 7 >> 10);
	}

	/**
	 * Cosine with the same units and folding as sinFixed; the series 1 - x²/2 + x⁴/24 - x⁶/720 in
	 * 1024ths gives cosFixed(0) = 1024.
	 */
	public final int cosFixed(int angle)
	{
		while (angle > 2880)
		{
			angle -= 5760;
		}
		while (angle < -2880)
		{
			angle += 5760;
		}
		if (angle > 2160)
		{
			return -this.cosFixed(2880 - angle);
		}
		if (angle > 720)
		{
			return this.sinFixed(1440 - angle);
		}
		if (angle < -2160)
		{
			return -this.cosFixed(angle + 2880);
		}
		if (angle < -720)
		{
			return this.sinFixed(1440 + angle);
		}
		int x = angle * 143 >> 7;
		int term = x * x >> 11;
		int result = 1024 - term;
		term = (term * x / 3 >> 10) * x >> 12;
		return result + term - ((term * x / 5 >> 10) * x / 6 >> 10);
	}

	/**
	 * Heading of vector (x, y) in sixteenths of a degree, the inverse of the (sinFixed, -cosFixed)
	 * convention: (1, 0) gives 1440, (0, -1) gives 0, (0, 1) gives 2880, and the zero vector 0.
	 * The components are scaled into roughly ±2048..4096 first, so squaring cannot overflow and
	 * small vectors keep precision.
	 */
	public final int atan2Fixed(int x, int y)
	{
		if (x == 0 && y == 0)
		{
			return 0;
		}
		while (x < 2048 && y < 2048 && x > -2048 && y > -2048)
		{
			x <<= 1;
			y <<= 1;
		}
		while (x > 4096 || y > 4096 || x < -4096 || y < -4096)
		{
			x >>= 1;
			y >>= 1;
		}
		final int length = isqrt(x * x + y * y);
		final int absX = (x > 0) ? x : (-x);
		final int absY = (y > 0) ? y : (-y);
		// The smaller component over the length is a sine; asin is taken as s + s³/6 (the shifts
		// and 171/4096 give 1/6 for s in 1024ths), × 128/143 converts radians × 1024 to sixteenths
		// of a degree, and base picks the quadrant.
		int base = (absY > absX) ? 0 : -90;
		int ratio = (((absY > absX) ? x : y) << 10) / length;
		if (absY > absX)
		{
			if (y > 0)
			{
				base += 180;
			}
			else
			{
				ratio = -ratio;
			}
		}
		else if (x > 0)
		{
			base += 180;
		}
		else
		{
			ratio = -ratio;
		}
		return (base << 4) + ((absY > absX) ? -1 : 1) * (ratio + ((ratio * (ratio * ratio >> 8) >> 10) * 171 >> 12) << 7) / 143;
	}

	/**
	 * Masks to 24 non-negative bits and takes the remainder, giving 0 .. range - 1; a range of 0
	 * throws ArithmeticException.
	 */
	public static int randomInt(final int range)
	{
		return (PoolCanvas.rng.nextInt() & 0xFFFFFF) % range;
	}

	/**
	 * All drawing is delegated to the midlet.
	 */
	public final void paint(final Graphics g)
	{
		this.midlet.paint(g);
	}

	/**
	 * A press recorded since the last call sets the key's state true even if it was released
	 * meanwhile, so a quick tap lasts at least one frame; a released key is cleared only when no
	 * new press is pending. The collected dirty rectangle, with inclusive bounds hence the +1, is
	 * then repainted and reset to empty.
	 */
	public final void processKeys()
	{
		for (int i = 0; i < 19; ++i)
		{
			if (this.keyPressedEvent[i])
			{
				this.keyPressedEvent[i] = false;
				this.midlet.keyStates[i] = true;
			}
			else if (this.keyHeld[i])
			{
				this.midlet.keyStates[i] = false;
			}
		}

		if (this.dirtyX != this.dirtyRight && this.dirtyY != this.dirtyBottom)
		{
			super.repaint(this.dirtyX, this.dirtyY, this.dirtyRight + 1 - this.dirtyX, this.dirtyBottom + 1 - this.dirtyY);
			this.dirtyBottom = (this.dirtyRight = (this.dirtyY = (this.dirtyX = 0)));
		}
	}

	/**
	 * Grows the dirty rectangle to cover (x, y, w, h), or replaces it when empty; dirty
	 * (0,0)-(9,9) plus markDirty(20, 5, 5, 5) becomes (0,0)-(24,9).
	 */
	public final void markDirty(int x, int y, int w, int h)
	{
		int right = x + w - 1;
		int bottom = y + h - 1;
		if (this.dirtyX != this.dirtyRight && this.dirtyY != this.dirtyBottom)
		{

			if (x < this.dirtyX)
			{
				this.dirtyX = x;
			}
			if (y < this.dirtyY)
			{
				this.dirtyY = y;
			}
			if (right > this.dirtyRight)
			{
				this.dirtyRight = right;
			}
			if (bottom > this.dirtyBottom)
			{
				this.dirtyBottom = bottom;
			}
		}
		else
		{
			this.dirtyX = x;
			this.dirtyY = y;
			this.dirtyRight = right;
			this.dirtyBottom = bottom;
		}
	}

	/**
	 * Maps keys to actions: number keys 0 to 9 to themselves, star to 11, pound to 10, and the
	 * game actions up, down, left, right and fire to 12, 13, 14, 15 and 16; others are dropped.
	 * During the computer's turn in midlet state 18 with no message, everything but # is dropped.
	 */
	public final void handleKey(final int keyCode, final boolean pressed)
	{
		int action = -1;
		if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9)
		{
			action = keyCode - Canvas.KEY_NUM0;
		}
		else if (keyCode == Canvas.KEY_STAR)
		{
			action = 11;
		}
		else if (keyCode == Canvas.KEY_POUND)
		{
			action = 10;
		}
		else
		{
			switch (super.getGameAction(keyCode))
			{
				case Canvas.UP:
				{
					action = 12;
					break;
				}
				case Canvas.LEFT:
				{
					action = 14;
					break;
				}
				case Canvas.DOWN:
				{
					action = 13;
					break;
				}
				case Canvas.RIGHT:
				{
					action = 15;
					break;
				}
				case Canvas.FIRE:
				{
					action = 16;
					break;
				}
			}
		}
		if (this.midlet.state == 18 && this.currentPlayer == 1 && this.computerOpponent && action != 10 && this.messageBox == null)
		{
			action = -1;
		}
		if (action == -1)
		{
			return;
		}
		// keyHeld becomes true on release, so processKeys can clear the state; a press also queues
		// an event that processKeys turns into a true state.
		this.keyHeld[action] = !pressed;
		if (pressed)
		{
			this.keyPressedEvent[action] = true;
		}
	}

	public final void keyPressed(final int keyCode)
	{
		this.handleKey(keyCode, true);
	}

	/**
	 * In mode 0, released key codes fill a four-entry sequence; star (Canvas.KEY_STAR is 42)
	 * restarts it. Number keys 7, 3, 3, 7 (codes 55, 51, 51, 55) remove every type-1 ball; 8, 4,
	 * 3, 3 remove everything but types 0 and 7 and jump to the last entry of ballOrder with only
	 * type 7 legal. Every release then goes to handleKey.
	 */
	public final void keyReleased(final int keyCode)
	{
		if (this.mode == 0)
		{
			if (keyCode == 42)
			{
				this.keyBufferPos = 0;
			}
			else
			{
				this.keyBuffer[this.keyBufferPos] = keyCode;
				++this.keyBufferPos;
				if (this.keyBufferPos >= 4)
				{
					this.keyBufferPos = 0;
				}
				if (this.keyBufferPos == 0)
				{
					if (this.keyBuffer[0] == 55 && this.keyBuffer[1] == 51 && this.keyBuffer[2] == 51 && this.keyBuffer[3] == 55)
					{
						for (int i = 0; i < this.ballX.length; ++i)
						{
							if (this.ballTypes[i] == 1)
							{
								this.ballTypes[i] = -1;
								--this.ballsLeft;
							}
						}
					}
					else if (this.keyBuffer[0] == 56 && this.keyBuffer[1] == 52 && this.keyBuffer[2] == 51 && this.keyBuffer[3] == 51)
					{
						for (int i = 0; i < this.ballX.length; ++i)
						{
							if (this.ballTypes[i] != 7 && this.ballTypes[i] != 0)
							{
								this.ballTypes[i] = -1;
							}
						}
						this.ballsLeft = 0;
						this.nextBallIndex = this.ballOrder.length - 1;
						this.targetType = this.ballOrder[this.nextBallIndex];
						this.allowedMask = 128;
					}
				}
			}
		}
		this.handleKey(keyCode, false);
	}

	/**
	 * True when no live ball's centre lies within the contact distance of (x, y); the test runs in
	 * table units, where 1779 is (10800 >> 8)² rounded down.
	 */
	public final boolean isFreeSpace(final int x, final int y)
	{
		for (int i = 0; i < this.ballX.length; ++i)
		{
			if (this.ballTypes[i] != -1)
			{
				final int dx = x - this.ballX[i] >> 8;
				final int dy = y - this.ballY[i] >> 8;
				if (dx * dx + dy * dy < 1779)
				{
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Opens the first two-option prompt in state 4: the title is text 133 with getString(176 +
	 * currentPlayer) substituted, options are 64 and 65, and selectedOption is cleared so the
	 * computer chooses afresh. Here the narrow-screen margin is -13 below 120 pixels, else -((160
	 * - width) / 3), so 128 pixels gives -10.
	 */
	public final void showIntro()
	{
		int margin = ((this.screenWidth > 160) ? 0 : (-((this.screenWidth < 120) ? 13 : (160 - this.screenWidth) / 3)));
		final String text = new String(this.midlet.substitute(this.midlet.textChars, this.midlet.textOffsets[133], this.midlet.textOffsets[134], this.midlet.getString(176 + this.currentPlayer).toCharArray()));
		this.titleBox.layoutText(text, 1, 0, 0, 16777215, this.screenWidth - 32);
		this.optionA.showResource(64, this.screenWidth - 48 >> 1, -1, -1);
		this.optionB.showResource(65, this.screenWidth - 48 >> 1, -1, -1);
		this.firstOptionChosen = true;
		this.messageBox = new WrappedTextPanel(this.midlet, false);
		this.messageBox.showScrolling(new String(this.midlet.formatTextById(63, 176 + this.currentPlayer)), this.screenWidth - margin - this.midlet.speakerWidth, 3, -1);
		this.gameState = 4;
		this.selectedOption = null;
		this.menuCounter = 0;
	}

	/**
	 * Copies the 22 slots into position number slot of midlet.savedPositions as (type, x, y, 0)
	 * records, 88 ints per slot, the layout initLevel reads for levels 0 to 15. A negative slot
	 * does nothing; on first use the array is made for four slots (352 ints) with every type -1,
	 * so unwritten slots load as empty tables.
	 */
	public final void storeBallState(final int slot)
	{
		if (slot < 0)
		{
			return;
		}
		if (this.midlet.savedPositions == null)
		{
			this.midlet.savedPositions = new int[352];
			for (int k = 0; k < 88; ++k)
			{
				this.midlet.savedPositions[k << 2] = -1;
				this.midlet.savedPositions[(k << 2) + 1] = 0;
				this.midlet.savedPositions[(k << 2) + 2] = 0;
				this.midlet.savedPositions[(k << 2) + 3] = 0;
			}
		}
		int index = 22 * slot << 2;
		for (int j = 0; j < 22; ++j)
		{
			this.midlet.savedPositions[index++] = this.ballTypes[j];
			this.midlet.savedPositions[index++] = this.ballX[j];
			this.midlet.savedPositions[index++] = this.ballY[j];
			this.midlet.savedPositions[index++] = 0;
		}
	}

	/**
	 * Writes the ball arrays, then the scalar fields, with DataOutputStream into one record of the
	 * store "GameState", deleting the store first so the new record is its only one. The write
	 * order is the save format that loadGame reads back, so adding, removing or reordering a field
	 * must change both methods. Every error is ignored.
	 */
	public final void saveGame()
	{
		try
		{
			final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			final DataOutputStream output = new DataOutputStream(buffer);
			int i;
			for (i = 0; i < 22; ++i)
			{
				output.writeInt(this.ballX[i]);
			}
			for (i = 0; i < 22; ++i)
			{
				output.writeInt(this.ballY[i]);
			}
			for (i = 0; i < 22; ++i)
			{
				output.writeInt(this.ballVelX[i]);
			}
			for (i = 0; i < 22; ++i)
			{
				output.writeInt(this.ballVelY[i]);
			}
			for (i = 0; i < 22; ++i)
			{
				output.writeInt(this.ballSpeed[i]);
			}
			for (i = 0; i < 22; ++i)
			{
				output.writeByte(this.ballTypes[i]);
			}
			output.writeInt(this.scores[0]);
			output.writeInt(this.scores[1]);
			output.writeInt(this.gamesWon[0]);
			output.writeInt(this.gamesWon[1]);
			output.writeInt(this.savedCounterJ);
			output.writeInt(this.savedCounterI);
			output.writeInt(this.aimAngle);
			output.writeInt(this.aimStep);
			output.writeInt(this.aimTargetBall);
			output.writeInt(this.cueDeflection);
			output.writeBoolean(this.ballsMoving);
			output.writeBoolean(this.cueCanShoot);
			output.writeBoolean(this.cueBlocked);
			output.writeBoolean(this.pendingReset);
			output.writeBoolean(this.pauseFlag);
			output.writeBoolean(this.roundOver);
			output.writeBoolean(this.computerOpponent);
			output.writeBoolean(this.firstOptionChosen);
			output.writeBoolean(this.tossHeads);
			output.writeBoolean(this.spareFlag);
			output.writeBoolean(this.firstShot);
			output.writeInt(this.difficulty);
			output.writeInt(this.pocketedMask);
			output.writeInt(this.touchedMask);
			output.writeInt(this.pocketedCount);
			output.writeInt(this.firstHitType);
			output.writeInt(this.cueBallIndex);
			output.writeInt(this.gameState);
			output.writeInt(this.powerPhase);
			output.writeInt(this.spinX);
			output.writeInt(this.spinY);
			output.writeInt(this.currentPlayer);
			output.writeInt(this.playerChoice);
			output.writeInt(this.extraCounter);
			output.writeInt(this.allowedMask);
			output.writeInt(this.idleTimer);
			output.writeInt(this.menuCounter);
			output.writeInt(this.winGoal);
			output.writeInt(this.nextBallIndex);
			output.writeInt(this.shotPending);
			output.writeInt(this.ballsLeft);
			output.writeInt(this.ballsPottedThisTurn);
			output.writeInt(this.redContacts);
			output.writeInt(this.turnScore);
			output.writeInt(this.targetType);
			output.writeInt(this.scale);
			output.writeInt(this.sliderOffset);
			output.writeInt(this.midlet.opponentRating);
			output.writeInt(this.targetX);
			output.writeInt(this.targetY);
			output.writeInt(this.targetAngle);
			output.writeInt(this.targetPower);
			output.writeInt(this.spinTargetX);
			output.writeInt(this.spinTargetY);
			output.writeInt(this.aiBallType);
			output.writeInt(this.aiTimer);
			final byte[] data = buffer.toByteArray();
			try
			{
				RecordStore.deleteRecordStore("GameState");
			}
			catch (final Exception ex2)
			{
			}
			final RecordStore record = RecordStore.openRecordStore("GameState", true);
			try
			{
				record.addRecord(data, 0, data.length);
			}
			catch (final Exception ex3)
			{
			}
			record.closeRecordStore();
		}
		catch (final Exception ex) { }
	}

	/**
	 * Reads record 1 of "GameState" and overwrites the same fields in the same order; the ball
	 * arrays must already exist, as initLevel creates them. An error stops reading where it
	 * happens, leaving earlier fields replaced and later ones untouched; scale comes from the
	 * record too. The store is closed in finally, and a failed open leaves record null, whose
	 * error the inner catch absorbs.
	 */
	public final void loadGame()
	{
		RecordStore record = null;
		try
		{
			record = RecordStore.openRecordStore("GameState", true);
			final ByteArrayInputStream buffer = new ByteArrayInputStream(record.getRecord(1));
			final DataInputStream input = new DataInputStream(buffer);
			int i;
			for (i = 0; i < 22; ++i)
			{
				this.ballX[i] = input.readInt();
			}
			for (i = 0; i < 22; ++i)
			{
				this.ballY[i] = input.readInt();
			}
			for (i = 0; i < 22; ++i)
			{
				this.ballVelX[i] = input.readInt();
			}
			for (i = 0; i < 22; ++i)
			{
				this.ballVelY[i] = input.readInt();
			}
			for (i = 0; i < 22; ++i)
			{
				this.ballSpeed[i] = input.readInt();
			}
			for (i = 0; i < 22; ++i)
			{
				this.ballTypes[i] = input.readByte();
			}
			this.scores[0] = input.readInt();
			this.scores[1] = input.readInt();
			this.gamesWon[0] = input.readInt();
			this.gamesWon[1] = input.readInt();
			this.savedCounterJ = input.readInt();
			this.savedCounterI = input.readInt();
			this.aimAngle = input.readInt();
			this.aimStep = input.readInt();
			this.aimTargetBall = input.readInt();
			this.cueDeflection = input.readInt();
			this.ballsMoving = input.readBoolean();
			this.cueCanShoot = input.readBoolean();
			this.cueBlocked = input.readBoolean();
			this.pendingReset = input.readBoolean();
			this.pauseFlag = input.readBoolean();
			this.roundOver = input.readBoolean();
			this.computerOpponent = input.readBoolean();
			this.firstOptionChosen = input.readBoolean();
			this.tossHeads = input.readBoolean();
			this.spareFlag = input.readBoolean();
			this.firstShot = input.readBoolean();
			this.difficulty = input.readInt();
			this.pocketedMask = input.readInt();
			this.touchedMask = input.readInt();
			this.pocketedCount = input.readInt();
			this.firstHitType = input.readInt();
			this.cueBallIndex = input.readInt();
			this.gameState = input.readInt();
			this.powerPhase = input.readInt();
			this.spinX = input.readInt();
			this.spinY = input.readInt();
			this.currentPlayer = input.readInt();
			this.playerChoice = input.readInt();
			this.extraCounter = input.readInt();
			this.allowedMask = input.readInt();
			this.idleTimer = input.readInt();
			this.menuCounter = input.readInt();
			this.winGoal = input.readInt();
			this.nextBallIndex = input.readInt();
			this.shotPending = input.readInt();
			this.ballsLeft = input.readInt();
			this.ballsPottedThisTurn = input.readInt();
			this.redContacts = input.readInt();
			this.turnScore = input.readInt();
			this.targetType = input.readInt();
			this.scale = input.readInt();
			this.sliderOffset = input.readInt();
			this.midlet.opponentRating = input.readInt();
			this.targetX = input.readInt();
			this.targetY = input.readInt();
			this.targetAngle = input.readInt();
			this.targetPower = input.readInt();
			this.spinTargetX = input.readInt();
			this.spinTargetY = input.readInt();
			this.aiBallType = input.readInt();
			this.aiTimer = input.readInt();
		}
		catch (final Exception ex)
		{
		}
		finally
		{
			try
			{
				record.closeRecordStore();
			}
			catch (final Exception ex2) { }
		}
	}

}
