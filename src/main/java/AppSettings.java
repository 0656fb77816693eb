/*
 * Keeps one account's settings, sync keys and usage counters in memory and persists them in a
 * record store named by storeName. The constructor fills the fields from application properties or
 * fixed defaults, loadState overwrites them from record 1, and saveQuietly writes them back.
 * Record 1 holds every field in one fixed binary order shared by loadState and saveState. Record 2
 * holds a count followed by one int, int, long triple per entry, read by loadEntries and written
 * by saveEntries. ensureStore must run before the first saveQuietly or saveEntries, since only it
 * creates the two records that those methods overwrite in place.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

/**
 * Holds account settings and sync state in a record store: record 1 holds the settings, record 2
 * the timestamped entries.
 */
final class AppSettings
{
    private String storeName;
    private RecordStore store;
    /**
     * Receives setErrorMessage calls from loadState, saveQuietly and loadEntries; it is separate
     * from the MIDlet constructor parameter, which only supplies application properties.
     */
    private EmailMIDlet midlet;
    
    /**
     * Written as the first int of record 1 and read back by loadState; the constructor sets it to
     * 1.
     */
    private int version;
    private boolean passwordStored;
    private boolean sslEnabled;
    private String folderSyncKey;
    private String syncKey;
    private String collectionId;
    private String userName;
    private String password;
    private String serverUrl;
    private String domain;
    private String truncation;
    private String filterType;
    private String conflict;
    private String registration;
    private String deviceId;
    private String timeZoneId;
    private String extraInfo;

	/**
	 * lastSyncTime, extraInfo and pollCount have no accessors here; they are carried through
	 * record 1 as loaded or initialised.
	 */
	private long lastSyncTime;
	private long firstUseTime;
	private long lastUseTime;
	private int pollCount;
	private int savedMessageNotice;

    AppSettings(MIDlet midlet,EmailMIDlet msgMidLet,Logger log,String storeName)
    {
    	this.storeName = storeName;
		this.midlet = msgMidLet;
		version = 1;
		
        // Here midlet is the MIDlet parameter, which shadows the field assigned above; absent
        // properties become empty strings, so the later equals and length calls get no null from
        // this step.
        userName = midlet.getAppProperty("UserName");
    
        if (userName == null)
            userName = "";
    
        password = midlet.getAppProperty("Password");
        if (password == null)
            password = "";
        
        domain = midlet.getAppProperty("Domain");
        if (domain == null)
            domain = "";
    
        serverUrl = midlet.getAppProperty("ServerUrl");
        if (serverUrl == null)
            serverUrl = "";

	    registration = midlet.getAppProperty("Regi");
	    if (registration == null)
	        registration = "Demo";
	        
	    // The device id is looked up in three steps: the IMSI system property, then the DeviceId
	    // application property, then a fixed default, so it is never null afterwards.
	    deviceId = System.getProperty("IMSI");
       	if (deviceId == null)
       	    deviceId = midlet.getAppProperty("DeviceId");
	       	
       	if (deviceId == null)
       	    deviceId = "325882007054925";
       	    
       	truncation = midlet.getAppProperty("Truncation");
       	if (truncation == null)
       	    truncation = "1";

       	filterType = midlet.getAppProperty("FilterType");
       	if (filterType == null)
       	    filterType = "1";

       	// conflict has no property; it starts as "0" and changes only when a saved record is
       	// loaded.
       	conflict = "0";
       	
       	timeZoneId = midlet.getAppProperty("LocalTZId");
       	if (timeZoneId == null)
       	    timeZoneId = "America/New_York";
       	    
       	lastSyncTime = 0;
       	extraInfo = "";
       	pollCount = 0;
       	firstUseTime = 0;
       	lastUseTime = 0;
       	registration = "Demo";
       	savedMessageNotice = 0;
        passwordStored = false;
       	sslEnabled = true;
       	// Sync state starts fresh here; a successful loadState replaces it with the saved keys.
       	resetSyncState();
    }

    /**
     * With create false the open fails when the store does not exist yet, which ensureStore uses
     * to detect a first run; any RecordStoreException gives false and leaves the field as it was.
     */
    private boolean openStore(boolean create) 
    {
    	boolean b = true;
		try { store = RecordStore.openRecordStore(storeName,create); } catch (RecordStoreException ex) { b = false; }
		return(b);
    }

    /**
     * Returns true when nothing is open; the field is cleared only after a successful close.
     */
    private boolean closeStore()
    {
    	boolean b = true;

        try { if (store != null) { store.closeRecordStore(); store = null; } } catch (RecordStoreException ex) { b = false; }
    	return(b);
    }

    
    /**
     * Domain is not required. After loadState with passwordStored false the password is blank, so
     * this returns false until setPassword supplies one.
     */
    protected final boolean isConfigured()
    {
        if (password.length() > 0 && userName.length() > 0 && serverUrl.length() > 0)
            return(true);
        return(false);
    }
	
