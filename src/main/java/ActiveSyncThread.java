/*
 * Runs one mail synchronization with an Exchange ActiveSync server on a worker thread. run() first
 * posts each outbox message as a plain-text MIME body, then performs FolderSync to find the
 * collection, an optional initial Sync with key "0", a GetItemEstimate, and repeated Sync rounds
 * until the server stops asking for more. Each request is assembled in the shared buffer, usually
 * through the WbxmlDecoder writer, posted by postCommand to requestUrl, and the current
 * transport's reply stream is read back through a freshly reset decoder. Sync keys, the folder
 * sync key and the collection id live in fields during the run and are copied back into the
 * settings after each step. Errors are reported to the MIDlet and usually end the run by throwing
 * the shared CANCELED instance, which run() recognizes by identity.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.microedition.io.HttpConnection;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

/**
 * Thread class for communicating with Exchange Server in a separate worker thread to avoid blocking the UI thread
 */
final class ActiveSyncThread extends Thread
{
	/**
	 * Shared sentinel exceptions: callers throw these exact instances and run() tells them apart
	 * with ==, so a new RuntimeException with the same text would fall into the generic error
	 * branch instead.
	 */
	protected static final RuntimeException CANCELED = new RuntimeException("Canceled");
	protected static final RuntimeException MAILBOX_FULL = new RuntimeException("Sorry your mailbox is full, please delete some messages and try to synchronize again!");
	private EmailMIDlet midlet = null;
	private AppSettings settings = null;

	/**
	 * When true, postCommand adds the Basic authorization header. It starts false so the first
	 * request goes out without credentials, and it is set once a 401 comes back or when the outbox
	 * phase starts.
	 */
	private boolean retried = false;
	/**
	 * Command URL with an empty Cmd value, built once in the constructor; request methods append
	 * the command name, e.g. urlBase + "Sync".
	 */
	private String urlBase = null;
	/**
	 * requestUrl and buffer are the inputs of postCommand: each request method sets the URL and
	 * fills the buffer before posting.
	 */
	private String requestUrl = null;
	/**
	 * One decoder object is used both for writing requests and, after reset, for reading replies.
	 * estimateChanges, requestSync and loadInbox reuse it without creating one, so folderSync must
	 * have run first.
	 */
	private WbxmlDecoder codec = null;
	private ByteArrayOutputStream buffer = null;
	private String folderSyncKey = null;
	private String syncKey = null;
	private String collectionId = null;
	private boolean cancelled = false;
	/**
	 * Drives the Sync loop in run(): processUpdates clears it at the start of each reply and sets
	 * it again on tag 20.
	 */
	private boolean moreAvailable = false;
	private boolean hasChanges = false;
	private MessageStore mailStore = null;
	private MessageStore outboxStore = null;	
	private String lastError = null;
	private Transport transport = null;
	private Logger progress = null;
	
	/**
	 * Change count for collectionId from the last GetItemEstimate reply; run() uses it to decide
	 * whether any Sync round is needed.
	 */
	private int inboxChangeCount = 0;
	private int sentCount = 0;

	/**
	 * Receive-only form: outboxStore stays null, so run() skips the send phase.
	 */
	ActiveSyncThread(AppSettings theSettings, EmailMIDlet theMidlet, Logger theProgress, MessageStore theStore) {
		settings = theSettings;
		midlet = theMidlet;
		progress = theProgress;
		mailStore = theStore;
		retried = false;
		urlBase = buildCommandUrl("");
		cancelled = false;
	}

	/**
	 * Send-and-receive form: the outbox is processed first, then the inbox is synchronized.
	 */
	ActiveSyncThread(AppSettings theSettings, EmailMIDlet theMidlet, Logger theProgress, MessageStore theInbox, MessageStore theOutbox) {
		settings = theSettings;
		midlet = theMidlet;
		progress = theProgress;
		mailStore = theInbox;
		outboxStore = theOutbox;
		retried = false;
		urlBase = buildCommandUrl("");
		cancelled = false;
	}

	/**
	 * Set cancel flag to end the synchronization
	 * We also cancel the transport if one is open
	 */
	protected final void cancel() {
		cancelled = true;
		// The field is copied to a local because the worker thread may set transport to null
		// between the check and the call.
		Transport open = transport;
		if (open != null) {
			open.cancel();
		}
	}

	protected final boolean isCancelled() {
		return cancelled;
	}

