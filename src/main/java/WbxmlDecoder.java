/*
 * Reads and writes WBXML token streams. For reading, reset supplies the stream and a cancel check,
 * and each next() call steps a mode state machine until it has an event: 1 for a start tag, 3 for
 * non-empty text, 2 for an end tag, 4 at document end. Tags are pushed on tagStack as they open
 * and popped as they close. Every input byte passes through readByte, which checks cancellation
 * and serves one pushed-back byte. For writing, begin emits the header, and each write method adds
 * a code page switch when a token's page differs from the last one written.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Stack;

/**
 * Pull parser for WBXML through next(), and also a WBXML writer. Both sides share codePage, so
 * begin() resets it to 0 before writing and reset() before reading.
 */
final class WbxmlDecoder {
    private int publicIdIndex = 0;
    /**
     * String table from the header with a 0 appended, so each lookup stops inside the array.
     */
    private byte[] stringTable;
    /**
     * Event returned by next: 0 while still scanning, then 1 start tag, 2 end tag, 3 text, 4 end
     * of document.
     */
    private int state;
    /**
     * Count of bytes consumed, reported in error messages.
     */
    private int position = 0;
    /**
     * Current page: when reading it prefixes token names, when writing it decides whether a page
     * switch is emitted.
     */
    private int codePage = 0;
    private InputStream input = null;
    /**
     * Names of the open tags, innermost on top.
     */
    private Stack tagStack;
    private String text;
    private String currentTag;
    /**
     * One byte given back by pushBack, returned by the next readByte before the stream is read
     * again.
     */
    private Integer pushedBack;
    /**
     * Parser phase: 0 header not read, 1 scanning for tags, 2 inside content, 3 closing the top
     * tag, 4 document finished, 9 past the end.
     */
    private int mode;
    /**
     * Polled by readByte before every byte.
     */
    private ActiveSyncThread cancelToken;

    private OutputStream output;

    WbxmlDecoder() {
        this.publicIdIndex = 0;
        this.tagStack = new Stack();
    }

    /**
     * Returns the parser to mode 0, so the next call to next() reads the header first, on page 0
     * with an empty tag stack.
     */
    protected final void reset(InputStream inputStream, ActiveSyncThread cancelToken) {
        this.input = inputStream;
        this.cancelToken = cancelToken;
        this.position = 0;
        this.codePage = 0;
        this.mode = 0;
        this.tagStack = new Stack();
    }

    /**
     * The page goes back to 0 so the first token on another page emits a switch.
     */
    protected final void begin(OutputStream stream) throws IOException {
        this.output = stream;
        this.codePage = 0;
        writeHeader();
    }

    /**
     * A switch is written as a 0 byte followed by the page number, and only when the page changes.
     */
    private void switchCodePage(int newCodePage) throws IOException {
        if (newCodePage != this.codePage) {
            this.codePage = newCodePage;
            this.output.write(0);
            this.output.write(this.codePage);
        }
    }

    /**
     * Tokens carry their page in the high byte: 0x0105 writes a switch to page 1 if needed, then
     * byte 5; without the content flag no END follows.
     */
    protected final void writeToken(int token) throws IOException {
        switchCodePage((token >> 8) & 255);
        this.output.write(token & 255);
    }

    /**
     * Adding 64 sets the content flag; the value follows as an inline string, and END closes the
     * element.
     */
    protected final void writeStringElement(int token, String value) throws IOException {
        switchCodePage((token >> 8) & 255);
        this.output.write((token & 255) + 64);
        writeString(value);
        writeEnd();
    }

    protected final void writeStartTag(int tag) throws IOException {
        switchCodePage((tag >> 8) & 255);
        // The content flag is set here, so the caller must close the element with writeEnd.
        this.output.write((tag & 255) + 64);
    }

    /**
     * Written in the order readHeader reads them: version, public id, charset, then a string table
     * size of 0, so no table follows.
     */
    private void writeHeader() throws IOException {
        this.output.write(3);
        this.output.write(1);
        this.output.write(106);
        this.output.write(0);
    }

    protected final void writeEnd() throws IOException {
        this.output.write(1);
    }

    protected final String getTagName() {
        return this.currentTag;
    }

    protected final int getTagCode() {
        // Names built by tokenName are hex, so "105" gives 261, page 1 token 5; a string-table
        // name that is not hex makes parseInt throw NumberFormatException.
        return Integer.parseInt(this.currentTag, 16);
    }

    protected final String getText() {
        return this.text;
    }

