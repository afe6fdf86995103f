import javax.microedition.lcdui.Canvas;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the game in MicroEmulator's Headless host, stops its timer and drives its ticks by hand. */
public class Game
{
    public final PoolMIDlet midlet;
    public final PoolCanvas canvas;
    public final int up, down, left, right, fire;

    public Game()
    {
        Headless.main(new String[] { "--appclassloader", "system", "--rms", "memory", "PoolMIDlet" });
        midlet = (PoolMIDlet) MIDletBridge.getCurrentMIDlet();
        midlet.timer.cancel();
        synchronized (midlet.ticker) { }
        canvas = midlet.canvas;
        up = canvas.getKeyCode(Canvas.UP);
        down = canvas.getKeyCode(Canvas.DOWN);
        left = canvas.getKeyCode(Canvas.LEFT);
        right = canvas.getKeyCode(Canvas.RIGHT);
        fire = canvas.getKeyCode(Canvas.FIRE);
    }

    /** One timer tick: the state update, then the keys and the repaint it asked for. */
    public void tick()
    {
        midlet.ticker.updateState();
        canvas.processKeys();
        canvas.serviceRepaints();
    }

    public void ticks(int n)
    {
        for (int i = 0; i < n; i++) tick();
    }

    /** A key pressed and released before the next tick. */
    public void tap(int keyCode)
    {
        canvas.keyPressed(keyCode);
        canvas.keyReleased(keyCode);
        canvas.processKeys();
        tick();
    }

    /** Ticks until the MIDlet is in the given state. */
    public void waitFor(int state)
    {
        for (int i = 0; i < 400 && midlet.state != state; i++) tick();
        if (midlet.state != state) throw new AssertionError("state " + midlet.state + ", not " + state);
    }

    /** Moves the menu selection down to the entry and fires it. */
    public void choose(int entry)
    {
        for (int i = 0; i < 8 && midlet.selectedIndex != entry; i++) tap(down);
        if (midlet.selectedIndex != entry) throw new AssertionError("entry " + entry + " not selectable");
        tap(fire);
    }

    public String line(int item)
    {
        return new String(midlet.menuItems[item].chars);
    }
}
