/*
 * Queues mail transactions and sends them over one reused socket connection, using background
 * worker threads, then hands each parsed reply or error code to the transaction's listener. The
 * send method puts a request on pendingTransactions and wakes the secondary worker.
 * transactionLoop takes the head of that queue. It encodes it, resolves and caches its target URL
 * for its mode, and opens or reuses the socket. It then writes either an HTTP POST (modes 1 and 2)
 * or the raw payload (mode 3), reads the reply and reports the result. keepAliveLoop restarts the
 * secondary worker when an attempt has run for more than 90 seconds. Call activate before send,
 * because send drops requests while suspended is true.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

/**
 * Single shared instance from getInstance; the queue, the streams and the connection fields are
 * shared between the worker threads and callers.
 */
public final class ConnectionManager {
	/**
	 * Candidate servers for mode 2; MailController.getServerUrl picks the one used.
	 */
	private static final String[] serverUrls = ResourceUtil.splitSemicolon(
			"socket://203.0.113.10:8080;" +
			"socket://10.168.246.74:8080;" +
			"socket://10.168.246.74:8080;" +
			"socket://10.168.246.74:8080"
	);
	
	/**
	 * Used by readResponseBody to judge whether an unbounded reply has ended on a complete line.
	 */
	private static final byte[] lineBreak = "\r\n".getBytes();
	private static final byte[] byeMarker = "* BYE".getBytes();
	private static final byte[] continuationMarker = "+".getBytes();
	
	/**
	 * Created on the first getInstance call and reused afterwards.
	 */
	private static ConnectionManager instance;
	/**
	 * Both caches are keyed by "mode:url". resolvedArgs keeps a copy of the split URL parts, so a
	 * cache hit can refill the caller's parts array without splitting again.
	 */
	private static Hashtable resolvedUrls = new Hashtable();
	private static Hashtable resolvedArgs = new Hashtable();
	
	/**
	 * Static, so it applies to every caller. send ignores requests while this is true; activate
	 * clears it and reset sets it.
	 */
	public static boolean suspended = true;
	private TaskRunner primaryWorker;
	private TaskRunner secondaryWorker;
	/**
	 * Head element is the transaction being processed. It is removed only after its listener has
	 * been called or it has failed for good, so a retry finds it still at the head.
	 */
	private Vector pendingTransactions;
	/**
	 * keepAliveLoop takes one element off this queue on each pass and discards it.
	 */
	private Vector pendingResponses;
	private short connectionMode;
	/**
	 * Resolved URL the current socket was opened for. A request whose resolved URL differs forces
	 * a reconnect.
	 */
	private String connectionKey;
	/**
	 * Listener of the transaction that opened the socket. Type 6 requests and mode 6 matches
	 * require the same listener.
	 */
	private ResultListener connectionOwner;
	private Connection connection;
	private InputStream inputStream;
	private OutputStream outputStream;
	/**
	 * Set when tryClose is called while transactions are still queued; the mode 3 path calls
	 * tryClose again after its next reply is read.
	 */
	private boolean deferClose;
	private short state;
	/**
	 * Guards adds and removals on pendingTransactions made from different threads.
	 */
	private Object lock = new Object();
	public FolderList owner;
	/**
	 * Set to the queue head by transactionLoop. When the head changes, the cached encoding is
	 * discarded.
	 */
	public FolderList activeTransaction;
	
	/**
	 * Closes the socket for modes 0 to 3 and leaves mode 4 untouched. Close errors are ignored so
	 * callers can continue with their error handling.
	 */
	private void closeForMode() {
		try {
			switch (this.connectionMode) {
			case 0:
			case 1:
			case 2:
			case 3:
				this.closeStreams();
				break;
			default:
				break;
			}
		} catch (Exception e) {
		}

	}

	private ConnectionManager(FolderList owner) {
		this.owner = owner;
		this.pendingTransactions = new Vector(1, 1);
		this.pendingResponses = new Vector(2, 2);
	}

