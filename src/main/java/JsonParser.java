/*
 * Reads JSON objects lazily and leniently over a range of one shared string. A parser covers the
 * text from its opening brace, and readPair walks it one key and value at a time. A nested object
 * comes back as a new parser over the same string, parsed only when read. get scans from the start
 * with a fresh parser, so the caller's position is left alone. Values become Integer, String,
 * Boolean, Vector or JsonParser, and only whole integers are read.
 */
import java.util.Vector;

public final class JsonParser
{
	private String json;
	private int position;
	private int start;
	private int end;

	/**
	 * Key and value of the last pair readPair read; value is null when that read failed.
	 */
	String key;
	Object value;
	
	public JsonParser()
	{
		this("{}");
	}
	
	public JsonParser(String json)
	{
		this(json, 0, json == null ? 0 : json.length());
	}
	
	/**
	 * end arrives as a length and is stored as an absolute index. If the first non-space character
	 * is not a brace, position jumps to end, so "[1]" yields no pairs at all.
	 */
	private JsonParser(String json, int start, int end)
	{
		this.json = json;
		this.start = start;
		this.end = start + end;
		key = null;
		value = null;
		reset();
		char c = nextNonSpace();
		if (c != '{')
			position = this.end;
	}
	
	/**
	 * expect skips any text up to the next quote, so stray characters between pairs are ignored. A
	 * trailing comma is consumed and anything else is pushed back for the next call.
	 */
	public final boolean readPair()
	{
		if (!expect('\"'))
			return false;
		key = readString();
		if (key == null)
			return false;
		if (!expect(':'))
			return false;
		value = readValue();
		
		char c = nextNonSpace();
		if (c != ',')
			back();
		return (value != null);
	}
      
	/**
	 * Duplicate keys: the first one wins. Returns null when the key is absent, which looks the
	 * same as a value that failed to parse.
	 */
	public final Object get(String key)
	{
		boolean hasKey = false;
		JsonParser parser = new JsonParser(this.json, this.start, this.end - this.start);
		while (parser.readPair())
			if (parser.key.equals(key))
			{
				hasKey = true;
				break;
			}
		return hasKey ? parser.value : null;
	}
	
	public final void reset()
	{
		position = start;
	}
	
	private int remaining()
	{
		return (end - position);
	}
	
	private void back()
	{
		// Clamps at index 0 of the string, not at start.
		if (position > 0)
			position--;
	}
	
	private char nextChar()
	{
		// '\0' serves as the end marker for every reader below.
		if (remaining() < 1)
			return '\0';
		return json.charAt(position++);
	}
	
	private String readChars(int len)
	{
		String s;
		// Position advances by len even when too few characters remain, so later reads see the end
		// of the range.
		if (remaining() < len)
			s = null;
		else
			s = json.substring(position, position + len);
		position += len;
		return s;
	}

	private char nextNonSpace()
	{
		char c;
		while ((c = nextChar()) == ' ' || c == '\t' || c == '\n' || c == '\r');
		return c;
	}

	/**
	 * Consumes and discards every character before the expected one.
	 */
	private boolean expect(char expectedChar)
	{
		char c;
		do
		{
			c = nextNonSpace();
			if (c == '\0')
				return false;
		}
		while (c != expectedChar);
		return true;
	}

	private int readInt()
	{
		int i = 0;
		char c;
		while ((c = nextChar()) >= '0' && c <= '9')
			i = i * 10 + c - '0';
		back(); // the character after the number is not part of it
		return i;
	}

	/**
	 * Called after the opening quote and stops at the next unescaped quote. A raw newline,
	 * carriage return or end of range gives null. After a backslash, x takes two hex digits, u
	 * takes four, and any unlisted character is kept as is, so \" gives a quote.
	 */
	private String readString()
	{
		StringBuffer buf = new StringBuffer();
		char c;
		while(true)
		{
			switch (c = nextChar())
			{
			case 0:
			case '\n':
			case '\r':
				return null;
			
			case '\\':
				switch (c = nextChar())
				{
					case 'b':
						buf.append('\b');
						continue;
					case 't':
						buf.append('\t');
						continue;
					case 'n':
						buf.append('\n');
						continue;
					case 'f':
						buf.append('\f');
						continue;
					case 'r':
						buf.append('\r');
						continue;
					case 'u':
						buf.append((char)Integer.parseInt(readChars(4), 16));
						continue;
					case 'x':
						buf.append((char)Integer.parseInt(readChars(2), 16));
						continue;
					default:
						buf.append(c);
						continue;
				}
				
			default:
				if(c == '"')
					return buf.toString();
				buf.append(c);
				continue;
			}
		}
	}

	/**
	 * Each element must be followed by a comma or ], or the whole array is null. For "[]",
	 * readValue consumes the ] and returns null, and the check on the previous character then
	 * returns the empty vector.
	 */
	private Vector readArray()
	{
		Vector vec = new Vector();
		Object v;
		while ((v = readValue()) != null)
		{
			vec.addElement(v);
			char c;
			if ((c = nextNonSpace()) != ',' && c != ']')
				return null;
			if (c == ']')
				return vec;
		}
		return (vec.isEmpty() && json.charAt(position - 1) == ']') ? vec : null; // [] is an empty array
	}
	
	private Object readValue()
	{
		char c = nextNonSpace();
		
		// back() lets readInt re-read the first digit.
		if (c >= '0' && c <= '9')
		{
			back();
			return new Integer(readInt());
		}
		switch (c)
		{
		case 0:
		case '.':
		case 'e':
			return null;
			
		case '{':
			// Find the matching closing brace and wrap the nested object
			int pos = position - 1;
			int depth = 0;
			// Scans with this parser, so its own position ends after the closing brace, ready for
			// the comma check in readPair.
			JsonParser parser = this;
			int start = parser.position, len;
			while (true)
			{
				switch (c = parser.nextChar())
				{
				case '{':
					depth++;
					break;
				case '}':
					if (depth == 0)
					{
						// len runs from just after '{' to just after '}', so the nested parser's
						// end, pos plus len, lands on the '}' itself.
						len = parser.position - start;
						return new JsonParser(this.json, pos, len);
					}
					depth--;
					break;
				case '\0':
					len = -1;
					return new JsonParser(this.json, pos, len);
				default:
					break;
				}
			}
			
		case '-':
			return new Integer(-readInt());
			
		case '"':
			return readString();
			
		case '[':
			return readArray();
			
		// readChars advances even on a mismatch, so a bad literal is skipped and the value is
		// null.
		case 'f':
			if ("alse".equals(readChars(4)))
				return new Boolean(false);
			break;
			
		case 'n':
			if ("ull".equals(readChars(3)))
				return new JsonParser((String)null);
			break;
			
		case 't':
			if ("rue".equals(readChars(3)))
				return new Boolean(true);
			break;
		}
		return null;
	}
}
