package unnamed;

/**
 * Base of the protocol messages (ImapClientMsg): renders a batch for the wire and fills the
 * numbered placeholders of the command templates.
 */
public class DesCipher {

    /**
     * Renders the batch as the bytes of protocol kind 5, 6 or 7. ImapClientMsg throws on a batch
     * it cannot render.
     */
    public static final byte[] encode(DesCipher[] messages, short kind) {
        return ImapClientMsg.renderMessage((ImapClientMsg[]) messages, kind);
    }

    /**
     * Replaces %1 to %9 with the matching argument; a null argument gives the empty string. For
     * example, "SELECT \"%1\"" with {"INBOX"} gives SELECT "INBOX". Inserted values are not
     * scanned again.
     */
    public static final String format(String pattern, String[] args) {
        StringBuffer out = new StringBuffer(pattern.length() + 32);
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            int n = i + 1 < pattern.length() ? pattern.charAt(i + 1) - '1' : -1;
            if (c == '%' && n >= 0 && n < 9 && n < args.length) {
                if (args[n] != null) {
                    out.append(args[n]);
                }
                i++;
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }
}
