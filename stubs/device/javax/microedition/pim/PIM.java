/*
 * Device stand-in for JSR-75 PIM (javax.microedition.pim), which MicroEmulator does not provide:
 * replaces the phone's PIM entry point. Its one contact list is the address book in AddressBook.
 */
package javax.microedition.pim;

public abstract class PIM {
    public static final int CONTACT_LIST = 1;
    public static final int READ_ONLY = 1;
    public static final int WRITE_ONLY = 2;
    public static final int READ_WRITE = 3;

    private static PIM instance;

    protected PIM() {
    }

    public static synchronized PIM getInstance() {
        if (instance == null) {
            instance = new AddressBook();
        }
        return instance;
    }

    public abstract String[] listPIMLists(int pimListType);

    public abstract PIMList openPIMList(int pimListType, int mode) throws PIMException;
}