    /**
     * The sync state goes back to "0" whenever user name, domain or server URL changes.
     */
    private void resetSyncState()
    {
        folderSyncKey = "0";
        syncKey = "0";
        collectionId = "0";
    }
    
    protected final String getUserName()
	{
		return(userName);
	}

    /**
     * The comparison is case-sensitive, so changing only the letter case also resets the sync
     * state, whereas isChanged ignores case.
     */
    protected final void setUserName(String userName)
	{
    	if (!this.userName.equals(userName))
    	{
    		this.userName = userName;
    		resetSyncState();
    	}
	}

    protected final String getPassword()
	{
		return(password);
	}

    /**
     * Unlike the other account values, a new password keeps the sync state.
     */
    protected final void setPassword(String password)
	{
		this.password = password;
	}

    protected final String getDomain()
	{
		return(domain);
	}

    protected final void setDomain(String domain)
	{
    	if (!this.domain.equals(domain))
    	{
    		this.domain = domain;
    		resetSyncState();
    	}
	}

    protected final String getConflict()
    {
    	return(conflict);
    }

   protected final String getServerUrl()
	{
		return(serverUrl);
	}

    protected final void setServerUrl(String serverUrl)
	{
    	if (!this.serverUrl.equals(serverUrl))
    	{
    		this.serverUrl = serverUrl;
    		resetSyncState();
    	}
	}

    protected final String getDeviceId()
    {
        return(deviceId);
    }

	protected final String getFolderSyncKey()
	{
		return(folderSyncKey);
	}

	protected final void setFolderSyncKey(String key)
	{
		folderSyncKey = key;
	}

	protected final String getSyncKey()
	{
		return(syncKey);
	}

	protected final void setSyncKey(String key)
	{
		syncKey = key;
	}

	protected final String getCollectionId()
	{
		return(collectionId);
	}

	protected final void setCollectionId(String id)
	{
		collectionId = id;
	}

	protected final String getFilterType()
	{
		return(filterType);
	}

	protected final void setFilterType(String filterType)
	{
		this.filterType = filterType;
	}

	protected final void setRegistration(String rcode)
	{
		registration = rcode;
	}

	protected final String getTruncation()
	{
		return(truncation);
	}

	protected final void setTruncation(String truncation)
	{
		this.truncation = truncation;
	}

	protected final long getFirstUseTime()
	{
		return(firstUseTime);
	}

	/**
	 * While firstUseTime is 0 this sets both first and last use to now; once it is set, later
	 * calls do nothing.
	 */
	protected final void markFirstUse()
	{
		if (firstUseTime == 0)
		{
			lastUseTime = firstUseTime = System.currentTimeMillis();
		}
	}

	protected final void setLastUseTime(long time)
	{
		lastUseTime = time;
	}

	protected final String getRegistration()
	{
		return(registration);
	}
	
	protected final void setTimeZoneId(String timeZoneId)
	{
	    this.timeZoneId = timeZoneId;
	}
	
	protected final String getTimeZoneId()
	{
	    return(this.timeZoneId);
	}

	protected final void setSavedMessageNotice(int newValue)
	{
	    savedMessageNotice = newValue;
	}
	
	protected final int getSavedMessageNotice()
	{
	    return(savedMessageNotice);
	}
	
	protected final void setSslEnabled(boolean b)
	{
		sslEnabled = b;
	}

	protected final void setPasswordStored(boolean b)
	{
	    passwordStored = b;
	}

	protected final boolean isSslEnabled()
	{
	    return(sslEnabled);
	}

	protected final boolean isPasswordStored()
	{
	    return(passwordStored);
	}

	/**
	 * Returns false until a first use is recorded; otherwise it compares only the month and day of
	 * month of lastUseTime with now, in the default time zone, so day 3 against day 4 of the same
	 * month gives true.
	 */
	protected final boolean isNewDay()
	{
		boolean isNewDay = false;
		
		if (firstUseTime != 0)
		{
		    Calendar lastDay = Calendar.getInstance();
		    Calendar today = Calendar.getInstance();
			lastDay.setTime(new Date(lastUseTime));
			today.setTime(new Date());
			if (lastDay.get(Calendar.MONTH) != today.get(Calendar.MONTH) || lastDay.get(Calendar.DAY_OF_MONTH) != today.get(Calendar.DAY_OF_MONTH))
				isNewDay = true;
		}

		return(isNewDay);
	}

