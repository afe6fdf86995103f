/*
 * Runs the game loop as a java.util.TimerTask. Each run waits until the midlet is neither updating
 * nor painting, raises its updating flag, and advances the game by at most two fixed 50 ms ticks.
 * It then lowers the flag and lets the canvas process keys. updateState acts on the midlet's
 * numeric state: menu states call pollMenu, state 18 passes each tick to canvas.tick, and text and
 * splash states step through numbered states on a timer or a key. pollMenu moves the selection
 * through midlet.menuData, which holds four ints per item, and on a select key either enters the
 * item's target state or returns its index for the caller.
 */
import java.util.TimerTask;

// The thread that is the "timer" for the game.
public class GameTimerTask extends TimerTask implements LookupTables
{
    // constants
    public static final int MSEC_PER_TICK = 50;

    // internal members
    public PoolMIDlet midlet;
    public PoolCanvas canvas;
    /**
     * Counts every updateState call made while not paused. The splash states compare it against 4,
     * 5 and 60, and nothing here resets it.
     */
    public int ticks;
    /**
     * Scheduled millisecond time of the next due tick. The value 0 means no tick has run yet,
     * which lets the first run update at once.
     */
    public int nextTickTime;

    // constructor
    public GameTimerTask(PoolMIDlet m)
    {
        midlet = m;
        // Read once at construction, so m.canvas must already be set when the task is built.
        canvas = m.canvas;
    }

    // Run the loop to update the state and repaint.
    public synchronized final void run()
    {
        // The cast truncates the clock to int. Differences such as currentTime - nextTickTime stay
        // correct across wraparound while the gap is small.
        int currentTime = (int) System.currentTimeMillis();
        // This is to prevent the threads from colliding.
        while (midlet.updating || midlet.painting);
        
        // Raised for the whole update loop and lowered after it. The spin wait above checks this
        // flag together with painting.
        midlet.updating = true;

        // Only update if it's time for another tick.
        for (int numTicksRendered = 0; (nextTickTime == 0 || currentTime - nextTickTime >= MSEC_PER_TICK)
                                       && numTicksRendered < 2; numTicksRendered++)
        {
            // Runs at most two ticks per call, and only once the schedule is due. Example: with
            // nextTickTime 1000 and currentTime 1120, the first pass runs (120 ≥ 50) and moves
            // nextTickTime to 1050, then the second pass runs (70 ≥ 50).
            updateState();
            // The first tick anchors the schedule to the real clock instead of counting up from 0.
            if (nextTickTime == 0) nextTickTime = (int) System.currentTimeMillis();
            else nextTickTime += MSEC_PER_TICK;
            // After a second tick the schedule jumps to the current time, so any backlog left from
            // a long stall is dropped instead of being worked off over later runs.
            if (numTicksRendered == 1) nextTickTime = (int) System.currentTimeMillis();
        }

        // Lowered before processKeys, so key processing runs outside the updating window.
        midlet.updating = false;
        canvas.processKeys();
        try
        {
            // Short pause after every run. Any exception, an interrupt included, is ignored and
            // only ends the sleep early.
            Thread.sleep(5);
        }
        catch (Exception e) { }
    }

