/*
 * Maps numeric text ids to display strings loaded from a UTF-8 resource. Each id constant takes
 * the next value of a static counter, so ids run from 0 to 83 in declaration order and NUM_IDS is
 * their count. The constructor fills the table once: it reads the resource into a fixed buffer,
 * decodes it with fromUTF8 and splits it into lines, with the first line becoming id 1. getString
 * then looks ids up by number.
 */
import java.io.DataInputStream;
import java.io.EOFException;

import javax.microedition.lcdui.Canvas;

class Dictionary {
	/**
	 * Must stay above the constants, because their initializers run in textual order and each one
	 * takes its value from this counter.
	 */
	static private short index = 0;

	static final short	TEXT_ZERO		= index++;
	static final short	TEXT_ONE		= index++;
	static final short	TEXT_TWO		= index++;
	static final short	TEXT_THREE		= index++;
	static final short	TEXT_FOUR		= index++;
	static final short	TEXT_FIVE		= index++;
	static final short	TEXT_SIX			= index++;

	static final short	TEXT_ATT			= index++;
	static final short	TEXT_DEF			= index++;
	static final short	TEXT_DEX			= index++;

	static final short	W_H1				= index++;
	static final short	W_H2				= index++;
	static final short	W_H3				= index++;
	static final short	W_SW1			= index++;
	static final short	W_SW2			= index++;
	static final short	W_SW3			= index++;
	static final short	W_SW4			= index++;
	static final short	W_SH1			= index++;
	static final short	W_SH2			= index++;
	static final short	W_SH3			= index++;
	static final short	W_A1				= index++;
	static final short	W_A2				= index++;
	static final short	W_A3				= index++;
	static final short	W_R1				= index++;
	static final short	W_R2				= index++;
	static final short	W_R3				= index++;
	static final short	W_R4			= index++;
	static final short	W_F1			= index++;
	static final short	W_F2			= index++;
	static final short	W_C1				= index++;
	static final short	W_B1				= index++;
	static final short	W_B2				= index++;
	static final short	W_S1				= index++;
	static final short	W_S2				= index++;
	static final short	W_S3				= index++;
	static final short	W_S4				= index++;
	static final short	W_S5			= index++;
	static final short	W_S6				= index++;
	static final short	W_S7				= index++;

	static final short	MENU_0			= index++;
	static final short	MENU_1			= index++;
	static final short	MENU_2			= index++;
	static final short	MENU_3			= index++;
	static final short	MENU_4			= index++;
	static final short	MENU_5			= index++;
	static final short	MENU_6			= index++;
	static final short	MENU_7			= index++;

	static final short	LEVEL_COMPLETE	= index++;
	static final short	SECRETS_FOUND	= index++;
	
	static final short	OF				= index++;
	
	/**
	 * I0 is 50, so I2 to I6 are 52 to 56, the numbers hard-coded in the switch in stringsEnUS;
	 * adding constants before this point shifts them out of step.
	 */
	static final short	I0				= index++;
	static final short	I1				= index++;
	static final short	I2				= index++;
	static final short	I3				= index++;
	static final short	I4				= index++;
	static final short	I5				= index++;
	static final short	I6				= index++;
	static final short	I7				= index++;
	static final short	I8				= index++;
	static final short	I9				= index++;
	static final short	I10				= index++;
	static final short	I11				= index++;

	static final short	COMPASS			= index++;	
	static final short	NORTH			= index++;
	static final short	EAST				= index++;
	static final short	SOUTH			= index++;
	static final short	WEST				= index++;
	
	static final short	TITLE			= index++;
	static final short	ERROR			= index++;

	static final short	BACK				= index++;
	static final short	SELECT			= index++;
	static final short	ATTACK			= index++;
	static final short	PICKUP			= index++;
	static final short	INV				= index++;
	static final short	OPTIONS			= index++;
	
	static final short	OPEN				= index++;
	static final short	CLOSE			= index++;
	static final short	INSERT			= index++;
	static final short	REMOVE			= index++;
	static final short	DROP				= index++;
	static final short	MOVE				= index++;
	static final short	USE				= index++;
	static final short	MAP				= index++;
	static final short	GAME				= index++;
	

	
	/**
	 * Equals the number of constants above, 84, and sets the size of the string table.
	 */
	static final short	NUM_IDS			= index;


	private static Dictionary instance = null;

	Canvas canvas;

