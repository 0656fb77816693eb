/*
 * Shows one message as four labeled boxes, TO, CC, SUBJ and MSG, under a header, with one box
 * highlighted as the focus. The setters only store text; paint draws each box through drawField,
 * which wraps the value with TextWrapper and cuts it with "..." when the box is full. Up and Down
 * move the focus among the four boxes, and Fire goes to the midlet's handleSelect.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class MessageViewCanvas extends Canvas {
    private EmailMIDlet midlet;
    private String title;
    private int lineHeight;
    private int topY;
    private int rowHeight;
    private String toField;
    private String ccField;
    private String subjectField;
    private String messageField;
    private int fieldCount;
    /**
     * Focused box, 0 to 3 in the order TO, CC, SUBJ, MSG; keyPressed keeps it in that range.
     */
    private int focusIndex;
    private Font font;
    private int valueX;
    private int valueWidth;
    private HeaderPainter titleBar;

    /**
     * The setters do not repaint; new text appears on the next paint.
     */
    protected final void setTo(String to) {
        this.toField = to;
    }

    protected final void setCc(String cc) {
        this.ccField = cc;
    }

    protected final void setSubject(String subject) {
        this.subjectField = subject;
    }

    protected final void setMessage(String message) {
        this.messageField = message;
    }

    protected final int getFieldCount() {
        return this.fieldCount;
    }

    protected final int getFocusIndex() {
        return this.focusIndex;
    }

    public final void paint(Graphics g) {
        g.setColor(14540253);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(0);
        // -1 is passed where the list canvases pass their item count.
        this.titleBar.paintHeader(g, this.title, getWidth(), this.topY, -1, this.focusIndex);
        g.setColor(16777215);
        // A two-pixel strip under the header, above the first box, which starts 2 pixels below
        // topY.
        g.fillRect(0, this.topY + 1, getWidth(), 2);
        g.setColor(0);
        drawField(g, "TO", 0 == this.focusIndex, this.topY + (this.rowHeight * 0) + 2, (this.topY + (this.rowHeight * 0)) + 2 + this.rowHeight, this.toField);
        drawField(g, "CC", 1 == this.focusIndex, this.topY + (this.rowHeight * 1) + 2, (this.topY + (this.rowHeight * 1)) + 2 + this.rowHeight, this.ccField);
        drawField(g, "SUBJ", 2 == this.focusIndex, this.topY + (this.rowHeight * 2) + 2, (this.topY + (this.rowHeight * 2)) + 2 + this.rowHeight, this.subjectField);
        // The MSG box takes the rest of the screen: its end works out to getHeight() - 2 whatever
        // topY and rowHeight are.
        drawField(g, "MSG", 3 == this.focusIndex, this.topY + (this.rowHeight * 3) + 2, (this.topY + (this.rowHeight * 3)) + 2 + (getHeight() - this.topY - ((this.rowHeight * 3) + 2)) - 2, this.messageField);
    }

    /**
     * The label is drawn right-aligned, ending at valueX. The value is wrapped to valueWidth and
     * cut with "..." when the box cannot hold another line.
     */
    private void drawField(Graphics g, String name, boolean selected, int valueStart, int valueEnd, String value) {
        String line;
        String label = name + ":";
        int labelBgWidth = this.font.stringWidth(label);
        // The label is clipped to one line tall, from x 0 to otherWidth, and drawn at labelStart
        // so it ends at valueX.
        int otherWidth = getWidth() - labelBgWidth;
        int labelStart = this.valueX - labelBgWidth;
        int height = valueEnd - valueStart;
        // Focus fills the value area from valueX in the selection color over the plain fill; the
        // label area stays plain.
        if (selected) {
            g.setColor(16777215);
            g.fillRect(0, valueStart, getWidth(), height + 2);
            g.setColor(128);
            g.fillRect(labelStart + labelBgWidth, valueStart, (getWidth() - this.valueX) - 2, height);
        } else {
            g.setColor(16777215);
            g.fillRect(0, valueStart, getWidth(), height + 2);
        }
        g.setFont(this.font);
        g.setColor(8421504);
        g.setClip(0, valueStart, otherWidth, this.lineHeight);
        g.drawString(label, labelStart, valueStart, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, getWidth(), getHeight());
        // Text in the focused box switches to the color used on that fill.
        if (selected) {
            g.setColor(16777215);
        }
        TextWrapper lines = new TextWrapper(value, this.font, this.valueWidth);
        int y = valueStart;
        int index = 0;
        // nextLine runs once before the count is read, so a value giving no lines leaves lastLine
        // true and nothing is drawn.
        lines.nextLine();
        boolean lastLine = 0 == lines.getLineCount();
        boolean insertEllipsis = false;
        // A value wider than the box becomes one ellipsized line when the box cannot fit two; with
        // lineHeight 16 and a box from 50 to 82, 50 + 32 >= 82, so only one line is drawn.
        if (this.font.stringWidth(value) > this.valueWidth && y + (this.lineHeight * 2) >= valueEnd) {
            insertEllipsis = true;
        }
        while (!lastLine) {
            // Each line is cut from the wrapper's text by its start and length.
            line = lines.text.substring(lines.getLineStart(index), lines.getLineStart(index) + lines.getLineLength(index));
            if (insertEllipsis) {
                // Characters come off the end one at a time until the line plus "..." fits in
                // valueWidth.
                while (this.font.stringWidth(line + "...") > this.valueWidth) {
                    line = line.substring(0, line.length() - 1);
                }
                line = line + "...";
                lastLine = true;
            }
            g.drawString(line, this.valueX + 2, y, Graphics.TOP | Graphics.LEFT);
            if (!lastLine) {
                lines.nextLine();
                y += this.lineHeight;
                index++;
                lastLine = index == lines.getLineCount();
                // If more lines remain after the next one but there is no room below it for
                // another, the next line is the last one drawn and gets the ellipsis.
                if (index + 1 < lines.getLineCount() && y + (this.lineHeight * 2) >= valueEnd) {
                    insertEllipsis = true;
                }
            }
        }
        g.setColor(0);
        // The outline goes last so the fills above do not cover it.
        g.drawRect(this.valueX, valueStart, (getWidth() - this.valueX) - 2, height);
    }

    /**
     * Up and Down stop at the first and last box without wrapping, and only a focus change
     * repaints.
     */
    public final void keyPressed(int keyCode) {
        boolean changed = false;
        switch (getGameAction(keyCode)) {
            case UP:
                if (this.focusIndex > 0) {
                    this.focusIndex--;
                    changed = true;
                    break;
                }
                break;
            case DOWN:
                if (this.focusIndex + 1 < 4) {
                    this.focusIndex++;
                    changed = true;
                    break;
                }
                break;
            case FIRE:
                this.midlet.handleSelect();
                break;
        }
        if (changed) {
            repaint();
        }
    }
}
