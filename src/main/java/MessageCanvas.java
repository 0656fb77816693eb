import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Canvas to display the body of a mail message.
 */
final class MessageCanvas extends Canvas implements Runnable
{
    /**
     * Counts the To lines, the CC lines, one separator line, the body lines wrapped so far and the
     * optional remainder line.
     */
    private int lineCount; // total number of lines known so far
    private TextWrapper toLayout;
    private TextWrapper ccLayout;
    private TextWrapper bodyLayout;
    private int lineHeight;
    private Font font;
    private int pageLines; //how many lines from message to display at one time...
    private int topLine; //the current line number... also text[topLine] is the head line to display
    private int topOffset; //the top offset in pixels at which painting begins
    private boolean remainderVisible;
    private boolean allLoaded;
    private boolean showRemainder;
    private EmailMIDlet midlet;
    private Display display;

    /**
     * Constructor - do not attempt to display yet.
     *
     * @param to the 'To' text
     * @param cc the 'CC' text
     * @param body the body text
     * @param showRemainder whether the 'Download Remainder' entry is shown
     *      after the body text
     */
    MessageCanvas(String to, String cc, String body, boolean showRemainder,
        EmailMIDlet midlet, Display display)
    {
        this.midlet = midlet;
        this.display = display;
        this.showRemainder = showRemainder;
        this.font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
            Font.SIZE_MEDIUM);
        this.toLayout = new TextWrapper(to, font, getWidth());
        // The extra 1 is the separator line drawn between the headers and the body.
        this.lineCount = 1 + toLayout.countLines();

        this.ccLayout = new TextWrapper(cc, font, getWidth());
        this.lineCount += ccLayout.countLines();

        this.bodyLayout = new TextWrapper(body, font, getWidth());

        // Only the first body line is wrapped now. Later lines are wrapped as painting or paging
        // reaches them.
        if (this.bodyLayout.nextLine())
        {
            this.lineCount++;
        }

        if (this.showRemainder)
        {
            this.lineCount++;
        }

        lineHeight = font.getHeight();
        topOffset = 0;
        topLine = 0;
        // Rounds up so a partly visible last line is still drawn. For example, a height of 100
        // with lineHeight 16 gives 7.
        pageLines = (getHeight() - topOffset + lineHeight - 1) / lineHeight;
    }

    // implement run for downloading remainder...
    public final void run()
    {
        midlet.downloadRemainder();
    }

    /**
     * Paint the text in this Canvas so that the first text is at the top of
     * this Canvas. Also, draw a 'download remainder' label if needed.
     *
     * @param g the drawing context
     */
    public final void paint(Graphics g)
    {
        int i;
        // Set again only when the remainder line is painted, so FIRE acts on what the last paint
        // showed.
        remainderVisible = false;
        // clear off screen
        g.setColor(0xffffff);
        g.fillRect(0, 0, getWidth(), getHeight());
        // paint from top going down...
        g.setColor(0x000000);

        for (i = 0; i < pageLines; i++)
        {
            paintLine(g, topLine + i, i * lineHeight);
        }
    }

    private boolean drawLayoutLine(Graphics g, int idx, int y, TextWrapper layout)
    {
        int layoutLineCount = layout.getLineCount();

        if (idx < layoutLineCount)
        {
            g.drawSubstring(layout.text, layout.getLineStart(idx),
                layout.getLineLength(idx), 0, y, Graphics.TOP | Graphics.LEFT);
            return true;
        }
        else if ((idx == layoutLineCount) && !layout.done)
        {
            if (layout.nextLine())
            {
                lineCount++;
                g.drawSubstring(layout.text, layout.getLineStart(idx),
                    layout.getLineLength(idx), 0, y, Graphics.TOP | Graphics.LEFT);
                return true;
            }
            else
            {
                layout.done = true;
                allLoaded = true;
            }
        }

        return false;
    }

    private boolean paintLine(Graphics g, int idx, int y)
    {
        int toLines = toLayout.getLineCount();

        if (idx < toLines)
        {
            return drawLayoutLine(g, idx, y, toLayout);
        }

        idx -= toLines;

        int ccLines = ccLayout.getLineCount();

        if (idx < ccLines)
        {
            return drawLayoutLine(g, idx, y, ccLayout);
        }

        idx -= ccLines;

        if (0 == idx)
        {
            return drawSeparator(g, y);
        }

        if (drawLayoutLine(g, idx - 1, y, bodyLayout))
        {
            return true;
        }

        // After this, idx 0 means the line just after the last wrapped body line.
        idx -= (1 + bodyLayout.getLineCount());

        if (showRemainder && (idx == 0))
        {
            remainderVisible = true;
            return drawDownloadRemainder(g, y);
        }

        return false;
    }

    private boolean drawSeparator(Graphics g, int y)
    {
        g.setColor(0);
        g.drawLine(0, y + (lineHeight >> 1), getWidth(), y + (lineHeight >> 1));

        return true;
    }

    private boolean drawDownloadRemainder(Graphics g, int y)
    {
        g.setColor(0xff);
        final String download = "Download Remainder";
        g.drawString(download, getWidth() >> 1, y, Graphics.HCENTER |
            Graphics.TOP);
        g.setStrokeStyle(Graphics.DOTTED);

        int width = font.stringWidth(download) + 8;
        g.setColor(0);
        g.drawRect((getWidth() - width) >> 1, y, width, lineHeight);
        g.setStrokeStyle(Graphics.SOLID);

        return true;
    }

    /**
     * Handle input when a key is pressed. Specifically performs scrolling
     */
    public final void keyPressed(int key)
    {
        boolean repaintNeeded = false;

        switch (getGameAction(key))
        {
        case GAME_A:
            break;

        case GAME_B:
            break;

        case GAME_C:
            break;

        case GAME_D:
            break;

        case UP:

            if (topLine > 0)
            {
                topLine--;
                repaintNeeded = true;
            }

            break;

        case RIGHT:

            if (!allLoaded)
            {
                // Wraps up to pageLines - 1 body lines ahead so lineCount covers the page jump
                // below.
                for (int i = 1; i < pageLines; i++)
                {
                    if (!bodyLayout.nextLine())
                    {
                        bodyLayout.done = true;
                        allLoaded = true;
                        break;
                    }

                    lineCount++;
                }
            }

            if (topLine + 1 < lineCount)
            {
                repaintNeeded = true;

                if (topLine + pageLines < lineCount)
                {
                    // A page moves pageLines - 1 lines so that one line stays on screen. For
                    // example, pageLines 7 moves 6.
                    topLine += (pageLines - 1);
                }
                else
                {
                    topLine = lineCount - 1;
                }
            }

            break;

        case LEFT:

            if (topLine > 0)
            {
                // Moves back by pageLines - 1 lines, but never above line 0.
                topLine -= ((topLine < pageLines) ? topLine : (pageLines - 1));
                repaintNeeded = true;
            }

            break;

        case DOWN:

            if (topLine + 1 < lineCount)
            {
                topLine++;
                repaintNeeded = true;
            }

            break;

        case FIRE: // Download Remainder

            if (remainderVisible)
            {
                // run() is queued on the event thread and does not run inside keyPressed.
                display.callSerially(this);
            }

            break;
        }

        if (repaintNeeded)
        {
            repaint();
        }

        return;
    }
}
