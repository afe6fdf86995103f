import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class TableTest
{
    private final Game game = new Game();
    private final PoolCanvas canvas = game.canvas;

    private void type(String keys)
    {
        for (char key : keys.toCharArray()) game.tap(key);
    }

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
        for (int i = 0; i < 20000 && game.midlet.state == 18; i++)
        {
            if (canvas.messageBox != null)
            {
                messages.add(game.message());
                game.tap(game.fire);
            }
            else if (canvas.currentPlayer == 1 && canvas.afterFirstTurn)
            {
                game.tick();
                computerShot |= canvas.ballsMoving;
            }
            else if (canvas.gameState == 0)
            {
                if ((computerShot || !cheatAfterFirstShot) && count(1) > 0) type("*8433");
                game.tap(game.fire);
                game.tap(game.fire);
                game.tap(game.fire);
                for (int t = 0; t < 50 && canvas.ballsMoving; t++) game.tick();
            }
            else game.tap(game.fire);
        }
        assertTrue(computerShot || !cheatAfterFirstShot);
        return messages;
    }

    @Test
    public void matchAgainstTheComputerChangesTheRating()
    {
        game.midlet.aiLevel = 60;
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
        assertEquals("Opponent rating: " + game.midlet.gameSpeed, game.line(0));
        game.choose(2);
        assertEquals(18, game.midlet.state);
        List<String> messages = playOut(true);
        assertEquals(32, game.midlet.state);
        assertTrue(messages.toString(), messages.contains("You lost: your rating is worse by " + (game.midlet.aiLevel - 60) + "."));
        assertTrue(game.midlet.aiLevel > 60);
        assertEquals("Your rating (1 is best): " + game.midlet.aiLevel, game.line(0));
    }

    @Test
    public void twoPlayerMatchIsWonInFramesAndReturnsToTheMainMenu()
    {
        game.startFrame(3);
        List<String> messages = playOut(false);
        assertEquals(1, game.midlet.state);
        String won = messages.get(messages.size() - 1);
        assertTrue(won, won.matches("Player [12] wins the match!"));
        int frames = 0;
        for (String message : messages) if (message.equals(won.replace("match!", "frame."))) frames++;
        assertEquals(messages.toString(), 1, frames);
    }

    private int player;

    /** A two-player frame at its first shot, the table emptied, the cue ball and one ball of the type put down. */
    private void lay(int type)
    {
        game.startFrame(1);
        player = canvas.currentPlayer;
        game.clear();
        game.put(0, 0, 200, 200);
        game.put(8, type, 100, 100);
    }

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
        game.shoot(-720, 80, 0, 0);
        assertEquals(1, canvas.scores[player]);
        assertEquals(9, canvas.gameState);
        assertEquals(game.midlet.getString(102), game.message());
        game.tap(game.fire);
        game.tap(game.right);
        game.tap(game.fire);
        assertEquals(1 << 3, canvas.allowedMask);
        potTowardsTheTopLeftCorner(3);
        assertEquals(4, canvas.scores[player]);
        assertEquals(1, count(3));
        int green = 0;
        while (canvas.ballTypes[green] != 3) green++;
        assertEquals(LookupTables.sizeTable[6], canvas.ballX[green]);
        assertEquals(LookupTables.sizeTable[7], canvas.ballY[green]);
        assertEquals(player, canvas.currentPlayer);
        assertEquals(1 << 1, canvas.allowedMask);
    }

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
        game.put(8, 1, 600, 1200);
        game.put(0, 0, 150, 150);
        game.shoot(-720, 80, 0, 0);
        assertFoul(72, 3, 4);
        assertEquals(LookupTables.sizeTable[0], canvas.ballX[0]);
        assertEquals(1, canvas.gameState);

        game.shoot(0, 0, 0, 0);
        assertFoul(75, 4, 4);

        game.put(0, 0, 457, 1000);
        game.put(7, 7, 457, 1100);
        game.shoot(2880, 60, 0, 0);
        assertFoul(79, 3, 7);

        potTowardsTheTopLeftCorner(6);
        assertFoul(82, 3, 6);
        assertEquals(1, count(6));
    }

    @Test
    public void afterTheLastRedTheColoursGoInOrder()
    {
        lay(1);
        canvas.ballsLeft = 1;
        game.shoot(-720, 80, 0, 0);
        game.tap(game.fire);
        game.tap(game.fire);
        potTowardsTheTopLeftCorner(2);
        assertEquals(1, count(2));
        assertEquals(2, canvas.targetType);
        assertEquals(1 << 2, canvas.allowedMask);
        game.clear();
        potTowardsTheTopLeftCorner(2);
        assertEquals(0, count(2));
        assertEquals(3, canvas.targetType);
        assertEquals(1 << 3, canvas.allowedMask);
        assertEquals(5, canvas.scores[player]);
    }

    @Test
    public void theFrameEndsOnTheBlackAndLevelScoresRespotIt()
    {
        lay(7);
        canvas.ballsLeft = 0;
        canvas.nextBallIndex = 6;
        canvas.targetType = 7;
        canvas.allowedMask = 1 << 7;
        canvas.scores[1 - player] = 7;
        game.shoot(-720, 80, 0, 0);
        assertEquals(7, canvas.scores[player]);
        assertEquals(game.midlet.getString(103), game.message());
        assertEquals(1, count(7));
        game.tap(game.fire);
        game.clear();
        potTowardsTheTopLeftCorner(7);
        assertEquals(1, canvas.gamesWon[player]);
        assertEquals(game.midlet.getString(172 + player), game.message());
    }
}