	/**
	 * Posts one outbox record as an RFC 822 body and returns the HTTP status, or -1 when writing
	 * the body throws an IOException. Compose types 2 and 3 use SmartReply and type 1 uses
	 * SmartForward, both naming the original item and collectionId in the query; type 0 uses
	 * SendMail, and any other type leaves the command empty. On 200 the record is removed from the
	 * outbox and counted.
	 */
	private int sendMessage(MessageRecord rec) throws RecordStoreException, RuntimeException {
		int ret = -1;
		buffer = new ByteArrayOutputStream();
		StringBuffer sb = new StringBuffer("");
		String cmd = "";	
		
		switch (rec.getComposeType()) {
	    case 2:
	    case 3:
	    	cmd = "SmartReply&SaveInSent=T&";
			sb.append("ItemId=" + rec.getServerId());
			sb.append("&CollectionId=" + collectionId);
	    	break;
	    case 1:
	    	cmd = "SmartForward&SaveInSent=T&";
			sb.append("ItemId=" + rec.getServerId());
			sb.append("&CollectionId=" + collectionId);
	    	break;
	    case 0:
			cmd = "SendMail&SaveInSent=T";
	    	break;
		}
		
		// The command URL goes in front of the ItemId/CollectionId parameters; cmd for the smart
		// commands already ends in "&", so they join as further query parameters.
		sb.insert(0, buildCommandUrl(cmd));

		requestUrl = sb.toString();
		try {
			buffer.write("From: ".getBytes());
			buffer.write("\r\n".getBytes());
			buffer.write("To: ".getBytes());
			buffer.write(rec.getTo().getBytes());
			buffer.write("\r\n".getBytes());
			buffer.write("CC: ".getBytes());
			buffer.write(rec.getCc().getBytes());
			buffer.write("\r\n".getBytes());
			buffer.write("Subject: ".getBytes());
			buffer.write(rec.getSubject().getBytes());
			buffer.write("\r\n".getBytes());
			buffer.write(buildDateHeader().getBytes());
			buffer.write("MIME-Version: 1.0\r\n".getBytes());
			buffer.write("Content-Type: text/plain;\r\n".getBytes());
			buffer.write("\tcharset=\"iso-8859-1\"\n".getBytes());
			buffer.write("Content-Transfer-Encoding: 7bit\n".getBytes());
			buffer.write("X-MimeOLE: Produced By Microsoft MimeOLE V5.00.1432.1\n\n".getBytes());
			buffer.write(rec.getBody().getBytes());
			buffer.write("\n".getBytes());
	
			// A CANCELED thrown by postCommand leaves this method at once and is handled in run().
			if ((ret = postCommand("message/rfc822")) == HttpConnection.HTTP_OK) {
				outboxStore.deleteRecordById(rec.getRecordId());
				sentCount++;
			} else {
				progress.appendLine("Message Sending Failed");
				progress.appendLine("Reason: " + lastError);
			}
		} catch (IOException e) {
			midlet.setErrorMessage(e.toString());
		}

		// clean up
		try {
			if (buffer != null) {
				buffer.close();
				buffer = null;
			}
		} catch (IOException e) {
			midlet.setErrorMessage(e.toString());
		}
		
		return ret;
	}

