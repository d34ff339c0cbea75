/*
 * Converts between bytes and text for the record and animation files. decodeText picks UTF-8 when
 * the bytes scan as well-formed lead and continuation sequences, and cp1251 otherwise; encodeText
 * writes the cp1251 form, one byte per character.
 */
package jase;

public final class TextCodec {
	/**
	 * Maps each byte to one character: 0xC0 to 0xFF become U+0410 to U+044F, e.g. 0xC1 gives
	 * U+0411; a few listed bytes map to single letters, and every other byte keeps its value as
	 * the character code.
	 */
	private static String decodeCp1251(byte[] src) {
		int len = src.length;
		StringBuffer buf = new StringBuffer(len);
		
		for (int i = 0; i < len; i++) {
			int ch = src[i] & 0xFF;
			try {
				switch (ch) {
					case 0xA5: buf.append('Ґ'); break;
					case 0xA8: buf.append('Ё'); break;
					case 0xAA: buf.append('Є'); break;
					case 0xAF: buf.append('Ї'); break;
					case 0xB2: buf.append('І'); break;
					case 0xB3: buf.append('і'); break;
					case 0xB8: buf.append('ё'); break;
					case 0xBA: buf.append('є'); break;
					case 0xBF: buf.append('ї'); break;
					case 0xB4: buf.append('ґ'); break;
					
					default:
						if (ch >= 0xC0 && ch <= 0xFF) buf.append((char)(0x0410 + ch - 0xC0));
						else buf.append((char) ch);
				}
			} catch (Exception e) {
				buf.append('?');
			}
		}
		return buf.toString();
	}
	
	// Decodes as UTF-8 if the bytes form valid UTF-8 sequences, otherwise as cp1251
	public static String decodeText(byte[] src) {
		// Null input gives null.
		if (src == null) return null;
		
		int len = src.length;
		boolean utf8 = false;
		if (src.length != 0) {
			int n = 0;
			byte b;
			int cnt = len;
			
			// Scans sequence by sequence: the lead byte's high bits give 1 to 5 continuation
			// bytes, each of which must match 10xxxxxx, and any other byte with the top bit set
			// rules UTF-8 out; utf8 becomes true only when the last byte ends a complete sequence.
			while (cnt > 0) {
				--cnt;
				b = src[n++];
				
				int utf8Count = 0;
				// E.g. C3 A9 passes as a two-byte sequence, while CF 20 fails because 0x20 is not
				// a continuation byte, so it is decoded as cp1251.
				if ((b & 0xE0) == 0xC0) utf8Count = 1;
				else if ((b & 0xF0) == 0xE0) utf8Count = 2;
				else if ((b & 0xF8) == 0xF0) utf8Count = 3;
				else if ((b & 0xFC) == 0xF8) utf8Count = 4;
				else if ((b & 0xFE) == 0xFC) utf8Count = 5;

				if (utf8Count == 0) {
					if ((b & 0x80) == 0x80) {
						utf8 = false;
						break;
					}
				} else {
					for (int i = 0; i < utf8Count; i++) {
						if (cnt == 0) {
							utf8 = false;
							// cnt = -1 ends the outer loop without the utf8 = true check firing.
							cnt = -1;
							break;
						}
						b = src[n++];
						if ((b & 0xC0) != 0x80) {
							utf8 = false;
							cnt = -1;
							break;
						}
						--cnt;
					}
				}
				if (cnt == 0) {
					utf8 = true;
				}
			}
		}
		
		// Empty input is never marked UTF-8, so it goes through cp1251 and yields an empty string;
		// pure ASCII scans as UTF-8.
		if (utf8) return TextCodec.decodeUtf8(src);
		else return decodeCp1251(src);
	}
	
	// Decodes the bytes as UTF-8, four-byte sequences included
	private static String decodeUtf8(byte[] data) {
		try {
			return new String(data, "UTF-8");
		} catch (Exception e) {
			// A platform without UTF-8 decodes to an empty string rather than failing.
			return "";
		}
	}
	
	/**
	 * Inverse of decodeCp1251 for the letters it maps: U+0410 to U+044F become 0xC0 to 0xFF, and
	 * the listed letters become their single bytes; any other character keeps only its low 8 bits.
	 */
	public static byte[] encodeText(String str) {
		byte[] buf = new byte[str.length()];
		int len = str.length();
		
		for (int i = 0; i < len; i++) {
			char ch = str.charAt(i);
			
			switch (ch) {
				case 0x0410:
				case 0x0411:
				case 0x0412:
				case 0x0413:
				case 0x0414:
				case 0x0415:
				case 0x0416:
				case 0x0417:
				case 0x0418:
				case 0x0419:
				case 0x041A:
				case 0x041B:
				case 0x041C:
				case 0x041D:
				case 0x041E:
				case 0x041F:
				case 0x0420:
				case 0x0421:
				case 0x0422:
				case 0x0423:
				case 0x0424:
				case 0x0425:
				case 0x0426:
				case 0x0427:
				case 0x0428:
				case 0x0429:
				case 0x042A:
				case 0x042B:
				case 0x042C:
				case 0x042D:
				case 0x042E:
				case 0x042F:
				case 0x0430:
				case 0x0431:
				case 0x0432:
				case 0x0433:
				case 0x0434:
				case 0x0435:
				case 0x0436:
				case 0x0437:
				case 0x0438:
				case 0x0439:
				case 0x043A:
				case 0x043B:
				case 0x043C:
				case 0x043D:
				case 0x043E:
				case 0x043F:
				case 0x0440:
				case 0x0441:
				case 0x0442:
				case 0x0443:
				case 0x0444:
				case 0x0445:
				case 0x0446:
				case 0x0447:
				case 0x0448:
				case 0x0449:
				case 0x044A:
				case 0x044B:
				case 0x044C:
				case 0x044D:
				case 0x044E:
				case 0x044F:
					// E.g. U+0411 gives 0xC0 + 1 = 0xC1.
					buf[i] = (byte) (0xC0 + ch - 0x0410);
					break;

				case 0x0404:
					buf[i] = (byte) 0xAA;
					break;

				case 0x0457:
					buf[i] = (byte) 0xBF;
					break;

				case 0x0406:
					buf[i] = (byte) 0xB2;
					break;

				case 0x0456:
					buf[i] = (byte) 0xB3;
					break;

				case 0x0454:
					buf[i] = (byte) 0xBA;
					break;

				case 0x0490:
					buf[i] = (byte) 0xA5;
					break;

				case 0x0491:
					buf[i] = (byte) 0xB4;
					break;

				case 0x0407:
					buf[i] = (byte) 0xAF;
					break;

				case 0x0401:
					buf[i] = (byte) 0xA8;
					break;

				case 0x0451:
					buf[i] = (byte) 0xB8;
					break;

				default:
					buf[i] = (byte) ch;
					break;
			}
		}
		
		return buf;
	}
}
