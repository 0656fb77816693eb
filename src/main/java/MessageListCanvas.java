/*
 * Draws a scrolling list of message rows for one folder and moves the selection with the game
 * keys. setStore fills a cache, items, with the records for the visible window that starts at
 * scrollOffset. Key handling and removeSelected keep that cache aligned: single-row moves shift it
 * by one slot, and page jumps reload it through refreshVisible. paint reads only the cache and
 * hands each record to drawRow, which formats the date with formatTime in the zone set by
 * setTimeZone and loads a status icon. Fire, and each change of selection, are passed back to the
 * midlet.
 */
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MessageListCanvas extends Canvas {
    /**
     * Source of records; readEntry(i) gives the record at list position i, counting from 0.
     */
    private MessageStore store;
    private int itemCount;
    private int selectedIndex;
    /**
     * Store index of the record in the first row; key handling keeps the selection between this
     * and scrollOffset + rowsPerScreen - 1.
     */
    private int scrollOffset;
    /**
     * Size of the items cache; the constructor makes it equal to rowsPerScreen.
     */
    private int visibleRows;
    /**
     * Whole rows that fit below the header; page jumps move by one less, so one row stays on
     * screen.
     */
    private int rowsPerScreen;
    /**
     * Height of the header band and y of the first row; it takes the pixels left over after the
     * whole rows.
     */
    private int topY;
    private int rowHeight;
    /**
     * Cache of visibleRows records, slot i holding the record at scrollOffset + i, or null past
     * the end or where reading failed.
     */
    private Vector items;
    private Font boldFont;
    private Font plainFont;
    private EmailMIDlet midlet;
    private String timeZoneId;
    private String folderName;
    /**
     * 0, 1 and 2 pick the Inbox, Outbox and Drafts names in the constructor; 1 and 2 also share
     * the icon and recipient-label handling.
     */
    private int folderType;
    private HeaderPainter titleBar;

    MessageListCanvas(MessageStore record, EmailMIDlet midlet, int folderType) throws RuntimeException {
        try {
            this.titleBar = new HeaderPainter();
            this.folderType = folderType;
            if (this.folderType == 1) {
                this.folderName = "Outbox";
            } else if (this.folderType == 0) {
                this.folderName = "Inbox";
            } else if (this.folderType == 2) {
                this.folderName = "Drafts";
            }
            this.midlet = midlet;
            this.plainFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
            this.boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
            // Each row has two lines: name and date, then subject.
            this.rowHeight = this.plainFont.getHeight() + this.boldFont.getHeight();
            this.topY = this.boldFont.getHeight();
            // Small screens give two more pixels to the rows before the row count is worked out.
            if (getHeight() < 128) {
                this.topY -= 2;
            }
            // Rounded-up row count; it is replaced by rowsPerScreen below, so only whole rows are
            // cached and drawn.
            this.visibleRows = (((getHeight() - this.topY) + this.rowHeight) - 1) / this.rowHeight;
            this.rowsPerScreen = (getHeight() - this.topY) / this.rowHeight;
            // Example: plain height 15 and bold 16 on a 320-pixel screen give rowHeight 31, topY
            // 16, rowsPerScreen (320 - 16) / 31 = 9, then topY = 320 - 279 = 41, so the last row
            // ends at the bottom edge.
            this.topY = getHeight() - (this.rowsPerScreen * this.rowHeight);
            this.visibleRows = this.rowsPerScreen;
            // setStore sizes the cache from visibleRows, so it must run after the layout above.
            setStore(record);
            this.timeZoneId = "GMT";
        } catch (Exception e) {
            // Any failure, including one from setStore, surfaces as a RuntimeException that
            // carries only the original exception's text.
            throw new RuntimeException(e.toString());
        }
    }

    protected final void setTimeZone(String timeZone) {
        this.timeZoneId = timeZone;
        // Repaints so each row's date is formatted again in the new zone.
        repaint();
    }

    /**
     * Resets selection and scroll to the top, then reads one record per visible row; rows past
     * getRecordCount stay null, and a readEntry failure aborts with a RuntimeException instead of
     * becoming null as in fetchItem.
     */
    protected final void setStore(MessageStore newStore) throws RuntimeException {
        try {
            this.store = newStore;
            this.itemCount = this.store.getRecordCount();
            this.selectedIndex = 0;
            this.scrollOffset = 0;
            this.items = new Vector(this.visibleRows);
            for (int index = 0; index < this.visibleRows; index++) {
                MessageRecord messageRecord = null;
                if (index < this.itemCount) {
                    messageRecord = this.store.readEntry(index);
                }
                this.items.addElement(messageRecord);
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
    }

    protected final int getSelectedIndex() {
        return this.selectedIndex;
    }

    /**
     * Only the index changes; scrollOffset and the cache stay put, so the index must stay inside
     * the visible window for getSelectedItem to return the matching record.
     */
    protected final void setSelectedIndex(int index) {
        this.selectedIndex = index;
    }

    /**
     * Maps the store index to its cache slot; an index outside the window makes elementAt throw.
     */
    protected final MessageRecord getSelectedItem() {
        return (MessageRecord) this.items.elementAt(this.selectedIndex - this.scrollOffset);
    }

    protected final int getItemCount() {
        return this.itemCount;
    }

    /**
     * Reloads every cache slot from scrollOffset; used after page jumps and when removeSelected
     * moves the window.
     */
    private void refreshVisible() {
        for (int index = 0; index < this.visibleRows; index++) {
            this.items.setElementAt(fetchItem(this.scrollOffset + index), index);
        }
    }

    /**
     * Today's messages get a 12-hour time, older ones month/day, both in the zone named by
     * timeZoneId; for example 14:05 today gives " 02:05PM" and 7 March gives " 3/7".
     */
    private String formatTime(Date rawDate) {
        String timeText = "";
        TimeZone zone = TimeZone.getTimeZone(this.timeZoneId);
        Calendar sent = Calendar.getInstance(zone);
        Calendar now = Calendar.getInstance(zone);
        sent.setTime(rawDate);
        now.setTime(new Date(System.currentTimeMillis()));
        // Day, month and year must all match, so the same day number in another month or year
        // counts as older.
        if (sent.get(Calendar.DATE) == now.get(Calendar.DATE) && sent.get(Calendar.MONTH) == now.get(Calendar.MONTH)
                && sent.get(Calendar.YEAR) == now.get(Calendar.YEAR)) {
            // HOUR runs 0 to 11, so midnight and noon both read as 12.
            int hour = sent.get(Calendar.HOUR);
            if (hour == 0) {
                hour = 12;
            }
            // Adding 100 and keeping the last two digits pads to two places: 2 becomes 102, then
            // "02".
            timeText = Integer.toString(hour + 100).substring(1, 3) + ":"
                    + Integer.toString(sent.get(Calendar.MINUTE) + 100).substring(1, 3)
                    + (sent.get(Calendar.AM_PM) == Calendar.AM ? "AM" : "PM");
        } else {
            // MONTH counts from 0, hence the + 1.
            timeText = Integer.toString(sent.get(Calendar.MONTH) + 1) + "/" + Integer.toString(sent.get(Calendar.DATE));
        }
        // The leading space keeps the date apart from the clipped name beside it.
        return " " + timeText;
    }

    /**
     * Outbox and Drafts always use "/u1.png". Others build names such as "/r2t.png" for read,
     * priority 2, truncated. Returns null if the image cannot be loaded.
     */
    private Image loadIcon(boolean read, boolean truncated, int priority) {
        Image result = null;
        try {
            if (this.folderType == 1 || this.folderType == 2) {
                result = Image.createImage("/u1.png");
            } else {
                result = Image.createImage("/" + (read ? "r" : "u") + Integer.toString(priority) + (truncated ? "t" : "") + ".png");
            }
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * First line: the name, clipped where the right-aligned date begins. Second line: the subject.
     * The clip is reset before the icon is drawn so the icon is not cut.
     */
    private void drawRow(Graphics g, MessageRecord entry, boolean selected, int top, String name) {
        Font rowFont;
        int firstLineHeight = this.plainFont.getHeight();
        int dateWidth = this.plainFont.stringWidth(formatTime(entry.getDate()));
        // x where the right-aligned date begins; the name's clip ends here.
        int left = getWidth() - dateWidth;
        boolean read = entry.isRead();
        Image icon = loadIcon(read, entry.isBodyTruncated(), entry.getImportance());
        int iconWidth = icon.getWidth();
        int iconHeight = icon.getHeight();
        // Selected rows swap the fill and text colors used for the other rows.
        g.setColor(selected ? 128 : 16777215);
        g.fillRect(0, top, getWidth(), this.rowHeight);
        g.setFont(this.plainFont);
        g.setColor(selected ? 16777215 : 0);
        // Read, unselected Inbox rows use a dimmer text color, which stays set for the name, date
        // and subject.
        if (read && !selected && this.folderType == 0) {
            g.setColor(8421504);
        }
        g.setClip(0, top, left, firstLineHeight);
        g.drawString(name, iconWidth + 2, top, Graphics.TOP | Graphics.LEFT);
        g.setClip(left, top, dateWidth, firstLineHeight);
        g.drawString(formatTime(entry.getDate()), getWidth(), top, Graphics.TOP | Graphics.RIGHT);
        g.setClip(0, 0, getWidth(), getHeight());
        // Only unread rows outside Outbox and Drafts get the bold subject font; the icon is drawn
        // the same way in both branches.
        if (read || this.folderType == 1 || this.folderType == 2) {
            // The icon is centered vertically: with rowHeight 31 and a 16-pixel icon it sits 7
            // pixels below top.
            g.drawImage(icon, 0, top + ((this.rowHeight - iconHeight) / 2), Graphics.TOP | Graphics.LEFT);
            rowFont = this.plainFont;
        } else {
            g.drawImage(icon, 0, top + ((this.rowHeight - iconHeight) / 2), Graphics.TOP | Graphics.LEFT);
            rowFont = this.boldFont;
        }
        g.setFont(rowFont);
        g.drawString(entry.getSubject(), iconWidth + 2, top + firstLineHeight, Graphics.TOP | Graphics.LEFT);
        g.setColor(0);
        // Separator on the row's last pixel line, inside the filled area.
        g.drawLine(0, (top + this.rowHeight) - 1, getWidth(), (top + this.rowHeight) - 1);
    }

    public final void paint(Graphics g) {
        g.setColor(14540253);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(0);
        // The header band is topY tall and also receives the item count and selection.
        this.titleBar.paintHeader(g, "RoadSync - " + this.folderName, getWidth(), this.topY, this.itemCount, this.selectedIndex);
        if (this.itemCount == 0) {
            g.setFont(this.plainFont);
            g.drawString("<No Messages>", getWidth() / 2, getHeight() / 2, Graphics.TOP | Graphics.HCENTER);
            return;
        }
        // Stops at the cache size and at the last record, so a short list leaves the lower rows as
        // background.
        for (int row = 0; row < this.visibleRows && row + this.scrollOffset < this.itemCount; row++) {
            MessageRecord rec = (MessageRecord) this.items.elementAt(row);
            if (rec != null) {
                // Outbox and Drafts rows are labeled with getDisplayTo, other folders with
                // getDisplayName.
                if (this.folderType == 1 || this.folderType == 2) {
                    drawRow(g, rec, this.scrollOffset + row == this.selectedIndex, this.topY + (this.rowHeight * row), rec.getDisplayTo());
                } else {
                    drawRow(g, rec, this.scrollOffset + row == this.selectedIndex, this.topY + (this.rowHeight * row), rec.getDisplayName());
                }
            }
        }
    }

    /**
     * Turns any exception from readEntry into null, so cache slots can be filled while scrolling
     * without exceptions.
     */
    private MessageRecord fetchItem(int index) {
        MessageRecord entry = null;
        try {
            entry = this.store.readEntry(index);
        } catch (Exception e) {
        }
        return entry;
    }

    /**
     * The record after the window is appended so the cache stays full. The selection steps back
     * when the last record was removed, and the window with it when the selection leaves its top.
     */
    protected final void removeSelected() {
        // Removing the slot moves the later slots up one, keeping slot i at scrollOffset + i.
        this.items.removeElementAt(this.selectedIndex - this.scrollOffset);
        this.itemCount--;
        // Example: 5 items with index 4 selected leaves 4 items and selection 3; removing the only
        // item leaves count 0 with the selection still 0.
        if (this.selectedIndex >= this.itemCount && this.selectedIndex > 0) {
            this.selectedIndex--;
        }
        this.items.addElement(fetchItem(this.scrollOffset + this.visibleRows));
        // If the selection stepped back above the top row, the window restarts at the selection
        // and the whole cache is reloaded.
        if (this.selectedIndex < this.scrollOffset) {
            this.scrollOffset = this.selectedIndex;
            refreshVisible();
        }
        repaint();
    }

    /**
     * Up and Down move one row, Left and Right page by rowsPerScreen - 1 rows, and Fire goes to
     * handleSelect without a repaint.
     */
    public final void keyPressed(int keyCode) {
        boolean changed = false;
        switch (getGameAction(keyCode)) {
            case UP:
                if (this.selectedIndex > 0) {
                    this.selectedIndex--;
                    changed = true;
                    // Scrolling up one row drops the bottom slot and reads the new top record into
                    // slot 0.
                    if (this.selectedIndex < this.scrollOffset) {
                        this.scrollOffset--;
                        this.items.removeElementAt(this.visibleRows - 1);
                        this.items.insertElementAt(fetchItem(this.scrollOffset), 0);
                    }
                }
                break;
            case LEFT:
                if (this.scrollOffset > 0) {
                    changed = true;
                    // With rowsPerScreen 9 the step is 8: scrollOffset 10 and selection 12 become
                    // 2 and 4; from scrollOffset 5 both go to 0.
                    if (this.scrollOffset >= this.rowsPerScreen - 1) {
                        this.selectedIndex -= this.rowsPerScreen - 1;
                        this.scrollOffset -= this.rowsPerScreen - 1;
                    } else {
                        this.selectedIndex = 0;
                        this.scrollOffset = 0;
                    }
                    refreshVisible();
                }
                break;
            case RIGHT:
                if (this.selectedIndex + 1 < this.itemCount) {
                    changed = true;
                    // Example with rowsPerScreen 9 and 20 items: selection 15 at scrollOffset 10
                    // cannot move 8, so it goes to 19 and scrollOffset to 11, putting the last
                    // record on the bottom row.
                    if (this.selectedIndex + this.rowsPerScreen - 1 < this.itemCount) {
                        this.selectedIndex += this.rowsPerScreen - 1;
                        this.scrollOffset += this.rowsPerScreen - 1;
                    } else {
                        this.selectedIndex = this.itemCount - 1;
                        if (this.scrollOffset < this.selectedIndex - (this.rowsPerScreen - 1)) {
                            this.scrollOffset = this.selectedIndex - (this.rowsPerScreen - 1);
                        }
                    }
                    refreshVisible();
                }
                break;
            case DOWN:
                if (this.selectedIndex + 1 < this.itemCount) {
                    this.selectedIndex++;
                    changed = true;
                    // Once the selection passes the bottom row the window moves down one: slot 0
                    // is dropped and the record for the new last slot is appended.
                    if (this.selectedIndex > this.scrollOffset + this.rowsPerScreen - 1) {
                        this.scrollOffset++;
                        this.items.removeElementAt(0);
                        this.items.addElement(fetchItem(this.scrollOffset + this.visibleRows - 1));
                    }
                }
                break;
            case FIRE:
                this.midlet.handleSelect();
                break;
            default:
                break;
        }
        // Only selection moves reach here, each one repainting and calling
        // updateReadCommands(false).
        if (changed) {
            repaint();
            this.midlet.updateReadCommands(false);
        }
    }
}
