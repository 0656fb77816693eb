/*
 * Lets the user pick a time zone from the ids TimeZone.getAvailableIDs returns, one bold row per
 * id, with the same header and paging as the message list. The constructor puts the zone saved in
 * AppSettings in the first row and selects it. Arrow keys move the selection and the window, and
 * Fire hands the chosen id to the midlet. No cache is kept: paint reads rows straight from zoneIds
 * starting at topIndex.
 */
import java.util.TimeZone;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TimeZoneListCanvas extends Canvas {
    private AppSettings settings;
    private EmailMIDlet midlet;
    private int selectedIndex;
    /**
     * Index of the zone in the first row; key handling keeps the selection within rowsPerScreen
     * rows from it.
     */
    private int topIndex;
    private int zoneCount;
    private int visibleRows;
    private int rowsPerScreen;
    private int topY;
    private int rowHeight;
    private Font font;
    private String[] zoneIds;
    private String title;
    private HeaderPainter titleBar = new HeaderPainter();

    TimeZoneListCanvas(EmailMIDlet midlet, AppSettings settings, String title) {
        this.midlet = midlet;
        this.settings = settings;
        this.title = title;
        this.font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        this.rowHeight = this.font.getHeight();
        this.topY = this.font.getHeight();
        // Same layout as the message list with one line per row: font height 16 on a 320-pixel
        // screen gives rowsPerScreen (320 - 16) / 16 = 19 and topY 320 - 304 = 16.
        this.visibleRows = (((getHeight() - this.topY) + this.rowHeight) - 1) / this.rowHeight;
        this.rowsPerScreen = (getHeight() - this.topY) / this.rowHeight;
        this.topY = getHeight() - (this.rowsPerScreen * this.rowHeight);
        this.visibleRows = this.rowsPerScreen;
        this.zoneIds = TimeZone.getAvailableIDs();
        this.zoneCount = this.zoneIds.length;
        String currentZone = this.settings.getTimeZoneId();
        int selection = 0;
        this.topIndex = 0;
        this.selectedIndex = 0;
        // The first id equal to the saved one becomes both the selection and the top row; with no
        // match both stay 0.
        while (selection < this.zoneCount) {
            if (currentZone.equals(this.zoneIds[selection])) {
                this.topIndex = selection;
                this.selectedIndex = selection;
                return;
            }
            selection++;
        }
    }

    protected final String getSelectedZoneId() {
        // Spaces become underscores, undoing the display form that toDisplayName produces.
        return this.zoneIds[this.selectedIndex].replace(' ', '_');
    }

    private static String toDisplayName(String zoneId) {
        return zoneId.replace('_', ' ');
    }

    private void drawRow(Graphics g, String zoneId, boolean selected, int top) {
        g.setColor(selected ? 128 : 16777215);
        g.fillRect(0, top, getWidth(), this.rowHeight);
        g.setFont(this.font);
        g.setColor(selected ? 16777215 : 0);
        g.drawString(toDisplayName(zoneId), 0, top, Graphics.TOP | Graphics.LEFT);
        g.setColor(0);
        g.drawLine(0, (top + this.rowHeight) - 1, getWidth(), (top + this.rowHeight) - 1);
    }

    public final void paint(Graphics g) {
        g.setColor(14540253);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setFont(this.font);
        this.titleBar.paintHeader(g, this.title, getWidth(), this.topY, this.zoneCount, this.selectedIndex);
        if (this.zoneCount == 0) {
            g.drawString("<No TimeZones>", getWidth() / 2, getHeight() / 2, Graphics.TOP | Graphics.HCENTER);
            return;
        }
        for (int row = 0; row < this.visibleRows && row + this.topIndex < this.zoneCount; row++) {
            if (row + this.topIndex < this.zoneCount) {
                drawRow(g, this.zoneIds[row + this.topIndex], this.topIndex + row == this.selectedIndex, this.topY + (this.rowHeight * row));
            }
        }
    }

    public final void keyPressed(int keyCode) {
        boolean changed = false;
        switch (getGameAction(keyCode)) {
            case UP:
                if (this.selectedIndex > 0) {
                    this.selectedIndex--;
                    changed = true;
                    if (this.selectedIndex < this.topIndex) {
                        this.topIndex--;
                    }
                }
                break;
            case LEFT:
                if (this.topIndex > 0) {
                    changed = true;
                    // Paging moves both indexes back by rowsPerScreen - 1, keeping one row of
                    // overlap; near the top both reset to 0.
                    if (this.topIndex >= this.rowsPerScreen - 1) {
                        this.selectedIndex -= this.rowsPerScreen - 1;
                        this.topIndex -= this.rowsPerScreen - 1;
                    } else {
                        this.selectedIndex = 0;
                        this.topIndex = 0;
                    }
                }
                break;
            case RIGHT:
                if (this.selectedIndex + 1 < this.zoneCount) {
                    changed = true;
                    // Near the end the selection jumps to the last id, and the window moves only
                    // as far as needed to show it on the bottom row; with rowsPerScreen 19 and 100
                    // zones, selection 90 at top 80 gives selection 99 and top 81.
                    if (this.selectedIndex + (this.rowsPerScreen - 1) < this.zoneCount) {
                        this.selectedIndex += this.rowsPerScreen - 1;
                        this.topIndex += this.rowsPerScreen - 1;
                    } else {
                        this.selectedIndex = this.zoneCount - 1;
                        if (this.topIndex < this.selectedIndex - (this.rowsPerScreen - 1)) {
                            this.topIndex = this.selectedIndex - (this.rowsPerScreen - 1);
                        }
                    }
                }
                break;
            case DOWN:
                if (this.selectedIndex + 1 < this.zoneCount) {
                    this.selectedIndex++;
                    changed = true;
                    // Moving below the bottom row scrolls the window by one.
                    if (this.selectedIndex > (this.topIndex + this.rowsPerScreen) - 1) {
                        this.topIndex++;
                    }
                }
                break;
            case FIRE:
                // Fire passes the selected id to saveTimeZone, then calls toggleIgnore.
                this.midlet.saveTimeZone(getSelectedZoneId());
                this.midlet.toggleIgnore();
                break;
        }
        // Fire leaves changed false, so it does not repaint here.
        if (changed) {
            repaint();
        }
    }
}