    private void readHeader() throws IOException {
        // WBXML version, not used
        readByte();
        // A public id of 0 is followed by one more value, which is read and discarded.
        this.publicIdIndex = readMultiByteInt();
        if (this.publicIdIndex == 0) {
            readMultiByteInt();
        }
        // This value is skipped; text content is decoded as UTF-8 regardless.
        readMultiByteInt();
        int size = readMultiByteInt();
        // readMultiByteInt can shift bits into a negative int on long input, and this check turns
        // that into an error.
        if (size < 0) {
            throw new RuntimeException("Invalid string table size at " + Integer.toString(this.position) + " in WBXML");
        }
        ByteArrayOutputStream tableBytes = new ByteArrayOutputStream();
        for (int i = 0; i < size; i++) {
            tableBytes.write(readByte());
        }
        // The extra 0 ends a final string that lacks its own terminator.
        tableBytes.write(0);
        this.stringTable = tableBytes.toByteArray();
        tableBytes.close();
    }

    private void writeString(String s) throws IOException {
        // Inline string: a 3 byte, the UTF-8 bytes, then a 0 terminator.
        this.output.write(3);
        this.output.write(s.getBytes("UTF-8"));
        this.output.write(0);
    }

    private void pushBack(int i) {
        this.pushedBack = new Integer(i);
        // position is stepped back because readByte counts the byte again when it returns it.
        this.position--;
    }

    private int readByte() throws IOException {
        int code;
        // Cancellation is checked before each byte, a pushed-back one included, and throws the
        // shared ActiveSyncThread.CANCELED.
        if (this.cancelToken.isCancelled()) {
            throw ActiveSyncThread.CANCELED;
        }
        if (this.pushedBack != null) {
            code = this.pushedBack.intValue();
            this.pushedBack = null;
        } else {
            code = this.input.read();
            if (code == -1) {
                throw new RuntimeException("Unexpected EOF at " + Integer.toString(this.position) + " in WBXML");
            }
        }
        this.position++;
        return code;
    }

    private int readMultiByteInt() throws IOException {
        int result = 0;
        while (true) {
            int current = readByte();
            // Seven bits per byte, most significant first, while the high bit is set: bytes 0x81
            // 0x20 give (1 << 7) | 0x20 = 160.
            result = (result << 7) | (current & 127);
            if ((current & 128) == 0) {
                return result;
            }
        }
    }

    // Copies a null-terminated string; maxLength counts UTF-8 characters, not bytes
    private void readInlineText(ByteArrayOutputStream byteArrayOutputStream, int maxLength) throws IOException {
        int nextChar;
        int pendingBytes = 0;
        int textLength = 0;
        do {
            nextChar = readByte();
            // Bytes past the limit are still read up to the terminator but dropped; the count
            // rises only after a character's last byte, so the cut falls between characters.
            if (nextChar != 0 && textLength < maxLength) {
                byteArrayOutputStream.write(nextChar);
                if (nextChar < 128) {
                    textLength++;
                } else if ((nextChar & 192) != 128) {
                    int length = 0;
                    // A lead byte records how many continuation bytes follow: for C3 A9, C3 sets
                    // pendingBytes to 1, and A9 brings it to 0 and counts one character.
                    if ((nextChar & 224) == 192) {
                        length = 1;
                    } else if ((nextChar & 240) == 224) {
                        length = 2;
                    } else if ((nextChar & 248) == 240) {
                        length = 3;
                    } else {
                        // Other lead bytes are kept but not counted; continue jumps to the loop
                        // test, which goes on because the byte is not 0.
                        continue;
                    }
                    pendingBytes = length;
                } else {
                    pendingBytes--;
                    if (pendingBytes <= 0) {
                        textLength++;
                    }
                }
            }
        } while (nextChar != 0);
    }

    private String stringTableAt(int index) {
        StringBuffer tagNameFromStringTable = new StringBuffer();
        if (index < this.stringTable.length) {
            int c = index;
            while (c < this.stringTable.length && this.stringTable[c] != 0) {
                // Each byte becomes one char directly, with no UTF-8 decoding; an index past the
                // end gives an empty name.
                tagNameFromStringTable.append((char) this.stringTable[c]);
                c++;
            }
        }
        return tagNameFromStringTable.toString();
    }

    private String tokenName(int token) {
        // Example: token 5 on page 1 gives (1 << 8) + 5 = 261, named "105".
        return Integer.toHexString((this.codePage << 8) + token);
    }

    private void skipString() throws IOException {
        // Reads up to and including the 0 terminator.
        while (readByte() != 0) {
        }
    }

    private void skipBytes(int count) throws IOException {
        while (count > 0) {
            readByte();
            count--;
        }
    }

    /**
     * Consumes attribute tokens up to the END (1) that closes the list. Strings, opaque data and
     * extension values are skipped by their own lengths; any other token is one byte.
     */
    private void skipAttributes() throws IOException {
        boolean inAttributes = true;
        while (inAttributes) {
            switch (readByte()) {
                case 0:
                    readByte();
                    break;
                case 1:
                    inAttributes = false;
                    break;
                case 2:
                case 4:
                case 128:
                case 129:
                case 130:
                case 131:
                    readMultiByteInt();
                    break;
                case 3:
                case 64:
                case 65:
                case 66:
                    skipString();
                    break;
                case 195:
                    skipBytes(readMultiByteInt());
                    break;
                case 192:
                case 193:
                case 194:
                default:
                    break;
            }
        }
    }