	/**
	 * Main thread activity
	 * This handles the send and receive phases of synchronization
	 */
	public final void run() {
		int itemCount = 0;
		int inseq = 0;
		String errorMsg = null;

		progress.beginLog();

		// Send phase, only when an outbox was given.
		if (outboxStore != null) {
			try {
				itemCount = outboxStore.getEntryCount();
				inseq = 0;
				sentCount = 0;
				// Credentials are sent from the first request of this phase instead of waiting for
				// a 401; the flag stays true for the receive phase.
				retried = true;
				collectionId = settings.getCollectionId();
				settings.setCollectionId(collectionId);
				
				midlet.appendProgress("Sending Messages in Outbox...");
				progress.appendLine("Total Messages In Outbox: " + itemCount);

				// The loop runs itemCount times while inseq only counts failed messages; e.g. with
				// three messages where the first fails and the others succeed, reads go to index
				// 0, 1, 1.
				for (int i = 0; i < itemCount; i++) {
					MessageRecord rec = outboxStore.readEntry(inseq);
					int status = sendMessage(rec);
					// a sent message leaves the outbox, so the index only moves on after a failure
					if (status != HttpConnection.HTTP_OK) {
						switch (status) {
		    	   			case HttpConnection.HTTP_INTERNAL_ERROR:
		    	   				// retry as a plain SendMail
		    	   				if (rec.getComposeType() > 0) {
		    	   					// The resend builds a SendMail URL without ItemId and
		    	   					// CollectionId.
		    	   					rec.setComposeType(0);
		    	   					status = sendMessage(rec);
		    	   				}
		    	   				break;
		           	}
						if (status != HttpConnection.HTTP_OK) {
							inseq++;
						}
					}
	    		}
			
				progress.appendLine("Total Messages Sent: " + sentCount);
			} catch (RecordStoreException e) {
				midlet.setErrorMessage(e.toString());
			} catch (IOException e) {
				midlet.setErrorMessage(e.toString());
			} catch (RuntimeException e) {
				// Identity checks against the sentinels: a cancel needs no message and a full
				// mailbox shows its own text.
				if (e == CANCELED) {
					// nothing to do
				} else if (e == MAILBOX_FULL) {
					midlet.setErrorMessage(e.getMessage());

				} else {
					progress.appendLine(e.toString());
					errorMsg = "There was a problem communicating with your Exchange Server.  Please try again.  If the problem persists you may need a newer version of this program.";
				}
			} finally {
				// The transport is closed whatever happened, and the generic message is shown
				// after that.
				closeTransport();

				if (errorMsg != null) {
					midlet.setErrorMessage(errorMsg);
				}
			}
		}

		// Receive phase; it runs even when the send phase ended with an error.
		if (mailStore != null) {
			try {
				// 先 folderSync，並把 "folderSyncKey" 存檔
				folderSyncKey = settings.getFolderSyncKey();
				collectionId = settings.getCollectionId();
				syncKey = settings.getSyncKey();

				folderSync();

				// 保存同步後的最新 folder 狀態
				settings.setFolderSyncKey(folderSyncKey);
				settings.setCollectionId(collectionId);

				// 如果 sync 後的 syncKey == 0，那就直接下載 inbox 最新的 mail
				if (syncKey.equals("0")) {
					// With key "0" the store is deleted and reopened empty before loadInbox; a
					// failed reopen is only reported, and the key parsed from the reply is then
					// saved.
					mailStore.close();
					mailStore.deleteStore();
					
					try {
						mailStore.open(true);
					} catch (Exception e) {
						midlet.setErrorMessage(e.toString());
					}
					loadInbox(collectionId);
					settings.setSyncKey(syncKey);
				}
			  
				// estimateChanges also sets inboxChangeCount, which the condition below uses.
				itemCount = estimateChanges();
				if (itemCount > 0) {
					progress.appendLine(Integer.toString(itemCount) + " new or updated");
				}
			
				// inseq is reused here as the number of records waiting for download.
				inseq = mailStore.restoreRecordIds();
				if (inseq > 0) {
					progress.appendLine(Integer.toString(inseq) + " to download");
				}
				
				int changedCount = mailStore.loadRecordIds();
				if (changedCount > 0) {
					progress.appendLine(Integer.toString(changedCount) + " changed or deleted");
				}
				
				// hasChanges is fixed before the loop, so local changes found now cause a purge
				// after every round.
				hasChanges = ((inseq+changedCount) > 0);
				if (inboxChangeCount > 0 || hasChanges) {
					moreAvailable = true;
					// Each round posts one Sync with the current syncKey; the new key is saved
					// after each round, so a failure in a later round keeps the keys of earlier
					// ones.
					while (moreAvailable) {
						requestSync("Email");
						settings.setSyncKey(syncKey);
						if (hasChanges) {
							mailStore.purgeMarked();
							mailStore.setPendingRecord(null);
						}
						settings.saveQuietly();
					}
				}
				// A false result from saveQuietly is turned into a message about storage space.
				if (!settings.saveQuietly()) {
					errorMsg = "Sorry, there is not enough space available to save your Server Settings.  Please delete some messages and try again";
				}
			} catch (IOException e) {
				progress.appendLine("run.folderSync: " + e.toString());
				errorMsg = "Unable to communicate with your Exchange Server, please check your Server Settings and verify that you have wireless coverage";
			} catch (RuntimeException e) {
				// A cancel clears any message; MAILBOX_FULL shows its own text instead of the
				// generic one.
				if (e == CANCELED) {
					errorMsg = null;
				} else if (e == MAILBOX_FULL) {
					midlet.setErrorMessage(e.getMessage());
					errorMsg = null;
				} else {
					progress.appendLine(e.toString());
					errorMsg = "There was a problem communicating with your Exchange Server.  Please try again.  If the problem persists you may need a newer version of this program.";
				}
			} catch (Exception e) {
				// Any other exception, such as a RecordStoreException from the store calls, is
				// shown with its own text.
				errorMsg = e.toString();
			}
			if (errorMsg != null) {
				midlet.setErrorMessage(errorMsg);
			}
			// Closed again here because the receive phase has no finally block.
			closeTransport();
		}
		progress.endLog();

		// Called after both phases and their error handling have finished.
		midlet.onSyncFinished();
	}

	/**
	 * Get a list of all available folders
	 * 用來同步 folder 狀態【ex 重新命名、刪除】
	 * 回傳的 folderSyncKey 要記錄下來
	 */
	private void folderSync() throws IOException {
		int ret = 0;
		try {
			midlet.appendProgress("Contacting Server...");

			// The request carries the folder sync key stored in settings, which run() has just
			// copied into folderSyncKey.
			requestUrl = urlBase + "FolderSync";
			buffer = new ByteArrayOutputStream();
			codec = new WbxmlDecoder();
			codec.begin(buffer);
			codec.writeStartTag(1814);
			codec.writeStringElement(1810, settings.getFolderSyncKey());
			codec.writeEnd();

			// The getReplyStream() from transport class is an input stream.
			if ((ret = postCommand("application/vnd.ms-sync.wbxml")) == HttpConnection.HTTP_UNAUTHORIZED && retried == false) {
				// A first 401 without credentials is expected: the flag is set, the old transport
				// closed and the request sent once more with the authorization header; a second
				// 401 falls through to the denied message.
				retried = true;
				closeTransport();
				ret = postCommand("application/vnd.ms-sync.wbxml");
			}
			if (ret == HttpConnection.HTTP_OK) {
				// ret is overwritten with the folder count from the reply; the method itself
				// returns nothing.
				ret = readFolderSyncResponse();
			} else {
				midlet.setErrorMessage(ret == HttpConnection.HTTP_UNAUTHORIZED ?
						"FolderSync: Access to the Exchange Server was denied, please check your Server Settings" :
							"FolderSync: Unable to communicate with your Exchange Server, please check your Server Settings and verify that you have wireless coverage");
						// Throwing CANCELED keeps run() from showing a second, generic message
						// over this one.
						throw CANCELED;
			}
		} finally {
			closeTransport();
		}
	}

