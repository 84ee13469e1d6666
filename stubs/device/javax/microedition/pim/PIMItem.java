/*
 * Device stand-in for JSR-75 PIM (javax.microedition.pim), which MicroEmulator does not provide:
 * replaces the phone's PIMItem. Only the members the program calls.
 */
package javax.microedition.pim;

public interface PIMItem {
    PIMList getPIMList();

    int countValues(int field);

    String getString(int field, int index);

    String[] getStringArray(int field, int index);

    void addString(int field, int attributes, String value);

    void addStringArray(int field, int attributes, String[] value);

    void setString(int field, int index, int attributes, String value);

    void removeValue(int field, int index);

    void commit() throws PIMException;
}
