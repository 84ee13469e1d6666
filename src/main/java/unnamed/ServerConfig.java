/*
 * Mailbox subclass whose createBody returns a ResultBuffer bound to this config and the given
 * index and parent. maxRetries starts at -1 and serverPairs at null, and both constructors pass
 * their values straight to Mailbox.
 */
package unnamed;

public final class ServerConfig extends Mailbox {
  
  public int maxRetries = -1;
  
  public String[][] serverPairs = null;
  
  public final MessageFolder createBody(
      int index, Mailbox parent) {
    return new ResultBuffer(this, index, parent);
  }
  
  public ServerConfig(String name, String path, String label,
      short type, short status, boolean selectable, boolean readOnly, boolean subscribed,
      boolean hidden, int count, int unread, int id) {
    super(name, path, label, type, status, selectable, readOnly, subscribed, hidden,
        count, unread, id);
  }
  
  public ServerConfig(String name, String path, int id,
      boolean enabled) {
    super(name, path, id, enabled);
  }
}
