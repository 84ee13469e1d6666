/*
 * Callback for progress carrying a token, action code, server message and context.
 */
package unnamed;

public interface ResultHandler {
  public void onProgress(String token, int action, ImapServerMessage message, Object context);
}
