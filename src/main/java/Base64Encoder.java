/**
 * Encodes bytes as Base64 text with the standard alphabet and = padding, adding CRLF after every
 * 60 output characters; encode passes the whole array to encodeInto, which builds the text in a
 * StringBuffer.
 */
public final class Base64Encoder
{
    static final char ALPHABET[];

    static
    {
        ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();
    }
    
    public static String encode(byte[] raw)
    {
    	return encodeInto(raw, 0, raw.length, null).toString();
    }
    
    private static StringBuffer encodeInto(byte raw[],int offset,int leng,StringBuffer sb)
    {
    	
    		
        if (sb==null)
            sb = new StringBuffer(raw.length*3/2);
        
        int endpos = leng-3;
        int i = offset;
        
        int lineCount = 0;
        
        while (i<=endpos) 
		{
		    // Packs three bytes into 24 bits, with the masks keeping sign extension out; each
		    // 6-bit slice, from high to low, indexes ALPHABET.
		    int  bits=((raw[i] & 0xff)<<16) | ((raw[i+1] & 0xff)<<8) | (raw[i+2] & 0xff);
		    sb.append(ALPHABET[(bits>>18) & 0x3f]);  
		    sb.append(ALPHABET[(bits>>12) & 0x3f]);
		    sb.append(ALPHABET[(bits>> 6) & 0x3f]);
		    sb.append(ALPHABET[(bits    ) & 0x3f]);
		    i+=3;

		    // break the output into lines of 60 characters
		    if (lineCount++ >= 14)
		    {
		        lineCount = 0;
		        sb.append("\r\n");
		    }
		}
        
        // Two leftover bytes give three characters and one "=": 0x4D 0x61 splits into 19, 22 and
        // 4, giving "TWE=".
        if (i==offset+leng-2) 
		{
		    int bits = ((raw[i] & 0xff)<<16) | ((raw[i+1] & 0xff)<<8);
		    sb.append(ALPHABET[(bits>>18) & 0x3f]);
		    sb.append(ALPHABET[(bits>>12) & 0x3f]);
		    sb.append(ALPHABET[(bits>> 6) & 0x3f]);
		    sb.append("=");
		} 
		else if (i==offset+leng-1)  // last octet alone
		{
		    int bits = (raw[i] & 0xff) << 16;

		    sb.append(ALPHABET[(bits>>18) & 0x3f]);
		    sb.append(ALPHABET[(bits>>12) & 0x3f]);
		    sb.append("==");		    
		}

        return sb;
    }
}
