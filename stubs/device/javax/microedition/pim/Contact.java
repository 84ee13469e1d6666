/*
 * Device stand-in for JSR-75 PIM (javax.microedition.pim), which MicroEmulator does not provide:
 * replaces the phone's Contact (field 103 is the e-mail, 106 the name).
 */
package javax.microedition.pim;

public interface Contact extends PIMItem {
}
