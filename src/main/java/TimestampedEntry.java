/**
 * Adds a long timestamp to a CodedItem built from an id and either an int code or a serverId.
 */
public final class TimestampedEntry extends CodedItem {
    long timestamp;

    TimestampedEntry(int id, int code, long timestamp) {
        super(id, code);
        this.timestamp = timestamp;
    }

    TimestampedEntry(int id, String serverId, long timestamp) {
        super(id, serverId);
        this.timestamp = timestamp;
    }
}
