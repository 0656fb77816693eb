import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Information about a single e-mail message.
 */
final class MessageRecord {
    // Serialization
    private byte version = 1;
    // Flags
    private boolean deleted;
    /**
     * Every field from version through composeType except recordId is written by writeTo and read
     * by readFrom in this order. A new field must go into both methods at the same position.
     */
    private boolean read;
    private boolean changed;
    private boolean bodyTruncated;
    private boolean important;
    private boolean forwarded;
    private byte importance;
    // Headers
    private Date date;
    private String serverId;
    private String subject;
    private String body;
    private String from;
    private String to;
    private String displayTo;
    // State
    private int recordId;
    private String cc;
    private int composeType;

    /**
     * Importance 1 is the Normal level that setImportance falls back to. Compose type -1 matches
     * what readFrom gives records with a version below 1.
     */
    MessageRecord() {
        deleted = false;
        read = false;
        changed = false;
        bodyTruncated = false;
        important = false;
        forwarded = false;
        importance = 1;

        // Headers
        date = new Date(System.currentTimeMillis());
        serverId = "";
        subject = "";
        body = "";
        from = "";
        to = "";
        displayTo = "";

        // State
        recordId = 0;
        cc = "";
        composeType = -1;
    }

    /**
     * The message is not bound to a store, so recordId stays 0 until saveNewRecord assigns one.
     */
    MessageRecord(byte[] b) throws IOException {
        parseBytes(b);
    }

    /**
     * recordId is kept so that saveRecord can later overwrite the same record.
     */
    MessageRecord(RecordStore recordStore, int recordId)
            throws IOException, RecordStoreException {
        loadRecord(recordStore, recordId);
    }

    /**
     * Copy constructor
     *
     * @param msg message to copy
     */
    MessageRecord(MessageRecord msg) {
        // The strings are immutable, but date shares the other message's Date object, so changing
        // that Date through one message changes both.
        version = msg.version;

        deleted = msg.isDeleted();
        read = msg.isRead();
        changed = msg.isChanged();
        bodyTruncated = msg.isBodyTruncated();
        important = msg.isImportant();
        forwarded = msg.forwarded;
        importance = (byte) msg.getImportance();

        date = msg.getDate();
        serverId = msg.getServerId();
        subject = msg.getSubject();
        body = msg.getBody();
        from = msg.getFrom();
        to = msg.getTo();
        displayTo = msg.getDisplayTo();

        // State
        recordId = msg.getRecordId();
        cc = msg.getCc();
        composeType = msg.getComposeType();
    }

    /**
     * Apply a tagged property value to this message
     *
     * @param name  hexadecimal tag code
     * @param value property value
     */
    protected final void applyProperty(String name, String value) {
        // The name is parsed as hexadecimal and the case labels hold its decimal values. A name
        // that is not hex throws NumberFormatException. A null value throws NullPointerException
        // for the flag tags and the body.
        switch (Integer.parseInt(name, 16)) {
            case 13:
                setServerId(value);
                break;
            case 524:
                setBody(value);
                break;
            case 526:
                // Only the exact text "1" counts as true, so "true" or " 1" give false.
                bodyTruncated = value.equals("1");
                break;
            case 527:
                setDateFromText(value);
                break;
            case 529:
                // DisplayTo keeps at most three ';'-separated segments and gets an ellipsis when
                // cut (see truncateSegments).
                setDisplayTo(truncateSegments(value, 3));
                break;
            case 530:
                setImportance(value);
                break;
            case 532:
                setSubject(value);
                break;
            case 533:
                setRead(value.equals("1"));
                break;
            case 534:
                setTo(value);
                break;
            case 535:
                setCc(value);
                break;
            case 536:
                setFrom(value);
                break;
            default:
                // Other tags are ignored
                break;
        }
    }

    protected final int getRecordId() {
        return recordId;
    }

