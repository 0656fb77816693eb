/*
 * Collects log text in memory as CRLF-terminated lines and can persist it in a record store named
 * Log. beginLog clears the buffer and writes a Start timestamp line, and endLog writes an End
 * line. saveLog stores the whole buffer as one UTF string in a recreated store. loadLog reads it
 * back and then deletes the store, so a saved log is restored only once.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;

import javax.microedition.rms.RecordStore;

public final class Logger
{

    private StringBuffer log = null;
	protected static final String [] MONTHS = { "Jan","Feb","Mar","Apr","May","Jun",
			 			  				 		"Jul","Aug","Sep","Oct","Nov","Dec" };

	Logger()
	{
	    log = new StringBuffer();
	}
	
	private synchronized void clearLog()
	{
	    log.delete(0,log.length());
	}
	
	private synchronized void appendTimestamp()
	{
	    StringBuffer sb;
        
	    Calendar c = Calendar.getInstance();
			
  		sb = new StringBuffer(16);
  		sb.append(MONTHS[c.get(Calendar.MONTH) - Calendar.JANUARY]);
  		sb.append(", ");
  		sb.append(Integer.toString(c.get(Calendar.DAY_OF_MONTH)));
  		sb.append(" ");    

  		// Calendar.HOUR runs from 0 to 11, so 0 is shown as 12 on the 12-hour clock.
  		int h = c.get(Calendar.HOUR);
  		if (h == 0)
  		    h = 12;
  		     
  		// Adding 100 and taking characters 1 and 2 zero-pads to two digits: hour 9 becomes "109"
  		// and then "09", giving lines like "Mar, 7 09:05PM".
  		sb.append(Integer.toString(h + 100).substring(1,3));
  		
  		sb.append(":");
  		sb.append(Integer.toString(c.get(Calendar.MINUTE) + 100).substring(1,3));
  		sb.append(c.get(Calendar.AM_PM) == Calendar.AM ? "AM" : "PM");

  		appendLine(sb.toString());   
	}
	
	protected final synchronized void appendLine(String line)
	{
	    log.append(line + "\r\n");
	}

	protected final synchronized String getLog()
	{
	    return(log.toString());
	}
	
	protected final void beginLog()
	{
	    clearLog();
	    log.append("Start ");
	    appendTimestamp();
	}
	
	protected final void endLog()
	{
	    log.append("End ");
	    appendTimestamp();
	}
	
	protected final void saveLog()
	{
    	DataOutputStream utf = null;
        ByteArrayOutputStream bos = null;
    	
    	// Deleting first means the reopened store starts empty, so the addRecord branch below is
    	// the one taken.
    	try { RecordStore.deleteRecordStore("Log"); } catch (Exception ex) {}

    	RecordStore rs;
    	
    	try { rs = RecordStore.openRecordStore("Log",true); } catch (Exception ex) { return; }
    	
    	try
    	{ 
    	    bos = new ByteArrayOutputStream(log.length());
    	    utf = new DataOutputStream(bos);
    	    // writeUTF throws when the encoded text exceeds 65535 bytes; that exception is
    	    // swallowed and no record is written.
    	    utf.writeUTF(log.toString());
    		utf.close();
    		
    		if (rs.getNumRecords() == 0)    		    
    		    rs.addRecord(bos.toByteArray(),0,bos.size());
    		else
    		    rs.setRecord(1,bos.toByteArray(),0,bos.size());
    	}
    	catch (Exception ex)
    	{
    	}
    	
    	try
    	{
    	    bos.close();
    	    rs.closeRecordStore();
    	}
    	catch (Exception ex) {}


	}
	
	protected final void loadLog()
	{	    
    	RecordStore rs;
	    ByteArrayInputStream bis = null;     
    	DataInputStream dis = null;
      
    	try { rs = RecordStore.openRecordStore("Log",false); }
    	catch (Exception ex)    
    	{ 
    	    // When no saved log exists, the buffer is left empty.
    	    log = new StringBuffer();
    	    return;
    	}
    	
    	try
    	{
    		byte [] rec = rs.getRecord(1);
    		bis = new ByteArrayInputStream(rec);
    		dis = new DataInputStream(bis);
    		log = new StringBuffer(dis.readUTF());
    	}
        catch (Exception ex) 
        { 
            log = new StringBuffer();
            appendLine("Load Log Failure");
            appendLine(ex.toString());
        }
    	
        try 
        {        
            if (dis != null)
            {
                dis.close();
                bis.close();
            }
            rs.closeRecordStore();
        } 
        catch (Exception ex) {}

    	try { RecordStore.deleteRecordStore("Log"); } catch (Exception ex) {}
	}
	
}
