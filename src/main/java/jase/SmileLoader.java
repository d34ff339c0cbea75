/*
 * Loads a set of animated smile icons and, from an optional record file, the named groups of text
 * codes that belong to them. load works out the folder holding the images and reads the record
 * file's header line to choose a format. It parses the lines into ItemList groups, then loadSmiles
 * reads the matching animate.bin or animate.txt file and the PNG images into smiles, and each
 * group is attached to the smile at its index. Parsing reports progress 0 to 50 and image loading
 * 50 to 100, shown only when a loading screen was made from oldScreen; a numbered image path
 * restricts both steps to one smile.
 */
package jase;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import unnamed.LoadingScreen;
import unnamed.BaseScreen;
import unnamed.Resource;
import unnamed.SmileIcon;

public final class SmileLoader {
	/**
	 * Set when load is given an old screen; reportProgress does nothing while it is null.
	 */
	private LoadingScreen screen;
	/**
	 * Null until an animation file has been opened; slots for skipped or absent smiles stay null.
	 */
	public SmileIcon[] smiles;
	
	public final void load(String recordPath, String imagePath, BaseScreen oldScreen) throws IOException {
		// -1 means every smile is loaded.
		int singleSmile = -1;
		String basePath = "";
		boolean legacyRecords = true;
		
		if (oldScreen != null) {
			screen = new LoadingScreen(oldScreen);
			Jase.setScreen(screen);
			try {
				Thread.sleep(50L);
			} catch (InterruptedException e) {
				// An interrupted pause is only printed; loading continues.
				e.printStackTrace();
			}
		}
		
		if (imagePath != null) {
			int slash = imagePath.lastIndexOf('/');
			int start = 1 + slash;
			int dot = imagePath.lastIndexOf('.');
			
			try {
				// The image file name must be a number, e.g. "/a/3.png" selects smile 3; only that
				// smile and its group are loaded.
				singleSmile = Integer.parseInt(imagePath.substring(start, dot));
			} catch (Exception e) {
				Jase.alert("Неверное имя файла.");
				return;
			}
			// The base path keeps everything up to and including the last slash, "/a/" in that
			// example; a name without a dot after the slash makes substring throw and ends in the
			// alert.
			basePath = imagePath.substring(0, start);
		} else {
			// Without an image path, the record path must be given, and images are looked for in a
			// smiles folder beside it, e.g. "/x/list.txt" gives "/x/smiles/".
			int slash = recordPath.lastIndexOf('/');
			basePath = new StringBuffer()
				.append(recordPath.substring(0, slash))
				.append("/smiles/")
				.toString();
		}
		
		Vector groups = new Vector();
		// With no record file there are no groups, and legacyRecords stays true, so animate.bin is
		// read.
		if (recordPath != null) {
			Resource rsc = new Resource(recordPath);
			InputStream in = rsc.openStream();
			if (in == null) {
				Jase.alert("Stream is null (0)");
				return;
			}
			
			String records = null;
			try {
				DataInputStream dis = new DataInputStream(in);
				StringBuffer header = new StringBuffer();
				
				byte b;
				// The header is the bytes before the first line feed, with control bytes such as a
				// carriage return dropped; a file without a line feed ends in EOFException, which
				// the IOException handler below closes and rethrows.
				while ((b = dis.readByte()) != 0x0A) {
					if (b >= 32) header.append((char)b);
				}
				
				try {
					Integer.valueOf(header.toString()); // a non-numeric header line selects the text format
				} catch (Exception e) {
					legacyRecords = false;
				}
				
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				
				int ch;
				while ((ch = dis.read()) != -1) baos.write(ch);
				
				dis.close();
				// The appended blank line makes the last record end with a line feed, which the
				// parsers need in order to flush their final group.
				records = new StringBuffer()
					.append(TextCodec.decodeText(baos.toByteArray()).trim())
					.append("\n\n")
					.toString();
				records = stripCarriageReturns(records);
			} catch (IOException e) {
				in.close();
				throw e;
			} catch (Exception e) {
			}
			
			try {
				in.close();
			} catch (Exception e) {
			}
			
			// The text format separates fields with spaces; the other format first tries commas
			// and falls back to the quoted parser when an index is not a number.
			if (!legacyRecords) {
				parseDelimitedRecords(records, ' ', groups, singleSmile);
			} else {
				int ret = parseDelimitedRecords(records, ',', groups, singleSmile);
				
				if (ret == 0) {
					// Groups added before the comma parser gave up are dropped, so the quoted
					// parser does not duplicate them.
					groups.removeAllElements();
					parseQuotedRecords(records, groups, singleSmile);
				}
			}
		}
		
		try {
			// I/O errors reach the caller, while any other failure, such as a non-numeric image
			// name or a bad number, becomes an alert with its message and description.
			loadSmiles(basePath, !legacyRecords ? "txt" : "bin", singleSmile);
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			Jase.alert(new StringBuffer()
				.append(e.getMessage())
				.append('\n')
				.append(e.toString())
				.toString());
		}
		
		// smiles stays null when the animation file could not be opened.
		if (smiles == null) return;
		
		// The comma and space parsers take each group's index from the record, while the quoted
		// parser counts lines from zero.
		for (int i = groups.size() - 1; i >= 0; i--) {
			ItemList group = (ItemList) groups.elementAt(i);
			// Each group's index must fall inside the smiles array, and the smile there must have
			// been loaded.
			smiles[group.getIndex()].setInfo(group);
		}
	}
	
