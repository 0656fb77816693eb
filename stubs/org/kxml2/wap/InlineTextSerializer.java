package org.kxml2.wap;

import java.io.IOException;

import org.xmlpull.v1.XmlSerializer;

/**
 * Part of the ActiveSync stand-in of stubs/: kxml2's WbxmlSerializer writes all text through its
 * string table (STR_T), while ActiveSync peers such as the phone read inline strings (STR_I), so
 * this serializer writes text inline. It lives in kxml2's package to reach writeStrI.
 */
public class InlineTextSerializer extends WbxmlSerializer {

    public XmlSerializer text(String text) throws IOException {
        checkPending(false);
        buf.write(Wbxml.STR_I);
        writeStrI(buf, text);
        return this;
    }
}
