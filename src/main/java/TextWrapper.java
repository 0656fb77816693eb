/*
 * Splits text into display lines no wider than maxWidth for a font, storing each line as a Range
 * of start offset and length. nextLine consumes one line from offset per call and returns false
 * once the text is used up. countLines calls it until then, after which getLineStart and
 * getLineLength read the stored ranges.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;

final class TextWrapper
{
    Vector lines = new Vector(8);
    
    String text;
    boolean done;
    int offset;
    Font font;
    int maxWidth;
    
    TextWrapper(String text,Font font,int width)
    {
        this.text = text;
        done = false;
        offset = 0;
        this.font = font;
        this.maxWidth = width;
    }
    
	final int getLineStart(int i)
	{
	    Range r = (Range) lines.elementAt(i);
	    return(r.start);
	}
		    
	final int getLineLength(int i)
	{
	    Range r = (Range) lines.elementAt(i);
	    return(r.length);
	}

	final int getLineCount()
	{
	    if (lines != null)
	        return(lines.size());
	    else
	        return(0);
	}
	
	private static boolean isWhitespace(char c)
	{
	    return (c == ' ' || c == '\t');
	}
	
	final boolean nextLine()
	{

	    int i, w, ww = 0, lastspace = 0;
	    Range r = null;

	    for (i = offset, w = 0; i < text.length(); ++i)
	    {
	        char c = text.charAt(i);
	        // A newline ends the line without being included, so two newlines in a row yield a
	        // zero-length range.
	        if (c == '\n')
	        {        
	            r = new Range(offset,(i - offset));
	            offset = ++i;
	            lines.addElement(r);
	            return(true);
	        }
	        
	        // lastspace counts through the whitespace itself, so a wrapped line keeps its trailing
	        // space. With maxWidth 30 and 6-pixel characters, in "ab cd efgh" the space at index 5
	        // pushes the width to 36, giving Range(0,6), and the next line starts at "e".
	        if (isWhitespace(c))
	            lastspace = (i - offset) + 1;

	        w += font.charWidth(c);
	        
	        if (w > maxWidth)
	        {
	            if (lastspace == 0)
	                r = new Range(offset,i - offset);
	            else
	                r = new Range(offset,lastspace);

	            lines.addElement(r);

	            if (lastspace == 0)
	                offset = i;
	            else
	                offset += lastspace;
	            return(true);
	        }
	    }
        
	    if (w > 0)
	    {
	        r = new Range(offset,i - offset);
	        offset = i;
	        lines.addElement(r);
	    } 
	    
	    if (r != null)
	        return(true);
	    
	    return(false);
	}

	protected final int countLines()
	{
	    int lineCount = 0;
	    for (;this.nextLine();++lineCount) ;
	    return(lineCount);
	}
}
