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
}
