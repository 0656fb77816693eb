/*
 * Builds a form around one text field for editing a message part, with the type code 0 to 3
 * choosing the field's label and its minimum capacity. The constructor only creates the field, so
 * callers must call addTextField to put it on the form. getText then reads back whatever the user
 * typed. Types 0 to 3 read initialText's length, so for those types it must not be null.
 */
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.TextField;

public final class  ComposeForm2 extends Form implements ItemStateListener
{
int     fieldType;
String  initialText;
TextField field;

public ComposeForm2 (String titleString, int f_type, String f_text)
{
    super(titleString);

    String fTypeString = "";
    int f_maxsize = -1;

    fieldType  = f_type;
    initialText = f_text;

    /* Size of string > maximum size causes the TextField to
     * throw an IllegalArgumentException!
     */

    if (fieldType == 0)
    {
        fTypeString = "TO";
        // The capacity is the larger of the text length and the limit; for example, a
        // 6000-character text gives 6000 and a 100-character text gives 5000, so the initial text
        // always fits.
        f_maxsize = (initialText.length() > 5000) ?
            initialText.length() : 5000;
    }
    else if (fieldType == 1)
    {
        fTypeString = "CC";
        f_maxsize = (initialText.length() > 5000) ?
            initialText.length() : 5000;
    }
    else if (fieldType == 2)
    {
        fTypeString = "SUBJ";
        f_maxsize = (initialText.length() > 200) ?
            initialText.length() : 200;
    }
    else if (fieldType == 3)
    {
        fTypeString = "MSG";
        f_maxsize = (initialText.length() > 10240) ?
            initialText.length() : 10240;
    }

    // The label is the type prefix plus a space, such as "SUBJ ", and NON_PREDICTIVE turns off
    // predictive input on the field.
    field = new TextField (fTypeString+" ",initialText,f_maxsize,TextField.NON_PREDICTIVE);
    setItemStateListener(this);
}

public final void addTextField ()
{
    // Appending the same field more than once is refused by the LCDUI Form, which allows an item
    // to belong to only one form.
    append(field);
}

public final int getFieldType()
{
    return fieldType;
}

public final String getText()
{
    return field.getString();
}

/**
 * Called when a state of an item changes. This implementation
 * does nothing.
 *
 */
public final void  itemStateChanged(Item item)
{
}
}
