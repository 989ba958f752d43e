/*
 * Cursor-based tokenizer: parse() points it at a text and rewinds. Each next() then returns the
 * text up to the next separator outside quotes, with quote characters dropped and the token
 * trimmed, and rest() returns the unread remainder.
 */
package cz.drabevex.logging;

/**
 * Simple CSV tokenizer that respects quotes and white spaces.
 * 
 */
public class CSVTokenizer {

	private final char separator;
	private final char quoteStart;
	private final char quoteEnd;
	
	private CharSequence text;
	
	private final StringBuilder buf;
	
	private int pos = 0;
	
	public CSVTokenizer(char separator, char quoteStart, char quoteEnd, int estimatedTokenSize) {
		this.separator = separator;
		this.quoteStart = quoteStart;
		this.quoteEnd = quoteEnd;
		this.buf = new StringBuilder(estimatedTokenSize);
	}
	
	public void parse(CharSequence txt) {
		text = txt;
		pos = 0;
	}
	
	/**
	 * With ',' and '"', the text a, "b,c" ,d yields a, then b,c, then d. A trailing separator
	 * leaves hasNext() false, so no empty last token is returned, and an unclosed quote runs to
	 * the end of the text.
	 */
	public String next() {
		int limit = text.length();
		buf.setLength(0);
		boolean quoted = false;
		char c;
		
		while (pos < limit) {
			c = text.charAt(pos);
			if (quoted) {			
				if (c == quoteEnd) {
					quoted = false;
				} else {
					buf.append(c);
				}
			} else {
				if (c == quoteStart) {
					quoted = true;					
				} else {
					if (c == separator) {
						++pos;
						break;
					} else {
						buf.append(c);
					}
				}
			}
			++pos;
		}
		return buf.toString().trim();
	}

	public boolean hasNext() {
		return pos < text.length();
	}
		
	public String rest() {
        int len = text.length();	
        
		String ret;		
		if (len > pos) {
			ret = text.subSequence(pos, text.length()).toString();	        
		} else {
			ret = "";
		}
		return ret;
	}
	
	public CharSequence getText() {
		return text;
	}
}
