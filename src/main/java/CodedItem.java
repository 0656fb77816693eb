/**
 * Holds an id and an integer code; the code is either given directly or parsed from a server id
 * by MessageStore.parseServerIdCode.
 */
public class CodedItem {
	int id;
	int code;

	CodedItem(int id,String serverId)
	{
		this.id = id;
	    this.code = MessageStore.parseServerIdCode(serverId);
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