    protected final void setRecordId(int value) {
        recordId = value;
    }

    /**
     * Builds "<weekday>, <day> <month> <year> <hour>:<mm> AM|PM" in the given time zone ID.
     * Seconds are not part of the result.
     */
    public final String formatDate(String timezone) {
        final Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone(timezone));
        calendar.setTime(getDate());

        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        // Hours 13 to 23 become 1 to 11 and hour 0 becomes 12; the AM/PM suffix comes from
        // Calendar.AM_PM.
        if (hour > 12) {
            hour -= 12;
        } else if (hour == 0) {
            hour = 12;
        }
        int minute = calendar.get(Calendar.MINUTE);
        String minutes = String.valueOf(minute);
        // Pads to two digits, so minute 7 prints as "07". Day and hour are not padded.
        if (minute < 10) {
            minutes = "0" + minutes;
        }
        int second = calendar.get(Calendar.SECOND);
        String seconds = String.valueOf(minute);
        if (second < 10) {
            seconds = "0" + seconds;
        }

        String result = weekdayName(calendar.get(Calendar.DAY_OF_WEEK)) + ", ";
        result += calendar.get(Calendar.DAY_OF_MONTH) + " " + monthName(calendar.get(Calendar.MONTH)) + " ";
        result += calendar.get(Calendar.YEAR) + " " + hour + ":" + minutes + " ";
        result += (calendar.get(Calendar.AM_PM) == Calendar.AM ? "AM" : "PM");

