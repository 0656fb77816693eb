import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordFilter;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

/**
 * The MessageStore controls access to the message database.
 */
final class MessageStore implements RecordFilter, RecordComparator
{
    /**
     * When owner is set, the entry index is loaded from and saved to owner. Otherwise it lives
     * only in memory.
     */
    private AppSettings owner;
    private String storeName;
    private RecordStore recordStore;

    private Vector recordIds;

    private String key;
    private int filterMode;

    /* TimestampedEntries sorted by descending time */

    private Vector entries;

    /**
     * Holds the pending record's id for restoreRecordIds.
     */
    private Vector pendingIds;

    MessageStore(String storeName, AppSettings owner)
    {
        this.storeName = storeName;
        this.owner = owner;

        // Without an owner, both lists start empty in memory.
        if (null == this.owner)
        {
            entries = new Vector();
            recordIds = new Vector();
        }
    }

    /* Don't allow negative ID: */

    protected static int parseServerIdCode(String key)
    {
        // A "rid:" key is read as hex from its last 8 characters, for example "rid:0000001f" gives
        // 31. Other keys are read as decimal after the last ':', for example "a:b:42" gives 42 and
        // "000" gives 0. Non-numeric text throws NumberFormatException.
        int id = (key.startsWith("rid:")) ? Integer.parseInt(key.substring(
                    key.length() - 8), 16) : Integer.parseInt(key.substring(key.lastIndexOf(
                        ':') + 1));

        // Clears the sign bit, so -1 becomes 2147483647.
        return id & Integer.MAX_VALUE;
    }

    /**
     * Open the RecordStore.
     *
     * @param create create the RecordStore if it doesn't exist.
     */
    public final void open(boolean create) throws RecordStoreException
    {
        recordStore = RecordStore.openRecordStore(storeName, create);
    }

    /**
     * Close the RecordStore if it needs closing.
     *
     */
    public final void close()
    {
        try
        {
            if (null != recordStore)
            {
                recordStore.closeRecordStore();
            }
        }
        catch (RecordStoreException rse)
        {
            ;
        }
    }

    /**
     * Return the number of entries in the store.
     *
     */
    protected final int getRecordCount() throws RecordStoreException
    {
        int recordCount = 0;

        if (null != owner)
        {
            if (null == entries)
            {
                entries = owner.loadEntries();
            }

            recordCount = entries.size();
            // recordIds refers to the same Vector as entries after this.
            recordIds = entries;
        }
        else
        {
            recordCount = getEntryCount();
        }

        return recordCount;
    }

    protected final Vector loadEntries() throws RecordStoreException
    {
        // No filter is used, and compare() orders the records newest first. Records that fail to
        // read are logged and left out.
        RecordEnumeration re = recordStore.enumerateRecords(null, this, false);
        entries = new Vector(re.numRecords());

        while (re.hasNextElement())
        {
            try
            {
                int id = re.nextRecordId();
                MessageRecord mr = openRecord(id);
                long time = mr.getDate().getTime();
                TimestampedEntry me = new TimestampedEntry(mr.getRecordId(),
                        mr.getServerId(), time);
                entries.addElement(me);
            }
            catch (IOException ioe)
            {
                System.err.println("Error in SetActiveRecords(): " + ioe.getMessage());
            }
        }

        re.destroy();

        /* The enumeration is already sorted by compare() */

        return entries;
    }

    protected final int loadRecordIds() throws RecordStoreException
    {
        int recordCount = 0;

        /* This will be used by the filter below! */

        filterMode = 4;

        RecordEnumeration re = recordStore.enumerateRecords(this, null, false);

        recordIds = new Vector(re.numRecords());

        // we're interested in all records that are deleted or changed or important.

        while (re.hasNextElement())
        {
            recordIds.addElement(new Integer(re.nextRecordId()));
        }

        re.destroy();

        /* recordIds are not sorted */

        recordCount = recordIds.size();

        return recordCount;
    }

    protected final int restoreRecordIds()
    {
        // Falls back to an empty list when no pending record was set.
        recordIds = (null == pendingIds) ? new Vector() : pendingIds;

        return recordIds.size();
    }

