/**
 * Holds an id and an integer code; the code is either given directly or parsed from text by
 * MessageStore.parseRecordId.
 */
public class CodedItem {
	int id;
	int code;

	CodedItem(int id,String content)
	{
		this.id = id;
	    this.code = MessageStore.parseRecordId(content);
	}

	CodedItem(int id,int code)
	{
		this.id = id;
        this.code = code;
	}

	protected final int getId()
	{
		return(id);
	}

	protected final int getCode()
	{
		return(code);
	}
}
