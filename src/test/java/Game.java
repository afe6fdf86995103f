import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Canvas;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the game in MicroEmulator's Headless host, stops its timer and drives its ticks by hand. */
public class Game
{
    public final PoolMIDlet midlet;
    public final PoolCanvas canvas;
    public final int up, down, left, right, fire;

    /**
     * The Game made before this one; its MIDlet is the one the host ends when this one starts.
     */
    private static Game last;

    public Game()
    {
        // the host ends the last test's MIDlet when it starts this one: nothing of it is to be saved in the new store
        if (last != null)
        {
            last.midlet.saveNeeded = false;
            last.midlet.state = -1;
        }
        last = this;
        // "--rms memory" keeps record stores in memory, not on disk; "system" loads the MIDlet
        // through the tests' own class loader, which the cast below and direct field access need.
        Headless.main(new String[] { "--appclassloader", "system", "--rms", "memory", "PoolMIDlet" });
        midlet = (PoolMIDlet) MIDletBridge.getCurrentMIDlet();
        // With the timer stopped, the only ticks are those tick() makes, so each test steps the
        // game exactly.
        midlet.timer.cancel();
        try
        {
            Thread.sleep(100);
        }
        catch (InterruptedException e) { }
        // An empty synchronized block returns only once no other thread holds the ticker's
        // monitor, so a timer run that began before the cancel and holds it has ended.
        synchronized (midlet.ticker) { }
        canvas = midlet.canvas;
        // A fixed seed makes everything drawn from rng repeat on every run.
        PoolCanvas.rng.setSeed(1);
        // Key codes are asked of the canvas, so the tests follow whatever keys the host maps to
        // each game action.
        up = canvas.getKeyCode(Canvas.UP);
        down = canvas.getKeyCode(Canvas.DOWN);
        left = canvas.getKeyCode(Canvas.LEFT);
        right = canvas.getKeyCode(Canvas.RIGHT);
        fire = canvas.getKeyCode(Canvas.FIRE);
    }

    /** One timer tick as GameTimerTask.run makes it, without its clock: the update, then the keys and the repaint
     *  that they ask for. It runs on the host's event thread, which paints, so that no paint falls inside an update. */
    public void tick()
    {
        // A one-slot array, as the lambda can only capture effectively final locals.
        final Throwable[] thrown = new Throwable[1];
        final CountDownLatch done = new CountDownLatch(1);
        midlet.display.callSerially(() -> {
            try
            {
                midlet.ticker.updateState();
                canvas.processKeys();
            }
            catch (Throwable t)
            {
                thrown[0] = t;
            }
            // Reached even after a throw, so the waiting thread is never left hanging.
            done.countDown();
        });
        try
        {
            done.await();
        }
        catch (InterruptedException e)
        {
            throw new AssertionError(e);
        }
        // Rethrown on the test thread, where JUnit sees it.
        if (thrown[0] != null) throw new AssertionError(thrown[0]);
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
        // Handled before the tick's update, as tick() runs the update first and the keys after it.
        canvas.processKeys();
        tick();
    }

    /** Ticks until the MIDlet is in the given state. */
    public void waitFor(int state)
    {
        // At most 400 ticks, then the test fails naming the state reached.
        for (int i = 0; i < 400 && midlet.state != state; i++) tick();
        if (midlet.state != state) throw new AssertionError("state " + midlet.state + ", not " + state);
    }

    /** Moves the menu selection down to the entry and fires it. */
    public void choose(int entry)
    {
        // Eight taps at most; an entry still not selected fails the test instead of tapping
        // forever.
        for (int i = 0; i < 8 && midlet.selectedIndex != entry; i++) tap(down);
        if (midlet.selectedIndex != entry) throw new AssertionError("entry " + entry + " not selectable");
        tap(fire);
    }

    /** From the main menu to the first shot of a two-player frame: toss called, won, break taken. */
    public void startFrame(int frames)
    {
        waitFor(1);
        choose(0);
        choose(0);
        // Any count but one takes entry 2.
        choose(frames == 1 ? 1 : 2);
        for (int i = 0; i < 200 && !(canvas.gameState == 1 && canvas.messageBox == null); i++)
        {
            // State 8 without a message is ticked through; every other stop is passed with fire.
            if (canvas.gameState == 8 && canvas.messageBox == null) tick();
            else tap(fire);
        }
    }

    /** Takes every ball off the table. */
    public void clear()
    {
        // 22 slots; type -1 marks a slot with no ball.
        for (int i = 0; i < 22; i++) canvas.ballTypes[i] = -1;
    }

    /** Puts a ball of the type at rest at (x, y) in table units. */
    public void put(int ball, int type, int x, int y)
    {
        canvas.ballTypes[ball] = (byte) type;
        // Positions carry 8 fraction bits: 100 table units is 25600.
        canvas.ballX[ball] = x << 8;
        canvas.ballY[ball] = y << 8;
        canvas.ballSpeed[ball] = 0;
    }

    /** The player's shot: aim, spin and the power bar's phase set, fire pressed, then ticks until the balls stop. */
    public void shoot(int aimAngle, int phase, int spinX, int spinY)
    {
        canvas.aimAngle = aimAngle;
        canvas.spinX = spinX;
        canvas.spinY = spinY;
        canvas.powerPhase = phase;
        // State 3 is the power bar, so aiming and spin are skipped and the next fire strikes.
        canvas.gameState = 3;
        tap(fire);
        // State 10 is waited out as well as moving balls; 3000 ticks at most.
        for (int i = 0; i < 3000 && (canvas.ballsMoving || canvas.gameState == 10); i++) tick();
    }

    /** The text of the message box on the table, or null. */
    public String message()
    {
        return canvas.messageBox == null ? null : new String(canvas.messageBox.chars);
    }

    public String line(int item)
    {
        return new String(midlet.menuItems[item].chars);
    }
}
