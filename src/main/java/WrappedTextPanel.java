/*
 * Lays out and paints word-wrapped text with the midlet font. layoutText breaks the text at spaces
 * into lines, recording for each line an end offset and a pixel width. layoutResource and
 * showResource first cut a string out of midlet.textChars using textOffsets and fill rating
 * numbers into some entries. showScrolling switches to mode 4, where paint draws a speaker sprite,
 * a framed box above or beside it, and text that scrolls upward over time. Modes 3–5 then fall
 * through to the plain centred drawing used by mode 0, and paint restores the caller's clip before
 * returning.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class WrappedTextPanel implements LookupTables
{
    // constants
    public final static int SPEAKER_SIZE = 60;

    // internal members
    public PoolMIDlet midlet;

    /**
     * Characters of the current text, with lines separated at spaces.
     */
    public char[] chars;
    /**
     * Index of the last line; -1 until layout places a word.
     */
    public int lastLine;
    /**
     * Line k spans from lineStarts[k] + 1 to lineStarts[k + 1]. The start value is the space
     * before the line, or -1 for the first line. lineWidths[k] is the line's pixel width without
     * that space.
     */
    public int[] lineStarts, lineWidths;
    public int width, height;
    public byte mode;
    public int arrowStyle;
    public int nextAction;
    /**
     * Number of paint calls to wait before automatic scrolling resumes.
     */
    public int pauseTicks = 0;
    /**
     * Measured in quarter pixels, since paint shifts the text by scrollY >> 2. Each step of 2
     * therefore moves it half a pixel.
     */
    public int scrollY = 0;
    /**
     * Not used by paint. GameTimerTask uses frame as the scroll position and step as progress in
     * 256ths.
     */
    public int frame, step;
    public int textColor, backColor;
    public int align;

    // constructor
    public WrappedTextPanel(PoolMIDlet midlet, boolean scrolling)
    {
        this.midlet = midlet;
    }

    // Layout the text.
    public final void layoutText(String text, int align, int mode, int textColor, int backColor, int width)
    {
        int charsLen = 0;
        chars = text.toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
            // A rough width estimate of 6 px per char in modes 0 and 4 and 9 px otherwise. It is
            // used only to size lineStarts.
            charsLen += (mode == 0 || mode == 4) ? 6 : 9;
        }
        lastLine = -1;
        int spaceWidth = midlet.font.charWidth(' ');
        // Example: 100 chars in mode 0 at width 120 give 600 × 3 / 120 + 3 = 18 starts and 17
        // widths.
        lineStarts = new int[charsLen * 3 / width + 3];
        lineStarts[0] = -1;
        lineWidths = new int[lineStarts.length - 1];
        // Adds up each word's width without spaces. At a space or the last char, the word joins
        // the current line if it fits with one space added; otherwise it opens a new line.
        for (int i = 0, thisWidth = 0; i < chars.length; i++)
        {
            if (chars[i] != ' ') thisWidth += midlet.font.charWidth(chars[i]);
            if (i == chars.length - 1 || chars[i] == ' ')
            {
                if (lastLine == -1 || lineWidths[lastLine] + thisWidth + spaceWidth > width) lastLine++;
                else lineWidths[lastLine] += spaceWidth;
                lineWidths[lastLine] += thisWidth;
                // At the last char the end is i + 1, so that char is included. At a space the end
                // is the space itself, which then marks the next line's start. When a later word
                // joins the same line, this end is overwritten.
                lineStarts[lastLine + 1] = i == chars.length - 1 ? i + 1 : i;
                thisWidth = 0;
            }
        }
        this.mode = (byte) mode;
        this.backColor = backColor;
        this.textColor = textColor;
        this.align = align;
        this.width = width;
        // One font height per line.
        height = midlet.font.getHeight() * (lastLine + 1);
    }

    // Layout a text resource.
    public final void layoutResource(int resourceIndex, int align, int mode,
                                    int textColor, int backColor, int width)
    {
        // Resource i lies between textOffsets[i] and textOffsets[i + 1] in textChars.
        String str = new String(midlet.textChars, midlet.textOffsets[resourceIndex],
                                midlet.textOffsets[resourceIndex + 1] - midlet.textOffsets[resourceIndex]);
        switch (resourceIndex)
        {
        case 23:
            str += " " + midlet.playerRating;
            break;

        case 25:
            str += " " + midlet.opponentRating;
            break;

        case 26:
            // The resource must contain "%n", which is replaced by half the player's rating lead,
            // floored at 0. Example: 80 against 60 gives 10.
            int pos = str.indexOf("%n");
            int offs = (midlet.playerRating - midlet.opponentRating) >> 1;
            if (offs < 0) offs = 0;
            str = str.substring(0, pos) + offs + str.substring(pos + 2, str.length());
            break;

        case 178:
        case 179:
            pos = str.indexOf("%n");
            // Uses the size of the change without its sign, so -7 prints as 7.
            int count = (midlet.ratingChange < 0) ? (0 - midlet.ratingChange) : midlet.ratingChange;
            str = str.substring(0, pos) + count
                  + str.substring(pos + 2, str.length());
            break;

        default:
            break;

        }
        layoutText(str, align, mode, textColor, backColor, width);
    }

    // Scrolling text.
    public final void showScrolling(String text, int width, int arrowStyle, int nextAction)
    {
        // Laid out centred with black text on white, using the 6 px estimate of mode 0, then
        // switched to mode 4.
        layoutText(text, 1, 0, 0, 0xffffff, width);
        this.arrowStyle = arrowStyle;
        this.nextAction = nextAction;
        mode = 4;
        frame = 0;
        step = 0;
        // Holds the text still for 90 paint calls before it starts to scroll.
        pauseTicks = 90;
        scrollY = 0;
    }

    // text resources.
    public final void showResource(int resourceIndex, int width, int arrowStyle, int nextAction)
    {
        String str = new String(midlet.textChars, midlet.textOffsets[resourceIndex],
                                midlet.textOffsets[resourceIndex + 1] - midlet.textOffsets[resourceIndex]);
        switch (resourceIndex)
        {
        case 178:
        case 179:
            int pos = str.indexOf("%n");
            int offs = (midlet.ratingChange < 0) ? (0 - midlet.ratingChange) : midlet.ratingChange;
            str = str.substring(0, pos) + offs + str.substring(pos + 2, str.length());
            break;

        default:
            break;

        }
        showScrolling(str, width, arrowStyle, nextAction);
    }

    // Accessors.
    public final int getDrawHeight()
    {
        int h = height;
        // Mode 2 always reports a fixed height of 27.
        if (mode == 2) h = 27;
        return h;
    }

    public final int getFontHeight()
    {
        return midlet.font.getHeight();
    }

    public final int getWidth()
    {
        return width;
    }

    // Scrolling functions.
    public final void scrollDown()
    {
        // Manual scrolling resets the pause to 20 paint calls.
        pauseTicks = 20;
        scrollY += 2;
    }
    public final void scrollUp()
    {
        pauseTicks = 20;
        scrollY -= 2;
        if (scrollY < 0) scrollY = 0;
    }

    // Paint function.
    public final void paint(Graphics g, int x, int y)
    {
        // Saved so both the sprite drawing and the text drawing can restore the caller's clip.
        final int CLIP_X = g.getClipX();
        final int CLIP_Y = g.getClipY();
        final int CLIP_WIDTH = g.getClipWidth();
        final int CLIP_HEIGHT = g.getClipHeight();

        // Clip to the panel.
        g.clipRect(x, y, getWidth(), getDrawHeight());
        switch (mode)
        {
        case 3:
        case 4:
        case 5:
            Image speaker = null;
            int frameX = 0, frameY = 0, speakerWidth = 0, speakerHeight = 0;
            int pointerX = 0, pointerY = 0;
            // A style of 4 or more, or a negative style, draws no speaker. Styles 0–3 pick the
            // sheet column from bit 0 and the row from bit 1, modulo the cells present. Example:
            // on a 120×120 sheet, style 3 gives frameX 60 and frameY 60.
            if (arrowStyle >= 4) arrowStyle = 4;
            if (arrowStyle >= 0 && arrowStyle < 4)
            {
                speaker = midlet.canvas.speakerImage;
                speakerWidth = speakerHeight = SPEAKER_SIZE;
                frameX = speakerWidth * ((arrowStyle & 1) % (speaker.getWidth() / speakerWidth));
                frameY = speakerHeight * ((arrowStyle >> 1) % (speaker.getHeight() / speakerHeight));
                // Pointer offset from the sprite's top-left corner: (48, 2) for style 0 and (42,
                // 18) for the others.
                pointerX = (arrowStyle == 0) ? 48 : 42;
                pointerY = (arrowStyle == 0) ? 2 : 18;
            }

            // Draw the sprite.
            if (speaker != null)
            {
                // y becomes the sprite's bottom edge. The clip shows one 60×60 cell while the
                // whole sheet is drawn, shifted by the cell's offset.
                y++;
                g.setClip(x, y - speakerHeight, speakerWidth, speakerHeight);
                g.drawImage(speaker, x - frameX, y - speakerHeight - frameY, Graphics.TOP | Graphics.LEFT);
            }
            int boxX = x, boxY = y, boxHeight;
            // For style 0 the box sits above the sprite, capped to the space left there with an 8
            // px margin. It stays at least 8 px below the screen top and does not extend past y.
            if (arrowStyle == 0)
            {
                // Box above the sprite.
                boxHeight = height > y - speakerHeight - 8 ? y - speakerHeight - 8 : height;
                boxX += 8;
                boxY -= speakerHeight + boxHeight;
                if (boxY < 8) boxY = 8;
                else if (boxY + boxHeight > y) boxY = y - boxHeight;
            }
            else
            {
                // Box beside the sprite.
                boxHeight = height > midlet.canvas.screenHeight - 16 ? midlet.canvas.screenHeight - 16 : height;
                // A side box starts past the pointer, plus 10 px when a sprite is shown. It is
                // centred on the pointer vertically and kept 8 px inside the screen.
                boxX += pointerX + ((speaker == null) ? 0 : 10);
                boxY += pointerY - speakerHeight - (boxHeight >> 1) + 3;
                if (boxY < 8) boxY = 8;
                else if (boxY + boxHeight > midlet.canvas.screenHeight - 8)
                {
                    boxY = midlet.canvas.screenHeight - 8 - boxHeight;
                }
            }
            // Clipped to the full screen because the frame lies outside the panel's clip.
            g.setClip(0, 0, midlet.canvas.screenWidth, midlet.canvas.screenHeight);
            g.drawImage(midlet.topLeftCornerImage, boxX - 4, boxY - 4, Graphics.TOP | Graphics.LEFT);
            g.drawImage(midlet.topRightCornerImage, boxX + width - 2, boxY - 4, Graphics.TOP | Graphics.LEFT);
            g.drawImage(midlet.bottomLeftCornerImage, boxX - 4, boxY + boxHeight - 2, Graphics.TOP | Graphics.LEFT);
            g.drawImage(midlet.bottomRightCornerImage, boxX + width - 2, boxY + boxHeight - 2,
                        Graphics.TOP | Graphics.LEFT);
            // Draws four lines on each side: the inverse of the back colour, then a blend of 1/4
            // inverse and 3/4 back, then the back colour twice. The 0xfcfcfc mask makes each
            // channel's sum a multiple of 4 below 1024, so >> 2 returns every channel to its own
            // byte.
            for (int i = 0; i < 4; i++)
            {
                g.setColor((i == 0) ? (0xffffff - backColor)
                           : (i == 1) ? ((0xffffff - backColor) & 0xfcfcfc) + (backColor & 0xfcfcfc) * 3 >> 2
                           : backColor);
                g.drawLine(boxX + 2, boxY + i - 4, boxX + width - 2, boxY + i - 4);
                g.drawLine(boxX + 2, boxY + boxHeight + 3 - i, boxX + width - 2, boxY + boxHeight + 3 - i);
                g.drawLine(boxX + i - 4, boxY + 2, boxX + i - 4, boxY + boxHeight - 2);
                g.drawLine(boxX + width + 3 - i, boxY + 2, boxX + width + 3 - i, boxY + boxHeight - 2);
            }
            if (speaker != null)
            {
                g.drawImage((arrowStyle == 0) ? midlet.topPointerImage : midlet.sidePointerImage,
                            x + pointerX, y - speakerHeight + pointerY, Graphics.TOP | Graphics.LEFT);
            }

            // Restore the clip and reduce the clip.
            g.setClip(CLIP_X, CLIP_Y, CLIP_WIDTH, CLIP_HEIGHT);
            // Text drawing is limited to the box.
            g.clipRect(boxX, boxY, width, boxHeight);
            midlet.canvas.markDirty(boxX, boxY, width, boxHeight);

            // The pause is counted in paint calls. After it, each paint scrolls by half a pixel.
            if (pauseTicks > 0) pauseTicks--;
            else scrollY += 2;
            // Stops scrolling once the last line reaches the bottom of the box, i.e. after height
            // - boxHeight pixels.
            if ((scrollY >> 2) > height - boxHeight)
            {
                scrollY = (height - boxHeight) << 2;
            }
            x = boxX;
            // The plain drawing below then starts at the box, shifted up by the scroll.
            y = boxY - (scrollY >> 2);

        case 0:
            g.setColor(backColor);
            // Fills the full text height; the clip limits what shows.
            g.fillRect(x, y, width, height);
            g.setFont(midlet.font);
            g.setColor(textColor);
            for (int i = 0; i <= lastLine; i++)
            {
                // Lines are always centred.
                align = 1;
                // Since align is forced to 1, each line starts at x + (width - lineWidth) / 2.
                // Example: width 120 and a line of 80 give x + 20.
                int left = x + ((align == 4) ? 0 : ((width - lineWidths[i]) >> ((align == 1) ? 1 : 0)));
                // Starts one char past the recorded start, which skips the separating space or the
                // -1 marker.
                g.drawChars(chars, lineStarts[i] + 1, lineStarts[i + 1] - lineStarts[i] - 1,
                            left, y, Graphics.TOP | Graphics.LEFT);
                y += midlet.font.getHeight();
            }
            break;

        default:
            break;

        }

        // Restore the clip.
        g.setClip(CLIP_X, CLIP_Y, CLIP_WIDTH, CLIP_HEIGHT);
    }

}