	private String[] strings;

	Dictionary(Canvas canvas, String culture, String encoding) {
		this.canvas = canvas;
		this.strings = stringsEnUS();
	}
	
	private String[] stringsEnUS() {
		String[] dict = new String[NUM_IDS];

		StringBuffer sb = null;
		String string = null;
		DataInputStream dis = null;
		int b = 0;
		int i = 0;
		// Resource text past 1536 bytes is never read, and a shorter resource leaves the rest of
		// the buffer zero.
		byte[] buffer = new byte[1536];

		// Leggo tutto dal file
		try {
			dis = new DataInputStream( getClass().getResourceAsStream( "/7.txt" ) );
			dis.readFully(buffer);
			dis.close();
		} 
		catch (EOFException eofe) {
			// The text is shorter than the buffer, so the stream is closed here.
			try {
				// readFully ended early, but the bytes read so far stay in the buffer and are
				// still parsed below.
				dis.close();
			}
			catch (Exception e) {
			}
		} 
		catch (Exception e) {
			// Any other failure returns the table with every entry null.
			return dict;
		}
		
		// Converto da UTF8 quello che ho letto
		string = fromUTF8(buffer);
		
		if (string != null) {
			// Id 0 is fixed to an empty string, so the first resource line goes to id 1.
			dict[TEXT_ZERO] = "";
			i = 1;
			
			// Stops once every id is filled or the text ends. Characters after the last newline,
			// including the zero padding, are never stored, so "A\r\nB\n" gives id 1 the value A
			// and id 2 the value B.
			while ((i < NUM_IDS) && (b < string.length())) {
				if (sb == null) {
					sb = new StringBuffer("");
				}
				
				if (string.charAt(b) == '\n') {
					// Entries I2..I6 are prefixed with the name of a direction/fire key
					switch(i) {
					case 52: 
						// Prepends the device's name for the key mapped to that game action to the
						// line's text.
						dict[i++] = canvas.getKeyName(canvas.getKeyCode(Canvas.UP )) + sb.toString();
						break;
					case 53:
						dict[i++] = canvas.getKeyName(canvas.getKeyCode(Canvas.DOWN)) + sb.toString();
						break;
					case 54:
						dict[i++] = canvas.getKeyName(canvas.getKeyCode(Canvas.LEFT)) + sb.toString();
						break;
					case 55:
						dict[i++] = canvas.getKeyName(canvas.getKeyCode(Canvas.RIGHT)) + sb.toString();
						break;
					case 56:
						dict[i++] = canvas.getKeyName(canvas.getKeyCode(Canvas.FIRE)) + sb.toString();
						break;
					default:
						dict[i++] = sb.toString();
						break;
					}
					
					sb = null;
				}
				else {
					// Dropping carriage returns makes lines ending in CRLF come out the same as
					// lines ending in LF.
					if (string.charAt(b) != '\r') {
						sb.append(string.charAt(b));
					}
				}
				b++;
			}
		}
		
		return dict;
	}

	String getString(int id) {
		// Ids the resource did not reach are still null and are returned as null.
		if (id < 0 || id >= strings.length) {
			throw new IllegalArgumentException("Errore" + id + " " + strings.length);
		}
		return strings[id];
	}

	/**
	 * Picks a one-, two- or three-byte sequence from the lead byte. n never exceeds the input
	 * length, because each char uses at least one byte.
	 */
	static String fromUTF8(byte[] input) {
		int len = input.length;
		char[] chars = new char[len];

		int n = 0;
		for (int i = 0; i < len; i++) {
			int b0 = input[i] & 0xFF;

			if (b0 < 0x80) {
				chars[n++] = (char)b0;
				continue;
			}

			int b1 = input[++i] & 0xFF;
			if (b0 < 0xE0) {
				// For example, C3 A8 gives (3 << 6) | 0x28 = 0xE8.
				chars[n++] = (char)(((b0 & 0x1F) << 6) |  (b1 & 0x3F));
				continue;
			}

			int b2 = input[++i] & 0xFF;
			int ch = ((b0 & 0xF) << 12) | ((b1 & 0x3F) << 6) |  (b2 & 0x3F);
			// Drops the byte order mark, so a resource that starts with EF BB BF decodes without
			// it.
			if (ch != 0xFEFF) {
				chars[n++] = (char)ch;
			}
		}

		return new String(chars, 0, n);
	}
	
}