    /**
     * Return the number of record ids.
     *
     */
    protected final int getIdCount()
    {
        return recordIds.size();
    }

    /**
     * Return the number of entries.
     *
     */
    protected final int getEntryCount()
    {
        return entries.size();
    }

    /**
     * Return the MessageRecord at a particular index of the record ids.
     *
     * @param row the row in which the MessageRecord is.
     *
     * @return the MessageRecord object.
     */
    protected final MessageRecord readRecord(int row)
        throws RecordStoreException, IOException
    {
        Integer id = (Integer)recordIds.elementAt(row);
        MessageRecord mr = new MessageRecord(recordStore, id.intValue());
        return mr;
    }

    protected final MessageRecord readEntry(int row)
        throws IOException, RecordStoreException
    {
        CodedItem me = (CodedItem)entries.elementAt(row);
        MessageRecord mr = new MessageRecord(recordStore, me.getId());
        return mr;
    }

    protected final MessageRecord openRecord(int recordId)
        throws IOException, RecordStoreException
    {
        return new MessageRecord(recordStore, recordId);
    }

    protected final void setRead(MessageRecord mr, boolean read)
    {
        try
        {
            // Saves only when the read state really changes, and marks the record changed so that
            // loadRecordIds selects it. Any failure is ignored.
            if (mr.isRead() != read)
            {
                mr.setRead(read);
                mr.setChanged(true);
                mr.saveRecord(recordStore);
            }
        }
        catch (Exception e)
        {
            ;
        }
    }

    protected final void saveRecord(MessageRecord mr)
        throws RecordStoreException, IOException
    {
        mr.saveRecord(recordStore);
    }

    protected final void deleteStore()
    {
        try
        {
            RecordStore.deleteRecordStore(storeName);

            if (null != owner)
            {
                entries = new Vector();
                owner.saveEntries(entries);
            }
            else
            {
                entries = new Vector();
            }
        }
        catch (Exception e)
        {
            throw new RuntimeException(e.toString());
        }
    }

    /**
     * The filter that uses RecordFilter.
     *
     * @param candidate the byte array representing the candidate record
     *
     * @return true if candidate matches the filter
     */
    public final boolean matches(byte[] candidate)
    {
        boolean rc = false;

        try
        {
            MessageRecord mp = new MessageRecord(candidate);

            // Mode 3 and any other value match nothing, and a record that cannot be parsed never
            // matches.
            switch (filterMode)
            {
            case 0:
                rc = !mp.isDeleted();
                break;

            case 1:
                rc = mp.isDeleted();
                break;

            case 2:
                rc = (key.compareTo(mp.getServerId()) == 0);
                break;

            case 4:
                rc = mp.isDeleted() | mp.isChanged() | mp.isImportant();
                break;
            }
        }
        catch (IOException ioe)
        {
            ;
        }

        return rc;
    }

    //  Compare two records based on message Date.

    public final int compare(byte[] rec1, byte[] rec2)
    {
        int rc = EQUIVALENT;

        try
        {
            MessageRecord mp1 = new MessageRecord(rec1);
            MessageRecord mp2 = new MessageRecord(rec2);

            long time1 = mp1.getDate().getTime();
            long time2 = mp2.getDate().getTime();

            // A later date PRECEDES, which gives descending time order. An unreadable pair
            // compares EQUIVALENT.
            if (time1 < time2)
            {
                rc = FOLLOWS;
            }
            else if (time1 > time2)
            {
                rc = PRECEDES;
            }
        }
        catch (IOException ioe)
        {
            ;
        }

        return rc;
    }