	/**
	 * Parse and display response
	 */
	private int readFolderSyncResponse() throws IOException {
		int ret = 0;
		boolean more = true;
		String folderId = "";
		String type = "";
		String name = "";
		int count = 0;

		midlet.appendProgress("Server Contacted...");
		// A new decoder is attached to the current transport's reply stream and read token by
		// token until the end-of-document token.
		codec = new WbxmlDecoder();
		codec.reset(transport.getReplyStream(), this);

		while (more) {
			switch (codec.next()) {
			case 1: // start tag
				name = codec.getTagName();
				// when start of folder, reset the folderId
				if (name.equals("70f")) {
					// <Folder></Folder> // 70f
					folderId = ""; 
				}
				break;
			case 3: // text
				name = codec.getTagName();
				String value = codec.getText();
				// Tag names arrive as hexadecimal text and are compared as numbers, e.g. "712"
				// parses to 1810, the same code that carries the sync key in the request.
				switch (Integer.parseInt(name,16)) {
				case 1810:
					folderSyncKey = value;
					break;
				case 1804:
					count = Integer.parseInt(value);
					break;
				case 1800:
					folderId = value;
					break;
					case 1802:
						type = value;
						break;
				default:
					break;
				}
				break;
			case 2: // end tag
				name = codec.getTagName();
				// the folder of type "2" becomes the collection to sync
				if ((name.equals("70f") || name.equals("711")) && type.equals("2")) {
					collectionId = folderId;
				}
				break;
    			case 4: // end of document
				more = false;
				// Returns the value of the 1804 element, or 0 if none was seen.
				ret = count;
				break;
			}
		}
		return ret;
	}

	/**
	 * Check on the status of synchronization
	 * getItemEstimate 的目的是想知道有多少筆「新的」mail
	 */
	private int estimateChanges() throws IOException {
		int ret = 0;
		try {
			midlet.appendProgress("Looking for changes...");
			// Uses the decoder left by folderSync for writing; the three nested start tags are
			// closed by the three writeEnd calls in reverse order.
			requestUrl = urlBase + "GetItemEstimate";
			buffer = new ByteArrayOutputStream();
			codec.begin(buffer);
			codec.writeStartTag(1541);
			codec.writeStartTag(1543);
			codec.writeStartTag(1544);
			codec.writeStringElement(1545, "Email");
			codec.writeStringElement(1546, collectionId);
			// The same filter type as in requestSync is sent, together with the current syncKey.
			codec.writeStringElement(24, settings.getFilterType());
			codec.writeStringElement(11, syncKey);
			codec.writeEnd();
			codec.writeEnd();
			codec.writeEnd();

			int httpStatus = postCommand("application/vnd.ms-sync.wbxml");
			
			if (httpStatus == HttpConnection.HTTP_OK) {
				ret = parseItemEstimateResponse();
			} else {
				midlet.setErrorMessage("The connection with your Exchange Server was lost, please verify that you have wireless coverage and try again");
				progress.appendLine(lastError);
				// CANCELED here stops the receive phase without replacing the message just set.
				throw CANCELED;
			}
		} finally {
			closeTransport();
		}

		return ret;
	}

	/**
	 * Parse and display response
	 */
	private int parseItemEstimateResponse() throws IOException {
		int ret = 0;
		boolean more = true;
		String collection = null;
		String mailClass = null;
		int count = 0;

		// Reset first so a reply without a matching collection yields 0.
		inboxChangeCount = 0;
		codec = new WbxmlDecoder();
		codec.reset(transport.getReplyStream(), this);
    
		while (more) {
			int token = codec.next();
			switch (token) {
			// Each 1544 start clears the per-block values so a count from one collection is never
			// credited to another.
			case 1: // start tag
				if (codec.getTagCode() == 1544) {
					mailClass = null;
					collection = null;
					count = 0;
				}
				break;
			case 3:
				// Text
				String value = codec.getText();
				int code = codec.getTagCode();
				switch (code) {
				case 1545:
					mailClass = value;
					break;
				case 1546:
					collection = value;
					break;
				case 1548:
					count = Integer.parseInt(value);
					break;
				case 1550: {
					int status = Integer.parseInt(value);
					ret = 0;
					// A status other than 1 also sets ret to 0 and ends the loop before the
					// end-of-document token, so the caller sees no changes.
					if (status != 1) {
						progress.appendLine(mailClass + " Status " + value);
					}
					// stop parsing on a failed status
					more = (status == 1);
					break;
				}
				default:
				}
				break;
			case 4:
				// We're done parsing the response
				more = false;
				// The result is the count of the block whose collection equals collectionId;
				// blocks for other collections are ignored.
				ret = inboxChangeCount;
				break;
			case 2: // end tag
				if (codec.getTagCode() == 1544) {
					if (collection.equals(collectionId)) {
						inboxChangeCount = count;
					}
				}
				break;
			default:
			}
		}
		return ret;
	}

	/**
	 * Add a message to the mail store
	 */
	private void addEmail(MessageRecord rec) {
		// Errors are recorded in the catch blocks and rethrown from finally as the shared
		// sentinels, so run() can tell a full store (MAILBOX_FULL) from other store failures
		// (CANCELED).
		boolean full = false;
		String error = null;

		try {
			mailStore.putRecord(rec, true, false);
		} catch (RecordStoreFullException e) {
			full = true;
		} catch (Exception e) {
			error = e.toString();
		} finally {
			if (full) {
				throw MAILBOX_FULL;
			} else if (error != null) {
				progress.appendLine("Add Email Error");
				progress.appendLine(error);
				midlet.setErrorMessage("There was a problem accessing your mailbox, please reset your mailbox and try again");
				throw CANCELED;
			}
		}
	}

