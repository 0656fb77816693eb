/*
 * Paints the application icon centred on screen. Every paint also marks the owning MIDlet ready,
 * which releases the thread waiting to initialize.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashCanvas extends Canvas {
  private final EmailMIDlet owner;

  protected final void paint(Graphics g) {
    try {
      Image icon = Image.createImage("/rs128100.png");
      g.drawImage(icon, getWidth() >> 1, getHeight() >> 1, Graphics.HCENTER | Graphics.VCENTER);
    } catch (Exception e) {
    }
    EmailMIDlet.setReady(owner, true);
  } // end paint()
  
  SplashCanvas(EmailMIDlet owner, String title, String copyright, String subtitle) {
    this.owner = owner;
    
  }
}
