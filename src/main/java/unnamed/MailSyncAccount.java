/*
 * Mail account that sends ImapClientMsg requests over one of three protocols: 5 posts form-encoded
 * data to the httpServers URL, 6 uses the imapServers URL and 7 the smtpServers URL. sendRequest
 * switches the protocol to each message's kind and gates sending on connectionState. It lets
 * handleAuth run CONNECT, LOGIN or SELECT_MAILBOX first on protocol 6; otherwise it wraps the
 * message in a FolderList for ConnectionManager. onResponse moves connectionState from 2 to 3 and
 * stores tokens for ACCOUNT_ADD on protocol 5. On protocol 6 it tracks authState and retries NO or
 * BAD statuses up to three times; on protocol 7 it forwards progress. Both paths share authState,
 * protocol, protocolMode and serverUrls.
 */
package unnamed;

public final class MailSyncAccount extends AccountView {
  /**
   * Each list is semicolon-separated; MailController.getServerUrl turns it into the single URL
   * string kept in serverUrls.
   */
  public static final String[] imapServers = ResourceUtil.splitSemicolon("socket://imap.carrier.example:143;socket://imap.carrier.example:143;socket://imap.carrier.example:143;socket://imap.carrier.example:143");
  
  public static final String[] httpServers = ResourceUtil.splitSemicolon("http://http.carrier.example:80/cpg/cpg;http://http.carrier.example:80/cpg/cpg;http://http.carrier.example:80/cpg/cpg;http://http.carrier.example:80/cpg/cpg");
  
  public static final String[] smtpServers = ResourceUtil.splitSemicolon("socket://smtp.carrier.example:25;socket://smtp.carrier.example:25;socket://smtp.carrier.example:25;socket://smtp.carrier.example:25");
  
  /**
   * Used only to number the idx slots in the static block; its final value sizes the array built
   * by getAccountState.
   */
  private static int slotCount;
  
  /**
   * The static block hands these out in declaration order, idxAddress 0 through idxSessionKey 6, which
   * leaves slotCount at 7.
   */
  public static final int idxAddress;
  public static final int idxProviderType;
  public static final int idxToken;
  public static final int idxSecret;
  public static final int idxUserName;
  public static final int idxMobileToken;
  public static final int idxSessionKey;
  
  static {
    slotCount = 0;
    idxAddress = slotCount++;
    idxProviderType = slotCount++;
    idxToken = slotCount++;
    idxSecret = slotCount++;
    idxUserName = slotCount++;
    idxMobileToken = slotCount++;
    idxSessionKey = slotCount++;
  }
  
  /**
   * 2 for protocol 5, 3 for protocols 6 and 7; passed with serverUrls and protocol whenever a
   * connection is matched, dropped or requested.
   */
  private short protocolMode;
  /**
   * 0 = nothing confirmed, 1 after LOGIN succeeds, 2 after SELECT_MAILBOX or OPEN_MAILBOX
   * succeeds, 3 after LOGOUT; only protocol 6 uses it.
   */
  private int authState = 0;
  /**
   * Form-encoded type for protocol 5 and null for 6 and 7; handed to each FolderList request.
   */
  private String contentType;
  /**
   * Replaced from the server's reply in the ACCOUNT_ADD exchange and saved to account field 13;
   * exported at idxToken.
   */
  private String accessToken;
  /**
   * Set only in the constructor and exported at idxSecret.
   */
  private String refreshToken;
  /**
   * Comes from the constructor's listener argument cast to MailController, not from its handler
   * argument. It receives the completion, result and progress callbacks and stores account fields.
   */
  private MailController handler;
  /**
   * Mailbox that handleAuth selects after LOGIN; it is replaced by the mailbox of each successful
   * SELECT_MAILBOX or OPEN_MAILBOX.
   */
  public String selectedFolder = "INBOX";
  
  /**
   * Refreshes sessionValid through MailController before building the snapshot. Slots follow the
   * idx constants, so the array always has slotCount entries.
   */
  public final String[] getAccountState() {
    sessionValid = MailController.isSessionValid(MailController.findAccountByAddress(address));
    String[] slots = new String[slotCount];
    slots[idxAddress] = address;
    // The provider type as text, e.g. 42 becomes "42".
    slots[idxProviderType] = new StringBuffer()
        .append("")
        .append(providerType)
        .toString();
    slots[idxToken] = accessToken;
    slots[idxSecret] = refreshToken;
    slots[idxUserName] = userName;
    slots[idxMobileToken] = mobileToken;
    slots[idxSessionKey] = sessionKey;
    return slots;
  }
  