	/**
	 * Delete message based on server uid
	 */
	private void deleteEmail(String uid) {
		try {
			// A failed delete ends the whole sync through CANCELED after the user message is set.
			mailStore.deleteByKey(uid);
		} catch (RecordStoreException e) {
			progress.appendLine("Delete Email Error");
			progress.appendLine(e.toString());
			midlet.setErrorMessage("There was a problem accessing your mailbox, please reset your mailbox and try again");
			throw CANCELED;
		}
	}

	/**
	 * Check and receive commands from the server and process them
	 */
	private int processUpdates() throws IOException, RecordStoreException {
		boolean more = true;
		String mailClass = null;
		String newSyncKey = null;
		String collection = null;
		int status = 0;
		int code;

		midlet.appendProgress("Processing updates...");
		// Cleared at the start so the loop in run() stops unless this reply contains tag 20.
		moreAvailable = false;
		codec = new WbxmlDecoder();
		codec.reset(transport.getReplyStream(), this);
    
		while (more) {
			switch (codec.next()) {
			case 1: // start tag
				code = codec.getTagCode();
				switch (code) {
				case 6:
					// Commands are applied only when the status, class and collection already read
					// for the current collection are 1, "Email" and collectionId; those elements
					// must come before the command block in the reply for it to be applied.
					if (status == 1) {
						if (mailClass != null && mailClass.equals("Email") && collection != null && collection.equals(collectionId)) {
							readUntilEndTag(code);
						}
					}
					break;
				case 20:
					// 一次最多同步 20 個 mail，若超過這個數字，則 server 會回應 MoreAvailable，表示尚有新 mail 需要同步
					syncKey = newSyncKey;
					moreAvailable = true;
					break;
				case 22:
					if (status == 1) {
						if (mailClass != null && mailClass.equals("Email") && collection != null && collection.equals(collectionId)) {
							readUntilEndTag(code);
						}
					} else {
						progress.appendLine("Status " + Integer.toString(status));
					}
					break;
				case 15: // <Collection></Collection>
					// Per-collection values are cleared at each Collection start.
					mailClass = null;
					collection = null;
					newSyncKey = null;
					status = 0;
					break;
				default:
				}
				break;
			case 3:
				// Text
				String value = codec.getText();
				code = codec.getTagCode();
				switch (code) {
				case 11:
					newSyncKey = value;
					break;
				case 14:
					status = Integer.parseInt(value);
					break;
				case 16:
					mailClass = value;
					break;
				case 18:
					collection = value;
					break;
				}
				break;
			case 4:
				// We're done parsing the response
				more = false;
				break;
			case 2: // end tag
				// At the end of the matching Collection, the key read from the reply becomes the
				// key for the next request.
				if (codec.getTagCode() == 15) {
					if (collection != null && collection.equals(collectionId)) {
						syncKey = newSyncKey;
					}
				}
				break;
			}
		}
		// Returns the status of the last collection read.
		return status;
	}

	/**
	 * Process the server commands up to the given end tag
	 */
	private void readUntilEndTag(int endTag) throws IOException, RecordStoreException {
		// Each parse method consumes tokens through its own end tag, so this loop resumes after a
		// whole command and stops only on the end tag given by the caller, 6 or 22 from
		// processUpdates.
		boolean more = true;
		while (more) {
			switch (codec.next()) {
			case 1: // start tag
				switch (codec.getTagCode()) {
				case 7: // <Add></Add>
					parseAdd();
					break;
				case 8: // <Change></Change>
					parseChange();
					break;
				case 9: // <Delete></Delete>
					parseDelete();
					break;
				case 10: // <Fetch></Fetch>
					parseFetch();
					break;
				}
				break;
			case 2: // end tag
				if (codec.getTagCode() == endTag) {
					more = false;
				}
				break;
			}
		}
	}

	private void parseAdd() throws IOException, RecordStoreException {
		boolean more = true;
		// A fresh record collects every text element of the Add, keyed by tag name, and is stored
		// only when the Add end tag (7) arrives.
		MessageRecord rec = new MessageRecord();
		while (more) {
			switch (codec.next()) {
			case 3:
				String name = codec.getTagName();
				String value = codec.getText();
				rec.applyProperty(name, value);
				break;
			case 2:
				if (codec.getTagCode() == 7) {
					addEmail(rec);
					more = false;
				}
				break;
			}
		}
	}

	private void parseChange() throws IOException, RecordStoreException {
		boolean more = true;
		MessageRecord rec = null;

		while (more) {
			switch (codec.next()) {
			case 3:
				String name = codec.getTagName();
				String value = codec.getText();

				// The element named "d" carries the server id; properties are applied only once it
				// has located a stored record, and changes for unknown ids are dropped.
				if (name.equals("d")) {
					rec = mailStore.findRecord(value);
				} else {
					if (rec != null) {
						rec.applyProperty(name, value);
					}
				}
				break;
			case 2:
				if (codec.getTagCode() == 8) {
					if (rec != null) {
						mailStore.saveRecord(rec);
					}
					more = false;
				}
				break;
			}
		}
	}

