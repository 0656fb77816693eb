/*
 * Builds a compose screen with to, cc, subject and message fields from initial strings and returns
 * their current text. The listener passed in receives field edits, and the dirty flag is only
 * stored here, to be set and read by callers.
 */
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.TextField;

public final class ComposeForm extends Form
{
	private boolean dirty = false;

	public ComposeForm(ItemStateListener isl,String title,String to,String cc,String subject,String body)
	{
		super(title);

		try
		{
			// A text longer than the field's maximum size would make TextField throw, so each
			// value is cut first; a 5001-character address list keeps only its first 4999.
			if (to.length() > 5000)
				to = to.substring(0,4999);

			toField = new TextField("TO", to, 5000, TextField.NON_PREDICTIVE);

			if (cc.length() > 5000)
				cc = cc.substring(0,4999);

			ccField = new TextField("CC", cc, 5000, TextField.NON_PREDICTIVE);

			if (subject.length() > 200)
				subject = subject.substring(0,199);

			subjectField = new TextField("SUBJ", subject, 200, TextField.NON_PREDICTIVE);

			if (body.length() > 10240)
				body = body.substring(0,10239);

			messageField = new TextField("MSG", body, 10240, TextField.NON_PREDICTIVE);
		}
		catch (IllegalArgumentException iae)
		{
			System.err.println("Error Creating Textfields");
     	}

		append(toField);
		append(ccField);
		append(subjectField);
		append(messageField);
		setItemStateListener(isl);
	}

	public final boolean getDirty()
	{
		return(dirty);
	}

	public final void setDirty(boolean b)
	{
		dirty = b;
	}

	public final String getTo()
	{
		return(toField.getString());
	}

	public final String getCc()
	{
		return(ccField.getString());
	}

	public final String getSubject()
	{
		return(subjectField.getString());
	}

	public final String getMessage()
	{
		return(messageField.getString());
	}

	private TextField toField;
	private TextField ccField;
	private TextField subjectField;
	private TextField messageField;
}