  /**
   * Passes the four values straight to a new ServerConfig.
   */
  public final Mailbox createConfig(
      String name, String path, int id, boolean enabled) {
    return new ServerConfig(name, path, id, enabled);
  }
  
  /**
   * Changes the endpoint list, mode and content type together. A code equal to the current
   * protocol, or other than 5, 6 or 7, changes nothing. For example, going from 5 to 6 picks the
   * imapServers URL, mode 3 and no content type.
   */
  private void applyProtocol(short protocolCode) {
    if(protocol != protocolCode) {
      if(protocolCode == 5) {
        serverUrls = MailController.getServerUrl(httpServers);
        protocol = protocolCode;
        protocolMode = 2;
        contentType = "application/x-www-form-urlencoded";
      } else if(protocolCode == 6) {
        serverUrls = MailController.getServerUrl(imapServers);
        protocol = protocolCode;
        protocolMode = 3;
        contentType = null;
      } else if(protocolCode == 7) {
        serverUrls = MailController.getServerUrl(smtpServers);
        protocol = protocolCode;
        protocolMode = 3;
        contentType = null;
      }
    }
  }
  
  /**
   * Every account starts in HTTP mode: protocol 5, mode 2, the httpServers URL and form encoding,
   * with serverType fixed at 1.
   */
  public static final MailSyncAccount createAccount(
      String token,
      short accountKind,
      String accessToken,
      String refreshToken,
      String login,
      String password,
      String displayName,
      String email,
      String server,
      String domain,
      String nickname,
      int flags,
      ResultListener listener,
      ResultHandler handler,
      MailController controller,
      boolean enabled,
      String secret,
      FolderList folderList) {
    String httpUrls = MailController.getServerUrl(httpServers);
    return new MailSyncAccount(1, httpUrls, (short) 5, (short) 2,
        "application/x-www-form-urlencoded", token, accountKind, accessToken,
        refreshToken, login, password, displayName, email, server, domain, nickname,
        flags, listener, handler, controller, enabled, secret, folderList);
  }
  
  /**
   * Private, so accounts are built only through createAccount.
   */
  private MailSyncAccount(
      int serverType,
      String serverUrl,
      short protocolCode,
      short mode,
      String contentType,
      String token,
      short accountKind,
      String accessToken,
      String refreshToken,
      String login,
      String password,
      String displayName,
      String email,
      String server,
      String domain,
      String nickname,
      int flags,
      ResultListener listener,
      ResultHandler handler,
      MailController controller,
      boolean enabled,
      String secret,
      FolderList folderList) {
    super(serverUrl, token, accountKind, login, password,
        displayName, email, server, domain, nickname, protocolCode,
        flags, listener, handler, controller, enabled, secret, folderList);
    protocolMode = mode;
    this.contentType = contentType;
    this.accessToken = accessToken;
    this.refreshToken = refreshToken;
    // The listener must be a MailController, or this cast throws ClassCastException.
    this.handler = (MailController) listener;
  }
  
  public final void sendRequest(
      ImapClientMsg message,
      ResultListener listener,
      Object context,
      ResultHandler handler) {
    // Switching to the message's kind first makes the connection checks below and the FolderList
    // request use the new endpoint.
    applyProtocol(message.kind);
    // While connectionState is 1, only an HTTP message, an idle message on 7 or a first-command
    // message on 6 opens the connection (state 2). Anything else is dropped with no callback.
    if(connectionState == 1) {
      if(protocol == 5) {
        connectionState = 2;
      } else if(protocol == 7 && message.isIdle()) {
        connectionState = 2;
        ConnectionManager.getInstance(folders)
            .dropIfMatching(this, serverUrls, protocol, protocolMode);
      } else {
        if(protocol != 6 || !message.isFirstCommand()) {
          return;
        }
        connectionState = 2;
      }
    }
    // When handleAuth returns true it has already dispatched the session, so nothing is sent here.
    // Otherwise the message is wrapped alone in a FolderList and sent.
    if(!handleAuth(message)) {
      FolderList folderList = new FolderList(
          new ImapClientMsg[] { message },
          this,
          context,
          getRequestTag(),
          handler);
      folderList.setRequest(
          serverUrls, protocol, protocolMode, (short) 0,
          providerType, contentType);
      ConnectionManager.getInstance(folders).send(folderList, true);
      lastSendTime = System.currentTimeMillis();
      lastRequestTime = System.currentTimeMillis();
    }
  }
  