	private void parseFetch() throws IOException,RecordStoreException {
		boolean more = true;
		MessageRecord rec = null;
		boolean fetchIt = false;
		boolean saveIt = false;

		while (more) {
			switch (codec.next()) {
			case 3:
				String name = codec.getTagName();
				String value = codec.getText();
				if (name.equals("d")) {
					rec = mailStore.findRecord(value);
				} else if (name.equals("e")) {
					// A status other than "1" drops the record, so nothing is saved for this
					// Fetch, and the MIDlet is told the remaining downloads failed.
					if (!value.equals("1")) {
						rec = null;
					    midlet.markRemainderFailed();
					}
				} else {
					if (rec != null) {
						rec.applyProperty(name, value);
					}
				}
				break;
			case 2:
				if (codec.getTagCode() == 10) {
					if (rec != null) {
						mailStore.saveRecord(rec);
					}
					more = false;
				}
				break;
			}
		}
	}

	private void parseDelete() throws IOException, RecordStoreException {
		boolean more = true;
		
		while (more) {
			switch (codec.next()) {
			case 3:
				String name = codec.getTagName();
				if (name.equals("d")) {
					// Every "d" value inside the Delete block is removed from the store by key.
					deleteEmail(codec.getText());
				}
				break;
			case 2:
				if (codec.getTagCode() == 9) {
					more = false;
				}
				break;
			}
		}
	}

	private void sendUpdates() throws RecordStoreException, IOException {
		MessageRecord rec;
		String error = null;
		int i;
		int j;

		try {
			// i counts records waiting for download and j counts changed or deleted records; the
			// 22 block is written only when either is non-zero, inside the Collection element that
			// requestSync has open.
			i = mailStore.restoreRecordIds();
			j = mailStore.loadRecordIds();

			if ((j+i) > 0) {
				codec.writeStartTag(22);

				if (j > 0) {
					for (int cnt = 0; cnt < j; cnt++) {
						rec = mailStore.readRecord(cnt);
						// Deleted records send a Delete and changed ones a Change with the read
						// flag as "1" or "0"; any other record hits continue and skips the
						// writeEnd, so no element is opened for it.
						if (rec.isDeleted()) {
							codec.writeStartTag(9); //"Delete"
							codec.writeStringElement(13, rec.getServerId());
						} else {
							if (rec.isChanged()) {
								codec.writeStartTag(8); //"Change"
								codec.writeStringElement(13, rec.getServerId());

								codec.writeStartTag(29);
								codec.writeStringElement(533, rec.isRead() ? "1" : "0");
								codec.writeEnd();
							} else {
								continue;
							}
						}
						codec.writeEnd();
					}
				}

				if (i > 0) {
					// The download list is restored again after loadRecordIds, before readRecord
					// is indexed from 0 to i-1.
					mailStore.restoreRecordIds();
					for (int cnt = 0; cnt < i; cnt++) {
						rec = mailStore.readRecord(cnt);
						codec.writeStartTag(10); //"Fetch"
						codec.writeStringElement(13, rec.getServerId()); 
						codec.writeEnd();
					}
				}

				codec.writeEnd();
			}
		} catch (Exception e) {
			error = e.toString();
		}

		if (error != null) {
			progress.appendLine("Send Updates Error");
			progress.appendLine(error);
			midlet.setErrorMessage("There was a problem accessing your mailbox, please reset your mailbox and try again");
			throw CANCELED;
		}
	}

	/**
	 * Request a synchronization of the given class
	 */
	private void requestSync(String mailClass) throws IOException, RecordStoreException {
		int ret;
		try {
			midlet.appendProgress("Requesting updates...");
			requestUrl = urlBase + "Sync";
			// A fresh buffer is needed because postCommand sends its whole content.
			buffer = new ByteArrayOutputStream();

			codec.begin(buffer);

			codec.writeStartTag(5);
			codec.writeStartTag(28);
			codec.writeStartTag(15);
			if (mailClass.equals("Email")) {
				codec.writeStringElement(16, "Email");
				codec.writeStringElement(11, syncKey);
				codec.writeStringElement(18, collectionId);
				// Tokens 30 and 19 are written with writeToken and no content; the "20" matches
				// the limit of 20 mails per round noted in processUpdates.
				codec.writeToken(30);
				codec.writeToken(19);
				codec.writeStringElement(21, "20");
				codec.writeStartTag(23);
				codec.writeStringElement(24, settings.getFilterType());
				codec.writeStringElement(25, settings.getTruncation());
				codec.writeStringElement(27, settings.getConflict());
				codec.writeEnd();
				// Local changes and fetch requests are written inside the Collection element,
				// before it is closed below.
				sendUpdates();
			}
			// These three ends close, in order, the elements opened with tags 15, 28 and 5.
			codec.writeEnd();
			codec.writeEnd();
			codec.writeEnd();

			// The getReplyStream() from transport class is an input stream.
			ret = postCommand("application/vnd.ms-sync.wbxml");
			// Same one-time 401 retry as in folderSync; the flag is set before posting again so
			// the header is attached.
			if (ret == HttpConnection.HTTP_UNAUTHORIZED && retried == false) {
				closeTransport();
				retried = true;
				ret = postCommand("application/vnd.ms-sync.wbxml");
			}
			if (ret == HttpConnection.HTTP_OK) {
				processUpdates();
			} else {
				midlet.setErrorMessage("The connection with your Exchange Server was lost, please verify that you have wireless coverage and try again");
				progress.appendLine(lastError);
				throw CANCELED;
			}
		} finally {
			closeTransport();
		}
	}

