/*
 * Device stand-in for JSR-75 PIM (javax.microedition.pim), which MicroEmulator does not provide:
 * replaces the phone's ContactList.
 */
package javax.microedition.pim;

public interface ContactList extends PIMList {
    Contact createContact();
}