	/**
	 * Does nothing once state is 1. Otherwise it clears suspended and starts any missing worker.
	 * It returns true in every case.
	 */
	public final boolean activate() {
		if (this.state != 1) {
			suspended = false;
			if (this.primaryWorker == null) {
				this.primaryWorker = this.startWorker(1);
			}

			if (this.secondaryWorker == null) {
				this.secondaryWorker = this.startWorker(2);
			}

			this.state = 1;
		}

		return true;
	}

	/**
	 * Acts only when forced or when the owner reports itself stale. suspended is set before the
	 * workers are finished, so send stops queuing while they shut down. Afterwards state 0 lets
	 * activate start new workers.
	 */
	public final void reset(boolean force) {
		if (force || this.owner.isStale()) {
			this.pendingResponses.removeAllElements();
			this.pendingTransactions.removeAllElements();
			suspended = true;
			if (this.primaryWorker != null) {
				this.primaryWorker.finish();
				this.primaryWorker = null;
			}

			if (this.secondaryWorker != null) {
				this.secondaryWorker.finish();
				this.secondaryWorker = null;
			}

			try {
				this.closeStreams();
			} catch (Exception e) {
			}

			this.state = 0;
		}

	}

	/**
	 * A priority above 0 goes to the front of the queue: a priority 1 request sent after two
	 * priority 0 requests becomes index 0. transactionLoop then sees a new head on its next pass
	 * and switches to it. Progress 15 is reported only when the request was actually queued.
	 */
	public final void send(FolderList request, boolean connect) {
		if (connect) {
			this.activate();
		}

		if (!suspended) {
			synchronized (this.lock) {
				if (request.priority <= 0) {
					this.pendingTransactions.addElement(request);
				} else {
					this.pendingTransactions.insertElementAt(request, 0);
				}
			}

			if (this.secondaryWorker == null) {
				this.secondaryWorker = this.startWorker(2);
			} else {
				this.secondaryWorker.wakeUp();
			}

			if (request.progressListener != null) {
				request.progressListener.onProgress(null, 15, null, request.context);
			}
		}

	}

	/**
	 * A failure while closing the output stream is ignored, while failures on the input stream or
	 * the connection propagate. The finally block always clears all three fields, so later checks
	 * see no open connection.
	 */
	private synchronized void closeStreams() throws IOException {
		try {
			if (this.outputStream != null) {
				try {
					this.outputStream.close();
				} catch (IOException e) {
				}
			}

			if (this.inputStream != null) {
				this.inputStream.close();
			}

			if (this.connection != null) {
				this.connection.close();
			}
		} finally {
			this.connection = null;
			this.inputStream = null;
			this.outputStream = null;
		}
	}

	/**
	 * The third argument asks Connector for timeout exceptions. If either stream fails to open,
	 * the partly opened socket is closed before the error is rethrown.
	 */
	public final synchronized void openConnection(String host) throws IOException {
		try {
			SocketConnection socket = (SocketConnection) Connector.open(host, Connector.READ_WRITE, true);
			this.connection = socket;
			this.outputStream = socket.openOutputStream();
			this.inputStream = socket.openInputStream();
		} catch (IOException e) {
			this.closeStreams();
			throw e;
		}
	}

	/**
	 * Closes the socket only when nothing is queued; otherwise it leaves the socket open and
	 * defers the close to the next mode 3 reply.
	 */
	public final synchronized void tryClose() {
		if (this.pendingTransactions != null && this.pendingTransactions.size() == 0) {
			try {
				this.deferClose = false;
				this.closeStreams();
			} catch (IOException e) {
			}
		} else {
			this.deferClose = true;
		}

	}

	/**
	 * Every call replaces the owner, so the most recent caller's FolderList is the one reset
	 * consults.
	 */
	public static final synchronized ConnectionManager getInstance(FolderList owner) {
		if (instance == null) {
			instance = new ConnectionManager(owner);
		} else {
			instance.owner = owner;
		}

		return instance;
	}