	/**
	 * Parse and display response
	 */
	private int prepareInbox() throws IOException {
		int ret = 0;
		boolean more = true;
		String newSyncKey = null;
		String collection = null;
		int status = 0;

		midlet.appendProgress("Preparing Inbox...");
		codec = new WbxmlDecoder();
		codec.reset(transport.getReplyStream(), this);
    
		while (more) {
			switch (codec.next()) {
			case 1: // start tag
				// Same collection bookkeeping as processUpdates, but only the sync key and status
				// are taken and no commands are applied.
				if (codec.getTagCode() == 15) {
					collection = null;
					newSyncKey = null;
					status = 0;
				}
				break;
			case 3:
				String value = codec.getText();
				int code = codec.getTagCode();
				switch (code) {
				case 11:
					newSyncKey = value;
					break;
				case 18:
					collection = value;
					break;
				case 14:
					status = Integer.parseInt(value);
					break;
				default:
				}
				break;
			case 4:
				// We're done parsing the response
				more = false;
				// Returns the last status seen; loadInbox ignores it.
				ret = status;
				break;
			case 2: // end tag
				if (codec.getTagCode() == 15) {
					if (collection.equals(collectionId)) {
						syncKey = newSyncKey;
					}
				}
				break;
			default:
			}
		}
		return ret;
	}

	private void loadInbox(String theId) throws IOException {
		int ret;
		try {
			midlet.appendProgress("Loading Inbox...");

			requestUrl = urlBase + "Sync";
			buffer = new ByteArrayOutputStream();

			codec.begin(buffer);

			codec.writeStartTag(5);
			codec.writeStartTag(28);
			// When theId equals collectionId, a Collection with sync key "0" is written; the two
			// writeEnd calls close it and tag 28, and the one below closes tag 5.
			if (theId.equals(collectionId)) {
				codec.writeStartTag(15);
				codec.writeStringElement(16, "Email");
				codec.writeStringElement(11, "0");
				codec.writeStringElement(18, collectionId);
				codec.writeEnd();
				codec.writeEnd();
			}
			codec.writeEnd();

			// The getReplyStream() from transport class is an input stream.
			ret = postCommand("application/vnd.ms-sync.wbxml");
			if (ret == HttpConnection.HTTP_UNAUTHORIZED && retried == false) {
				retried = true;
				closeTransport();
				ret = postCommand("application/vnd.ms-sync.wbxml");
			}
			if (ret == HttpConnection.HTTP_OK) {
				// The reply is parsed only to update syncKey for the next Sync.
				prepareInbox();
			} else {
				midlet.setErrorMessage("The connection with your Exchange Server was lost, please verify that you have wireless coverage and try again");
				progress.appendLine(lastError);
				throw CANCELED;
			}
		} finally {
			closeTransport();
		}
	}

	/**
	 * Build HTTP authorization header using Base64 encoding
	 * Authentication is done using Microsoft Windows formatted user names
	 */
	private String buildAuthHeader() {
		StringBuffer sb = new StringBuffer(128);

		String domain = settings.getDomain();
		String userName = settings.getUserName();
		String password = settings.getPassword();

		if (domain.length() > 0) {
			sb.append(domain);
			sb.append("\\");
		}
		sb.append(userName);
		sb.append(":");
		sb.append(password);

		return "Basic " + Base64Encoder.encode(sb.toString().getBytes());
	}

	/**
	 * Construct MS ActiveSync compatible command URLs
	 */
	private String buildCommandUrl(String command) {
		StringBuffer sb = settings.isSslEnabled() ? new StringBuffer("https://") : new StringBuffer("http://");
		sb.append(settings.getServerUrl());
		sb.append("/Microsoft-Server-ActiveSync?User=");

		String name = settings.getUserName();
		int length = name.length();

		// Only spaces in the user name are percent-encoded, e.g. "a b" becomes "a%20b"; other
		// characters are copied unchanged.
		int i = 0;
		while (i < length) {
			char c = name.charAt(i);
			if (c == ' ') {
				sb.append("%20");
			} else {
				sb.append(c);
			}
			i++;

		}
		sb.append("&DeviceId=");
		sb.append(settings.getDeviceId());
		sb.append("&DeviceType=SmartPhone&Cmd=");
		// Called with an empty command for urlBase, so that URL ends in "Cmd=" and callers append
		// the command name.
		sb.append(command);

		return sb.toString();
	}

	/**
	 * Assumes the response starts with a status line like: HTTP/1.1 200 OK
	 * 抓出 response 的 status code: 200, 404, 401, etc
	 */
	private static int parseStatusCode(String line) {
		// Characters 9 to 11 hold the code: "HTTP/1.1 401 Unauthorized" gives "401" and thus 401.
		String s = line.substring(9, 12);
		return Integer.parseInt(s);
	}

	/**
	 * Assumes the response starts with a status line like: HTTP/1.1 200 OK
	 */
	private static String parseStatusMessage(String line) {
		// Keeps the code and reason, e.g. "401 Unauthorized", which postCommand stores as
		// lastError.
		return line.substring(9);
	}

