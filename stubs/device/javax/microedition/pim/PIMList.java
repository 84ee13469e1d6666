/*
 * Device stand-in for JSR-75 PIM (javax.microedition.pim), which MicroEmulator does not provide:
 * replaces the phone's PIMList. Only the members the program calls.
 */
package javax.microedition.pim;

import java.util.Enumeration;

public interface PIMList {
    Enumeration items() throws PIMException;

    void close() throws PIMException;

    int[] getSupportedFields();

    boolean isSupportedField(int field);

    int stringArraySize(int stringArrayField);
}
