/*
 * Drives the menus through the Game helper; each test starts a fresh MIDlet and ticks until state
 * 1, the main menu. One test flips sound on the screen behind entry 3, sets the table hue on the
 * screen behind the next entry and checks that the settings record brings back the sound bit. It
 * then opens a table and reads its back buffer. Another fires through each help entry's pages and
 * records the states until the menu returns. A third exits with settings pending and reads the
 * record store back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenusTest
{
    private Game menu()
    {
        Game game = new Game();
        game.waitFor(1);
        return game;
    }

    @Test
    public void soundIsKeptInTheSettingsRecordAndTheColourScreenColoursTheNextTable()
    {
        Game game = menu();
        // Entry 3 opens the screen whose first item shows the sound setting; firing that item
        // flips it, and bit 0 of flags follows.
        game.choose(3);
        assertEquals("Sound: on", game.line(0));
        game.choose(0);
        assertEquals("Sound: off", game.line(0));
        assertEquals(1, game.midlet.flags & 1);
        game.choose(1);
        assertEquals(8, game.midlet.state);
        // Two right taps must leave the hue at 16; the pixel check at the end relies on hue 16
        // having a colour other than hue 0's.
        game.tap(game.right);
        game.tap(game.right);
        assertEquals(16, game.canvas.tableHue);
        game.choose(1);
        game.choose(2);
        assertEquals(1, game.midlet.state);
        // Flags are zeroed first, so the sound bit can only come back from the stored record.
        game.midlet.flags = 0;
        assertTrue(game.midlet.loadRecord());
        assertEquals(1, game.midlet.flags & 1);

        game.choose(2);
        assertEquals(18, game.midlet.state);
        int[] pixel = new int[1];
        // The pixel at (30, 100) is compared with hue 16's colour after masking off the alpha byte
        // that getRGB returns.
        game.canvas.backBuffer.getRGB(pixel, 0, 1, 30, 100, 1, 1);
        assertEquals(game.canvas.hueToRgb(16), pixel[0] & 0xffffff);
        assertTrue(game.canvas.hueToRgb(16) != game.canvas.hueToRgb(0));
    }

    private String pages(Game game, int entry)
    {
        game.choose(4);
        game.choose(entry);
        List<Integer> states = new ArrayList<Integer>();
        // Each fire turns one page; the cap of 10 stops a loop that never reaches the menu, and
        // the assertion below then fails.
        for (int i = 0; i < 10 && game.midlet.state != 1; i++)
        {
            states.add((int) game.midlet.state);
            game.tap(game.fire);
        }
        assertEquals(1, game.midlet.state);
        return states.toString();
    }

    @Test
    public void eachHelpEntryLeadsThroughItsPagesBackToTheMainMenu()
    {
        Game game = menu();
        assertEquals("[9, 10, 11, 12, 13, 14]", pages(game, 0));
        assertEquals("[33, 34, 35, 36]", pages(game, 1));
        assertEquals("[16]", pages(game, 2));
    }

    @Test
    public void exitSavesThePendingSettings() throws Exception
    {
        Game game = menu();
        game.midlet.solvedMask = 5;
        game.midlet.saveNeeded = true;
        game.choose(5);
        // Once the host no longer reports this MIDlet as current, the settings must already be in
        // the store.
        assertNotSame(game.midlet, MIDletBridge.getCurrentMIDlet());
        RecordStore store = RecordStore.openRecordStore("Snooker", false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        assertEquals(17, record[0]);
        assertEquals(100, record[1]);
        assertEquals(5, record[3]);
    }
}