  /**
   * Runs only for protocol 6 and returns true when it took over by dispatching the session. For
   * any non-noop: a refused state gets CONNECT, authState 0 in login state gets LOGIN, authState 1
   * in selected state gets SELECT_MAILBOX on selectedFolder, and authState 2 sends as is.
   */
  private boolean handleAuth(ImapClientMsg request) {
    if(protocol == 6) {
      // State 3 is reported to the registry and cleared first, so after a LOGOUT the sequence
      // starts over.
      if(authState == 3) {
        ConnectionManager.getInstance(folders)
            .dropIfMatching(this, serverUrls, protocol, protocolMode);
        authState = 0;
      }
      ImapTransaction session = request.session;
      if(!request.isNoop()) {
        if(!ConnectionManager.getInstance(folders)
            .matchesConnection(this, serverUrls, protocol, protocolMode)) {
          // Reset so the next request starts the sequence from LOGIN again.
          authState = 0;
          session.insertCurrent(ImapTransaction.CONNECT);
          session.dispatch();
          return true;
        }
        // State 2 needs no setup. State 1 outside selected state and state 0 outside login state
        // also fall through, and the request is sent as is.
        if(authState != 2) {
          if(authState == 1) {
            if(session.isSelectedState()) {
              session.insertCurrent(ImapTransaction.SELECT_MAILBOX);
              session.setArgument(
                  ImapTransaction.MAILBOX_ARG, selectedFolder);
              session.dispatch();
              return true;
            }
          } else if(session.isLoginState()) {
            session.insertCurrent(ImapTransaction.LOGIN);
            session.dispatch();
            return true;
          }
        }
      } else {
        // A noop clears authState, so the next non-noop request goes through LOGIN again when the
        // session is in login state.
        authState = 0;
      }
    }
    return false;
  }
  