	/**
	 * Generate RFC 822 style date and time header
	 */
	private static String buildDateHeader() {
		TimeZone tz = TimeZone.getTimeZone("GMT");
		Calendar cal = Calendar.getInstance(tz);
		StringBuffer s = new StringBuffer();

		cal.setTime(new Date(System.currentTimeMillis()));

		// Fields come from a GMT calendar, hence the fixed +0000 offset; minutes and seconds are
		// padded to two digits but the hour is not, so 9:05:07 is written as "9:05:07".
		int h = cal.get(Calendar.HOUR_OF_DAY);

		String m;
		int min = cal.get(Calendar.MINUTE);
		if (min < 10) {
			m = "0" + String.valueOf(min);
		} else {
			m = String.valueOf(min);
		}

		int sec = cal.get(Calendar.SECOND);
		String sc;
		if (sec < 10) {
			sc = "0" + String.valueOf(sec);
		} else {
			sc = String.valueOf(sec);
		}

		s.append("Date: ");
		// The raw Calendar values are passed on: DAY_OF_WEEK counts from SUNDAY = 1 and MONTH from
		// JANUARY = 0.
		s.append(MessageRecord.weekdayName(cal.get(Calendar.DAY_OF_WEEK))).append(", ");
		s.append(cal.get(Calendar.DATE)).append(" ");
		s.append(MessageRecord.monthName(cal.get(Calendar.MONTH))).append(" ");
		s.append(cal.get(Calendar.YEAR)).append(" ");
		s.append(h).append(":");
		s.append(m).append(":");
		s.append(sc);

		return s.append(" +0000\r\n").toString();
	}

	/**
	 * Sends ActiveSync commands to the sever
	 */
	private int postCommand(String contentType) {
		ByteArrayOutputStream s = null;// The ByteArrayOutputStream as a buffer
		int ret = -1;
		int inByte = 0;
		boolean more = true;
		String line = null;
		boolean failed = false;

		// Any transport from the previous request is closed first, so one connection is open at a
		// time.
		closeTransport();
		// A cancel made between two requests, while no transport was open, ends the sync here.
		if (cancelled) {
			throw CANCELED;
		}

		try {
			// HttpTransport2 is used when SSL is enabled, HttpTransport otherwise.
			transport = settings.isSslEnabled() ? new HttpTransport2() : new HttpTransport();
			if (retried) {
          				transport.setAuthorization(buildAuthHeader());
			}
			transport.setContentType(contentType);

			// The body is sent as buffer.toString(), which decodes the bytes with the platform
			// default encoding.
			ret = transport.sendRequest(requestUrl, "POST", buffer.toString()); // Prepare the connection
			if (ret == 100) { // 100 Continue: the real status line follows in the reply
				s = new ByteArrayOutputStream(); // ByteArrayOutputStream as a buffer
				if (transport.getReplyStream() != null) {
					// Read the reply line by line and pick out the status line
					while (more) {
						if (cancelled) {
							throw CANCELED;
						}
						// Bytes are read one at a time; an empty line or end of stream stops
						// reading, leaving any body on the stream for the decoder.
						inByte  = transport.getReplyStream().read(); // Read a byte
						if (inByte == 13) {      // Filter CR
							continue;
						} else if (inByte == 10) { // New line
							if (s.size() == 0) {
								more = false;
							} else {
								line = s.toString();
								// Each "HTTP/1.1" line replaces the status, so after a 100
								// response the final status line wins.
								if (line.startsWith("HTTP/1.1")) {
									lastError = parseStatusMessage(line);
									ret = parseStatusCode(line);                          
                								}
							}
							s.reset();
							continue;
						} else if (inByte == -1) { // End of stream
							more = false; // exit
						} else {
							s.write(inByte); // Write char to buffer
						}
					} // end while
				} else {
					progress.appendLine("No input stream available!");
				}
			} else {
				// For any status other than 100, the code and the transport's message are kept as
				// lastError, e.g. "404 Not Found".
				lastError = Integer.toString(ret) + " " + transport.getResponseMessage();
			}
			// Non-200 results are logged unless cancelled, except a 401 received before
			// credentials were sent, which the caller retries.
			if (!cancelled && ret != HttpConnection.HTTP_OK && (ret != HttpConnection.HTTP_UNAUTHORIZED || retried)) {
					progress.appendLine(lastError);
			}
		} catch (Exception e) {
			if (!cancelled) {
				progress.appendLine("postCmd send request: " + e.toString());
				midlet.setErrorMessage("Unable to communicate with your Exchange Server, please check your Server Settings and verify that you have wireless coverage");
				failed = true;
			}
		} finally {
			try {
				if (s != null) {
					s.close();
				}
			} catch (Exception e) {
				progress.appendLine("postCmd cleanup: " + e.getMessage());
				closeTransport();
			}
			// Throwing from finally turns a send failure or a cancel into CANCELED after the
			// transport is closed.
			if (cancelled || failed) {
				closeTransport();
				throw CANCELED;
			}
		}
		return ret;
	}

	private void closeTransport() {
		try {
			// Resetting to null lets later calls and cancel() skip a transport that is already
			// closed.
			if (transport != null) {
				transport.closeConnection();
				transport = null;
			}
		} catch (IOException e) {
			progress.appendLine(e.getMessage());
			e.printStackTrace();
		}
	}
}