    /**
     * Loops until a phase sets state. For one element A with text "hi", the first call reads the
     * header and A's tag and returns 1, the second reads "hi" and the END and returns 3, the third
     * pops A and returns 2, and the fourth returns 4.
     */
    protected final int next() throws IOException {
        this.state = 0;
        while (this.state == 0) {
            switch (this.mode) {
                case 0:
                    readHeader();
                    this.mode = 1;
                    break;
                case 1:
                    readUntilEnd();
                    // After an END, readUntilEnd leaves state 0 and mode 3, so the loop goes on to
                    // the pop; after a start tag the new top is reported.
                    this.currentTag = (String) this.tagStack.peek();
                    break;
                case 2:
                    this.text = readTextContent();
                    // Empty content gives no event; the loop continues with the tag or END that
                    // ended it.
                    if (this.text.length() > 0) {
                        this.state = 3;
                        break;
                    }
                    break;
                case 3:
                    this.state = 2;
                    this.currentTag = (String) this.tagStack.pop();
                    // With the stack empty the document is over, and the next call reports state
                    // 4.
                    if (this.tagStack.size() != 0) {
                        this.mode = 1;
                        break;
                    } else {
                        this.mode = 4;
                        break;
                    }
                case 4:
                    this.state = 4;
                    // Any call after the end event throws.
                    this.mode = 9;
                    break;
                case 9:
                    throw new RuntimeException("Unexpected EOF");
            }
        }
        return this.state;
    }

    private void readUntilEnd() throws IOException {
        while (this.mode == 1) {
            int token = readByte();
            switch (token) {
                case 0:
                    this.codePage = readByte();
                    break;
                case 1:
                    this.mode = 3;
                    break;
                // Tokens read as text inside content are rejected where a tag is expected.
                case 2:
                case 3:
                case 64:
                case 65:
                case 66:
                case 128:
                case 129:
                case 130:
                case 131:
                case 192:
                case 193:
                case 194:
                    throw new RuntimeException("Unexpected token");
                // 4, with either or both of the 64 and 128 flag bits, takes its name from the
                // string table at the index that follows.
                case 4:
                case 68:
                case 132:
                case 196:
                    int index = readMultiByteInt();
                    this.tagStack.push(stringTableAt(index));
                    processFlags(token);
                    this.state = 1;
                    break;
                case 67:
                    skipAttributes();
                    break;
                case 195:
                    skipBytes(readMultiByteInt());
                    break;
                default:
                    // The low six bits are the tag; bits 0x40 and 0x80 go to processFlags.
                    this.tagStack.push(tokenName(token & 63));
                    processFlags(token);
                    this.state = 1;
                    break;
            }
        }
    }

    // Bit 0x80: the tag has attributes, bit 0x40: the tag has content
    private void processFlags(int b) throws IOException {
        if ((b & 128) != 0) {
            skipAttributes();
        }
        if ((b & 64) != 0) {
            this.mode = 2;
        } else {
            this.mode = 3;
        }
    }

    private String readTextContent() throws IOException {
        ByteArrayOutputStream textContentBytes = new ByteArrayOutputStream(1024);
        String textContent = null;
        while (this.mode == 2) {
            int token = readByte();
            switch (token) {
                case 0:
                    this.codePage = readByte();
                    break;
                case 1:
                    this.mode = 3;
                    break;
                case 2:
                    // Entities become '?' and extension values become '!' in the text; a string
                    // table reference gives that string.
                    readMultiByteInt();
                    textContentBytes.write(63);
                    break;
                case 3:
                case 64:
                case 65:
                case 66:
                    // Inline text is capped at 10240 characters; the rest of the string is read
                    // and dropped.
                    readInlineText(textContentBytes, 10240);
                    break;
                case 67:
                    skipAttributes();
                    break;
                case 128:
                case 129:
                case 130:
                    readMultiByteInt();
                    textContentBytes.write(33);
                    break;
                case 131:
                    int index = readMultiByteInt();
                    // Table bytes are copied raw and decoded together with the rest as UTF-8 at
                    // the end.
                    while (index < this.stringTable.length && this.stringTable[index] != 0) {
                        textContentBytes.write(this.stringTable[index++]);
                    }
                    break;
                case 192:
                case 193:
                case 194:
                    textContentBytes.write(63);
                    break;
                case 195:
                    skipBytes(readMultiByteInt());
                    break;
                // Any other byte starts a child tag: it is pushed back, and readUntilEnd reads it
                // again in mode 1.
                default:
                    pushBack(token);
                    this.mode = 1;
                    break;
            }
        }
        // All pieces are joined as bytes and decoded once, so a multi-byte character split across
        // pieces still decodes.
        textContent = new String(textContentBytes.toByteArray(), "UTF-8");
        textContentBytes.close();
        return textContent;
    }
}