        return result;
    }

    /**
     * @return date property
     */
    public final Date getDate() {
        return date;
    }

    /**
     * Set date property
     *
     * @param value new property value
     */
    protected final void setDate(Date value) {
        date = value;
    }

    /**
     * Set date text property
     *
     * @param value new property value as text
     */
    private void setDateFromText(String value) {
        date = parseDate(value);
    }

    /**
     * @return read property
     */
    public final boolean isRead() {
        return read;
    }

    /**
     * Set read property
     *
     * @param value new property value
     */
    public final void setRead(boolean value) {
        read = value;
    }

    /**
     * @return changed property
     */
    protected final boolean isChanged() {
        return changed;
    }

    /**
     * Set changed property
     *
     * @param value new property value
     */
    protected final void setChanged(boolean value) {
        changed = value;
    }

    /**
     * @return deleted property
     */
    public final boolean isDeleted() {
        return deleted;
    }

    /**
     * Mark this message as deleted
     */
    public final void markDeleted() {
        deleted = true;
    }

    /**
     * @return body truncated property
     */
    public final boolean isBodyTruncated() {
        return bodyTruncated;
    }

    /**
     * @return important property
     */
    public final boolean isImportant() {
        return important;
    }

    /**
     * @return server id
     */
    public final String getServerId() {
        return serverId;
    }

    /**
     * Set server id
     *
     * @param value new property value
     */
    protected final void setServerId(String value) {
        serverId = value;
    }

    /**
     * @return subject
     */
    public final String getSubject() {
        return subject;
    }

    /**
     * @return body (first 10K)
     */
    public final String getBody() {
        return body;
    }

    /**
     * Set subject
     *
     * @param value new property value
     */
    protected final void setSubject(String value) {
        subject = value;
    }

    /**
     * Set body
     *
     * @param value new property value
     */
    protected final void setBody(final String value) {
        // The body is cut to 10240 chars. writeUTF encodes each char in at most 3 bytes, so the
        // body stays at or below 30720 bytes, under writeUTF's 65535-byte limit.
        final int maxlen = 10240;
        body = (value.length() > maxlen) ? value.substring(0, maxlen) : value;
    }

    /**
     * @return cc property
     */
    public final String getCc() {
        return cc;
    }

    /**
     * Set cc property
     *
     * @param s new property value
     */
    protected final void setCc(final String s) {
        cc = s;
    }

    /**
     * @return compose type property
     */
    public final int getComposeType() {
        return composeType;
    }

    /**
     * Set compose type property
     *
     * @param s new property value
     */
    protected final void setComposeType(final int s) {
        composeType = s;
    }

    /**
     * @return trimmed from property
     */
    protected final String getDisplayName() {
        // If from starts with a double quote, this returns the text up to the next quote, so
        // "\"Help Desk\" <x>" gives Help Desk. With no closing quote, or no leading quote, the
        // whole from value is returned.
        int pos;
        String displayName = null;
        if (from.length() >= 2 && from.charAt(0) == '\"') {
            pos = from.indexOf('\"', 1);
            if (pos > 0) {
                displayName = from.substring(1, pos);
            }
        }
        return displayName != null ? displayName : from;
    }

    /**
     * @return from property
     */
    public final String getFrom() {
        return from;
    }

    /**
     * Set from property
     *
     * @param value new property value
     */
    protected final void setFrom(String value) {
        from = value;
    }

    /**
     * @return to property
     */
    public final String getTo() {
        return to;
    }

    /**
     * Set recipient property
     *
     * @param value new property value
     */
    protected final void setTo(String value) {
        to = value;
    }

    /**
     * @return display to property
     */
    protected final String getDisplayTo() {
        return displayTo;
    }

    /**
     * Set display to property
     *
     * @param value new property value
     */
    protected final void setDisplayTo(String value) {
        displayTo = value;
    }

    /**
     * @return importance property
     */
    protected final int getImportance() {
        return importance;
    }

    /**
     * Set importance property
     *
     * @param msg new importance level as text
     */
    private void setImportance(final String msg) {
        // Any text other than "0" or "2", including "1" and unknown values, yields 1.
        if (msg.equals("0")) {
            importance = 0; // Low
        } else if (msg.equals("2")) {
            importance = 2; // High
        } else {
            importance = 1; // Normal
        }
    }

    /**
     * Expects a Calendar.DAY_OF_WEEK value; any other value yields "".
     */
    public static String weekdayName(int day) {
        String name = "";
        switch (day) {
            case Calendar.SUNDAY:
                name = "Sunday";
                break;
            case Calendar.MONDAY:
                name = "Monday";
                break;
            case Calendar.TUESDAY:
                name = "Tuesday";
                break;
            case Calendar.WEDNESDAY:
                name = "Wednesday";
                break;
            case Calendar.THURSDAY:
                name = "Thursday";
                break;
            case Calendar.FRIDAY:
                name = "Friday";
                break;
            case Calendar.SATURDAY:
                name = "Saturday";
                break;
        }
        return name;
    }

    /**
     * Expects a zero-based Calendar.MONTH value; any other value yields "".
     */
    public static String monthName(int day) {
        String name = "";
        switch (day) {
            case Calendar.JANUARY:
                name = "January";
                break;
            case Calendar.FEBRUARY:
                name = "February";
                break;
            case Calendar.MARCH:
                name = "March";
                break;
            case Calendar.APRIL:
                name = "April";
                break;
            case Calendar.MAY:
                name = "May";
                break;
            case Calendar.JUNE:
                name = "June";
                break;
            case Calendar.JULY:
                name = "July";
                break;
            case Calendar.AUGUST:
                name = "August";
                break;
            case Calendar.SEPTEMBER:
                name = "September";
                break;
            case Calendar.OCTOBER:
                name = "October";
                break;
            case Calendar.NOVEMBER:
                name = "November";
                break;
            case Calendar.DECEMBER:
                name = "December";
                break;
        }
        return name;
    }

    /**
     * Read serialized record from DataInputStream
     *
     * @param inputStream input stream
     * @throws IOException
     */
    private void readFrom(InputStream inputStream) throws IOException {
        // Reads fields in exactly writeTo's order and throws EOFException if the bytes end early.
        // Closing dis also closes the underlying stream. recordId is reset to 0, and loadRecord
        // sets it afterwards.
        final DataInputStream dis = new DataInputStream(inputStream);
        // Serialization
        version = dis.readByte();
        // Flags
        deleted = dis.readBoolean();
        read = dis.readBoolean();
        changed = dis.readBoolean();
        bodyTruncated = dis.readBoolean();
        important = dis.readBoolean();
        forwarded = dis.readBoolean();
        importance = dis.readByte();
        // Headers
        date = new Date(dis.readLong());
        serverId = dis.readUTF();
        subject = dis.readUTF();
        body = dis.readUTF();
        from = dis.readUTF();
        to = dis.readUTF();
        displayTo = dis.readUTF();
        // State
        if (version < 1) {
            cc = "";
            composeType = -1;
        } else {
            cc = dis.readUTF();
            composeType = dis.readInt();
        }
        dis.close();
        recordId = 0;
    }

    /**
     * Initialize object using a record from record store
     *
     * @param recordStore record store to load
     * @param recordId    identificator of the record in record store
     * @throws RecordStoreException re-thrown
     * @throws IOException          re-thrown
     */
    private void loadRecord(RecordStore recordStore, int recordId)
            throws RecordStoreException, IOException {
        // getRecord throws InvalidRecordIDException, a RecordStoreException, for an id not in the
        // store.
        final ByteArrayInputStream bais = new ByteArrayInputStream(recordStore.getRecord(recordId));
        readFrom(bais);
        bais.close();
        // This must come after readFrom, which resets recordId to 0.
        this.recordId = recordId;
    }

    /**
     * Initialize the structure using serialized data from a byte array
     *
     * @param b byte array to read from
     * @throws IOException re-thrown
     */
    private void parseBytes(byte[] b) throws IOException {
        final ByteArrayInputStream bais = new ByteArrayInputStream(b);
        readFrom(bais);
        bais.close();
        recordId = 0;
    }

    /**
     * Save record to a DataOutputStream.
     *
     * @param outputStream output stream to store the record
     * @throws IOException
     */
    private void writeTo(OutputStream outputStream) throws IOException {
        // This must mirror readFrom's order. writeUTF throws UTFDataFormatException for a string
        // over 65535 encoded bytes, and a null string field throws NullPointerException.
        final DataOutputStream dos = new DataOutputStream(outputStream);
        // A legacy record is written in the current layout, so its cc and compose type are read
        // back.
        if (version < 1) {
            version = 1;
        }
        // Serialization
        dos.writeByte(version);
        // Flags
        dos.writeBoolean(deleted);
        dos.writeBoolean(read);
        dos.writeBoolean(changed);
        dos.writeBoolean(bodyTruncated);
        dos.writeBoolean(important);
        dos.writeBoolean(forwarded);
        dos.writeByte(importance);
        // Headers
        dos.writeLong(date.getTime());
        dos.writeUTF(serverId);
        dos.writeUTF(subject);
        dos.writeUTF(body);
        dos.writeUTF(from);
        dos.writeUTF(to);
        dos.writeUTF(displayTo);
        // State
        dos.writeUTF(cc);
        dos.writeInt(composeType);

        dos.close();
    }

    /**
     * Estimate the amount of memory needed for correct serialization of this
     * object using writeTo method
     *
     * @return estimated memory usage
     */
    private int estimateSize() {
        // The result only sets the buffer's initial capacity. ByteArrayOutputStream grows as
        // needed, so a low estimate costs extra copying, not data.
        int result = 7 + 21; // Bytes + Dates
        result += serverId.length() + subject.length() + body.length();
        result += from.length() + to.length() + displayTo.length();
        return result;
    }

    /**
     * Save new record to record store
     *
     * @param recordStore destination record store
     * @throws RecordStoreException re-thrown
     * @throws IOException          re-thrown
     */
    public final void saveNewRecord(RecordStore recordStore)
            throws RecordStoreException, IOException {
        final ByteArrayOutputStream baos = new ByteArrayOutputStream(estimateSize());
        writeTo(baos);
        // The next ID is read before addRecord so that recordId equals the ID that addRecord
        // assigns.
        recordId = recordStore.getNextRecordID();
        recordStore.addRecord(baos.toByteArray(), 0, baos.size());
        baos.close();
    }

    /**
     * Re-save the record to record store. Used when setting new values to
     * flags.
     *
     * @param recordStore record store
     * @throws RecordStoreException re-thrown
     * @throws IOException          re-thrown
     */
    protected final void saveRecord(RecordStore recordStore)
            throws RecordStoreException, IOException {
        // 4096 is only the starting capacity. Record store IDs start at 1, so a message never
        // saved (recordId 0) gets InvalidRecordIDException here.
        final ByteArrayOutputStream baos = new ByteArrayOutputStream(4096);
        writeTo(baos);
        recordStore.setRecord(recordId, baos.toByteArray(), 0, baos.size());
        baos.close();
    }

    /**
     * Number of days in the four-year span that ends with the given year,
     * as counted by parseDate
     */
    private static int daysInYear(int year) {
        // Gives 1461 when year is divisible by 4 and 1460 otherwise, except that years divisible
        // by 400 give 1460. For example, 2012 gives 1461 and 2013 gives 1460.
        int n = 365 * 4;
        if (year % 4 == 0) {
            ++n;
            if (year % 100 == 0 && year % 400 == 0) {
                --n;
            }
        }
        return n;
    }

    /**
     * Cumulative days before each month of a 365-day year, indexed by month - 1. For March the
     * entry is 59 (31 + 28).
     */
    static final int[] daysBeforeMonth = {0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334};

    /**
     * Expects fixed positions: year in chars 0-3, month 5-6, day 8-9, hour 11-12, minute 14-15,
     * second 17-18, and chars 20-21 as milliseconds. Separator chars are not checked. Shorter text
     * throws StringIndexOutOfBoundsException, and non-digits throw NumberFormatException. No zone
     * offset is read, so the fields are taken as UTC.
     */
    private Date parseDate(String value) {
        int year = Integer.parseInt(value.substring(0, 4));
        int month = Integer.parseInt(value.substring(5, 7));
        int day = Integer.parseInt(value.substring(8, 10));
        int hour = Integer.parseInt(value.substring(11, 13));
        int minute = Integer.parseInt(value.substring(14, 16));
        int second = Integer.parseInt(value.substring(17, 19));
        int msec = Integer.parseInt(value.substring(20, 22));

        // Days of 1970 through 1972
        long n = 1096;
        int y;
        for (y = 1973; y + 4 <= year; y += 4) {
            n += daysInYear(y + 3);
        }
        n += 365 * (year - y) + daysBeforeMonth[month - 1] + day;
        // For months after February, this adds one day when daysInYear(year) is 1461 and nothing
        // when it is 1460.
        if (month > 2) {
            n += daysInYear(year) - 1460;
        }
        // n is a long, so scaling to seconds and then to milliseconds cannot overflow int range.
        n *= 86400;
        n += hour * 3600;
        n += minute * 60;
        n += second;
        n *= 1000;
        n += msec;

        return new Date(n);
    }

    /**
     * Cuts s just before the numSegments-th ';' and appends an ellipsis, so "a;b;c;d" with 3 gives
     * "a;b;c…". The search starts at index 1, so a ';' at index 0 is not counted. With fewer
     * separators, s is returned unchanged.
     */
    protected static String truncateSegments(String s, int numSegments) {
        int pos = 0;
        int count = 0;

        while ((pos = s.indexOf(';', pos + 1)) >= 0) {
            if (++count >= numSegments) {
                return new StringBuffer().append(s.substring(0, pos)).append('\u2026').toString();
            }
        }

        return s;
    }
}
