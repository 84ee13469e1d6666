package unnamed;

/**
 * A single callback receiving an int, a string, a server message, an object and a folder list.
 */
public interface ResultListener
{
    void onResult(final int p0, final String p1, final ImapServerMessage p2, final Object p3, final FolderList p4);
}