    /**
     * Delete a MessageRecord at a particular row of the entries.
     *
     * @param row the row number containing the MessageRecord to delete.
     */
    protected final void deleteRecordAt(int row) throws RuntimeException
    {
        String error = null;

        try
        {
            // Only works with an owner. The record is soft-deleted: it is marked deleted, blanked
            // and saved, and only purgeMarked removes it from the RecordStore.
            if (null != owner)
            {
                MessageRecord mp = readEntry(row);

                mp.markDeleted();

                /* Marking deleted does not modify the mp record, so we must
                 * explicitly modify its content here too...
                 */

                mp.setSubject("");
                mp.setBody("");
                mp.setFrom("");
                mp.setTo("");

                mp.saveRecord(recordStore);
                entries.removeElementAt(row);
                owner.saveEntries(entries);
            }
        }
        catch (Exception rse)
        {
            error = rse.toString();
        }
        finally
        {
            if (null != error)
            {
                // Only the text of the cause is kept in the thrown exception.
                throw new RuntimeException(error);
            }
        }
    }

    protected final void setPendingRecord(MessageRecord mr)
    {
        if (null != mr)
        {
            pendingIds = new Vector(1);
            pendingIds.addElement(new Integer(mr.getRecordId()));
        }
        else
        {
            pendingIds = null;
        }
    }

    /**
     * Remove all records marked for deletion.
     *
     */
    protected final void purgeMarked() throws RecordStoreException, IOException
    {
        // Record ids do not shift when records are deleted, so ids read before the loop stay
        // valid.
        int count = loadRecordIds();

        for (int i = 0; i < count; i++)
        {
            MessageRecord mp = readRecord(i);

            if (mp.isDeleted())
            {
                int idx = ((Integer)recordIds.elementAt(i)).intValue();
                recordStore.deleteRecord(idx);
            }
            else
            {
                if (mp.isChanged())
                {
                    // Changed is cleared here so the record is not selected by loadRecordIds
                    // again.
                    mp.setChanged(false);
                    saveRecord(mp);
                }
            }
        }
    }

    protected final MessageRecord findRecord(String key)
        throws IOException, RecordStoreException
    {
        // The cheap integer match on the key id comes first, so only candidate records are read to
        // compare the full server id.
        int code = parseServerIdCode(key);

        Enumeration e = entries.elements();

        while (e.hasMoreElements())
        {
            TimestampedEntry me = (TimestampedEntry)e.nextElement();

            if (me.getCode() != code)
            {
                continue;
            }

            MessageRecord mr = new MessageRecord(recordStore, me.getId());

            if (key.equals(mr.getServerId()))
            {
                return mr;
            }
        }

        return null;
    }

    private TimestampedEntry findEntry(String key)
        throws IOException, RecordStoreException
    {
        int code = parseServerIdCode(key);

        Enumeration e = entries.elements();

        while (e.hasMoreElements())
        {
            TimestampedEntry me = (TimestampedEntry)e.nextElement();

            if (me.getCode() != code)
            {
                continue;
            }

            MessageRecord mr = new MessageRecord(recordStore, me.getId());

            if (key.equals(mr.getServerId()))
            {
                return me;
            }
        }

        return null;
    }

    protected final int indexOfRecordId(int recordId)
    {
        for (int i = 0; i < entries.size(); i++)
        {
            TimestampedEntry me = (TimestampedEntry)entries.elementAt(i);

            if (me.getId() == recordId)
            {
                return i;
            }
        }

        return -1;
    }

    /**
     * Binary search over entries in descending time order. On an equal time it returns that index.
     * For example, times [30, 20, 10] give 1 for time 25 and 3 for time 5.
     */
    private int findInsertIndex(long time) throws IOException, RecordStoreException
    {
        int startPoint = 0;
        int lastIndex = entries.size();
        int middle;

        while (startPoint < lastIndex)
        {
            middle = startPoint + ((lastIndex - startPoint) / 2);
            long atTime = getTimeAt(middle);

            if (time > atTime)
            {
                /* Insert earlier if time is in between, as the entries
                 * are sorted by descending time:
                 */

                lastIndex = middle;
            }
            else if (time < atTime)
            {
                startPoint = middle + 1;
            }
            else
            {
                return middle;
            }
        }

        /* startPoint is the index at which to insert */
        return startPoint;
    }

    private long getTimeAt(int idx) throws IOException, RecordStoreException
    {
        TimestampedEntry me = (TimestampedEntry)entries.elementAt(idx);
        return me.timestamp;
    }