	/**
	 * Returns the text unchanged when it has no carriage return; otherwise it copies it without
	 * carriage returns and NUL characters.
	 */
	private static String stripCarriageReturns(String text) {
		if (text.indexOf('\r') < 0) return text;
		
		StringBuffer out = new StringBuffer();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c != 0 && c != '\r') out.append(c);
		}
		
		return out.toString();
	}
	
	/**
	 * Reads smilePath + "animate." + ext and the PNG of each wanted smile from smilePath. The bin
	 * layout is a count byte, then for each smile a frame count byte, a step count byte and that
	 * many step/delay byte pairs, with images named by position, e.g. the third is "3.png". The
	 * txt layout is one line per smile: image name, frame width, then space-separated step,delay
	 * pairs.
	 */
	private void loadSmiles(String smilePath, String ext, int singleSmile) throws IOException {
		Resource rsc = new Resource(new StringBuffer()
			.append(smilePath)
			.append("animate.")
			.append(ext)
			.toString()
		);
		
		final InputStream in = rsc.openStream();
		if (in == null) {
			Jase.alert("Stream is null (1)");
			return;
		}
		DataInputStream dis = new DataInputStream(in);
		
		Image img;
		if (ext.equals("bin")) {
			// The smile count and every field after it are single signed bytes, so values above
			// 127 read as negative.
			int numSmiles = dis.readByte();
			smiles = new SmileIcon[numSmiles];
			
			for (int i = 0; i < numSmiles; i++) {
				// With 4 smiles, e.g., the first reports 50 + 50*1/4 = 62 and the last 100.
				reportProgress(50 + 50 * (i + 1) / numSmiles);
				int frameCount = dis.readByte();
				int stepCount = dis.readByte();
				int[] delays = new int[stepCount];
				byte[] steps = new byte[stepCount];
				for (int j = 0; j < stepCount; j++) {
					steps[j] = dis.readByte();
					// Each stored delay byte is in hundreds of milliseconds, e.g. 3 becomes 300.
					delays[j] = dis.readByte() * 100;
				}
				// Each smile's fields are read even when it is skipped, to keep the stream aligned.
				if (singleSmile < 0 || i + 1 == singleSmile) {
					Resource subrsc = new Resource(new StringBuffer()
						.append(smilePath)
						.append(i + 1)
						.append(".png")
						.toString()
					);
					
					final InputStream ins = subrsc.openStream();
					img = Image.createImage(ins);
					
					try {
						ins.close();
					} catch (IOException e) {
					}
					
					smiles[i] = new SmileIcon(img, new StringBuffer()
						.append(smilePath)
						.append(i + 1)
						.append(".png")
						.toString(),
						frameCount, steps, delays
					);
					// With a single smile wanted, reading stops after it and the other slots stay
					// null.
					if (i + 1 == singleSmile) break;
				}
			}
		} else {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			int ch;
			while ((ch = dis.read()) != -1) baos.write(ch);
			
			// A final line feed is appended so the last line is processed; carriage returns are
			// then removed.
			String records = stripCarriageReturns(new StringBuffer().append(TextCodec.decodeText(baos.toByteArray())).append('\n').toString());
			String imageName = "";
			int frameWidth = 0;
			int fieldIndex = 0;
			int from = 0;
			int len = records.length();
			Vector stepList = new Vector();
			Vector delayList = new Vector();
			Vector smileList = new Vector();
			
			for (int i = 0; i < len; i++) {
				char c = records.charAt(i);
				// Progress runs from 50 at the first character to 100 at the last.
				reportProgress(50 + 50 * i / (len - 1));
				
				int ms;
				// Example: "2.png 16 0,3 1,5" gives name "2.png" and frame width 16, then each
				// comma ends a step (0, then 1) and the next space or line feed ends its delay
				// (300, then 500 ms).
				switch (c) {
					case ' ':
						// First space ends the image name, the second ends the frame width, later
						// spaces end delays; commas end steps.
						if (fieldIndex == 0) {
							imageName = records.substring(from, i);
						} else if (fieldIndex == 1) {
							try {
								frameWidth = Integer.parseInt(records.substring(from, i));
							} catch (Exception e) {
							}
						} else {
							try {
								delayList.addElement(new Integer(Integer.parseInt(records.substring(from, i)) * 100));
							} catch (Exception e) {
							}
						}
						fieldIndex++;
						from = i + 1;
						break;
					case ',':
						try {
							stepList.addElement(Integer.valueOf(records.substring(from, i)));
						} catch (Exception e) {
						}
						fieldIndex++;
						from = i + 1;
						break;
					case 10:
						// A line feed before any field, such as a blank line, is ignored.
						if (fieldIndex == 0) break;
						
						try {
							ms = Integer.parseInt(records.substring(from, i)) * 100;
							delayList.addElement(Integer.valueOf(ms));
						} catch (Exception e) {
						}
						fieldIndex = 0;
						from = i + 1;
						int stepCount = stepList.size();
						byte[] steps = new byte[stepCount];
						int[] delays = new int[stepCount];
						
						// Steps and delays are paired by position, so the delay list must hold at
						// least as many entries as the step list.
						for (int j = stepCount - 1; j >= 0; j--) {
							steps[j] = (byte)(((Integer) stepList.elementAt(j)).intValue());
							delays[j] = ((Integer) delayList.elementAt(j)).intValue();
						}
						stepList.removeAllElements();
						delayList.removeAllElements();
						
						// The image name must start with its smile number, e.g. "2.png" is smile
						// 2, stored at index 1.
						int k = Integer.parseInt(imageName.substring(0, imageName.indexOf('.')));
						// When one smile is wanted, other lines are still parsed but their images
						// are not loaded.
						if (singleSmile >= 0 && k != singleSmile) break;
						
						Resource subrsc = new Resource(new StringBuffer()
							.append(smilePath)
							.append(imageName)
							.toString()
						);
						final InputStream ins = subrsc.openStream();
						img = Image.createImage(ins);
						try {
							ins.close();
						} catch (IOException e) {
						}
						
						// setSize pads with nulls so smile k can be stored at k - 1 even when
						// lower numbers are absent.
						if (k > smileList.size()) smileList.setSize(k);
						// The frame count is the image width over the frame width, e.g. a
						// 64-pixel-wide image with width 16 has 4 frames.
						smileList.setElementAt(new SmileIcon(img, new StringBuffer()
							.append(smilePath)
							.append(imageName)
							.toString(),
							img.getWidth() / frameWidth, steps, delays), k - 1);
						break;
				}
			}
			// The array is as long as the highest smile number stored, with nulls in any gaps.
			smiles = new SmileIcon[smileList.size()];
			smileList.copyInto(smiles);
		}
		
		try {
			in.close();
		} catch (IOException e) {
		}
		
		try {
			dis.close();
		} catch (IOException e) {
		}
	}
	
	/**
	 * Parses the quoted format: each line starts with a token, and a number there is followed by a
	 * title, bare or in double quotes, while any other token is itself the title; comma-separated
	 * codes follow. status tracks the position: 0 line start, 1 first token, 2 before title, 3
	 * bare title, 4 quoted title, 5 before the first non-empty code, 6 later codes. index counts
	 * lines and is the group index; the numeric token is only checked.
	 */
	private int parseQuotedRecords(String records, Vector groups, int singleSmile) {
		Integer index = new Integer(0);
		String title = "";
		String o = null;
		int from = 0;
		int len = records.length();
		byte status = 0;
		Vector ibuf = new Vector();
		
		for (int i = 0; i < len; i++) {
			char c = records.charAt(i);
			reportProgress(50 * i / (len - 1));
			
			switch (status) {
				case 0:
					// A group is flushed when its line ends, before the next line is scanned; with
					// a single smile, parsing stops once that smile's group is added.
					if (singleSmile < 0 || index.intValue() == singleSmile) {
						addGroup(ibuf, title, groups);
						if (index.intValue() == singleSmile) return 0;
					}
					ibuf.removeAllElements();
					if (c == '"') {
						status = 4;
						from = i + 1;
					} else if (c != ' ') {
						status = 1;
						from = i;
					}
					break;
				case 1:
					if (c != ' ') break;
					status = 2;
					title = records.substring(from, i).trim();
					from = i + 1;
					try {
						Integer.parseInt(title);
					} catch (Exception e) {
						// A non-numeric first token ending in a comma stops parsing with 1,
						// keeping groups already added.
						if (records.charAt(i - 1) == ',') return 1;
						status = 5;
					}
					break;
				case 2:
					if (c == '"') {
						status = 4;
						from = i + 1;
					} else if (c != ' ') {
						status = 3;
						from = i;
					}
					break;
				case 3:
					if (c != ' ') break;
					status = 5;
					title = records.substring(from, i).trim();
					from = i + 1;
					break;
				case 4:
					if (c != '\"') break;
					status = 5;
					title = records.substring(from, i).trim();
					from = i + 1;
					break;
				case 5:
					if (c == ',') {
						o = records.substring(from, i).trim();
						if (o.length() != 0) {
							status = 6;
							ibuf.addElement(new Object[] { o, index });
							// With no title yet, the first code becomes the title.
							if (title.length() == 0) title = o;
						}
						from = i + 1;
					} else if (c == '\n') {
						status = 0;
						o = records.substring(from, i).trim();
						
						if (o.length() != 0) {
							ibuf.addElement(new Object[] { o, index });
							if (title.length() == 0) title = o;
						}
						// The counter advances only for lines that reach the code states.
						index = new Integer(index.intValue() + 1);
					}
					break;
				case 6:
					if (c == ',') {
						o = records.substring(from, i).trim();
						if (o.length() != 0) ibuf.addElement(new Object[] { o, index });
						from = i + 1;
					} else if (c == '\n') {
						status = 0;
						o = records.substring(from, i).trim();
						if (o.length() != 0) ibuf.addElement(new Object[] { o, index });
						index = new Integer(index.intValue() + 1);
					}
					break;
			}
		}
		
		return 0;
	}
	
	/**
	 * Parses lines of index, name, then codes, all separated by delim; e.g. with ',' the line
	 * "0,Smiles,:),:-)" gives index 0, name Smiles and codes ":)" and ":-)". status 1 reads the
	 * index, 3 the name and 6 the codes. Returns 0 as soon as an index is non-numeric, letting the
	 * caller fall back, and 2 after scanning the whole text.
	 */
	private int parseDelimitedRecords(String records, char delim, Vector entries, int singleSmile) {
		Integer index = new Integer(0);
		String name = "";
		String o = null;
		int from = 0;
		int len = records.length();
		byte status = 1;
		Vector items = new Vector();
		
		for (int i = 0; i < len; i++) {
			char c = records.charAt(i);
			reportProgress(50 * i / (len - 1));
			
			switch (status) {
				case 3:
					if (c == delim) {
						status = 6;
						name = records.substring(from, i).trim();
						from = i + 1;
					}
					break;
				case 1:
					if (c == '\n' || c == delim || c == '\t') {
						status = 3;
						String num = records.substring(from, i).trim();
						
						// An empty index keeps the previous value.
						try {
							index = Integer.valueOf(num);
						} catch (Exception e) {
							// A non-numeric index rejects the format by returning 0; 2 means
							// parsed.
							if (num.length() > 0) return 0;
						}
						from = i + 1;
					}
					break;
				case 6:
					if (c == delim) {
						o = records.substring(from, i).trim();
						
						if (o.length() != 0) items.addElement(new Object[] { o, index });
						from = i + 1;
					} else if (c == '\n') {
						status = 1;
						o = records.substring(from, i).trim();
						if (o.length() != 0) items.addElement(new Object[] { o, index });
						// Records here are zero-based, while singleSmile is one-based.
						if (singleSmile < 0 || index.intValue() + 1 == singleSmile) addGroup(items, name, entries);
						items.removeAllElements();
						from = i + 1;
					}
					break;
			}
		}
		
		return 2;
	}
	
	/**
	 * Builds one ItemList from the buffered code/index pairs, named by name and indexed by the
	 * first pair's index; an empty buffer adds nothing, and the caller may clear the buffer
	 * afterwards.
	 */
	private static void addGroup(Vector items, String name, Vector groups) {
		int numItems = items.size();
		if (numItems == 0) return;
		
		ItemList result = new ItemList(name, ((Integer) (((Object[]) items.elementAt(0))[1])).intValue());
		for (int i = 0; i < numItems; i++) result.add(((Object[]) items.elementAt(i))[0]);
		groups.addElement(result);
	}
	
	/**
	 * Does nothing when load created no loading screen.
	 */
	private void reportProgress(int progress) {
		if (screen != null) screen.setPercent(progress);
	}
	
	/**
	 * Returns the first loaded smile, or null when there is none; smiles must be non-null, so an
	 * animation file must have been opened.
	 */
	public final SmileIcon getFirstSmile() {
		int len = smiles.length;
		for (int i = 0; i < len; i++) {
			if (smiles[i] != null) return smiles[i];
		}
		return null;
	}
}