  public final void onResponse(
      int code, String message, ImapServerMessage response,
      Object context, FolderList folderList) {
    try {
      short protocolCode = folderList.type;
      // A failure code on protocol 6 after any setup progress drops the connection and replays the
      // first parser through handleAuth. authState is 0 afterwards, so a further failure before
      // setup advances skips this branch and is reported below.
      if(protocolCode == 6 && code >= 2000 && authState != 0) {
        applyProtocol(protocolCode);
        ConnectionManager.getInstance(folders).dropIfMatching(
            this, serverUrls, protocol, protocolMode);
        authState = 0;
        if(handleAuth((ImapClientMsg) folderList.parsers[0])) {
          return;
        }
      }
      if(code >= 2000 || response == null) {
        // 200201 keeps its own code and string 87; any other failure, or a missing response, is
        // reported as 2003 with string 60.
        if(code == 200201) {
          message = LocaleStrings.getString(87);
          FolderList.reportError(
              code, message, null, context, folderList);
          return;
        }
        message = LocaleStrings.getString(60);
        FolderList.reportError(
            2003, message, null, context, folderList);
        return;
      }
      ImapServerMessage serverMsg = response;
      // While connectionState is 1 the response is ignored. In state 2 it must pass the same test
      // sendRequest uses before the state moves to 3.
      if(connectionState != 1) {
        if(connectionState == 2) {
          ImapClientMsg request = serverMsg.descriptor;
          if(protocolCode == 5) {
            connectionState = 3;
          } else if(protocolCode == 7 && request.isIdle()) {
            connectionState = 3;
          } else {
            if(protocolCode != 6 || !request.isFirstCommand()) {
              return;
            }
            connectionState = 3;
          }
        }
        Integer op;
        if(protocolCode == 5) {
          // The caller's context carries the operation as an Integer.
          op = (Integer) context;
          // ACCOUNT_ADD gets token handling unless the server answered 8011. Account field 7 equal
          // to "1" decides whether the mobile token, field 18 and the expiry are also stored.
          if(op == ImapTransaction.ACCOUNT_ADD
              && serverMsg.code != 8011) {
            int index = MailController
                .findAccountByAddress(address);
            boolean hasAccount = index != -1;
            String storeSetting = handler
                .getAccountField(index, 7);
            boolean storeValues = "1".equals(storeSetting);
            // On done, the token is always written to field 13 and the expiry set to
            // Long.MAX_VALUE, whether or not the values are stored.
            if(serverMsg.done) {
              accessToken = serverMsg.descriptor.getSlot();
              handler
                  .setAccountField(
                      index, 13,
                      accessToken, false);
              if(!ResourceUtil.isEmpty(serverMsg.mobileToken)) {
                mobileToken = serverMsg.mobileToken;
                if(storeValues) {
                  handler
                      .setAccountField(
                          index, 15,
                          mobileToken, false);
                }
              }
              tokenExpiry = Long.MAX_VALUE;
              if(storeValues) {
                handler
                    .setAccountField(
                        index,
                        18,
                        "1", false);
                handler
                    .setAccountField(
                        index,
                        16,
                        String.valueOf(
                            tokenExpiry), false);
              }
              sessionValid = true;
            } else if(serverMsg.code == 8053) {
              accessToken = serverMsg.slotNumber;
              handler
                  .setAccountField(
                      index, 13,
                      accessToken, false);
              serverMsg.descriptor.session.dispatch();
              return;
            }
            handler
                .onRequestComplete(
                    code, message, serverMsg, op);
            // notifyStatus runs only when the account's address was found.
            if(hasAccount) {
              notifyStatus(9);
            }
            return;
          }
          handler
              .onRequestComplete(
                  code, message, serverMsg, op);
          return;
        } else {
          // Protocol 7 responses only report progress; other protocol codes are dropped.
          if(protocolCode != 6) {
            if(protocolCode == 7) {
              op = (Integer) context;
              handler
                  .onProgress(
                      code, message, serverMsg, op);
            }
            return;
          }
          op = (Integer) context;
          // Only a status response without code 1002 is checked for NO or BAD; everything else
          // reaches onRequestResult.
          if(serverMsg.hasStatus()) {
            if(!serverMsg.hasCode1002()) {
              ImapTransaction session = serverMsg.descriptor.session;
              if(serverMsg.isStatusNo()) {
                // A NO status on LOGIN is not retried and falls through to onRequestResult.
                if(op != ImapTransaction.LOGIN) {
                  // retry the transaction up to three times on a fresh connection
                  int retries = session.retries + 1;
                  // With retries starting at 0, attempts run at 1, 2 and 3. The fourth failure
                  // reports 2003 with op as context and no folder list.
                  if(retries <= 3) {
                    session.retries = retries;
                    applyProtocol((short) 6);
                    ConnectionManager.getInstance(folders)
                        .dropIfMatching(
                            this, serverUrls, protocol, protocolMode);
                    // Cleared so handleAuth runs the LOGIN/SELECT sequence on the new connection
                    // before the original request.
                    authState = 0;
                    if(!handleAuth(serverMsg.descriptor)) {
                      session.dispatch();
                    }
                    return;
                  }
                  message = LocaleStrings.getString(60);
                  FolderList.reportError(
                      2003, message, null, op, null);
                  return;
                }
              } else if(serverMsg.isStatusBad()) {
                // A BAD status is retried on the current connection without the login sequence,
                // and shares the retry counter with the NO-status path.
                int retries = session.retries + 1;
                if(retries <= 3) {
                  session.retries = retries;
                  session.dispatch();
                  return;
                }
                message = LocaleStrings.getString(60);
                FolderList.reportError(
                    2003, message, null, op, null);
                return;
              }
            }
          } else {
            if(op == ImapTransaction.LOGIN) {
              authState = 1;
            } else if(op == ImapTransaction.SELECT_MAILBOX || op == ImapTransaction.OPEN_MAILBOX) {
              // The lock keeps authState and selectedFolder changing together.
              synchronized(this){
                authState = 2;
                selectedFolder = serverMsg.descriptor.getMailbox();
              }
            } else if(op == ImapTransaction.LOGOUT) {
              authState = 3;
            }
          }
          handler
              .onRequestResult(code, message, serverMsg, op);
          return;
        }
      }
      return;
      
    } catch(Exception ex) {
      try {
        FolderList.reportError(
            code, Integer.toString(code), null, context, folderList);
        return;
      } catch(Exception e) {
        return;
      }
    }
  }
}
