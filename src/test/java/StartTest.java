/*
 * Starts the MIDlet and ticks until the main menu, state 1, recording the order of the splash
 * states. It then checks the menu data, the six entry texts and that the first entry is selected.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class StartTest
{
    @Test
    public void splashScreensLeadToTheMainMenuLaidOutFromTheTextResource()
    {
        Game game = new Game();
        List<Integer> states = new ArrayList<Integer>();
        states.add((int) game.midlet.state);
        for (int i = 0; i < 400 && game.midlet.state != 1; i++)
        {
            game.tick();
            // Only changes are added, so a state held over many ticks is listed once.
            if (game.midlet.state != states.get(states.size() - 1)) states.add((int) game.midlet.state);
        }
        assertEquals("[29, 30, 31, 1]", states.toString());
        assertEquals(24, game.midlet.menuData.length);
        String[] lines = new String[6];
        for (int i = 0; i < 6; i++) lines[i] = game.line(i);
        assertArrayEquals(new String[] { "Play", "Trick shots", "Practice", "Options", "Help", "Exit" }, lines);
        assertEquals(0, game.midlet.selectedIndex);
    }
}