	public final void removePending(FolderList request) {
		synchronized (this.lock) {
			this.pendingTransactions.removeElement(request);
		}
	}

	/**
	 * Closes the socket when it is still the one matchesConnection would reuse for these
	 * arguments.
	 */
	public final void dropIfMatching(ResultListener caller, String url, short mode, short variant) {
		if (this.matchesConnection(caller, url, mode, variant)) {
			try {
				this.closeStreams();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Runs the worker at minimum priority and sleeps 100 ms so the thread can start before its
	 * handle is used.
	 */
	private TaskRunner startWorker(int kind) {
		TaskRunner worker = new TaskRunner(this, kind);
		Thread workerThread = new Thread(worker);
		workerThread.setPriority(Thread.MIN_PRIORITY);
		workerThread.start();

		try {
			Thread.sleep(100L);
		} catch (InterruptedException e) {
		}

		return worker;
	}

	public final void resetDefault() {
		this.reset(false);
	}

	/**
	 * Needs an open input stream and a variant equal to the current mode; available() probes
	 * whether the stream still works. For mode 6 the caller must also own the connection. The
	 * resolved URL must equal connectionKey; a null resolution matches only when no key is
	 * recorded.
	 */
	public final boolean matchesConnection(ResultListener caller, String url, short mode, short variant) {
		if (this.inputStream != null && variant == this.connectionMode) {
			try {
				this.inputStream.available();
			} catch (IOException e) {
				return false;
			}

			if (mode != 6 || caller == this.connectionOwner) {
				String resolved = resolveUrl(url, variant, new String[3]);
				if (resolved != null) {
					return resolved.equals(this.connectionKey);
				}

				if (this.connectionKey == null) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Searches the lowercased header text but cuts the value from the original, so the value keeps
	 * its case. For "Content-Length: 42\r\n", the value starts 16 characters after the match (name
	 * length 14 plus ": ") and ends at the CR, giving "42".
	 */
	private String findHeaderValue(String name, String lowered, String source) {
		int pos = lowered.indexOf(name + ": ");
		if (pos != -1) {
			int crPos = lowered.indexOf("\r", pos);
			int lfPos = lowered.indexOf("\n", pos);
			// Headers may end with a bare line feed
			int lineEnd = crPos == -1 ? lfPos : Math.min(crPos, lfPos);
			return source.substring(pos + name.length() + 2, lineEnd);
		} else {
			return null;
		}
	}

	private static final synchronized String resolveUrl(String inputUrl, short mode, String[] parts) {
		String cacheKey = mode + ":" + inputUrl;
		if (!resolvedUrls.containsKey(cacheKey)) {
			String url = inputUrl;
			if (mode != 0) {
				ResourceUtil.splitUrl(inputUrl, parts);
				switch (mode) {
				case 1:
					if (parts[1].indexOf(":") == -1) {
						url = "socket://" + parts[1] + ":80";
					} else {
						url = "socket://" + parts[1];
					}
					break;
				case 2:
					url = MailController.getServerUrl(serverUrls);
					break;
				case 3:
					url = "socket://" + parts[1];
					break;
				case 4:
					if (inputUrl.indexOf("https") == -1) {
						String path = "";

						if (!ResourceUtil.isEmpty(parts[2])
								&& !parts[2].equals("/")) {
							path = parts[2];
						}
						
						String host = parts[1];
						int colonIndex = parts[1].indexOf(":");
						if (colonIndex > -1) {
							host = host.substring(0, colonIndex);
						}
						
						url = "https://" + host + ":443" + path;
					}
					break;
				default:
					throw new IllegalArgumentException("Unsupported connection mode");
				}
			}

			String[] savedParts = new String[parts.length];
			System.arraycopy(parts, 0, savedParts, 0, parts.length);
			resolvedArgs.put(cacheKey, savedParts);
			resolvedUrls.put(cacheKey, url);
			return url;
		} else {
			String cachedUrl = (String) resolvedUrls.get(cacheKey);
			System.arraycopy((String[]) resolvedArgs.get(cacheKey), 0, parts, 0, parts.length);
			return cachedUrl;
		}
	}

	/**
	 * With contentSize -1 it blocks for one byte, then drains whatever is buffered. When the
	 * buffer runs dry it checks whether the reply is complete, and sets available to 1 to block
	 * for more bytes if it is not. Any other size is read exactly in chunks of at most 4096 bytes:
	 * 10000 bytes take three reads of 4096, 4096 and 1808. A size of 0 returns an empty array.
	 */
	private byte[] readResponseBody(InputStream stream, int contentSize, FolderList transaction) throws IOException {
		if (contentSize == -1) {
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			os.write(stream.read());

			int available = stream.available();
			while (available > 0) {
				byte[] chunk = new byte[available];
				int readBytes = stream.read(chunk);
				if (readBytes != -1) {
					os.write(chunk, 0, readBytes);
				} else {
					throw new IOException("Remote side has closed the connection");
				}

				available = stream.available();
				if (available <= 0) {
					// Nothing buffered: keep waiting unless the reply is complete
					byte[] finalResult = os.toByteArray();
					boolean isValidResponse = true;
					ImapClientMsg imapMsg = (ImapClientMsg) transaction.parsers[0];
					if (imapMsg != null) {
						// For a kind 6 command other than NOOP, the reply must end in CRLF. It is
						// complete when it starts with "+" or "* BYE", or when its last line
						// starts with the command tag and a space. For tag "A5", "* 1 EXISTS\r\nA5
						// OK\r\n" is complete because the line after the last inner CRLF starts
						// with "A5 ".
						if (imapMsg.kind == 6) {
							if (!imapMsg.isNoop()) {
								int pos = finalResult.length - lineBreak.length;
								if (ResourceUtil.matchesAt(finalResult, pos, lineBreak)) {
									if (!ResourceUtil.matchesAt(finalResult, 0, continuationMarker)
											&& !ResourceUtil.matchesAt(finalResult, 0, byeMarker)) {
										byte[] taggedCommand = (imapMsg.getClientId() + " ").getBytes();
										int linePos = ResourceUtil.lastIndexOf(lineBreak, pos - 1, finalResult);
										int lineStart = linePos == -1 ? 0 : linePos + lineBreak.length;
										isValidResponse = ResourceUtil.matchesAt(finalResult, lineStart, taggedCommand);
									}
								} else {
									isValidResponse = false;
								}
							}
						} else if (imapMsg.kind == 7) {
							int linePos = finalResult.length - lineBreak.length;
							if (ResourceUtil.matchesAt(finalResult, linePos, lineBreak)) {
								int pos = ResourceUtil.lastIndexOf(lineBreak, linePos - 1, finalResult);
								pos = pos == -1 ? 0 : pos + lineBreak.length;
								String res = new String(finalResult, pos, finalResult.length - pos);
								if (res.charAt(3) != ' ') {
									isValidResponse = false;
								}
							} else {
								isValidResponse = false;
							}
						}
					}

					if (!isValidResponse) {
						available = 1;
					}
				}
			}

			return os.toByteArray();
		} else {
			if (contentSize < 0) {
				throw new IOException("Invalid content length");
			}

			int chunkSize = Math.min(contentSize, 4096);
			ByteArrayOutputStream os = new ByteArrayOutputStream(chunkSize);
			byte[] chunk = new byte[chunkSize];

			int remaining = contentSize;
			while (remaining > 0) {
				int readBytes = stream.read(chunk, 0, Math.min(chunk.length, remaining));
				if (readBytes == -1) {
					throw new IOException("Remote side has closed the connection");
				}

				os.write(chunk, 0, readBytes);
				remaining -= readBytes;
			}

			return os.toByteArray();
		}
	}

	/**
	 * Runs until its runner is done, swallowing every Throwable. It waits 10000 ms between passes.
	 */
	public static final void keepAliveLoop(ConnectionManager manager, TaskRunner runner) {

		while(!runner.done) {
			try {
				if (!manager.pendingResponses.isEmpty()) {
					ImapServerMessage pendingResponse = (ImapServerMessage)manager.pendingResponses.firstElement();
					manager.pendingResponses.removeElement(pendingResponse);
				}

				if (!runner.done) {
					long t = System.currentTimeMillis();
					// The secondary worker's nonzero timestamp marks an attempt in progress. After
					// 90000 ms the head transaction is removed, reported with code 2001 and the
					// worker replaced, so the queue can move on.
					if (manager.secondaryWorker != null && manager.secondaryWorker.timestamp != 0L && t - manager.secondaryWorker.timestamp > 90000) {
						FolderList oldOwner = (FolderList)manager.pendingTransactions.firstElement();
						manager.activeTransaction = null;
						manager.removePending(oldOwner);
						if (oldOwner.resultListener != null) {
							try {
								oldOwner.resultListener.onResult(2001, "", null, oldOwner.context, oldOwner);
							} catch (Exception e) {
							}
						}

						if (manager.secondaryWorker != null) {
							manager.secondaryWorker.finish();
						}

						manager.secondaryWorker = manager.startWorker(2);
					}
				}

				if (!runner.done && manager.pendingResponses.isEmpty()) {
					int waitTime = manager.pendingResponses.isEmpty() ? 10000 : 200;
					runner.waitFor(waitTime);
				}
			} catch (Throwable e) {
			}
		}

	}

	/**
	 * Processes one attempt on the queue head per pass. encoded survives between passes, so a
	 * retried transaction is not encoded again.
	 */
	public static final void transactionLoop(ConnectionManager manager, TaskRunner runner) {
		byte[] encoded = null;
		while(!runner.done) {
			FolderList failed = null;
			int error = -1;
			
			try {
				if (manager.pendingTransactions.isEmpty()) {
					encoded = null;
				} else {
					// Waits 200 ms before every attempt, including retries.
					Thread.sleep(200);

					FolderList tempActive;
					if (manager.activeTransaction != (FolderList)manager.pendingTransactions.firstElement()) {
						tempActive = (FolderList)manager.pendingTransactions.firstElement();
						encoded = null;
						manager.activeTransaction = tempActive;
					} else {
						tempActive = manager.activeTransaction;
					}

					failed = tempActive;
					runner.timestamp = System.currentTimeMillis();
					byte[] output = encoded;
					if (output == null) {
						try {
							output = DesCipher.encode(tempActive.parsers, tempActive.type);
						} catch (Throwable encodeError) {
							// Out of memory during encoding triggers refreshIcons and one more
							// attempt. A second failure goes to the outer handler, which reports 2010.
							if (encodeError instanceof OutOfMemoryError) {
								ResourceUtil.refreshIcons();
								try {
									output = DesCipher.encode(tempActive.parsers, tempActive.type);
								} catch (Throwable retryError) {
									error = 2010;
									throw retryError;
								}
							} else {
								output = null;
							}
						}
					}

					encoded = output;
					if (encoded == null) {
						error = 2004;
						throw new IllegalArgumentException("Unsupported transaction, empty send message");
					}

					// Set when the attempt failed but the transaction stays queued for another try
					boolean attemptFailed = false;
					Object container = null;
					try {
						if (tempActive.type != 3 && tempActive.type != 5
								&& tempActive.type != 6 && tempActive.type != 7) {
							container = null;
						} else {
							int retryCounter = 1;
							Object[] data = new Object[4];
							byte[] res = null;
							String targetUrl = tempActive.requestPath;

							while (retryCounter > 0) {
								retryCounter--;
								String[] parts = new String[3];

								try {
									short mode = tempActive.mode;
									String resolved = resolveUrl(targetUrl, mode, parts);
									// Reconnects when the resolved URL differs from the open one,
									// or for type 6 when a different listener owns the socket. A
									// mode change closes via closeForMode, and an IDLE command
									// always gets a fresh socket.
									boolean mustReconnect = manager.connectionKey != null
											&& !manager.connectionKey.equals(resolved);
									if (!mustReconnect && tempActive.type == 6) {
										mustReconnect = manager.connectionOwner != tempActive.resultListener;
									}

									if (mustReconnect) {
										manager.closeStreams();
									} else if (mode != manager.connectionMode) {
										manager.closeForMode();
									} else if (((ImapClientMsg)tempActive.parsers[0]).isIdle()) {
										manager.closeStreams();
									}

									// A live stream in the same socket mode is reused. resolved is
									// cleared so targetUrl keeps the request path.
									boolean reuseConnection = false;
									if (mode == manager.connectionMode
											&& (manager.connectionMode == 2
											|| manager.connectionMode == 1
											|| manager.connectionMode == 3)) {
										try {
											if (manager.inputStream != null) {
												manager.inputStream.available();
												resolved = null;
												reuseConnection = true;
											}
										} catch (IOException e) {
											manager.closeForMode();
										}
									}

									// Records the new mode, key and owner before opening, so later
									// requests compare against this connection. Modes 0 and 4 open
									// no socket here.
									if (!reuseConnection) {
										manager.connectionMode = mode;
										manager.connectionKey = resolved;
										manager.connectionOwner = tempActive.resultListener;
										switch (manager.connectionMode) {
										case 0:
										case 4:
											break;
										case 1:
										case 2:
										case 3:
											manager.openConnection(resolved);
											resolved = null;
											break;
										default:
											throw new IllegalArgumentException("Unsupported connection mode");
										}
									}

									switch (tempActive.mode) {
									case 1:
									case 2:
									case 3:
										break;
									default:
										if (!ResourceUtil.isEmpty(resolved)) {
											targetUrl = resolved;
										}
										break;
									}
								} catch (SecurityException e) {
									throw e;
								} catch (Exception e) {
									throw e;
								}

								tempActive.setHeader("Content-Type", tempActive.acceptType);

								try {
									switch (tempActive.mode) {
									case 1:
									case 2: {
										// Mode 1 talks to the host directly and sends only the
										// path (parts[2]) as the request target. Mode 2 goes
										// through a proxy with the full URL and asks it to keep
										// the connection alive.
										int transactionSize = encoded.length;
										String url = tempActive.mode == 1 ? parts[2] : targetUrl;
										StringBuffer buffer = new StringBuffer("POST "
												+ url
												+ " HTTP/1.1\r\n"
												+ "Host: "
												+ parts[1] + "\r\n"
												+ "User-Agent: \"Profile/MIDP-2.0 Configuration/CLDC-1.0\"\r\n"
												+ "Accept: "
												+ tempActive.acceptType + "\r\n");

										if ("POST".equals("POST")) {
											if (tempActive.type == 5) {
												buffer.append("Content-Type: application/x-www-form-urlencoded; charset=UTF-8\r\n");
											}

											buffer.append("Content-Language: en-US\r\n").append("Content-Length: ")
													.append(transactionSize).append("\r\n");
										}

										if (tempActive.mode == 2) {
											buffer.append("Proxy-Connection: Keep-Alive\r\n");
										} else {
											buffer.append("Connection: Keep-Alive\r\n");
										}

										if (tempActive.extraHeaders != null) {
											Enumeration headerKeys = tempActive.extraHeaders.keys();
											while (headerKeys.hasMoreElements()) {
												String headerKey = (String)headerKeys.nextElement();
												String headerValue = (String) tempActive.extraHeaders.get(headerKey);
												buffer.append(headerKey + ": " + headerValue + "\r\n");
											}
										}

										buffer.append("\r\n");
										byte[] bufferArray = buffer.toString().getBytes();
										byte[] postData = new byte[bufferArray.length + encoded.length];
										System.arraycopy(bufferArray, 0, postData, 0, bufferArray.length);
										System.arraycopy(encoded, 0, postData, bufferArray.length, encoded.length);
										OutputStream requestStream = manager.outputStream;
										InputStream responseStream = manager.inputStream;
										requestStream.write(postData);
										requestStream.flush();
										if (tempActive.progressListener != null) {
											tempActive.progressListener.onProgress(null, 40, null, tempActive.context);
										}

										ResourceUtil.compactCache();

										int contentLength = -1;
										StringBuffer headerBuffer = new StringBuffer(256);

										// Reads the headers one byte at a time until a blank line,
										// ending in CRLF CRLF or LF LF, so no body bytes are
										// consumed before the body is read.
										while (true) {
											int readByte = responseStream.read();
											if (readByte == -1) {
												throw new IOException("Remote side has closed the connection");
											}

											headerBuffer.append((char)readByte);
											String headerString = headerBuffer.toString();
											if (!headerString.endsWith("\r\n\r\n") && !headerString.endsWith("\n\n")) {
												continue;
											}

											String headers = headerString.toLowerCase();
											String lengthValue = manager.findHeaderValue("content-length", headers, headerString);
											if (lengthValue != null) {
												contentLength = Integer.parseInt(lengthValue);
											}

											data[1] = manager.findHeaderValue("location", headers, headerString);
											data[3] = manager.findHeaderValue("content-encoding", headers, headerString);
											if (ResourceUtil.isEmpty((String)data[3])) {
												data[3] = manager.findHeaderValue("oz-content-encoding", headers, headerString);
											}

											res = manager.readResponseBody(responseStream, contentLength, tempActive);
											// The && binds before ||: the connection is persistent
											// for HTTP/1.1 without "connection: close", or for any
											// reply that says keep-alive. It stays open only when
											// a Content-Length was also sent. Otherwise data[2]
											// marks it for closing.
											boolean keepAlive = headers.startsWith("http/1.1")
													&& headers.indexOf("connection: close") == -1
													|| headers.indexOf("connection: keep-alive") != -1;
											boolean hasLength = contentLength != -1;
											if (!(keepAlive && hasLength)) {
												data[2] = new Boolean(true);
											}

											// The status comes from characters 9 to 12, so
											// "http/1.1 200 ok" gives 200. A header block shorter
											// than 12 characters counts as 500.
											if (headers.length() >= 12) {
												data[0] = new Integer(Integer.parseInt(headers.substring(9, 12)));
											} else {
												data[0] = new Integer(500);
											}
											break;
										}
										break;
									}
									// Raw mode writes the encoded bytes as they are and reads
									// until readResponseBody sees a complete reply, then performs
									// any close that tryClose deferred.
									case 3: {
										OutputStream requestStream = manager.outputStream;
										InputStream responseStream = manager.inputStream;
										if (tempActive.progressListener != null) {
											tempActive.progressListener.onProgress(null, 25, null, tempActive.context);
										}

										requestStream.write(encoded);
										requestStream.flush();
										res = manager.readResponseBody(responseStream, -1, tempActive);
										if (manager.deferClose) {
											manager.tryClose();
										}
										break;
									}
									default:
										throw new RuntimeException("Unsupported connection mode");
									}
								} catch (Throwable e) {
									manager.closeForMode();
									throw e;
								}

								// An error or redirect status fails the request, so its body is not read as a reply.
								if (data[0] != null && ((Integer)data[0]).intValue() / 100 != 2) {
									manager.closeForMode();
									throw new IOException("HTTP status " + data[0]);
								}

								// Closes after the reply when the server asked to close, or when
								// the first command is a logout.
								boolean closeConnection;
								if (data[2] != null) {
									closeConnection = true;
								} else {
									DesCipher firstParser = tempActive.parsers[0];
									closeConnection = firstParser != null && ((ImapClientMsg)firstParser).isLogout();
								}

								if (closeConnection) {
									manager.closeForMode();
								}
							}

							// Progress runs 15 when queued, 25 or 40 when sent, 60 when received
							// and 80 when parsed.
							container = ResourceUtil.decodeUtf8(res, 0, res.length);
							if (tempActive.progressListener != null) {
								tempActive.progressListener.onProgress(null, 60, null, tempActive.context);
							}
						}
					} catch (Throwable sendError) {
						if (sendError instanceof OutOfMemoryError) {
							throw sendError;
						}

						// The transaction stays queued when the error is swallowed, and the next
						// pass retries it. An HTTP status error gets 200202 plus codeSuffix and a
						// SecurityException 2008; both fail at once. Other errors retry up to
						// maxRetries. NOOP (type 6) and IDLE (type 7) get 3 retries, other type 6
						// or 7 commands none, and every other type 3. When the retries run out,
						// the error is rethrown with 2009, which the outer handler replaces with
						// 200202 plus codeSuffix if the error is an IOException.
						attemptFailed = true;
						if (!runner.done) {
							int code = 0;
							if (sendError instanceof IOException && sendError.toString().indexOf("HTTP") > -1) {
								code = 200202 + Integer.parseInt(tempActive.codeSuffix);
							} else if (sendError instanceof SecurityException) {
								code = 2008;
							}

							int retries = tempActive.retryCount;
							int maxRetries;
							if (tempActive.type == 6) {
								maxRetries = ((ImapClientMsg)tempActive.parsers[0]).isNoop() ? 3 : 0;
							} else if (tempActive.type == 7) {
								maxRetries = ((ImapClientMsg)tempActive.parsers[0]).isIdle() ? 3 : 0;
							} else {
								maxRetries = 3;
							}

							boolean canRetry;
							if (retries >= maxRetries) {
								canRetry = false;
							} else {
								canRetry = true;
								tempActive.retryCount++;
							}

							if (!canRetry) {
								code = 2009;
								error = 2009;
							}

							if (code != 0) {
								error = code;
								throw sendError;
							}

							if (!canRetry) {
								error = 2003;
								throw sendError;
							}
						}
					}

					// Only non-empty replies are parsed, so an empty reply reaches the listener as
					// a null message.
					if (!attemptFailed && !runner.done) {
						ImapServerMessage resultMsg = null;
						System.currentTimeMillis();
						if (container instanceof String && ((String)container).length() > 0
								|| container instanceof byte[] && ((byte[])container).length > 0) {
							if (!(container instanceof String)) {
								if (container instanceof byte[]) {
									resultMsg = ImapServerMessage.create((byte[])container, tempActive.parsers);
								}
							} else {
								resultMsg = ImapServerMessage.create((String)container, tempActive.parsers);
							}
						}

						System.gc();
						if (tempActive.progressListener != null) {
							tempActive.progressListener.onProgress(null, 80, null, tempActive.context);
						}

						// The transaction is still queued while its listener runs, so a tryClose
						// from inside onResult defers the close instead of closing at once.
						manager.activeTransaction = tempActive;
						if (tempActive.resultListener != null) {
							tempActive.resultListener.onResult(0, "", resultMsg, tempActive.context, tempActive);
						}

						System.gc();
						manager.activeTransaction = null;
						manager.removePending(tempActive);
					}
				}
			} catch (Throwable failure) {
				manager.activeTransaction = null;
				if (failure instanceof OutOfMemoryError) {
					error = 2010;
				}

				if (failure instanceof IOException) {
					error = 200202 + Integer.parseInt(failed.codeSuffix);
				}

				if (failed != null) {
					manager.removePending(failed);
					if (failed.resultListener != null) {
						try {
							failed.resultListener.onResult(error == -1 ? 2009 : error, "", null, failed.context, failed);
						} catch (Exception e) {
						}
					}
				}
			}

			if (!runner.done) {
				// Clearing the timestamp stops keepAliveLoop from treating an idle worker as
				// stuck. With an empty queue the worker blocks in waitFor until send wakes it.
				runner.timestamp = 0L;
				if (!runner.done && manager.pendingTransactions.isEmpty()) {
					runner.waitFor(0);
				}
			}
		}
	}
}
