/*
 * Plays trick-shot levels, mode 2 on the table, by feeding each level's stored demonstration back
 * as a player's own shot. playDemonstration inverts the canvas's shot arithmetic: it searches for
 * the angle, power phase and spin that reproduce the stored velocity, speed and spin. If any
 * search fails, no player could play that level. One test misses twice to bring on the
 * demonstration, then solves the level and checks it is saved; the other plays all twelve levels.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TrickShotTest
{
    private final Game game = new Game();
    private final PoolCanvas canvas = game.canvas;

    /** The level's demonstration, played as the player's own shot: aim, spin and power from the keys' ranges. */
    private void playDemonstration(int level)
    {
        int[] shot = new int[5];
        System.arraycopy(LookupTables.trickShotDemos, level * 5, shot, 0, 5);
        int angle = -2880;
        while (angle < 2880 && (canvas.sinFixed(angle) << 4 != shot[0] || -canvas.cosFixed(angle) << 4 != shot[1])) angle++;
        int phase = 0;
        while (phase <= 256 && ((phase * phase * 500 >> 16) << 5) * 300 >> 8 != shot[2]) phase++;
        int power = phase * phase * 500 >> 16;
        int spinX = -256, spinY = -256;
        while (spinX <= 256 && spinX * power >> 8 != shot[3]) spinX++;
        while (spinY <= 256 && spinY * power >> 8 != shot[4]) spinY++;
        assertTrue("a player can play level " + level, angle < 2880 && phase <= 256 && spinX <= 256 && spinY <= 256);
        // Any open message is cleared so that the fire in shoot strikes instead of dismissing it.
        canvas.messageBox = null;
        game.shoot(angle, phase, spinX, spinY);
    }

    private void missWithNoPower()
    {
        // Fire dismisses the level's message; phase 0 then strikes with no power.
        game.tap(game.fire);
        game.shoot(canvas.aimAngle, 0, 0, 0);
    }

    @Test
    public void aLevelMissedTwiceIsDemonstratedThenSolvedAndKept()
    {
        game.waitFor(1);
        game.choose(1);
        assertEquals(24, game.midlet.state);
        game.choose(1);
        assertEquals(25, game.midlet.state);
        assertEquals(game.midlet.getString(36), game.line(1));
        game.choose(1);
        assertEquals(18, game.midlet.state);
        assertEquals(2, canvas.mode);
        assertEquals(game.midlet.getString(43), game.message());
        missWithNoPower();
        // After one miss the level text is shown again; after the second, text 55 offers the
        // demonstration.
        assertEquals(game.midlet.getString(43), game.message());
        missWithNoPower();
        assertEquals(game.midlet.getString(55), game.message());
        game.tap(game.fire);
        boolean demonstrated = false;
        for (int i = 0; i < 2000 && canvas.messageBox == null; i++)
        {
            game.tick();
            // The demonstration is played as player 1, then control returns to player 0 with
            // nothing solved.
            demonstrated |= canvas.ballsMoving && canvas.currentPlayer == 1;
        }
        assertTrue(demonstrated);
        assertEquals(0, game.midlet.solvedMask);
        assertEquals(0, canvas.currentPlayer);
        playDemonstration(0);
        assertEquals(1, game.midlet.solvedMask);
        assertEquals(game.midlet.getString(56), game.message());
        game.tap(game.fire);
        assertEquals(25, game.midlet.state);
        assertEquals(game.midlet.getString(39), game.line(1));
        game.choose(4);
        game.choose(5);
        assertEquals(1, game.midlet.state);
        game.midlet.solvedMask = 0;
        assertTrue(game.midlet.loadRecord());
        assertEquals(1, game.midlet.solvedMask);
    }

    @Test
    public void eachDemonstrationSolvesItsLevelWhenThePlayerPlaysIt()
    {
        game.waitFor(1);
        game.choose(1);
        game.choose(1);
        game.choose(1);
        for (int level = 0; level < 12; level++)
        {
            // initLevel(16 + level) sets each level up without the menus; solving it sets bit
            // level of solvedMask.
            canvas.initLevel(16 + level);
            canvas.currentPlayer = 0;
            playDemonstration(level);
            assertEquals("level " + level, 1 << level, game.midlet.solvedMask & 1 << level);
        }
    }
}