    // Update.
    public final void updateState()
    {
        // Pausing stops both the tick counter and the state dispatch, but run still moves
        // nextTickTime forward.
        if (midlet.paused) return;
        ticks++;
        // The switch uses the state read here. A setState call or a direct assignment made inside
        // a handler takes effect on the next tick.
        int curState = midlet.state;
        int keyPressed;
        switch (curState)
        {
        case 1:
            // In this menu, index 5 exits through destroyApp(true).
            if ((keyPressed = pollMenu()) == 5)
            {
                // Exit.
                midlet.destroyApp(true);
            }

            // Handle input.
            if ((keyPressed = pollMenu()) == 2)
            {
                // Index 2 sets canvas mode 1 and gameState 11, then enters state 18. Any other
                // poll result resets the mode to 0.
                canvas.gameState = 11;
                canvas.mode = 1;
                midlet.setState(18);
            }
            else canvas.mode = 0;
            break;

        case 2:
            // Continue a saved game.
            keyPressed = pollMenu();
            // Bit 0x40 is set after saveGame in state 19 and cleared when a match starts in states
            // 5 or 21, or once a save has been loaded here.
            if ((midlet.flags & 0x40) != 0)
            {
                if (keyPressed == 0)
                {
                    // Switch to gameplay mode.
                    canvas.mode = 0;

                    canvas.drawTableBackground();
                    canvas.startGame();
                    canvas.currentLevel = 0;
                    canvas.markDirty(0, 0, canvas.screenWidth, canvas.screenHeight);
                    canvas.gameState = 0;
                    midlet.state = 18;
                    midlet.pollKey();

                    // loadGame runs after startGame and the level reset, so whatever it sets is
                    // not overwritten by them. Clearing 0x40 afterwards stops the same save from
                    // being resumed again.
                    canvas.loadGame();
                    midlet.flags &= ~0x40;
                    midlet.saveNeeded = true;
                }
            }
            break;

        case 3:
            if ((keyPressed = pollMenu()) != -1)
            {
                // Set the computer's level.
                int highestUnlocked = ((100 - midlet.playerRating) / 33);
                // highestUnlocked is (100 - rating) / 33, so rating 100 gives 0 and rating 34
                // gives 2. Index k selects difficulty k - 1. It is allowed when k - 2 ≤
                // highestUnlocked and not when difficulty is 3 or more with a rating above 10.
                // Example: rating 50 gives 1, so index 3 (difficulty 2) passes and index 4 fails.
                if (highestUnlocked >= keyPressed - 2 && !(keyPressed - 1 >= 3 && midlet.playerRating > 10))
                {
                    canvas.difficulty = keyPressed - 1;
                    // The opponent rating is rolled again only when the difficulty differs from
                    // the last rated one.
                    if (keyPressed - 1 != midlet.ratedDifficulty)
                    {
                        midlet.ratedDifficulty = keyPressed - 1;
                        // Difficulty 3 gives a rating of 1. Otherwise the rating is 100 - 33 × d
                        // minus canvas.randomInt(33); for d = 1 that is 67 minus the random
                        // amount.
                        midlet.opponentRating = (keyPressed - 1 == 3) ? 1 : 100 - 33 * (keyPressed - 1)
                                           - canvas.randomInt(33);
                        // At the highest unlocked difficulty the opponent is kept below the
                        // player. Example: player 50 against a rolled 60 gives 48.
                        if (highestUnlocked == midlet.ratedDifficulty && midlet.opponentRating > midlet.playerRating)
                        {
                            midlet.opponentRating = midlet.playerRating - 2;
                        }
                        // Floors the rating at 1, which also covers playerRating - 2 going below
                        // 1.
                        if (midlet.opponentRating < 1) midlet.opponentRating = 1;
                    }
                    midlet.setState(4);
                }
            }
            break;

        case 4:
            // Pick one frame or best of three.
            if ((keyPressed = pollMenu()) != -1)
            {
                // Index 1 means one frame and index 2 means three. Any other index leaves winGoal
                // unchanged but still moves on to state 21.
                if (keyPressed == 1) canvas.winGoal = 1;
                else if (keyPressed == 2) canvas.winGoal = 3;
                midlet.setState(21);
            }
            break;

        case 5:
            if ((keyPressed = pollMenu()) != -1)
            {
                if (keyPressed == 1) canvas.winGoal = 1;
                else if (keyPressed == 2) canvas.winGoal = 3;
                // Difficulty -1 with no computer opponent. Starting this match also drops the
                // saved-game flag.
                canvas.difficulty = -1;
                canvas.computerOpponent = false;
                midlet.flags &= ~0x40;
                midlet.saveNeeded = true;
                midlet.setState(18);
            }
            break;

        case 7:
            if ((keyPressed = pollMenu()) != -1)
            {
                // Only item 0 toggles flag bit 1. The state is re-entered and selectedIndex is
                // then set back to 0.
                if (keyPressed == 0)
                {
                    // Toggle the option flag.
                    if ((midlet.flags & 1) == 0) midlet.flags |= 1;
                    else midlet.flags &= ~1;
                    midlet.setState(7);
                    midlet.selectedIndex = keyPressed;
                    midlet.saveNeeded = true;
                    midlet.pollKey();
                }
            }
            break;

        case 8:
            // Lighten/darken the table's hue.
            if ((keyPressed = pollMenu()) == -1 && midlet.selectedIndex == 0)
            {
                // Acts only when no menu action happened and item 0 is selected. Keys 14 or 4
                // lower tableHue by 8 and keys 15 or 6 raise it; pressing both cancels out.
                int delta = (midlet.keyStates[14] || midlet.keyStates[4]) ? -8 : 0;
                delta += (midlet.keyStates[15] || midlet.keyStates[6]) ? 8 : 0;
                if (delta != 0)
                {
                    canvas.tableHue += delta;
                    // Clamped to 0–255, so 252 + 8 = 260 becomes 255.
                    if (canvas.tableHue < 0) canvas.tableHue = 0;
                    else if (canvas.tableHue > 255) canvas.tableHue = 255;
                    midlet.setState(8);
                    canvas.backBuffer = null;
                    midlet.saveNeeded = true;
                }
            }
            break;

        case 9:
        case 10:
        case 11:
        case 12:
        case 13:
        case 14:
        case 16:
            // Scroll text.
            int scrollAmount = (canvas.screenWidth * canvas.screenHeight / 4000);
            // Backward scrolling applies only while frame exceeds scrollAmount + 1, which keeps
            // frame above 1 after the subtraction.
            if (midlet.menuItems[0].frame > scrollAmount + 1 && (midlet.keyStates[2] || midlet.keyStates[12]))
            {
                midlet.menuItems[0].frame -= scrollAmount;
            }
            else if (midlet.keyStates[8] || midlet.keyStates[13])
            {
                midlet.menuItems[0].frame += scrollAmount;
            }
            // Scroll until we reach the end.
            midlet.menuItems[0].frame++;
            // Keep track of the percentage we've scrolled.
            midlet.menuItems[0].step = (midlet.menuItems[0].frame << 8)
                                       / ((midlet.menuItems[0].getDrawHeight() * midlet.menuItems[0].getWidth()) >> 4);
            // step scales frame to 256ths of drawHeight × width / 16. Example: 160 × 160 gives
            // 1600, so step reaches 256 when frame reaches 1600.
            if (midlet.menuItems[0].step >= 256
                || (midlet.pollKeyFiltered()) != -1)
            {
                // Scrolled to the end or a key was pressed - move on.
                switch (midlet.state)
                {
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                    // States 9–13 move on to the next state. States 14 and 16 return to state 1.
                    midlet.setState(midlet.state + 1);
                    break;

                case 14:
                case 16:
                    midlet.setState(1);
                    break;

                default:
                    break;

                }
            }
            break;

        // During play every tick goes to canvas.tick, and the menu is not polled.
        case 18:
            // Update game state.
            canvas.tick();
            break;

        case 19:
            if ((keyPressed = pollMenu()) != -1)
            {
                if (keyPressed == 1)
                {
                    // Continue.
                    // (redrawing the table zeroes the frames won, which the match keeps)
                    int[] gamesWon = { canvas.gamesWon[0], canvas.gamesWon[1] };
                    canvas.drawTableBackground();
                    canvas.gamesWon = gamesWon;
                    canvas.markDirty(0, 0, canvas.screenWidth, canvas.screenHeight);
                    midlet.state = 18;
                    midlet.pollKey();
                }
                else if (keyPressed == 2)
                {
                    // Save the game.
                    canvas.saveGame();
                    // Marks that a save exists, which state 2 checks before resuming.
                    midlet.flags |= 0x40;
                    midlet.saveNeeded = true;
                    midlet.setState(1);
                }
                else if (keyPressed == 3)
                {
                    midlet.setState(1);
                }
            }
            break;

        case 20:
            keyPressed = pollMenu();
            switch (keyPressed)
            {
            case 1:
            case 2:
                canvas.drawTableBackground();
                canvas.markDirty(0, 0, canvas.screenWidth, canvas.screenHeight);
                canvas.nextBallIndex = 0;
                // Both choices reset nextBallIndex and redraw the table. Index 2 sets gameState 0
                // and index 1 sets gameState 12.
                if (keyPressed == 2) canvas.gameState = 0;
                else canvas.gameState = 12;
                midlet.state = 18;
                midlet.pollKey();
                break;

            case 5:
                midlet.setState(1);
                break;

            default:
                break;

            }
            break;

        case 21:
            // Only index 2 starts the match, and starting it clears the saved-game flag.
            if ((keyPressed = pollMenu()) != -1 && keyPressed == 2)
            {
                midlet.flags &= ~0x40;
                midlet.saveNeeded = true;
                midlet.setState(18);
            }
            break;

        case 22:
            // Pick a new rack or a saved position.
            keyPressed = pollMenu();
            // Indices 0–4 map to initLevel(-1) through initLevel(3).
            if (keyPressed >= 0 && keyPressed < 5)
            {
                canvas.initLevel(keyPressed - 1);
                canvas.drawTableBackground();
                canvas.markDirty(0, 0, canvas.screenWidth, canvas.screenHeight);
                canvas.nextBallIndex = 0;
                canvas.gameState = 12;
                midlet.state = 18;
                midlet.pollKey();
            }
            break;

        case 23:
            keyPressed = pollMenu();
            if (keyPressed >= 0 && keyPressed < 4)
            {
                // Indices 0–3 choose the slot passed to storeBallState, after which the state
                // moves to 20.
                canvas.storeBallState(keyPressed);
                midlet.saveNeeded = true;
                midlet.setState(20);
            }
            break;

        case 25:
        case 26:
        case 27:
        case 28:
            // Pick a level.
            int offset = midlet.state - 25;
            if ((keyPressed = pollMenu()) > 0 && keyPressed < 4)
            {
                // Start the game.
                canvas.mode = 2;
                canvas.drawTableBackground();
                canvas.initLevel(16 + offset * 3 + (keyPressed - 1));
                canvas.markDirty(0, 0, canvas.screenWidth, canvas.screenHeight);
                canvas.gameState = 0;
                midlet.state = 18;
                midlet.pollKey();
            }
            break;

        case 29:
        case 30:
        case 31:
            // Splash screens advance after 60 ticks, or on a key press after 5 ticks.
            if ((ticks != 4) && ((ticks > 60)
                    || (midlet.pollKey() != -1 && ticks > 5)))
            {
                // State 31 returns to state 1, while states 29 and 30 step forward by one.
                if (midlet.state == 31)
                {
                    midlet.setState(1);
                    break;
                }
                midlet.setState(midlet.state + 1);
            }
            else if (ticks == 4)
            {
                // Strings are loaded on tick 4, and only while in state 29.
                if (midlet.state == 29) midlet.loadStrings();
            }
            break;

        default:
            // States without their own handler still poll, so moving through the menu and entering
            // submenus keeps working.
            keyPressed = pollMenu();
            break;

        }
    }

