/*
 * Callback taking one result's code, message, server response, caller context and request.
 */
package unnamed;

public interface ResultListener
{
    void onResult(final int code, final String message, final ImapServerMessage response, final Object context, final FolderList request);
}
