import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A helper class to paint a title bar with text and a page counter
 *
 */
public final class HeaderPainter {
    private final Font headerFont;
    private final Font headerTextFont;

    /**
     * The fonts are fetched once here and reused on every paint.
     */
    public HeaderPainter() {
        headerFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        headerTextFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    }

    /**
     * Paint the header into the specified graphics object
     *
     * @param graphics   Graphics object of Canvas
     * @param text       main header text
     * @param width      width of Canvas's single line
     * @param height     height of Canvas's single line
     * @param pages      number of pages
     * @param page_index zero-based index of currently displayed page
     */
    public final void paintHeader(Graphics graphics, final String text, int width, int height, final int pages, final int page_index) {
        // Fill upper line
        graphics.setColor(221, 221, 221);
        graphics.fillRect(0, 0, width, height);
        // Draw header text
        graphics.setColor(0, 0, 0);
        graphics.setFont(headerFont);
        // The text is centered vertically. A 30-pixel line with a 20-pixel font draws at y = 5.
        graphics.drawString(text, 0, (height - headerFont.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
        graphics.setFont(headerTextFont);
        // The counter is one-based and right-aligned at width, so page_index 0 of 4 shows "1/4". A
        // pages value of 0 or less shows no counter.
        if (pages > 0) {
            final String s = Integer.toString(page_index + 1) + "/" + Integer.toString(pages);
            graphics.drawString(s, width, (height - headerFont.getHeight()) / 2, Graphics.TOP | Graphics.RIGHT);
        }
        // Draw bottom line
        graphics.drawLine(0, height, width, height);
    }
}