    // Poll the menu (usually for "select level/option" menus).
    public final int pollMenu()
    {
        // A selectedIndex of -1 means no active menu. The method also returns -1 whenever there is
        // no choice to report.
        if (midlet.selectedIndex == -1) return -1;
        // Keys 5 or 16 select. Any other keys only move the selection.
        if (!midlet.keyStates[5] && !midlet.keyStates[16])
        {
            // Move up/down the menu.
            int oldIndex = midlet.selectedIndex;
            // Keys 2 or 12 move up and keys 8 or 13 move down; pressing both cancels out.
            int delta = (midlet.keyStates[2] || midlet.keyStates[12]) ? -1 : 0;
            delta += (midlet.keyStates[8] || midlet.keyStates[13]) ? 1 : 0;
            if (delta != 0)
            {
                for (boolean doSearch = true; doSearch;)
                {
                    midlet.selectedIndex += delta;
                    // The item count is menuData.length >> 2 and the index wraps, e.g. with 5
                    // items, -1 becomes 4. Entry +3 equal to 1 marks an item as selectable, and at
                    // least one item must be selectable or the search never stops.
                    if (midlet.selectedIndex < 0) midlet.selectedIndex = (midlet.menuData.length >> 2) - 1;
                    else if (midlet.selectedIndex >= (midlet.menuData.length >> 2)) midlet.selectedIndex = 0;
                    // Do this until we find an item that's not disabled.
                    if (midlet.menuData[(midlet.selectedIndex << 2) + 3] == 1) doSearch = false;
                }
                canvas.markDirty(midlet.panelX - 8, midlet.panelY - 8, midlet.itemWidth + 16, midlet.itemWidth + 16);
                midlet.pollKey();
            }
            return -1;
        }
        else
        {
            // Enter the selected submenu.
            int newState = midlet.menuData[(midlet.selectedIndex << 2) + 1];
            // Entry +1 holds the target state. The value -1 marks an action item, whose index is
            // returned to the caller instead.
            if (newState != -1)
            {
                midlet.setState(newState);
                return -1;
            }
            else return midlet.selectedIndex;
        }
    }

}