	/**
	 * On a first run saveState(true) creates the store, writes the current fields as record 1 and
	 * adds an empty entry list as record 2; saveState's RuntimeException passes straight through
	 * to the caller.
	 */
	protected final boolean ensureStore()
	{
		/* if a store is available, close it again and return the close status */
		/* if no store is available attempt to create one and return status */

		boolean rc = false;

		if (!openStore(false))
		{
			rc = saveState(true);
		}
		else
			rc = closeStore();

		return(rc);
	}
	
	/**
	 * Compares all four values ignoring case, so "Bob" against "BOB" with everything else equal
	 * gives false; any single difference gives true.
	 */
	protected final boolean isChanged(String userName,String password,String domain,String serverUrl)
	{
    	boolean changed = true;
    	
    	if (this.userName.toUpperCase().equals(userName.toUpperCase()))
    		if (this.password.toUpperCase().equals(password.toUpperCase()))
    			if (this.domain.toUpperCase().equals(domain.toUpperCase()))
    				if (this.serverUrl.toUpperCase().equals(serverUrl.toUpperCase()))
    					changed = false;
    	
    	return(changed);
	}

	/**
	 * Returns false without an error message when the store does not exist yet, as before
	 * ensureStore has run.
	 */
	protected final boolean loadState()
	{
		boolean loaded = false;
		ByteArrayInputStream bis = null;
		DataInputStream dis = null;
		String errorMsg = null;
		
		try 
		{
			if (openStore(false))
			{	
				byte [] rec = store.getRecord(1);
				
				bis = new ByteArrayInputStream(rec);
				dis = new DataInputStream(bis);    	        

				// Fields must be read in exactly the order saveState writes them; a new field has
				// to go at the same position in both methods, or every later value is read from
				// the wrong bytes.
				version = dis.readInt();

				userName = dis.readUTF();
				password = dis.readUTF();
				domain = dis.readUTF();
				serverUrl = dis.readUTF();
				deviceId = dis.readUTF();
				folderSyncKey = dis.readUTF();
				truncation = dis.readUTF();
				filterType = dis.readUTF();
				conflict = dis.readUTF();
				collectionId = dis.readUTF();
				syncKey = dis.readUTF();
				timeZoneId = dis.readUTF();
				lastSyncTime = dis.readLong();
				extraInfo = dis.readUTF();
				pollCount = dis.readInt();
				firstUseTime = dis.readLong();
				lastUseTime = dis.readLong();
				registration = dis.readUTF();
				savedMessageNotice = dis.readInt();
				sslEnabled = dis.readBoolean();
				passwordStored = dis.readBoolean();  
				loaded = true;
				                
				// When the password is not stored, it is dropped from memory after loading.
				if (!passwordStored)
				    password = "";				    
			}
		} 
		catch (EOFException ex)
		{
			// A record shorter than this layout ends up here. Fields read before the end keep
			// their loaded values, the rest keep their previous ones, savedMessageNotice is forced
			// to 0 even if it was read, and loaded stays false.
			savedMessageNotice = 0;
			System.out.println("Error but set to 0: ");
		}
		catch (Exception ex) 
		{ 
			// Any other failure, such as a missing record 1, is passed to the MIDlet only in the
			// finally block, after the store is closed.
			errorMsg = ex.toString(); 
			System.out.println("Err: " + errorMsg);
		}
		finally
		{
			try 
			{ 
				if (dis != null)
					dis.close(); 

				if (bis != null) 
					bis.close();
			} 
			catch (Exception ex) { System.out.println("Err: " + ex.toString()); }    					

			// A failed close turns even a complete read into false.
			if (!closeStore())
			{
				loaded = false;
				System.out.println("Err: no close");
			}

			if (errorMsg != null)
				midlet.setErrorMessage(errorMsg);
		}

		return(loaded);
	}
	
