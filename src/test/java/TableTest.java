/*
 * Plays frames on the table, state 18, through the Game helper and checks scoring, fouls,
 * respotting, the computer's aim, the controls, collisions, pausing, practice and the host ending
 * the MIDlet. Most tests reach a two-player frame with startFrame, clear the table and put balls
 * down in table units. They then shoot with a fixed aim and power phase and read scores, message
 * text, the allowed-type mask and positions. The player field carries whose turn it is from lay
 * through assertFoul.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class TableTest
{
    /**
     * JUnit runs each test method on a new instance, so each test gets its own Game and MIDlet.
     */
    private final Game game = new Game();
    private final PoolCanvas canvas = game.canvas;

    /**
     * Each character is tapped as its own key code, so "*8433" types the star and the digits one
     * tick apart.
     */
    private void type(String keys)
    {
        for (char key : keys.toCharArray()) game.tap(key);
    }

    /**
     * Counts the slots, out of the 22, holding the type; clear marks a free slot with -1.
     */
    private int count(int type)
    {
        int n = 0;
        for (int i = 0; i < 22; i++) if (canvas.ballTypes[i] == type) n++;
        return n;
    }

    /** Plays on until the MIDlet leaves the table: messages dismissed, the human at the keys misses with no power. */
    private List<String> playOut(boolean cheatAfterFirstShot)
    {
        List<String> messages = new ArrayList<String>();
        boolean computerShot = false;
        // The 20000 cap bounds the loop; it ends once the state leaves 18.
        for (int i = 0; i < 20000 && game.midlet.state == 18; i++)
        {
            // Every message is recorded and dismissed before anything else happens.
            if (canvas.messageBox != null)
            {
                messages.add(game.message());
                game.tap(game.fire);
            }
            else if (canvas.currentPlayer == 1 && canvas.computerOpponent)
            {
                // The computer's turn: ticks let it play, and moving balls prove it took a shot.
                game.tick();
                computerShot |= canvas.ballsMoving;
            }
            else if (canvas.gameState == 0)
            {
                // While reds remain, *8433 leaves only the black. With cheatAfterFirstShot it
                // waits until the computer has shot once; otherwise it is typed at once.
                if ((computerShot || !cheatAfterFirstShot) && count(1) > 0) type("*8433");
                // From state 0 the three fires go to spin, then power, then strike, as the cue
                // ball test steps through them, so the bar has no ticks to rise.
                game.tap(game.fire);
                game.tap(game.fire);
                game.tap(game.fire);
                // Up to 50 ticks let the shot run; the outer loop goes on while balls still move.
                for (int t = 0; t < 50 && canvas.ballsMoving; t++) game.tick();
            }
            else game.tap(game.fire);
        }
        // With cheating on, a computer shot is needed, or the shortcut was never typed.
        assertTrue(computerShot || !cheatAfterFirstShot);
        return messages;
    }

    @Test
    public void matchAgainstTheComputerChangesTheRating()
    {
        // Set before the menus are reached, so the rating screen shows 60.
        game.midlet.playerRating = 60;
        game.waitFor(1);
        game.choose(0);
        game.choose(1);
        assertEquals(32, game.midlet.state);
        assertEquals("Your rating (1 is best): 60", game.line(0));
        game.choose(1);
        game.choose(4);
        assertEquals(3, game.midlet.state);
        game.choose(1);
        game.choose(1);
        assertEquals(21, game.midlet.state);
        assertEquals("Opponent rating: " + game.midlet.opponentRating, game.line(0));
        game.choose(2);
        assertEquals(18, game.midlet.state);
        // The human loses: from the computer's first shot on only the black is left, and every
        // human shot misses.
        List<String> messages = playOut(true);
        assertEquals(32, game.midlet.state);
        assertTrue(messages.toString(), messages.contains("You lost: your rating is worse by " + (game.midlet.playerRating - 60) + "."));
        // 1 is best, so a loss raises the number.
        assertTrue(game.midlet.playerRating > 60);
        assertEquals("Your rating (1 is best): " + game.midlet.playerRating, game.line(0));
        // Laying out text resource 179 into the first item must give the same loss text with the
        // rating change filled in.
        game.midlet.menuItems[0].layoutResource(179, 1, 0, 0, 0xffffff, 100);
        assertEquals("You lost: your rating is worse by " + (game.midlet.playerRating - 60) + ".", game.line(0));
    }

    @Test
    public void twoPlayerMatchIsWonInFramesAndReturnsToTheMainMenu()
    {
        // A count of 3 picks menu entry 2 rather than the one-frame entry; with no cheating the
        // match is played to its end.
        game.startFrame(3);
        List<String> messages = playOut(false);
        assertEquals(1, game.midlet.state);
        String won = messages.get(messages.size() - 1);
        assertTrue(won, won.matches("Player [12] wins the match!"));
        int frames = 0;
        // The match winner must have one frame message besides the final match message.
        for (String message : messages) if (message.equals(won.replace("match!", "frame."))) frames++;
        assertEquals(messages.toString(), 1, frames);
    }

    /**
     * Whose shot it is: set by lay and passed on by assertFoul after each foul.
     */
    private int player;

    /** A two-player frame at its first shot, the table emptied, the cue ball and one ball of the type put down. */
    private void lay(int type)
    {
        // At the first shot the current player is the one who won the toss and broke.
        game.startFrame(1);
        player = canvas.currentPlayer;
        game.clear();
        // Slot 0 holds the cue ball, type 0; slot 8 holds the object ball.
        game.put(0, 0, 200, 200);
        game.put(8, type, 100, 100);
    }

    /**
     * Same layout with the ball in slot 9; aim -720 at phase 80 pots it, as the red test's score
     * shows.
     */
    private void potTowardsTheTopLeftCorner(int type)
    {
        game.put(0, 0, 200, 200);
        game.put(9, type, 100, 100);
        game.shoot(-720, 80, 0, 0);
    }

    @Test
    public void aRedScoresOneAndAsksForAColourThatScoresAndIsRespottedWhileRedsRemain()
    {
        lay(1);
        // The red goes from (100, 100) into the top-left corner: one point.
        game.shoot(-720, 80, 0, 0);
        assertEquals(1, canvas.scores[player]);
        assertEquals(9, canvas.gameState);
        assertEquals(game.midlet.getString(102), game.message());
        // Dismiss the message, move right once and fire to nominate; only type 3 is then allowed.
        game.tap(game.fire);
        game.tap(game.right);
        game.tap(game.fire);
        assertEquals(1 << 3, canvas.allowedMask);
        // Potting the nominated type 3 adds 3 to the 1 already scored, making 4.
        potTowardsTheTopLeftCorner(3);
        assertEquals(4, canvas.scores[player]);
        // Reds remain, so the colour is put back, at ballSpots entries 6 and 7.
        assertEquals(1, count(3));
        int green = 0;
        while (canvas.ballTypes[green] != 3) green++;
        assertEquals(LookupTables.ballSpots[6], canvas.ballX[green]);
        assertEquals(LookupTables.ballSpots[7], canvas.ballY[green]);
        assertEquals(player, canvas.currentPlayer);
        // The same player goes on and must now take a red, type 1.
        assertEquals(1 << 1, canvas.allowedMask);
    }

    /**
     * Checks one foul: the opponent got the points, the message is one of the texts consecutive
     * ids from firstText, and the turn passed. It then zeroes the opponent's score and clears the
     * message, so the next foul is measured from zero.
     */
    private void assertFoul(int firstText, int texts, int points)
    {
        int opponent = 1 - player;
        assertEquals(points, canvas.scores[opponent]);
        canvas.scores[opponent] = 0;
        String message = game.message();
        boolean named = false;
        for (int id = firstText; id < firstText + texts; id++) named |= game.midlet.getString(id).equals(message);
        assertTrue(message, named);
        assertEquals(opponent, canvas.currentPlayer);
        player = opponent;
        canvas.messageBox = null;
    }

    @Test
    public void foulsGiveTheOpponentTheValueOfTheBallOrAtLeastFour()
    {
        lay(1);
        // With the red moved out of the path, the shot from (150, 150) touches nothing; a red's 1
        // point rises to the minimum of 4.
        game.put(8, 1, 600, 1200);
        game.put(0, 0, 150, 150);
        game.shoot(-720, 80, 0, 0);
        assertFoul(72, 3, 4);
        // The cue ball is back at the first spot entry, and gameState 1 is cue ball placement, as
        // the D test shows.
        assertEquals(LookupTables.ballSpots[0], canvas.ballX[0]);
        assertEquals(1, canvas.gameState);

        // Phase 0 strikes with no power: another kind of foul, again worth 4.
        game.shoot(0, 0, 0, 0);
        assertFoul(75, 4, 4);

        // Angle 2880 runs along increasing y, as the collision test shows, so the cue ball hits
        // the black first while a red is on: 7 points.
        game.put(0, 0, 457, 1000);
        game.put(7, 7, 457, 1100);
        game.shoot(2880, 60, 0, 0);
        assertFoul(79, 3, 7);

        // Potting the type-6 ball on a red gives its value, 6, and it is respotted.
        potTowardsTheTopLeftCorner(6);
        assertFoul(82, 3, 6);
        assertEquals(1, count(6));

        // the brown's spot, the spots above it and the line from it to the baulk cushion are taken: it goes below
        game.clear();
        // Seven reds run down column 457 from y 98 in steps of 44, ending at 362.
        for (int i = 0; i < 7; i++) game.put(10 + i, 1, 457, 98 + 44 * i);
        game.put(17, 5, 457, 838);
        game.put(18, 6, 457, 1230);
        game.put(19, 7, 457, 1472);
        game.put(20, 1, 457, 420);
        potTowardsTheTopLeftCorner(4);
        assertFoul(82, 3, 4);
        int brown = 0;
        while (canvas.ballTypes[brown] != 4) brown++;
        // The brown lands in the same column at y 464.
        assertEquals(457 << 8, canvas.ballX[brown]);
        assertEquals(464 << 8, canvas.ballY[brown]);
    }

    /** The computer's plan, at the level, for a red straight into the top-left corner. */
    private int plannedAim(int level)
    {
        canvas.difficulty = level;
        // gameState 0 and the -1 targets are set so that the single tick below makes a fresh plan;
        // targetAngle is read right after it.
        canvas.gameState = 0;
        canvas.targetX = -1;
        canvas.targetPower = -1;
        game.clear();
        game.put(0, 0, 200, 200);
        game.put(9, 1, 100, 100);
        game.tick();
        return canvas.targetAngle;
    }

    @Test
    public void theComputerAtTheLowestLevelsMissesToEitherSide()
    {
        game.startFrame(1);
        canvas.computerOpponent = true;
        canvas.currentPlayer = 1;
        // Level 2 gives the reference aim; 20 plans at levels 0 and 1 in turn must each be within
        // 16 of it and err both ways.
        int exact = plannedAim(2);
        int below = 0, above = 0;
        // Game seeded the random generator with 1, so these draws repeat from run to run.
        for (int i = 0; i < 20; i++)
        {
            int error = plannedAim(i & 1) - exact;
            assertTrue("" + error, Math.abs(error) <= 16);
            if (error < 0) below++;
            if (error > 0) above++;
        }
        assertTrue(below > 0 && above > 0);
    }

    @Test
    public void afterTheLastRedTheColoursGoInOrder()
    {
        lay(1);
        // ballsLeft 1 makes this red the last one on.
        canvas.ballsLeft = 1;
        game.shoot(-720, 80, 0, 0);
        game.tap(game.fire);
        game.tap(game.fire);
        // Type 2, potted after the last red, is respotted and becomes the target.
        potTowardsTheTopLeftCorner(2);
        assertEquals(1, count(2));
        assertEquals(2, canvas.targetType);
        assertEquals(1 << 2, canvas.allowedMask);
        // On the cleared table type 2 is potted in order: it stays down and the target moves to
        // type 3.
        game.clear();
        potTowardsTheTopLeftCorner(2);
        assertEquals(0, count(2));
        assertEquals(3, canvas.targetType);
        assertEquals(1 << 3, canvas.allowedMask);
        // 1 for the red plus 2 for each of the two type-2 pots gives 5.
        assertEquals(5, canvas.scores[player]);
    }

    @Test
    public void theFrameEndsOnTheBlackAndLevelScoresRespotIt()
    {
        lay(7);
        // Counters, target and mask are set by hand so the frame is on its final black with the
        // opponent on 7.
        canvas.ballsLeft = 0;
        canvas.nextBallIndex = 6;
        canvas.targetType = 7;
        canvas.allowedMask = 1 << 7;
        canvas.scores[1 - player] = 7;
        game.shoot(-720, 80, 0, 0);
        // Potting the black levels the scores at 7; text 103 shows and the black is respotted.
        assertEquals(7, canvas.scores[player]);
        assertEquals(game.midlet.getString(103), game.message());
        assertEquals(1, count(7));
        game.tap(game.fire);
        game.clear();
        potTowardsTheTopLeftCorner(7);
        // The second pot breaks the tie and wins the frame; text 172 plus the player index names
        // the winner.
        assertEquals(1, canvas.gamesWon[player]);
        assertEquals(game.midlet.getString(172 + player), game.message());
    }

    /**
     * Keeps the key down across the ticks, so its action repeats, unlike tap's single tick.
     */
    private void hold(int keyCode, int ticks)
    {
        canvas.keyPressed(keyCode);
        for (int i = 0; i < ticks; i++) game.tick();
        canvas.keyReleased(keyCode);
        game.tick();
    }

    @Test
    public void theCueBallIsPlacedInTheDAimedGivenSpinAndPowerAndStruck()
    {
        game.startFrame(1);
        // Fifteen lefts move the cue ball out of the D, where fire does not place it.
        for (int i = 0; i < 15; i++) game.tap(game.left);
        game.tap(game.fire);
        assertEquals("outside the D", 1, canvas.gameState);
        // Back right and down onto the brown's spot: cueBlocked is set and placement is refused
        // again.
        for (int i = 0; i < 12; i++) game.tap(game.right);
        for (int i = 0; i < 4; i++) game.tap(game.down);
        assertTrue(canvas.cueBlocked);
        game.tap(game.fire);
        assertEquals("on the brown", 1, canvas.gameState);
        // Six ups free it; fire places it and aiming, state 0, begins.
        for (int i = 0; i < 6; i++) game.tap(game.up);
        game.tap(game.fire);
        assertEquals(0, canvas.gameState);
        int angle = canvas.aimAngle;
        hold(game.left, 20);
        assertTrue(canvas.aimAngle < angle);
        game.tap(game.fire);
        assertEquals(2, canvas.gameState);
        // In the spin state one up and one right give spinY and spinX of 24 each.
        game.tap(game.up);
        game.tap(game.right);
        assertEquals(24, canvas.spinX);
        assertEquals(24, canvas.spinY);
        game.tap(game.fire);
        assertEquals(3, canvas.gameState);
        // Twelve ticks let the power bar rise before fire strikes.
        game.ticks(12);
        game.tap(game.fire);
        assertTrue(canvas.ballSpeed[0] > 0);
        // The direction is the aim's sine and negated cosine times 16, with the speed kept apart
        // in ballSpeed.
        assertEquals(canvas.sinFixed(canvas.aimAngle) << 4, canvas.ballVelX[0]);
        assertEquals(-canvas.cosFixed(canvas.aimAngle) << 4, canvas.ballVelY[0]);
    }

    @Test
    public void ballsCollideAndComeOffTheCushions()
    {
        lay(1);
        game.put(0, 0, 457, 400);
        game.put(8, 1, 457, 600);
        // A straight full-power shot down the column: the red keeps x 457 and passes y 900.
        game.shoot(2880, 100, 0, 0);
        assertEquals(457 << 8, canvas.ballX[8]);
        assertTrue(canvas.ballY[8] > 900 << 8);

        game.clear();
        game.put(0, 0, 300, 700);
        game.put(8, 1, 600, 1500);
        canvas.aimAngle = -720;
        // The diagonal aim at phase 120 from (300, 700) heads for the left cushion; ticking until
        // the x velocity is no longer negative catches the bounce.
        canvas.powerPhase = 120;
        canvas.gameState = 3;
        game.tap(game.fire);
        while (canvas.ballVelX[0] < 0) game.tick();
        assertTrue(canvas.ballX[0] < 100 << 8);
        // After the bounce the x and y speeds match in size to within 1200.
        assertEquals(canvas.ballVelX[0], -canvas.ballVelY[0], 1200);
    }

    @Test
    public void pauseResumesTheSameMatchAndSaveAndQuitCanBeContinued() throws Exception
    {
        game.startFrame(3);
        canvas.gamesWon[1] = 1;
        canvas.scores[0] = 12;
        // Moving ball 5 gives a position that only a real save can restore.
        canvas.ballX[5] += 40 << 8;
        // '#' opens the pause menu, state 19; entry 1 resumes the same match.
        game.tap('#');
        assertEquals(19, game.midlet.state);
        game.choose(1);
        assertEquals(18, game.midlet.state);
        assertEquals("frames won", 1, canvas.gamesWon[1]);
        assertEquals(12, canvas.scores[0]);

        game.tap('#');
        // Entry 2 saves and quits: flag 0x40 is set, and openRecordStore with false throws if
        // GameState was not created.
        game.choose(2);
        assertEquals(1, game.midlet.state);
        assertEquals(0x40, game.midlet.flags & 0x40);
        RecordStore.openRecordStore("GameState", false).closeRecordStore();
        int blueX = canvas.ballX[5];
        // Play now lists Continue first, which restores frames, scores and positions and clears
        // 0x40.
        game.choose(0);
        assertEquals("Continue", game.line(0));
        game.choose(0);
        assertEquals(18, game.midlet.state);
        assertEquals(1, canvas.gamesWon[1]);
        assertEquals(12, canvas.scores[0]);
        assertEquals(blueX, canvas.ballX[5]);
        assertEquals(0, game.midlet.flags & 0x40);
    }

    @Test
    public void practiceMovesBallsAndSavesAndLoadsPositions()
    {
        game.waitFor(1);
        game.choose(2);
        // Practice is mode 1 and opens with text 22.
        assertEquals(1, canvas.mode);
        assertEquals(game.midlet.getString(22), game.message());
        game.tap(game.fire);
        // '#' opens the practice menu, state 20; entry 1 is ball editing, gameState 12.
        game.tap('#');
        assertEquals(20, game.midlet.state);
        game.choose(1);
        assertEquals(12, canvas.gameState);
        // Three rights select a type-3 ball; fire picks it up to be moved.
        for (int i = 0; i < 3; i++) game.tap(game.right);
        assertEquals(3, canvas.ballTypes[canvas.nextBallIndex]);
        game.tap(game.fire);
        int green = canvas.nextBallIndex;
        // Forty ups and lefts take it to the top-left corner; firing there frees its slot.
        for (int i = 0; i < 40; i++) game.tap(game.up);
        for (int i = 0; i < 40; i++) game.tap(game.left);
        assertEquals(13, canvas.gameState);
        game.tap(game.fire);
        assertEquals(-1, canvas.ballTypes[green]);
        assertEquals(12, canvas.gameState);

        game.tap('#');
        game.choose(4);
        game.choose(1);
        assertEquals(20, game.midlet.state);
        // Submenu 3 lays out positions: entry 0 gives one type-3 ball, and entry 2 none with
        // fifteen reds.
        game.choose(3);
        game.choose(0);
        assertEquals(1, count(3));
        game.tap('#');
        game.choose(3);
        game.choose(2);
        assertEquals(0, count(3));
        assertEquals(15, count(1));
        game.tap('#');
        game.choose(2);
        assertEquals(0, canvas.gameState);
        game.tap('#');
        // Entry 5 leaves for the main menu; the reloaded positions keep -1 for the removed ball's
        // slot.
        game.choose(5);
        assertEquals(1, game.midlet.state);
        game.midlet.savedPositions = null;
        assertTrue(game.midlet.loadRecord());
        assertEquals(-1, game.midlet.savedPositions[(22 + green) * 4]);
    }

    @Test
    public void keyCodesTypedInAMatchTakeTheRedsOffOrLeaveOnlyTheBlack()
    {
        game.startFrame(1);
        // *7337 takes every red off, leaving seven balls and no reds counted as left.
        type("*7337");
        assertEquals(0, count(1));
        assertEquals(7, 22 - count(-1));
        assertEquals(0, canvas.ballsLeft);
        // *8433 leaves only the black and makes it the target.
        type("*8433");
        assertEquals(1, count(7));
        assertEquals(20, count(-1));
        assertEquals(7, canvas.targetType);
        assertEquals(1 << 7, canvas.allowedMask);
    }

    @Test
    public void theHostEndingTheMIDletInAMatchSavesTheGameAndTheSettings() throws Exception
    {
        game.waitFor(1);
        // Options entry 0 turns sound off and entry 2 returns before the frame starts.
        game.choose(3);
        game.choose(0);
        game.choose(2);
        game.startFrame(1);
        canvas.scores[1] = 9;
        // Ending the MIDlet mid-frame must write the game store and the settings, so the reloaded
        // flags hold both bits.
        game.midlet.destroyApp(true);
        RecordStore.openRecordStore("GameState", false).closeRecordStore();
        game.midlet.flags = 0;
        assertTrue(game.midlet.loadRecord());
        assertEquals("sound off and a saved game", 0x41, game.midlet.flags);
    }
}
