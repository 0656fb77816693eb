import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Image;

/**
 * An Alert that also contains an integer that can be used to identify the alert
 * to listeners. This Alert stores a single integer (accessible via
 * getAlertId()) that can be set to something that uniquely identifies this
 * alert.
 *
 */
public final class IdAlert extends Alert
{
    /**
     * Listeners tell alerts apart by this value. It is set at construction and never changed.
     */
    private int alertId;

    /**
     * Create an Alert with an integer identifier.
     */
    IdAlert(String title, String alertText, Image image, AlertType type,
        int alertId)
    {
        super(title, alertText, image, type);
        this.alertId = alertId;
    }

    /**
     * Return the Alert's identifier.
     */
    protected final int getAlertId()
    {
        return alertId;
    }
}