    private void addEntry(MessageRecord mr, boolean newest)
        throws IOException, RecordStoreException
    {
        long time = mr.getDate().getTime();
        TimestampedEntry entry = new TimestampedEntry(mr.getRecordId(),
                mr.getServerId(), time);

        // With no entries, 1 is never below size 0, so the first entry is appended.
        int index = 1;

        if (entries.size() > 0)
        {
            index = findInsertIndex(time);
        }

        // The entry goes to its place by time, so the entries stay in descending order.
        if (index < entries.size())
        {
            entries.insertElementAt(entry, index);
        }
        else
        {
            entries.addElement(entry);
        }
    }

    /**
     * Put (store) a MessageRecord into the message store.
     *
     * @param mr the MessageRecord to put. mr must be opened in Read/Write mode.
     * @param newest true iff mr is newer than all records currently in store.
     * @param replaceIfPresent true iff duplicate should be replaced (ie. same
     *      message server id
     *
     * @throws IOException if the store already holds too many entries
     * @throws RecordStoreFullException thrown if there is no space left in the
     *      RMS to add this record.
     */
    public final void putRecord(MessageRecord mr, boolean newest,
        boolean replaceIfPresent)
        throws RecordStoreException, IOException
    {
        if ((null == mr.getServerId()) || mr.getServerId().equals(""))
        {
            // Gives the record a key that findEntry can parse.
            mr.setServerId("000"); // need a tag
        }

        TimestampedEntry me = findEntry(mr.getServerId());

        // Without replace, an existing record with the same server id is overwritten in place and
        // the index is left unchanged.
        if ((null != me) && !replaceIfPresent)
        {
            mr.setRecordId(me.getId());
            mr.saveRecord(recordStore);

            return;
        }

        // The index is capped at 4000 entries.
        if (entries.size() >= 4000)
        {
            throw new IOException("Out of space");
        }

        mr.saveNewRecord(recordStore);

        addEntry(mr, newest);

        try
        {
            if (null != owner)
            {
                owner.saveEntries(entries);
            }
        }
        catch (RecordStoreFullException full)
        {
            // A full store while saving the index rolls back both the new record and its entry, so
            // the store and the index stay in step.
            int index = indexOfRecordId(mr.getRecordId());

            if (index >= 0)
            {
                entries.removeElementAt(index);
            }

            recordStore.deleteRecord(mr.getRecordId());
            throw full;
        }
    }

    /**
     * Delete a message given its key.
     *
     * @return true iff a message was deleted
     */
    public final boolean deleteByKey(String key) throws RecordStoreException
    {
        boolean deleted = false;
        TimestampedEntry entry = null;

        try
        {
            entry = findEntry(key);
        }
        catch (IOException ioe)
        {
            // A read failure is treated as no match.
            ;
        }

        if (null != entry)
        {
            recordStore.deleteRecord(entry.getId());
            entries.removeElement(entry);

            if (null != owner)
            {
                owner.saveEntries(entries);
            }

            deleted = true;
        }

        return deleted;
    }

    /**
     * Delete a message given a recordId.
     *
     * @param recordId The Id of the record to be deleted.
     *
     * @return true iff a record was deleted
     */
    public final boolean deleteRecordById(int recordId)
        throws RecordStoreException
    {
        int index = 0;
        boolean found = false;
        boolean deleted = false;
        TimestampedEntry entry = null;
        int correctIndex = -1;

        // Finds the first entry with this record id by a linear scan.
        while ((index < entries.size()) && !found)
        {
            // local object initialized during this loop
            entry = (TimestampedEntry)entries.elementAt(index);

            if (entry.getId() == recordId)
            {
                found = true;
                correctIndex = index;
            }

            index++;
        }

        if (!found)
        {
            entry = null;
        }

        if (null != entry)
        {
            recordStore.deleteRecord(entry.getId());
            entries.removeElementAt(correctIndex);

            if (null != owner)
            {
                owner.saveEntries(entries);
            }

            deleted = true;
        }

        return deleted;
    }
}
