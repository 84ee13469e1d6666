/*
 * Holds one server response together with the client message that produced it, and works out from
 * the response text whether the command succeeded: the status word of the last line is parsed once
 * and cached in statusCode. A kind 5 response is read as tagged XML, giving either a mobile token
 * on success or an error code and slot number on failure. For code 12 the object also drives a
 * background loop that reads incoming messages through its MailController; the loop waits on this
 * object's monitor until wakeUp() or finish() notifies it. The static helpers parse FETCH and
 * BODYSTRUCTURE text, header lines, address lists and encoded header words, and encode and decode
 * Base64 with a shared lookup table.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Vector;

import javax.wireless.messaging.MessageConnection;

public class ImapServerMessage implements Runnable
	{
		/**
		 * Set by parseStatus only when the final status is NO and "1002" appears after the status
		 * word; read through hasCode1002.
		 */
		private boolean sawCode1002;
		/**
		 * Ends the code 12 loop in run() and makes waitFor return at once; the kind 5 constructor
		 * also stores here whether the response reported Success.
		 */
		public volatile boolean done;
		public short kind;
		public ImapClientMsg descriptor;
		/**
		 * Chooses what run() does, and only 12 does anything; for kind 5 responses it instead
		 * holds the parsed error code, or -1 when neither Success nor Failure appears.
		 */
		public int code;
		public String response;
		public String slotNumber;
		public long timestamp;
		/**
		 * Null until parseStatus first runs; after that the cached value is kept, so changing
		 * response later does not change the status.
		 */
		public String statusCode;

		private MailController owner;
		public String mobileToken;
		public int retryCount;
		public Thread thread;
		public MessageConnection connection;

		/**
		 * Parses the status once and caches it; every status accessor calls this first, so their
		 * order does not matter.
		 */
		private void parseStatus()
			{
				if(statusCode == null)
					{
						// NO is the default, so an exception or a last line that cannot be split
						// still reads as NO.
						statusCode = "NO";
						try
							{
								// A BYE line or a "+" continuation request counts as OK without
								// looking for a tagged line.
								if(response.startsWith("* BYE"))
									statusCode = "OK";
								else if(response.startsWith("+"))
									statusCode = "OK";
								else
									{
										// The response must end in CRLF, because its last two
										// characters are dropped; for "A1 OK done\r\n", end is 10
										// and, with no earlier CRLF, start is 0, giving "A1 OK
										// done" and status OK.
										int end = response.length() - "\r\n".length();
										int breakPos = ResourceUtil.lastIndexOfString("\r\n", end - 1, response);
										int start = breakPos != -1 ? breakPos + "\r\n".length() : 0;
										String lastLine = response.substring(start, end);
										int firstSpaceIndex = lastLine.indexOf(" ");
										// A last line of only two words, such as "A1 OK", has no
										// second space, so statusCode stays NO.
										if(firstSpaceIndex != -1)
											{
												String tag = lastLine.substring(0, firstSpaceIndex);
												int secondSpaceIndex = lastLine.indexOf(" ", firstSpaceIndex + 1);
												if(secondSpaceIndex != -1)
													{
														String status = lastLine.substring(firstSpaceIndex + 1, secondSpaceIndex);
														// For NO the default is left in place and only the
														// 1002 flag is recorded; any other word, such as OK
														// or BAD, becomes statusCode.
														if("NO".equals(status))
															{
																this.sawCode1002 = (lastLine.indexOf("1002", secondSpaceIndex) != -1);
															}
														else
															{
																this.statusCode = status;
															}
													}
											}
									}
							}
						catch(Exception e)
							{
							}
					}
			}

		/**
		 * Only code 12 has work; any other code returns at once.
		 */
		public void run()
			{
				switch(code)
					{
						case 12:
							{
								// Each pass moves the owner's search position down by one and
								// reads one incoming message; the loop also stops when the owner's
								// account store becomes null.
								while((MailController.getAccountStore(this.owner) != null) && (!done))
									{
										MailController.decrementSearchPos(this.owner);
										this.owner.readIncomingMessage(this);
										// When the search position reaches zero the thread blocks
										// until wakeUp or finish; a finish() is still seen because
										// waitFor checks done under the lock.
										if(MailController.getSearchPos(this.owner) <= 0)
											waitFor(0);
									}
							}
							break;
					}
			}

		/**
		 * True only when the response is non-empty and its parsed status is something other than
		 * OK, so it reports a failed or unexpected reply; an empty response always gives false.
		 */
		public boolean hasStatus()
			{
				if(!ResourceUtil.isEmpty(response))
					{
						parseStatus();
						if((!ResourceUtil.isEmpty(statusCode)) && (!"OK".equals(statusCode)))
							return true;
					}
				return false;
			}

		public boolean isStatusBad()
			{
				parseStatus();
				return "BAD".equals(statusCode);
			}

		public boolean isStatusNo()
			{
				parseStatus();
				return "NO".equals(statusCode);
			}

		/**
		 * Wakes at most one thread waiting in waitFor; notify must be called while holding this
		 * monitor, hence synchronized.
		 */
		public final synchronized void wakeUp()
			{
				notify();
			}

		/**
		 * done is set before the notify, so the woken loop in run() sees it and exits instead of
		 * reading another message.
		 */
		public final void finish()
			{
				done = true;
				wakeUp();
			}

		/**
		 * Built with the platform's default charset; the static block uses it to fill decodeTable.
		 */
		private static final byte[] fallbackAlphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".getBytes();

		/**
		 * Filled lazily by encodeChunk on first use.
		 */
		private static byte[] alphabet;

		// -9 a bad character, -5 white space (skipped), -1 the padding '=', else the 6-bit value.
		private static final byte[] decodeTable = new byte[128];

		static
			{
				// Every one of the 128 entries starts as '=' (-1), whitespace (-5) or bad (-9);
				// the next loop then overwrites the 64 alphabet characters with their 6-bit
				// values.
				for(int i = 0; i < 128; i++)
					decodeTable[i] = (byte) (i == '=' ? -1 : " \t\n\f\r".indexOf(i) != -1 ? -5 : -9);
				for(int i = 0; i < 64; i++)
					decodeTable[fallbackAlphabet[i]] = (byte) i;
			}

		public ImapServerMessage()
			{
			}

		/**
		 * Does nothing until a thread has been assigned; starting the same Thread twice throws
		 * IllegalThreadStateException.
		 */
		public void startThread()
			{
				if(thread != null)
					thread.start();
			}

		/**
		 * The owner is required by run() for code 12, which calls back into the MailController.
		 */
		public ImapServerMessage(MailController owner, int code)
			{
				this(code);
				this.owner = owner;
			}

		public ImapServerMessage(int code)
			{
				this.code = code;
			}



		/**
		 * Only the first element's type is checked, so the array must be non-empty and its runtime
		 * type must be ImapClientMsg[], or the cast throws ClassCastException; otherwise null is
		 * returned.
		 */
		public static ImapServerMessage create(byte[] message, DesCipher[] messages)
			{
				if((messages[0] instanceof ImapClientMsg))
					{
						return new ImapServerMessage(message, (ImapClientMsg[]) messages);
					}
				return null;
			}

		public static ImapServerMessage create(String message, DesCipher[] messages)
			{
				if((messages[0] instanceof ImapClientMsg))
					{
						return new ImapServerMessage(message, (ImapClientMsg[]) messages);
					}
				return null;
			}

		/**
		 * Returns 1 when target occurs in source, 0 when it does not, and 2 when the search
		 * throws, as with a null argument.
		 */
		public static short contains(String target, String source)
			{
				try
					{
						return source.indexOf(target) == -1 ? (short) 0 : 1;
					}
				catch(Exception e)
					{
					}
				return 2;
			}

		/**
		 * Decodes standard Base64 four characters at a time; whitespace is skipped and any bad
		 * character makes the whole call return null.
		 */
		public static byte[] decodeBase64(String string)
			{
				byte[] source;
				try
					{
						source = string.getBytes("UTF-8");
					}
				catch(UnsupportedEncodingException e)
					{
						source = string.getBytes();
					}
				int quadPos = 0;
				int outPos = 0;
				int length = source.length;
				// Three output bytes per four input characters is the upper bound; the result is
				// trimmed to outPos at the end.
				byte[] decoded = new byte[length * 3 / 4];
				byte[] quad = new byte[4];
				for(int pos = 0; pos < length; pos++)
					{
						// Only the low seven bits index decodeTable, so a byte above 127 is looked
						// up as its 7-bit counterpart.
						byte cropped = (byte) (source[pos] & 0x7F);
						byte b = decodeTable[cropped];
						// Only -9 falls below -5, so this rejects bad characters while whitespace
						// (-5) is skipped silently.
						if(b < -5)
							{
								System.err.println("Bad Base64 input character at " + pos + ": " + source[pos] + "(decimal)");
								return null;
							}
						// Both alphabet characters and '=' (-1) are collected; the raw character
						// is kept, and its value is looked up again when the quad is full.
						if(b >= -1)
							{
								quad[(quadPos++)] = cropped;
								if(quadPos > 3)
									{
										int written;
										// With '=' in the third place only one byte is produced:
										// "TQ==" gives T=19 and Q=16, so (19<<18 | 16<<12)>>>16 is
										// 0x4D, the byte 'M'.
										if(quad[2] == '=')
											{
												decoded[outPos] = (byte) (((decodeTable[quad[0]] & 0xFF) << 18 | (decodeTable[quad[1]] & 0xFF) << 12) >>> 16);
												written = 1;
											}
										else if(quad[3] == '=')
											{
												// With '=' only in the last place two bytes come
												// out: "TWE=" gives 19<<18 | 22<<12 | 4<<6 =
												// 0x4D6100, so the bytes are 0x4D and 0x61.
												int value = (decodeTable[quad[0]] & 0xFF) << 18 | (decodeTable[quad[1]] & 0xFF) << 12 | (decodeTable[quad[2]] & 0xFF) << 6;
												decoded[outPos] = (byte) (value >>> 16);
												decoded[(outPos + 1)] = (byte) (value >>> 8);
												written = 2;
											}
										else
											{
												try
													{
														int value = (decodeTable[quad[0]] & 0xFF) << 18 | (decodeTable[quad[1]] & 0xFF) << 12 | (decodeTable[quad[2]] & 0xFF) << 6 | decodeTable[quad[3]] & 0xFF;
														decoded[outPos] = (byte) (value >> 16);
														decoded[(outPos + 1)] = (byte) (value >> 8);
														decoded[(outPos + 2)] = (byte) value;
														written = 3;
													}
												catch(Exception e)
													{
														System.out.println("" + quad[0] + ": " + decodeTable[quad[0]]);
														System.out.println("" + quad[1] + ": " + decodeTable[quad[1]]);
														System.out.println("" + quad[2] + ": " + decodeTable[quad[2]]);
														written = -1;
														System.out.println("" + quad[3] + ": " + decodeTable[quad[3]]);
													}
											}
										outPos += written;
										quadPos = 0;
										// Decoding stops after a quad that ends with '=', so
										// anything after the padding is ignored.
										if(cropped == 61)
											break;
									}
							}
					}
				byte[] result = new byte[outPos];
				System.arraycopy(decoded, 0, result, 0, outPos);
				return result;
			}


		/**
		 * Skips the first CRLF-terminated line, encodes the rest as UTF-8 and decodes its first
		 * length bytes; length must not exceed the byte count, or arraycopy throws, and with no
		 * CRLF only the first character is skipped.
		 */
		public static String firstBytes(String cont, int length)
			{
				byte[] bytes = ResourceUtil.toBytesWithCharset(cont.substring(cont.indexOf("\r\n") + "\r\n".length()), "UTF-8");
				byte[] head = new byte[length];
				System.arraycopy(bytes, 0, head, 0, length);
				return ResourceUtil.decodeUtf8(head, 0, length);
			}

		// Unpacks a byte array stored in a string: the char at offset holds the length, chars above 127 stand for negative values.
		public static byte[] decodeCharBytes(int offset, String packed)
			{
				// For example, the char 128 becomes byte -1 and 255 becomes -128, while values up
				// to 127 are kept as they are.
				char length = packed.charAt(offset);
				byte[] arrayOfByte = new byte[length];
				int pos = offset + 1;
				for(int i = 0; i < length; i++)
					{
						int value = packed.charAt(pos++);
						if(value > 127)
							value = 127 - value;
						arrayOfByte[i] = (byte) value;
					}
				return arrayOfByte;
			}

		/**
		 * For "body", the UID is searched for after the first line plus the decoded length of the
		 * first offset bytes, so a UID inside the body literal is not picked up; the value runs up
		 * to the next ")".
		 */
		public static String extractUid(String uidType, String content, int offset)
			{
				if(uidType.equals("body"))
					{
						int i = content.indexOf("UID", content.indexOf("\r\n") + "\r\n".length() + firstBytes(content, offset).length()) + "UID".length();
						return content.substring(i, content.indexOf(")", i)).trim();
					}
				if(uidType.equals("bodystructure"))
					{
						// For "bodystructure", the value lies between the last "UID" and the last
						// ')' on the first line; any other uidType gives null.
						int j = content.lastIndexOf(')', content.indexOf("\r\n"));
						int i = ResourceUtil.lastIndexOfString("UID", j, content) + "UID".length();
						return content.substring(i, j).trim();
					}
				return null;
			}

		/**
		 * Returns the trimmed text between "(UID" and "FLAGS", so "(UID 42 FLAGS (\Seen))" gives
		 * "42"; without "(UID" both indexes stay 0 and the result is "".
		 */
		public static String extractUidSection(String text)
			{
				int i = 0;
				int j = 0;
				if(text.indexOf("(UID") != -1)
					{
						i = text.indexOf("(UID") + 4;
						j = text.indexOf("FLAGS");
					}
				return text.substring(i, j).trim();
			}

		/**
		 * Uses only the first line and cuts from after "(BODYSTRUCTURE" to the second-to-last ')',
		 * which drops the closing parenthesis of the whole FETCH item; returns null when there is
		 * no CRLF.
		 */
		public static String extractBodyStructure(String content)
			{
				if(content.indexOf("\r\n") != -1)
					{
						String str0 = content.substring(0, content.indexOf("\r\n"));
						String str = str0.substring(str0.indexOf("(BODYSTRUCTURE") + "(BODYSTRUCTURE".length(), str0.lastIndexOf(')', str0.lastIndexOf(')', str0.length()) - 1) + 1).trim();
						// A multipart structure starts with "((", so its outer parentheses and
						// trailing subtype are removed too: "((A)(B) \"MIXED\")" becomes "(A)(B)".
						if(str.charAt(1) == '(')
							str = str.substring(1, str.lastIndexOf(')', str.lastIndexOf(')', str.length()) - 1) + 1).trim();
						return str;
					}
				return null;
			}

		/**
		 * Returns the text between the first aOpen and the next close, null when source is null or
		 * aOpen is absent, and throws IllegalArgumentException when aOpen has no matching close.
		 */
		private static String between(String source, String aOpen, String close)
			{
				int i = source == null ? -1 : source.indexOf(aOpen);
				if(i != -1)
					{
						int j = i + aOpen.length();
						int k = source.indexOf(close, j);
						if(k != -1)
							return source.substring(j, k);
						throw new IllegalArgumentException("Malformed XML");
					}
				return null;
			}

		/**
		 * Decodes one encoded word of the form =?charset?encoding?text?=; text that is not wrapped
		 * that way is returned unchanged.
		 */
		public static String decodeWords(String content)
			{
				if((content.startsWith("=?")) && (content.endsWith("?=")))
					{
						int j = "=?".length();
						int k = content.indexOf("?", j);
						String charset = content.substring(j, k);
						int m = k + "?".length();
						int n = content.indexOf("?", m);
						String encoding = content.substring(m, n);
						int i1 = n + "?".length();
						int i2 = content.indexOf("?=", i1);
						content = content.substring(i1, i2);
						// In Q encoding "=XX" is one hex byte and "_" a space, so
						// "=?UTF-8?Q?Caf=C3=A9?=" gives the bytes of "Caf" plus C3 A9, which
						// decode as "Café".
						if((encoding.equals("Q")) || (encoding.equals("q")))
							{
								char[] chars = content.toCharArray();
								ByteArrayOutputStream buffer = new ByteArrayOutputStream(chars.length);
								for(int i = 0; i < chars.length; i++)
									if(chars[i] == '=')
										{
											char c0 = chars[(++i)];
											char c1 = chars[(++i)];
											buffer.write((Integer.parseInt(new StringBuffer("").append(c0).toString(), 16) << 4) + Integer.parseInt(new StringBuffer("").append(c1).toString(), 16));
										}
									else if(chars[i] == '_')
										{
											buffer.write(32);
										}
									else
										{
											buffer.write(chars[i]);
										}
								byte[] bytes = buffer.toByteArray();
								return ResourceUtil.fromBytesWithCharset(bytes, charset);
							}
						if((encoding.equals("B")) || (encoding.equals("b")))
							{
								return ResourceUtil.fromBytesWithCharset(decodeBase64(content), charset);
							}
					}
				// When the word is wrapped but its encoding is neither Q nor B, content already
				// holds only the inner text, and that is what is returned.
				return content;
			}

		/**
		 * Splits the header on spaces and decodes each word; with appendHeader true the first
		 * word, such as a "Subject:" label, is left out.
		 */
		public static String decodeHeader(String header, boolean appendHeader)
			{
				String[] words = ResourceUtil.split(header, ' ', false);
				StringBuffer buffer = new StringBuffer();
				for(int i = appendHeader ? 1 : 0; i < words.length; i++)
					{
						// words keep a space between them, but for two adjacent encoded words
						if((buffer.length() > 0) && (!(words[i].trim().startsWith("=?") && words[i - 1].trim().endsWith("?="))))
							buffer.append(' ');
						buffer.append(decodeWords(words[i].trim()));
					}
				return buffer.toString();
			}

		/**
		 * The text must end in CRLF: a final piece without one makes indexOf return -1 and
		 * substring throw.
		 */
		public static Vector splitLines(String text)
			{
				Vector lines = new Vector();
				int i = 0;
				while(i < text.length())
					{
						lines.addElement(text.substring(i, text.indexOf("\r\n", i)));
						i = text.indexOf("\r\n", i) + 2;
					}
				return lines;
			}

		/**
		 * Collects each top-level parenthesised group as one string; parentheses inside quoted
		 * strings are copied but leave the depth i1 unchanged.
		 */
		public static Vector splitParenthesized(String text)
			{
				int i = 1;
				int k = 1;
				int n = 0;
				int i1 = 0;
				Vector parts = new Vector();
				ByteArrayOutputStream buffer = new ByteArrayOutputStream();
				for(int i2 = 0; i2 < text.length(); i2++)
					if((text.charAt(i2) == '(') || (text.charAt(i2) == ')'))
						{
							// The two '(' branches differ only in clearing the first-group flag i,
							// so every unquoted '(' raises the depth in the same way.
							if((text.charAt(i2) == '(') && (i != 0) && (n == 0))
								{
									i1++;
									i = 0;
									buffer.write(text.charAt(i2));
								}
							else if((text.charAt(i2) == '(') && (i == 0) && (n == 0))
								{
									i1++;
									buffer.write(text.charAt(i2));
								}
							else if((text.charAt(i2) == ')') && (n == 0))
								{
									buffer.write(text.charAt(i2));
									i1--;
									if(i1 == 0)
										{
											// Characters between groups stay in the buffer and
											// lead the next part, so "(A) (B)" yields "(A)" and "
											// (B)".
											parts.addElement(buffer.toString());
											buffer.reset();
										}
								}
							else
								{
									buffer.write(text.charAt(i2));
								}
						}
					else if(text.charAt(i2) == '"')
						{
							// k only marks the first quote, so every quote, including the first,
							// toggles n between 0 and 1.
							if(k == 0)
								if(n == 1)
									{
										n--;
										buffer.write(text.charAt(i2));
									}
								else
									{
										n++;
										buffer.write(text.charAt(i2));
									}
							else
								{
									k = 0;
									n++;
									buffer.write(text.charAt(i2));
								}
						}
					else
						{
							buffer.write(text.charAt(i2));
						}
				return parts;
			}

		/**
		 * Walks the text line by line, and every line must end in "\n"; a line with "FETCH (UID"
		 * starts a response that is copied up to its closing "\r\n)\r\n".
		 */
		public static Vector splitFetchResponses(String text)
			{
				Vector responses = new Vector();
				int i = 0;
				String str;
				do
					{
						int start = i;
						if(start >= text.length())
							return responses;
						str = text.substring(start, text.indexOf("\n", start));
						if(str.indexOf("FETCH (UID") != -1)
							{
								// ends right after the closing "\r\n)\r\n" of the fetch response
								i = text.indexOf("\n", text.indexOf("\r\n)\r\n", start)) + 4;
								// Inserting at index 0 leaves the responses in reverse order of
								// their appearance.
								responses.insertElementAt(text.substring(start, i), 0);
							}
						else
							{
								i = text.indexOf("\n", start) + 1;
							}
					}
				while(str.indexOf("OK FETCH completed") == -1);
				return responses;
			}

		/**
		 * Skips the first and last line, which are the fetch line and its closing line; a later
		 * header with the same name replaces the earlier one.
		 */
		public static Hashtable parseHeaders(Vector lines)
			{
				String name = "";
				Hashtable headers = new Hashtable();
				for(int i = 1; i < lines.size() - 1; i++)
					{
						String line = lines.elementAt(i).toString();
						int j = line.indexOf(":");
						// A continuation line starting with space or tab is appended raw to the
						// previous header's value, with its leading whitespace kept; one seen
						// before any header is ignored.
						if((line.startsWith(" ") || line.startsWith("\t")) && (!"".equals(name)))
							headers.put(name, new StringBuffer(headers.get(name).toString()).append(line).toString());
						else if(j != -1)
							{
								name = line.substring(0, j).trim();
								headers.put(name, line.substring(j + 1, line.length()).trim());
							}
					}
				return headers;
			}

		/**
		 * Returns the 1-based part number, lower-case "type/subtype", name, charset, the unquoted
		 * sixth field and the raw seventh field; ("text" "plain" ("charset" "utf-8") NIL NIL
		 * "7bit" 12 1) at index 0 gives 1, text/plain, "", utf-8, 7bit, 12.
		 */
		public static String[] parseBodyPart(int index, String structure)
			{
				String[] result = new String[6];
				String[] tokens = splitTokens(structure.substring(1, structure.length() - 1));
				result[0] = Integer.toString(index + 1);
				String type = tokens[0].substring(1, tokens[0].length() - 1);
				String subtype = tokens[1].substring(1, tokens[1].length() - 1);
				result[1] = new StringBuffer().append(type).append("/").append(subtype).toString().toLowerCase();
				String params = tokens[2];
				Hashtable parameters = new Hashtable();
				String charset;
				// Parameters come in name/value pairs and keep their quotes, and an odd last token
				// is dropped.
				if((!ResourceUtil.isEmpty(params)) && (params.charAt(0) == '('))
					{
						String[] paramTokens = splitTokens(params.substring(1, params.length() - 1));
						for(int i = 0; i < paramTokens.length - 1; i += 2)
							parameters.put(paramTokens[i], paramTokens[(i + 1)]);
					}
				String name;
				// Keys are matched with their quotes and in lower case only, so a "NAME" parameter
				// is not found.
				if(parameters.containsKey("\"name\""))
					name = ResourceUtil.replace((String) parameters.get("\"name\""), "\"", "");
				else
					name = "";
				if(name.startsWith("=?"))
					name = decodeWords(name);
				// When no name parameter exists, the fifth field is used unless it is NIL.
				if((ResourceUtil.isEmpty(name)) && (!"NIL".equals(tokens[4])))
					name = tokens[4];
				result[2] = name;
				if(parameters.containsKey("\"charset\""))
					{
						charset = (String) parameters.get("\"charset\"");
						charset = charset.substring(1, charset.length() - 1);
					}
				else
					{
						charset = "";
					}
				result[3] = charset;
				result[4] = tokens[5].substring(1, tokens[5].length() - 1);
				result[5] = tokens[6];
				return result;
			}

		/**
		 * Splits on spaces at the top level, keeping a parenthesised group or a quoted string as
		 * one token: "\"a\" (b c) d" gives "\"a\"", "(b c)" and "d"; empty text gives an empty
		 * array.
		 */
		private static String[] splitTokens(String text)
			{
				int k = 0;
				int n = 0;
				Vector tokens = new Vector();
				while((n >= 0) && (n < text.length()))
					{
						switch(text.charAt(k))
							{
								case '(':
									// up to the parenthesis that closes this one, not counting those in quoted strings
									n = k;
									for(int depth = 0, quote = 0; n < text.length() && (n == k || depth > 0); n++)
										if(text.charAt(n) == '"')
											quote ^= 1;
										else if(quote == 0)
											depth += text.charAt(n) == '(' ? 1 : text.charAt(n) == ')' ? -1 : 0;
									break;
								case '"':
									// n lands one past the closing quote, and k = n + 1 then skips
									// the space after it.
									n = text.indexOf(34, k + 1) + 1;
									break;
								default:
									// With no further space, n is -1, the rest of the text is the
									// last token and the loop ends.
									n = text.indexOf(' ', k);
							}
						if(n != -1)
							tokens.addElement(text.substring(k, n));
						else
							tokens.addElement(text.substring(k));
						k = n + 1;
					}
				String[] result = new String[tokens.size()];
				tokens.copyInto(result);
				return result;
			}

		/**
		 * Returns the text between '<' and '>' when present, otherwise the space-delimited word
		 * containing "@"; any exception gives "".
		 */
		public static String extractEmailAddress(String aAdress)
			{
				try
					{
						return aAdress.indexOf("<") == -1 ? aAdress.substring(aAdress.lastIndexOf(' ', aAdress.indexOf("@")) == -1 ? 0 : aAdress.lastIndexOf(' ', aAdress.indexOf("@")) + 1, aAdress.indexOf(' ', aAdress.indexOf("@")) == -1 ? aAdress.length() : aAdress.indexOf(' ', aAdress.indexOf("@"))) : aAdress.substring(aAdress.indexOf("<") + 1, aAdress.indexOf(">"));
					}
				catch(Exception e)
					{
					}
				return "";
			}

		public static String extractDisplayName(String aAddress)
			{
				try
					{
						return aAddress.indexOf("\"") == -1 ? aAddress.substring(0, aAddress.lastIndexOf(' ', aAddress.indexOf("@")) != -1 ? aAddress.lastIndexOf(' ', aAddress.indexOf("@")) + 1 : 0).trim() : aAddress.substring(aAddress.indexOf("\"") + 1, aAddress.indexOf("\"", aAddress.indexOf("\"") + 1));
					}
				catch(Exception e)
					{
					}
				return "";
			}

		/**
		 * Reads the number inside the first "{...}", as in "{123}"; no brace or a non-number gives
		 * 0.
		 */
		public static int parseSize(String text)
			{
				try
					{
						return text.indexOf("{") != -1 ? Integer.parseInt(text.substring(text.indexOf("{") + 1, text.indexOf("}"))) : 0;
					}
				catch(Exception e)
					{
					}
				return 0;
			}

		/**
		 * Splits a comma-separated address list and maps each part to its address ("adds") or
		 * display name ("names"); any other aName gives an empty Vector.
		 */
		public static Vector parseAddressList(String aName, String aAddress)
			{
				int j = 0;
				int k = 0;
				int m = 0;
				Vector result = new Vector();
				Vector parts = new Vector();
				Vector quotes = new Vector();
				// Quote positions are paired in order, 0 with 1 and 2 with 3, to tell which commas
				// sit inside display names.
				while((k < aAddress.length()) && (aAddress.indexOf("\"", k) != -1))
					{
						quotes.addElement(new Integer(aAddress.indexOf("\"", k)));
						k = aAddress.indexOf("\"", k) + 1;
					}
				k = 0;
				while(k < aAddress.length())
					{
						if(aAddress.indexOf(",", k) != -1)
							{
								m = aAddress.length();
								if(quotes.size() > 0)
									{
										int i2 = aAddress.indexOf(",", k);
										m = aAddress.indexOf(",", k);
										try
											{
												j = 0;
												// a comma between a pair of quotes belongs to a display name
												for(int n = 0; n < quotes.size(); n += 2)
													if((((Integer) quotes.elementAt(n)).intValue() < i2) && (i2 < ((Integer) quotes.elementAt(n + 1)).intValue()))
														{
															j = 1;
															break;
														}
											}
										catch(Exception e)
											{
											}
										if(j != 0)
											{
												m = aAddress.indexOf(",", k);
												int i1;
												if((i1 = aAddress.indexOf(",", m + 1)) != -1)
													m = i1;
												else
													m = aAddress.length();
												parts.addElement(aAddress.substring(k, m));
												k = m + 1;
											}
										else
											{
												parts.addElement(aAddress.substring(k, aAddress.indexOf(",", k)));
												k = aAddress.indexOf(",", k) + 1;
											}
									}
								else
									{
										parts.addElement(aAddress.substring(k, aAddress.indexOf(",", k)));
										k = aAddress.indexOf(",", k) + 1;
									}
							}
						else
							{
								m = aAddress.length();
								parts.addElement(aAddress.substring(k, m));
								k = m + 1;
							}
					}
				if(aName.equals("adds"))
					{
						for(int i3 = 0; i3 < parts.size(); i3++)
							result.addElement(extractEmailAddress(parts.elementAt(i3).toString()));
					}
				else if(aName.equals("names"))
					for(int i4 = 0; i4 < parts.size(); i4++)
						result.addElement(extractDisplayName(parts.elementAt(i4).toString()));
				return result;
			}

		/**
		 * Encodes one to three bytes as four Base64 characters, padding with '=' (61); "Ma" packs
		 * to 0x4D6100, which gives indexes 19, 22, 4 and the output "TWE=".
		 */
		private static byte[] encodeChunk(byte[] source, int srcOffset, int numBytes, byte[] destination, int destOffset)
			{
				if(alphabet == null)
					{
						byte[] bytes;
						try
							{
								bytes = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".getBytes("UTF-8");
							}
						catch(UnsupportedEncodingException e)
							{
								bytes = fallbackAlphabet;
							}
						alphabet = bytes;
					}
				// The shift left by 24 and back right drops sign extension, so each byte lands
				// unsigned in its 8-bit slot of the 24-bit group.
				int i = (numBytes > 0 ? source[(srcOffset + 0)] << 24 >>> 8 : 0) | (numBytes > 1 ? source[(srcOffset + 1)] << 24 >>> 16 : 0) | (numBytes > 2 ? source[(srcOffset + 2)] << 24 >>> 24 : 0);
				switch(numBytes)
					{
						case 3:
							destination[destOffset] = alphabet[(i >>> 18)];
							destination[(destOffset + 1)] = alphabet[(i >>> 12 & 0x3F)];
							destination[(destOffset + 2)] = alphabet[(i >>> 6 & 0x3F)];
							destination[(destOffset + 3)] = alphabet[(i & 0x3F)];
							break;
						case 2:
							destination[destOffset] = alphabet[(i >>> 18)];
							destination[(destOffset + 1)] = alphabet[(i >>> 12 & 0x3F)];
							destination[(destOffset + 2)] = alphabet[(i >>> 6 & 0x3F)];
							destination[(destOffset + 3)] = 61;
							break;
						case 1:
							destination[destOffset] = alphabet[(i >>> 18)];
							destination[(destOffset + 1)] = alphabet[(i >>> 12 & 0x3F)];
							destination[(destOffset + 2)] = 61;
							destination[(destOffset + 3)] = 61;
							break;
					}
				return destination;
			}



		/**
		 * Encodes whole three-byte groups, then any one- or two-byte tail with padding.
		 */
		public static String encodeBase64(byte[] source)
			{
				// This expression is always true, so line breaks are always inserted.
				boolean breakLines = ((0 & 0x8) == 0);
				int baseLength = 4 * source.length / 3;
				byte[] encoded = new byte[baseLength + (source.length % 3 > 0 ? 4 : 0) + (breakLines ? baseLength / 76 : 0)];
				int outPos = 0;
				int lineLength = 0;
				int inPos = 0;
				for(inPos = 0; inPos < source.length - 2; inPos += 3)
					{
						lineLength += 4;
						encodeChunk(source, 0 + inPos, 3, encoded, outPos);
						// After each 76 output characters a newline (10) is written just after the
						// current chunk, and outPos is moved past it.
						if((breakLines) && (lineLength == 76))
							{
								encoded[(outPos + 4)] = 10;
								outPos++;
								lineLength = 0;
							}
						outPos += 4;
					}
				// A leftover of one or two bytes gets its own padded chunk.
				if(inPos < source.length)
					{
						encodeChunk(source, inPos + 0, source.length - inPos, encoded, outPos);
						outPos += 4;
					}
				String result = null;
				try
					{
						result = new String(encoded, 0, outPos, "UTF-8");
					}
				catch(UnsupportedEncodingException e)
					{
						result = new String(encoded, 0, outPos);
					}
				return result;
			}

		public ImapServerMessage(byte[] message, ImapClientMsg[] aClientMessageArr)
			{
				this(ResourceUtil.decodeUtf8(message, 0, message.length), aClientMessageArr);
			}

		/**
		 * Exactly one client message is required, otherwise NullPointerException; only kinds 5, 6
		 * and 7 are accepted.
		 */
		public ImapServerMessage(String _response, ImapClientMsg[] aClientMessageArr)
			{
				this();
				response = _response;
				if(aClientMessageArr.length == 1)
					{
						descriptor = aClientMessageArr[0];
						kind = descriptor.kind;
						response = _response;
						switch(kind)
							{
								case 5:
									// Success sets done and reads the token; a response with
									// neither Success nor Failure gets code -1 and an empty slot
									// number.
									done = (response.indexOf("<ResponseStatus>Success</ResponseStatus>") != -1);
									if((!done) && (response.indexOf("<ResponseStatus>Failure</ResponseStatus>") == -1))
										{
											code = -1;
											slotNumber = "";
											return;
										}
									if(!done)
										{
											// The results of the between calls that are discarded
											// are unused, but each still throws when an opening
											// tag lacks its closing tag; a missing Code throws
											// NumberFormatException from parseInt.
											String temp = between(response, "<Error>", "</Error>");
											between(temp, "<Description>", "</Description>");
											slotNumber = between(temp, "<SlotNumber>", "</SlotNumber>");
											code = Integer.parseInt(between(temp, "<Code>", "</Code>"));

											if(code == 8011)
												{
													between(temp, "<TermsOfUse>", "</TermsOfUse>");
													between(temp, "<Privacy>", "</Privacy>");
												}
										}
									else
										{
											String temp = between(response, "<Data>", "</Data>");
											mobileToken = between(temp, "<MobileToken>", "</MobileToken>");
											between(temp, "<EmailAddress>", "</EmailAddress>");
										}
									break;
								case 6:
								case 7:
									break;
								default:
									// Any other kind is rejected with NullPointerException.
									throw new NullPointerException();
							}
					}
				else
					throw new NullPointerException();
			}



		/**
		 * True only when the final status is NO and "1002" appears after the status word.
		 */
		public boolean hasCode1002()
			{
				parseStatus();
				return sawCode1002;
			}

		/**
		 * A millis of 0 or less waits until notified; an interrupt ends the wait quietly.
		 */
		public final synchronized void waitFor(int millis)
			{
				try
					{
						// done is read under the lock, so a finish() just before the wait is not missed
						if(done)
							return;
						if(millis > 0)
							wait(millis);
						else
							wait();
					}
				catch(InterruptedException e)
					{
					}
			}



		/**
		 * Maps the request type to the three-digit reply code that signals success and checks that
		 * the response starts with it.
		 */
		public boolean hasExpectedCode()
			{
				short msgType = descriptor.msgType;
				String requiredBase = null;
				if(msgType == ImapClientMsg.idleBinding)
					requiredBase = "220";
				else if(msgType == ImapClientMsg.ehloBinding)
					requiredBase = "250";
				else if(msgType == ImapClientMsg.authLoginBinding)
					requiredBase = "334";
				else if(msgType == ImapClientMsg.authInitialBinding)
					requiredBase = "334";
				else if(msgType == ImapClientMsg.authResponseBinding)
					requiredBase = "235";
				else if(msgType == ImapClientMsg.mailFromBinding)
					requiredBase = "250";
				else if(msgType == ImapClientMsg.rcptToBinding)
					requiredBase = "250";
				else if(msgType == ImapClientMsg.bdatBinding)
					requiredBase = "250";
				else if(msgType == ImapClientMsg.burlBinding)
					requiredBase = "250";
				else if(msgType == ImapClientMsg.quitBinding)
					requiredBase = "221";

				// A msgType that matches none of the bindings leaves requiredBase null, and
				// startsWith then throws NullPointerException.
				return response.startsWith(requiredBase);
			}

	}