	private boolean saveState(boolean forceCreate)
	{
		ByteArrayOutputStream bos = null;
		DataOutputStream dos = null;
		boolean saved = false;
		String errorMsg = null;
		
		try 
		{
			if (openStore(forceCreate))
			{
				bos = new ByteArrayOutputStream();
				dos = new DataOutputStream(bos);

				// This write order is the record 1 layout that loadState reads back field by
				// field.
				dos.writeInt(version);

				dos.writeUTF(userName);
				dos.writeUTF(password);
				dos.writeUTF(domain);
				dos.writeUTF(serverUrl);
				dos.writeUTF(deviceId);
				dos.writeUTF(folderSyncKey);
				dos.writeUTF(truncation);
				dos.writeUTF(filterType);
				dos.writeUTF(conflict);
				dos.writeUTF(collectionId);
				dos.writeUTF(syncKey);
				dos.writeUTF(timeZoneId);
				dos.writeLong(lastSyncTime);
				dos.writeUTF(extraInfo);
				dos.writeInt(pollCount);
				dos.writeLong(firstUseTime);
				dos.writeLong(lastUseTime);
				dos.writeUTF(registration);
				dos.writeInt(savedMessageNotice);
				dos.writeBoolean(sslEnabled);    
				dos.writeBoolean(passwordStored);    
				dos.flush();

				if (forceCreate)
				{
					// On a new store the two addRecord calls yield record ids 1 and 2; the four
					// zero bytes decode as an entry count of 0, so loadEntries then returns an
					// empty Vector.
					byte buf [] = {0,0,0,0};
					store.addRecord(bos.toByteArray(),0,bos.size());
					store.addRecord(buf,0,4);
				}
				else
					store.setRecord(1,bos.toByteArray(),0,bos.size());

				saved = true;
			}
		} 
		catch (Exception ex) { errorMsg = ex.toString(); }
		finally
		{    
			try 
			{ 
				if (dos != null)
					dos.close();

				if (bos != null)
					bos.close(); 

			} catch (Exception ex) { }

			if (!closeStore())
				saved = false;

			// Exceptions surface as RuntimeException only after the streams and store are closed;
			// a plain false result means the open or the close failed.
			if (errorMsg != null)
				throw new RuntimeException(errorMsg);
		}

		return(saved);
	}
    
	protected final boolean saveQuietly()
	{
		boolean rc = true;
		
		try
		{
			// An exception gives false, and so does a false result from saveState, such as a failed
			// close or unopenable store.
			rc = saveState(false);
		}
		catch (Exception ex)
		{
			rc = false;
			// The exception text goes to the MIDlet instead of propagating to the caller.
			midlet.setErrorMessage(ex.toString());			
		}
		
		return(rc);
	}
	
	/**
	 * Returns null when the store cannot be opened or record 2 cannot be read. An exception after
	 * the count has been read returns the entries read so far, and errors go to the MIDlet.
	 */
	protected final Vector loadEntries()
	{
		Vector v = null;
		String errorMsg = null;
		ByteArrayInputStream bis = null;
		DataInputStream dis = null;
		
		try 
		{	
			if (openStore(false))
			{
				byte [] rec = store.getRecord(2);
				
				bis = new ByteArrayInputStream(rec);
				dis = new DataInputStream(bis);    	        
				// Record 2 starts with the entry count, followed by 16 bytes per entry in the
				// order saveEntries writes them.
				int n = dis.readInt();
				v = new Vector(n);
				
				for (int i = 0;i < n; ++i)
				{
					int firstId = dis.readInt();
					int secondId = dis.readInt();
					long timestamp = dis.readLong();
					
					v.addElement(new TimestampedEntry(firstId,secondId,timestamp));
				}
			}
		} 
		catch (Exception ex) { errorMsg = ex.toString(); }
		finally
		{    
			try 
			{ 
				if (dis != null)
					dis.close();

				if (bis != null)
					bis.close();
            }
			catch (Exception ex) {}

			closeStore();

			if (errorMsg != null)
				midlet.setErrorMessage(errorMsg);
		}

		return(v);   
	}
	
	/**
	 * Replaces record 2 with the count and one triple per element, so every element must be a
	 * TimestampedEntry; 3 entries give 4 + 3 × 16 = 52 bytes. Does nothing when the store cannot
	 * be opened.
	 */
	protected final void saveEntries(Vector v) throws RecordStoreFullException
	{
		ByteArrayOutputStream bos = null;
		DataOutputStream dos = null;
		String errorMsg = null;
		boolean full = false;
		
		try 
		{
			if (openStore(false))
			{
				bos = new ByteArrayOutputStream();
				dos = new DataOutputStream(bos);
				dos.writeInt(v.size());
				
				Enumeration e = v.elements();
				
				while (e.hasMoreElements())
				{
					TimestampedEntry te = (TimestampedEntry) e.nextElement();
					dos.writeInt(te.getId());
					dos.writeInt(te.getCode());
					dos.writeLong(te.timestamp);
					dos.flush();
				}

				store.setRecord(2,bos.toByteArray(),0,bos.size());
			}
		}
		catch(RecordStoreFullException ex)
		{
			full = true;
			errorMsg = ex.getMessage();
		}
		catch (Exception ex) { errorMsg = ex.toString(); }
		finally
		{    
			try 
			{ 
				if (dos != null)
					dos.close();

				if (bos != null)
					bos.close(); 

			} catch (Exception ex) { }

			closeStore();
			// A full store is rethrown as its own type after closing, so callers can tell it apart
			// from other failures, which arrive as RuntimeException.
			if (full)
				throw new RecordStoreFullException(errorMsg);				
			if (errorMsg != null)
				throw new RuntimeException(errorMsg);
		}
	}
	
}
