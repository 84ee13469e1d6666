/*
 * Static helpers for a MIDP interface: UTF-8 and charset conversion, splitting and joining, hex
 * and triple-DES encoding, file writing through FileConnection, themed icon loading with an image
 * cache, and link marking in message text. Text goes from formatText, which cuts it into lines,
 * through markLinks, which wraps e-mail addresses, URLs, phone numbers and line breaks in
 * private-use marker characters, to buildTextSegments, which reads the markers back and lays out
 * words or whole links. Icons need registerTheme and registerIconNames, then setThemeName; getIcon
 * decodes an int tag and loadIcon loads and caches the image. Theme tables, cache and pin lists
 * are static and guarded by lock.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ResourceUtil {

    /**
     * Shared Boolean objects for places such as Hashtable or Vector values, which need an object
     * rather than a primitive.
     */
    public static final Boolean TRUE  = new Boolean(true);
    public static final Boolean FALSE = new Boolean(false);
	
    /**
     * End markers for an e-mail address, searched forward from its start by markLinks; ". "
     * carries a space so the dot inside a domain does not end the address.
     */
    private static final String[] trailingDelimiters = {
        "}", "]", ">", "\"", " ", ". ", "'", ",", ";", "(", ")" };
    /**
     * Start markers for an e-mail address, searched backward from the '@'; the span begins just
     * after the nearest one, so a "mailto:" prefix stays outside the tagged address.
     */
    private static final String[] leadingDelimiters = {
        "{", "[", "<", "\"", " ", "mailto:", "'", ",", ";", "(", ")" };
    /**
     * End markers for a URL; ", " and "; " carry a space so commas and semicolons inside a query
     * string do not end the link, while ". " ends it at a sentence's full stop.
     */
    private static final String[] delimitersWithSpace = {
        "}", "]", ">", "\"", " ", ". ", "'", ", ", "; ", "(", ")" };
    /**
     * Base folder for writeFile with pathId 1, read once from the "pictures" application property
     * in the static initializer.
     */
    private static final String picturesPath;

    /**
     * Monitor guarding the theme tables, the image cache and the pin lists; the methods declared
     * synchronized lock the class object instead, which is a different monitor.
     */
    private static Object lock = new Object();
    /**
     * Icon names whose images, once loaded by loadIcon, get their cache keys added to pinnedKeys
     * so compactCache keeps them.
     */
    private static Vector iconNames = new Vector();

    /**
     * Set by invalidateCache and cleared by compactCache, which does nothing while this is false.
     */
    private static boolean cacheDirty;
    /**
     * Charset used by toBytes, chosen lazily by detectEncoding on first use.
     */
    private static String  encodingName;

    /**
     * Maps a scheme number, as a decimal string, to the theme subfolder that loadIcon puts into
     * themed icon paths; the scheme is the tag shifted right by 20.
     */
    private static Hashtable themeNames         = new Hashtable();
    /**
     * Maps a scheme number string to the default name, which is both the top resource folder and
     * the key into the icon name tables.
     */
    private static Hashtable themeDirs          = new Hashtable();
    /**
     * Maps a scheme number string to the theme that loadIcon retries when a themed icon fails to
     * load.
     */
    private static Hashtable fallbackThemeNames = new Hashtable();
    /**
     * Default name to icon-name array for themed icons; the array is indexed by bits 8 to 15 of
     * the tag.
     */
    private static Hashtable themeIconTable     = new Hashtable();
    /**
     * Default name to icon-name array for icons whose tag has the 0x10000 bit set; these are
     * loaded from outside any theme folder.
     */
    private static Hashtable defaultIconTable   = new Hashtable();

    /**
     * Holds two kinds of entry: whole images keyed by resource path, and single frames cut from
     * them keyed by the tag as a decimal string.
     */
    private static Hashtable imageCache         = new Hashtable();

    /**
     * Cache keys kept by compactCache; this vector survives compaction, unlike
     * secondaryPinnedKeys, whose images are kept once but whose list is emptied by resetCache.
     */
    private static Vector pinnedKeys          = new Vector();
    private static Vector secondaryPinnedKeys = new Vector();

    /**
     * Image bytes that loadIcon decodes, without caching, each time tag 0x111900 is requested.
     */
    public static byte[] attachmentData = null;
    
    static {
        // Requires UiController.midletInstance to be set before this class is first touched, since
        // the property is read during class initialization.
        picturesPath = UiController.midletInstance.getAppProperty("pictures");
    }
    
    public final static synchronized Image findImage(String name) {
        return null;
    }
    
    public final static boolean isEmpty(String value) {
        return ((value == null) || (value.length() == 0));
    }

    /**
     * Keeps the first occurrence of each non-null string in input order, comparing by equals
     * through Vector.contains, so {"a", null, "b", "a"} gives [a, b]; the cost grows with the
     * square of the array length.
     */
    public final static Vector toUniqueVector(String[] strings) {
        Vector stringIds = new Vector();
        for (int i=0; i < strings.length; i++)
            if (strings[i] != null) {
                if (!stringIds.contains(strings[i]))
                    stringIds.addElement(strings[i]);
            }
        return stringIds;
    }
    
    // A marker with the 0x100 bit set is followed by a char holding its type code
    public final static void appendMarker(StringBuffer buffer, char marker, short tag) {
        // The pair is read back by buildTextSegments, which XORs out the 0x100 bit and subtracts
        // 0xE100: marker 0xE001 with tag 3 is stored as 0xE101, 0xE103 and decodes to 0xE001 and
        // 3.
        buffer.append((char)(marker | 0x100));
        buffer.append((char)(0xE100 + tag));
    }

    /**
     * Range test for the private-use characters used as markers, from 0xE000 up to but not
     * including 0xF8FF; text that already holds such characters is treated as markers too.
     */
    private static boolean isMarkerChar(char value) {
        return ((value >= 0xE000) && (value < 0xF8FF));
    }

    /**
     * Falls back to the platform default charset when the named one is unsupported.
     */
    public final static byte[] toBytesWithCharset(String value, String charset) {
        try {
            return value.getBytes(charset);
        } catch (UnsupportedEncodingException e) {
            return value.getBytes();
        }
    }

    /**
     * Encodes with the charset chosen by detectEncoding and returns an empty array if that charset
     * cannot be used.
     */
    public final static byte[] toBytes(String value) {
        if (encodingName == null) detectEncoding();

        try {
            return value.getBytes(encodingName);
        } catch (UnsupportedEncodingException e) {
            return new byte[] {};
        }
    }

    /**
     * Decodes as UTF-8 through decodeUtf8 whatever encodingName holds; malformed input makes
     * decodeUtf8 return null, which is passed back, while a null array ends in "" after both
     * attempts throw.
     */
    public final static String fromBytes(byte[] bytes) {
        if (encodingName == null) detectEncoding();

        try {
            return decodeUtf8(bytes, 0, bytes.length);
        } catch (Exception e) {
            try {
                return decodeUtf8(bytes, 0, bytes.length);
            } catch (Exception e2) {
                return "";
            }
        }
    }

    /**
     * UTF-8 goes through decodeUtf8, so malformed bytes give null instead of replacement
     * characters; other charsets use the String constructor, and an unsupported one falls back to
     * the platform default.
     */
    public final static String fromBytesWithCharset(byte[] bytes, String expectedEncoding) {
        try {
            if ("UTF-8".equals(expectedEncoding))
                return decodeUtf8(bytes, 0, bytes.length);
            else
                return new String(bytes, expectedEncoding);
        } catch (UnsupportedEncodingException e) {
            return new String(bytes);
        }
    }

    /**
     * Empties the previous vector before replacing it, so a vector handed in earlier is cleared in
     * the caller's hands too; keys already in pinnedKeys stay pinned.
     */
    public final static void setIconNames(Vector newIconNames) {
        if( ResourceUtil.iconNames != null ) {
            ResourceUtil.iconNames.removeAllElements();
            ResourceUtil.iconNames = null;
            System.gc();
        }
        ResourceUtil.iconNames = newIconNames;
    }

    /**
     * With purge false the dirty flag only takes effect at the next compactCache call.
     */
    public final static void invalidateCache(boolean purge) {
        cacheDirty = true;
        if (purge) compactCache();
    }
    
    /**
     * Probes whether the platform accepts the UTF-8 charset name; if it does not, the MIDP
     * "microedition.encoding" system property names the charset instead.
     */
    private static void detectEncoding() {
        try {
            "".getBytes("UTF-8"); 
            encodingName = "UTF-8";
        } catch (UnsupportedEncodingException e) {
            encodingName = System.getProperty("microedition.encoding");
        }    
    }
    
    /**
     * Copies content up to bounds[0], then the marker, the span from bounds[0] to the exclusive
     * bounds[1], then the closing char 0xE008; text after bounds[1] is not copied, so markLinks
     * deletes through bounds[1] and rescans the rest. For "call 5551234 now" with bounds {5, 12}
     * it appends "call ", the marker, "5551234" and 0xE008.
     */
    public final static void appendTagged(StringBuffer buffer, char marker, StringBuffer content, int[] bounds) {
        if (bounds[0] > 0) {
            buffer.append(content.toString().substring(0, bounds[0]));
        }
        buffer.append(marker);
        buffer.append(content.toString().substring(bounds[0],bounds[1]));
        buffer.append('\uE008');
    }
    
    /**
     * Compares prefix.length bytes starting at offset; the caller must keep offset plus that
     * length within source, and an empty prefix matches anywhere.
     */
    public final static boolean matchesAt(byte[] source, int offset, byte[] prefix) {
        int length = prefix.length;
        for (int i = 0; i < length; i++) {
            if (source[offset + i] != prefix[i])
                return false;
        }
        return true;
    }

    /**
     * A null array gives "", and so does an empty one; {"a", "b"} with ',' gives "a,b", or "a,b,"
     * when trailing is true.
     */
    public final static String join(String[] tokens, char delimiter, boolean trailing) {
        if (tokens != null) {
            StringBuffer buffer = new StringBuffer();
            for (int i=0; i < tokens.length; i++) {
                buffer.append(tokens[i]);
                if (i == tokens.length - 1) {
                    if (trailing == true)
                        buffer.append(delimiter);
                } else {
                    buffer.append(delimiter);
                }
            }
            return buffer.toString();
        } else {
            return "";
        }
    }    
    
    public final static String removeChar(char charToRemove, String str) {
        StringBuffer buffer = new StringBuffer("");
        for (int i=0; i < str.length(); i++) {
            if (str.charAt(i) != charToRemove)
                buffer.append(str.charAt(i));
        }
        return buffer.toString();
    }

    /**
     * Encodes key and value with toBytes, encrypts them with desCrypt, whose 8-byte zero padding
     * makes the output a multiple of 16 hex digits, and writes each byte as two lowercase hex
     * digits: byte -1 masks to 0xFF and becomes "ff", and 0x0A becomes "0a" through the
     * leading-zero step. decryptFromHex reverses this.
     */
    public final static String encryptToHex(String key, String value) {
        byte[] bytes = desCrypt(toBytes(value), toBytes(key), true);
        StringBuffer encrypted = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            byte b = bytes[i];
            int u = b & 0xFF;
            if (u < 0x10) encrypted.append('0');
            encrypted.append(Integer.toString(u, 16));
        }
        return encrypted.toString();		
	}

    /**
     * Uses the platform default charset, not encodingName, so "A" gives "41" on ASCII-compatible
     * platforms; the zero pad keeps every byte two digits wide.
     */
    public final static String toHex(String value) {
        byte[] bytes = value.getBytes();
        StringBuffer hex = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            int u = bytes[i] & 0xFF;
            if (u < 0x10) hex.append('0');
            hex.append(Integer.toHexString(u));
        }
        return hex.toString();
    }

    /**
     * Moves backward from dataIndex to the nearest position where every byte of sought matches, or
     * returns -1; reads reach pos plus sought.length minus one, which the caller must keep within
     * data, and sought needs at least one byte. For data "abcab", sought "ab" and dataIndex 4:
     * position 4 holds 'b', position 3 matches, so 3 is returned.
     */
    public final static int lastIndexOf(byte[] sought, int dataIndex, byte[] data) {
        int pos = dataIndex;
        boolean found = false;
        while (pos > -1 && !found) {
            if (data[pos] == sought[0]) {
                boolean matched = true;
                for (int i = 1; i < sought.length; i++) {
                    if (data[pos + i] != sought[i]) {
                        matched = false;
                        break;
                    }
                }
                if (matched == true) found = true;
            }
            if (found == false)
                pos--;
        }
        return pos;
    }
    
    /**
     * Compares with the stored name so that repeating the current theme keeps the cache; a real
     * change drops every cached image, pinned ones included, because frames cached under tag keys
     * do not carry the theme and would otherwise return the old theme's images.
     */
    public final static void setThemeName(String themeName, int scheme) {
        synchronized(lock) {
            String previousName = (String)themeNames.get(Integer.toString(scheme));
            if ((previousName == null) || (!previousName.equals(themeName))) {
                themeNames.put(Integer.toString(scheme), themeName);
                clearCache();
            }
        }
    }
    
    /**
     * defaultName becomes the resource folder and table key for every tag of this scheme; an empty
     * fallbackTheme disables the retry in loadIcon.
     */
    public final static void registerTheme(String defaultName, int scheme, String fallbackTheme) {
        synchronized(lock) {
            themeDirs.put(Integer.toString(scheme), defaultName);
            fallbackThemeNames.put(Integer.toString(scheme), fallbackTheme);
        }
    }
    
    /**
     * themeable decides whether the names live under theme subfolders, matching tags with the
     * 0x10000 bit clear, or directly under the icons folder.
     */
    public final static void registerIconNames(String defaultName, boolean themeable, String[] icons) {
        synchronized(lock) {	
            if (themeable)
                themeIconTable.put(defaultName, icons);
				else
                defaultIconTable.put(defaultName, icons);
        }
    }

    /**
     * The scheme is the tag's bits from 20 upward; for tag 0x200321 the scheme is "2", and
     * loadIcon reads icon index 3, frame count 2 and frame 1 from the lower bits. Returns null
     * when the icon cannot be loaded.
     */
    public final static Image getIcon(int tag) {
        synchronized(lock) {	    	
            String scheme = Integer.toString(tag>>20);
            String defaultName = (String)themeDirs.get(scheme);
            String themeName = (String)themeNames.get(scheme);
            return ResourceUtil.loadIcon(tag, themeName, defaultName);
        }
    }

    /**
     * Unlike compactCache, this discards pinned images and empties both pin lists.
     */
    public final static void clearCache() {
        synchronized(lock) {
            resetCache(true);
        }   
    }

    /**
     * An empty property value counts as missing.
     */
    public final static String getPropertyOrDefault(String property, String defaultString) {
        String candidate = UiController.midletInstance.getAppProperty(property);
        if (isEmpty(candidate)) 
            return defaultString;
        else 
            return candidate;
    }
    
    /**
     * Each pair of hex digits becomes one byte, so an odd last digit is ignored and a non-hex pair
     * throws NumberFormatException; desCrypt strips trailing zero bytes after decrypting, which
     * removes the padding but also any zero bytes that ended the original text.
     */
    public final static String decryptFromHex(String key, String value) {
        byte[] encryptedValue = new byte[value.length() / 2];
        for (int i = 0; i < encryptedValue.length; i++) {
            encryptedValue[i] = (byte) Integer.parseInt(value.substring(i*2, (i*2) + 2),16);
        }
        return fromBytes(desCrypt(encryptedValue, toBytes(key), false));
    }

    /**
     * Runs one indexOf per digit from startIndex and keeps the smallest hit, or -1 when the rest
     * holds no ASCII digit.
     */
    private static int indexOfFirstDigit(String line, int startIndex) {
        int firstDigitIndex = -1;
        for (char c = '0'; c <= '9'; c++) {
            int digitIndex = line.indexOf(c, startIndex);
            if (digitIndex != -1) {
                if (firstDigitIndex != -1)
                    firstDigitIndex = Math.min(firstDigitIndex, digitIndex);
                else
                    firstDigitIndex = digitIndex;
            }
        }
        return firstDigitIndex;
    }
    
    /**
     * Character version of lastIndexOf, with the same backward scan and the same bound: reads
     * reach pos plus sought.length() minus one.
     */
    public final static int lastIndexOfString(String sought, int dataIndex, String wholeString) {
        int pos = dataIndex;
        boolean found = false;
        while (pos > -1 && !found) {
            if (wholeString.charAt(pos) == sought.charAt(0)) {
                boolean matched = true;
                for (int i = 1; i < sought.length(); i++) {
                    if (wholeString.charAt(pos + i) != sought.charAt(i)) {
                        matched = false;
                        break;
                    }
                }
                if (matched == true) 
                    found = true;
            }
            if (found == false)
                pos--;
        }
        return pos;
    }
    
    /**
     * Replaces non-overlapping matches from left to right by rebuilding result from each gap and
     * the replacement, so replace("a-b-c", "-", "+") gives "a+b+c"; oldSubstring must be
     * non-empty, since an empty one is found at searchArea each time and searchArea never
     * advances.
     */
    public final static String replace(String originalString, String oldSubstring, String replacementString) {
        int searchArea = 0;
        String result = "";
        while (true) {
            int oldIndex = originalString.indexOf(oldSubstring, searchArea);
            if (oldIndex < 0) {
                break;
            }
            result = result + originalString.substring(searchArea, oldIndex) + replacementString;
            searchArea = oldIndex + oldSubstring.length();
        }
        // The tail after the last match is added only when it is non-empty; a match at the very
        // end leaves nothing to add.
        if (searchArea < originalString.length())
            return result + originalString.substring(searchArea);
        return result;
    }
    
    public final static void splitUrl(String url, String[] fields) {
        String host;
        String path = "/";
        int schemeDelimiter = url.indexOf("://");
        if (schemeDelimiter != -1) {
            int pathStartIndex = url.indexOf('/', schemeDelimiter + 3);
            if (pathStartIndex != -1) {
                path = url.substring(pathStartIndex);
                host = url.substring(schemeDelimiter + 3, pathStartIndex );
            } else {
                host = url.substring(schemeDelimiter + 3);
            }
            fields[0] = url.substring(0, schemeDelimiter + 3);
            fields[1] = host;
            fields[2] = path;
        }
    }
    
    /**
     * Assigns new collections instead of clearing the old ones, which compactCache relies on when
     * it keeps the old pinnedKeys vector and its entries across this call; with gc true the
     * dropped images can be reclaimed at once.
     */
    private static void resetCache(boolean gc) {
        synchronized (lock) {
            imageCache = new Hashtable();
            pinnedKeys = new Vector();
            secondaryPinnedKeys = new Vector();
        }
        if (gc) {
            System.gc();
        }
    }
    
    // Drops every cached image except the pinned ones
    public final static void compactCache() {
        // Does nothing until invalidateCache has set cacheDirty, and nothing while the cache is
        // empty; otherwise images under both pin lists are copied into a new table that becomes
        // the whole cache.
        synchronized(lock) {
            if(cacheDirty) {
                cacheDirty = false;
                Hashtable pinned = new Hashtable();
                if (!imageCache.isEmpty()) {
                    for (int i = 0; i < pinnedKeys.size(); i++) {
                        String key = (String)pinnedKeys.elementAt(i);
                        Image d = (Image)imageCache.get(key);
                        if (d != null)
                            pinned.put(key, d);
                    }
                    for (int i = 0; i < secondaryPinnedKeys.size(); i++) {
                        String key = (String)secondaryPinnedKeys.elementAt(i);
                        Image d = (Image)imageCache.get(key);
                        if (d != null)
                            pinned.put(key, d);
                    }
                    // resetCache swaps in an empty pinnedKeys, so the old vector is saved and put
                    // back to keep the pin list for later compactions; secondaryPinnedKeys is not
                    // restored.
                    Vector keys = pinnedKeys;
                    resetCache(true);
                    pinnedKeys = keys;
                    // When no pinned image was cached, the fresh empty table from resetCache stays
                    // in place.
                    if (!pinned.isEmpty())
                        imageCache = pinned;
                }
            }
        }
    }

    /**
     * pathId 1 puts the file under picturesPath and inserts a "/" only when that path lacks a
     * trailing one; any other pathId takes filename as a full file URL. Missing files are created
     * first, and an existing file with overwrite false makes the method throw Exception("file
     * exists").
     */
    public final static void writeFile(short pathId, String filename, byte[] data, boolean overwrite) 
        throws IOException, Exception {
        switch (pathId) {
            case 1 :   // relative to the pictures folder
                filename = picturesPath + (picturesPath.endsWith("/") ? "" : "/") + filename;
                break;
            default:
                break;
        }
            
        FileConnection fc = null;
        OutputStream os = null;
        try {
            // The first connection only checks for and creates the file and is then closed;
            // writing uses a second connection opened with Connector.WRITE.
            fc = (FileConnection)Connector.open(filename);
            if (! fc.exists()) {
                fc.create();
                fc.close();
            } else {
                if (!overwrite) {
                    fc.close();
                    throw new Exception("file exists");
                }
            }
            fc = (FileConnection)Connector.open(filename, Connector.WRITE);
            // Truncating to zero keeps shorter new content from leaving the old file's tail
            // behind.
            fc.truncate(0);
            os = fc.openOutputStream();
            os.write(data);
            os.flush();
            os.close();
        } catch (IOException ex) {
            throw ex;
        } catch (Exception e) {
            throw e;
        } finally {
            // The stream is closed again here for paths that threw before the close above, and
            // errors from a second close are ignored; the finally block closes only the connection
            // held last in fc.
            if (os != null) {
                try {os.close();} catch (Exception e) {/*ignore*/}
            }
            if (fc != null) {
                try {fc.close();} catch (Exception e) {/*ignore*/}
            }
        }
    }
    
    /**
     * Reads the tag's fields: bits 0 to 3 hold the frame index and bits 4 to 7 the frame count,
     * plus 16 frames when bit 0x4000 is set; bit 0x10000 marks an unthemed icon, bits 8 to 15
     * index the name table and bits from 20 up give the scheme. Bit 0x4000 lies inside the index
     * byte, so it also raises the index by 64. A themed path is "/" + defaultName + "/icons/" +
     * themeName + "/" + name + ".png", e.g. "/ui/icons/dark/send.png"; an unthemed path leaves out
     * the theme part.
     */
    private static Image loadIcon(int tag, String themeName, String defaultName) {
        // The attachment image is decoded anew on each call and never cached; with no data, or
        // with bytes that fail to decode, a blank 10 by 10 mutable image is returned instead of
        // null.
        if(tag == 0x111900) {  // the downloaded attachment's image
            if( attachmentData == null ) {
                return Image.createImage( 10, 10 );
            } else {
                try {
                    return Image.createImage( attachmentData, 0, attachmentData.length );
                } catch (Exception e) {
                    return Image.createImage( 10, 10 );
                }
            }
        }
        // getIcon already holds lock; Java monitors are re-entrant, so taking it again here does
        // not block.
        synchronized(lock) {
            int frameIndex = tag&0xF;
            int frameCount = ((tag>>4)&0xF) + ((tag&0x4000)>>10);
            StringBuffer cbuffer = new StringBuffer("/"+defaultName+"/icons/");
            int unthemed = tag&0x10000;
            String iconName;
            int iconIndex = (tag>>8)&0xFF;
            if (unthemed == 0) {
                cbuffer.append(themeName);
                cbuffer.append("/");
                iconName = ((String[])(themeIconTable.get(defaultName)))[iconIndex];
                cbuffer.append(iconName);
            } else {
                iconName = ((String[])defaultIconTable.get(defaultName))[iconIndex];
                cbuffer.append(iconName);
            }
            cbuffer.append(".png");
            boolean iconPresent = true;
            boolean loadedFromCache = true;   // frame already cached under the tag key
            String iconPath = cbuffer.toString();
            Image icon = null;
            try {
                // A frame cut earlier is looked up by the tag key first and returned as it is;
                // only on a miss there does the lookup fall back to the whole image under its
                // path, which then still needs cutting.
                icon = (Image)imageCache.get(String.valueOf(tag));
                if (icon == null) {
                    icon = (Image)imageCache.get(iconPath);
                    loadedFromCache = false;
                }
                if (icon == null) {
                    // Only an IOException from this load leads to the fallback below; pinning
                    // follows iconNames at load time, so names added later do not pin images
                    // already cached.
                    icon = LimitedInputStream.loadImage(iconPath);
                    // Pinned icons survive compactCache()
                    if( iconNames.indexOf(iconName) > -1 ) {
                        pinnedKeys.addElement(iconPath);
                    }
                    imageCache.put(iconPath, icon);
                }
            }
            catch (IOException e) {
                // Unthemed icons and calls without a theme give up at once; a themed icon retries
                // with the scheme's fallback theme. If theme "dark" lacks the file and the
                // fallback is "basic", the retry uses "basic", and a second miss ends there
                // because themeName then equals the fallback.
                if ((unthemed != 0) || (themeName == null)) {
                    iconPresent = false;
                } else {
                    String schemeDirNo = Integer.toString(tag>>20);
                    String fallbackDirName = (String)fallbackThemeNames.get(schemeDirNo);
                    if ((isEmpty(fallbackDirName)) || (themeName.equals(fallbackDirName))) {
                        iconPresent = false;
                    } else {
                        return ResourceUtil.loadIcon(tag, fallbackDirName, defaultName);
                    }
                }
            }
            if (iconPresent == true) {
                // Cuts the frame only when the tag names a frame count and the image did not come
                // from the tag key. A 64-pixel-wide strip with frame count 4 and frame index 2
                // gives frames 16 wide starting at x 32; the frame is cached under the tag, so
                // later calls skip the cut.
                if ((frameCount != 0) && (loadedFromCache != true)) {
                    // cut the requested frame out of the icon strip
                    int width = icon.getWidth()/frameCount;
                    int start = frameIndex*width;
                    int height = icon.getHeight();
                    
                    System.currentTimeMillis();
                    Image image = Image.createImage(icon, start, 0, width, height, 0 );
                    if( iconNames.indexOf(iconName) > -1 ) {
                        pinnedKeys.addElement(String.valueOf(tag));
                    }
                    imageCache.put(String.valueOf(tag), image); 
                    return image;
                }
              // With frame count 0 the whole image is returned.
              return icon;
            }
        }
        // Reached only when the icon and any fallback failed to load.
        return null;
    }

    /**
     * Draws at y 0 of the current translation; frameCount here comes from the caller and must be
     * non-zero, because the image width is divided by it. align 8 puts the frame against the right
     * of the clip, 1 centres it, and any other value draws at x 0.
     */
    public final static void drawIcon(int iconId, Graphics g, int frameCount, int frameIndex, int align, int dimension1, int dimension2) {
        Image image = getIcon(iconId);
        if (image != null) {
            int width = image.getWidth()/frameCount;
            int leftPx = 0;
            switch (align) {
                case 8: {   // right
                    leftPx = g.getClipWidth() - width;
                    break;
                }
                case 1: {   // centred
                    leftPx = (g.getClipWidth() - width)/2;
                    break;
                }
            };
            // For a strip, the clip is narrowed to one frame and the whole image is drawn shifted
            // left by frameIndex frames, so only that frame shows: with a 48-wide strip,
            // frameCount 3, frameIndex 1 and left alignment, the clip spans x 0 to 16 and the
            // image starts at x -16, showing its pixels 16 to 31. clipRect intersects with the
            // existing clip, which is restored afterwards.
            if (frameCount > 1) {
                int cliXOld = g.getClipX();
                int cliYOld = g.getClipY();
                int widOld = g.getClipWidth();
                int hgtOld = g.getClipHeight();
                g.clipRect(leftPx, 0, width, image.getHeight());
                g.drawImage(image, leftPx - (frameIndex*width), 0, Graphics.LEFT|Graphics.TOP);
                g.setClip(cliXOld, cliYOld, widOld, hgtOld);
            } else {
                g.drawImage(image, leftPx, 0, Graphics.LEFT|Graphics.TOP);
            }
        }
    }
    
    // Triple DES (encrypt-decrypt-encrypt) over 8-byte blocks with a 24-byte key
    public final static byte[] desCrypt(byte[] message, byte[] key, boolean encryptFlag) {
        // The message is zero-padded to whole 8-byte blocks, and an empty message still gets one
        // block, so 10 bytes become 16; the key is cut or zero-padded to 24 bytes, making three
        // 8-byte subkeys.
        int blockCount = (message.length + 7)/8;
        if (blockCount == 0)
            blockCount++;
        int len = blockCount*8;
        byte[] input = resize(message, len);
        byte[] keyCopy = resize(key, 24);
        DesBlockCipher cipher = new DesBlockCipher(false);
        // Each block is processed in place on its own, without chaining between blocks.
        for (int i = 0; i < blockCount; i++) {
            int blockOffset = i*8;
            boolean encryptPass = true;
            int j = 0; // key index
            int step = 8;
            // Encryption runs encrypt, decrypt, encrypt with subkeys at offsets 0, 8 and 16;
            // decryption walks them back as 16, 8, 0 with decrypt, encrypt, decrypt, undoing the
            // passes in reverse order.
            if (encryptFlag == false) {
                encryptPass = false;
                step = -8;
                j = 16;
            }
            for (int k = 0; k < 3; k++) {
                cipher.setKey(keyCopy, j);
                if (encryptPass == true) {
                    cipher.encrypt(input, blockOffset, input, blockOffset);
                } else {
                    cipher.decrypt(input, blockOffset, input, blockOffset);
                }
                if (encryptPass == true)
                    encryptPass = false;
                else
                    encryptPass = true;
                j += step;
            }
        }
        // Decryption drops every trailing zero byte, so the padding disappears but so do any zeros
        // the original message ended with; an all-zero result comes back empty.
        if (encryptFlag == false) {
            int l;
            for (l = input.length - 1; l >= 0; l--) {
                if (input[l] != 0) break;
            }
            return resize(input, l+1);
        }
        return input;
    }
    
    public final static void reloadIcon(String iconName, Graphics g, int x, int y, int width, int height, int anchor, boolean activeCorner) {
        System.gc();
        Image iconImage = ResourceUtil.findImage(iconName);
        // refreshIcons only marks the cache dirty; the images are dropped at the next
        // compactCache.
        ResourceUtil.refreshIcons();
        iconImage = ResourceUtil.findImage(iconName);
        System.gc();
    }
    	
    /**
     * Replaces control characters other than '\n' with spaces and cuts the text before each '\n',
     * so every line after the first starts with its newline; "a\nb" is passed to markLinks as "a"
     * and then "\nb", where the leading newline gets the 0xE009 tag. makeTags reaches markLinks as
     * isChat, which decides whether e-mail addresses are marked.
     */
    public final static StringBuffer formatText(char[] content, boolean makeTags) {
        int contentSize = content.length;

        StringBuffer buffer = new StringBuffer(contentSize);
        StringBuffer line = new StringBuffer();
        for (int i = 0; i < contentSize; i++) {
            char c = content[i];
            boolean endOfLine = false;
            if (c < 0x20 && c != '\n') c = ' '; //Remove Control Characters
            if (c != ' ') {
                // a line break ends the current line
                boolean addTag = (c == '\n');
                if (addTag == true) endOfLine = true;
            }
            if (endOfLine == true) {
                markLinks(buffer, line, makeTags);
                line.setLength(0);
            }
            line.append(c);
        }
        // The last line has no newline after it, so it is flushed here.
        markLinks(buffer, line, makeTags);
        return buffer;
    }

    /**
     * Decodes bytes from offset up to the exclusive endIndex; the output array, sized to the whole
     * input, is large enough because no sequence yields more chars than it has bytes. The lead
     * byte's high nibble picks the length: 0 to 7 one byte, 12 or 13 two, 14 three, 15 four; 8 to
     * 11, a continuation byte in lead position, makes the result null, as does a sequence cut off
     * by the array's end.
     */
    public final static String decodeUtf8(byte[] bytes, int offset, int endIndex) {
        int outPos = 0;
        int inPos = offset;
        int endPos = endIndex;
        char[] out = new char[bytes.length];
        while (inPos < endPos) {
            try {
                byte pb = bytes[inPos];
                int bmask = (pb & 0xFF) >> 4 & 0xF;
                if((bmask <= 7) && (bmask >= 0)) {
                    out[outPos++] = (char)pb;
                    inPos++;
                }
                else if((bmask == 12) || (bmask == 13)) {
                    // Two-byte example: 0xC3 0xA9 gives (0x03 << 6) | 0x29 = 0xE9, which is 'é'.
                    out[outPos++] = (char)(((pb & 0x1F) << 6) | (bytes[inPos + 1] & 0x3F));
                    inPos += 2;
                }
                else if(bmask == 14) {
                    out[outPos++] = (char)(((pb & 0xF) << 12) | 
                            ((bytes[inPos + 1] & 0x3F) << 6   | 
                             (bytes[inPos + 2] & 0x3F)));
                    inPos += 3;
                }
                else if(bmask == 15) {
                    // Four-byte sequences become a surrogate pair: 0xF0 0x9F 0x98 0x80 is 0x1F600,
                    // minus 0x10000 is 0xF600, giving 0xD800 | 0x3D = 0xD83D and 0xDC00 | 0x200 =
                    // 0xDE00.
                    int rv = ((pb & 0x7) << 18     | 
                            (bytes[inPos + 1] & 0x3F) << 12 | 
                            (bytes[inPos + 2] & 0x3F) << 6  | 
                            (bytes[inPos + 3] & 0x3F))      - 0x10000;
                    out[outPos++] = (char)(0xD800 | ((rv & 0xFFC00) >> 10));
                    inPos += 4;
                    out[outPos++] = (char)(0xDC00 | (rv & 0x3FF));
                }
                else {
                    return null;
                }
            } catch (Exception e) {
                return null;
            }
        }
        return new String(out, 0, outPos);
    }

    /**
     * Counts delimiters first and adds one token when the string does not end with one, so a
     * trailing delimiter makes no empty last token while inner doubles do: "a;b;" gives {"a", "b"}
     * and "a;;b" gives {"a", "", "b"}. includeDelimiter keeps the delimiter on each token, so "hi
     * there" split on ' ' gives {"hi ", "there"}. A null or empty base returns null.
     */
    public final static String[] split(String base, char splitByte, boolean includeDelimiter) {
        String[] tokens;
        if (!isEmpty(base)) {
            int count = 0;
            int pos = 0;
            while ((pos = base.indexOf(splitByte, pos)) != -1) {
                count++;
                pos++;
            }
            if (base.charAt(base.length() -1) != splitByte)
                count ++;
            tokens = new String[count];
            int i = 0;
            int start = 0;
            while((pos = base.indexOf(splitByte, start)) != -1) {
                if (includeDelimiter == false) {
                    tokens[i] = base.substring(start, pos);
                    start = pos + 1;
                } else {
                    tokens[i] = base.substring(start, pos + 1);
                    start = pos + 1;
                }
                i++;
            }
            // The tail after the last delimiter fills the final slot only when it was counted,
            // that is, when the string does not end with the delimiter.
            if (i < count)
                tokens[count - 1] = base.substring(start);
            return tokens;
        }
        return null;
    }
    
    private static int findDelimiterEnd(int beforeIndex, String source, boolean isCandidate, boolean searchAfter, String[] delimiters) {
        int end = -1;
        int offset = 0;
        if (searchAfter == false) {
            for (int i = 0; i < delimiters.length; i++) {
                int delPos = 0;
                // Each delimiter's search restarts after the latest hit of any delimiter, so end
                // only grows and settles on the rightmost occurrence before beforeIndex.
                while (delPos != -1 && delPos < beforeIndex) {
                    delPos = source.indexOf(delimiters[i], end + 1);
                    if (delPos > end && delPos < beforeIndex) {
                        if (isCandidate == true) {
                            end = delPos; 
                            offset = delimiters[i].length();
                        } else {
                            end = delPos;
                        }
                    }
                }    
            }
        } else {
            for (int i = 0; i < delimiters.length; i++) {
                int delPos = source.indexOf(delimiters[i], beforeIndex + 1);
                // A later delimiter replaces the current end only when it occurs earlier, so end
                // settles on the nearest occurrence after beforeIndex.
                if (delPos != -1 && delPos < end) {
                    if (isCandidate == true)
                        offset = delimiters[i].length(); 
                } else if (delPos != -1 && end == -1) { 
                    if (isCandidate == true) 
                        offset = delimiters[i].length();
                } else {
                    delPos = end;
                }
                end = delPos;
            }
        }
        return end + offset;
    }

    public final static String[] splitSemicolon(String base) {
        return split(base, ';', false);
    }
    
    public final static Font getDefaultFont() {
        return  Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    }
    
    /**
     * Only marks the cache dirty, and the images go at the next compactCache; this method
     * synchronizes on the class, not on lock.
     */
    public final static synchronized void refreshIcons() {
        invalidateCache(false);
        System.gc();
    }

    /**
     * Reads the marked-up text one segment per pass: a marker-and-type pair written by
     * appendMarker, a span that starts with a marker and runs to its closing 0xE008, or plain text
     * up to the next marker. E-mail, phone and URL spans are laid out whole through
     * FormItem.layoutWord; plain text is split into words that keep their trailing space and are
     * laid out one by one. A 0xE009 line break sets pressed on the previous item, or adds a
     * single-space chunk when nothing precedes it. The last item's pressed is then overwritten
     * with isSentByMe.
     */
    public static final LinkTextItem[] buildTextSegments(MenuScreen screen, char[] content, boolean clipWords, boolean isSentByMe, boolean cleanWords, Font textContentFont) {
        Vector result = new Vector();
        int limit = content.length;
        int pos = 0;
        StringBuffer accum = new StringBuffer();
        char[] delim = new char[1];
        short[] typeCode = new short[1];
        while (pos < limit) {
            accum.setLength(0);
            delim[0] = 0;
            typeCode[0] = -1;
            int start = pos;
            char firstChar = content[pos];
            boolean gotPrefix = false;
            int next = start + 1;
            // The type code is read from the next char, so the pair must be complete; both chars
            // are consumed and no text is collected.
            if (isMarkerChar(firstChar) == true && (firstChar & 0x100) == 0x100) {
                // marker followed by its type code; it carries no text
                delim[0] = (char)(firstChar ^ 0x100);
                pos = next + 1;
                typeCode[0] = (short)(content[next] - 0xE100);
            } else {
                if (isMarkerChar(firstChar) == true) {
                    gotPrefix = true;
                    delim[0] = firstChar;
                } else {
                    // Without a leading marker, the first char is ordinary text and is read again
                    // by the loop below.
                    next--;
                }
                pos = next;
                while (pos < limit) {
                    char currentChar = content[pos];
                    // Any other marker ends the segment before it, except at the segment's first
                    // char; a prefixed span also stops at its closing 0xE008, which is consumed
                    // but not kept.
                    if (isMarkerChar(currentChar) == true && currentChar != '\uE008') {
                        if (pos > start)
                            break;
                    } else if (gotPrefix == true && currentChar == '\uE008') {
                        pos++;
                        break;
                    }
                    accum.append(currentChar);
                    pos++;
                }
            }
            // Link spans are laid out as one unit so that a link is not broken at its spaces.
            boolean found = (delim[0] == '\uE001' || delim[0] == '\uE005' || delim[0] == '\uE002');
            if (delim[0] != '\uE009') {
                if (found == false) {
                    String[] words = split(accum.toString(), ' ', true);
                    if (words != null) {
                        for (int i = 0; i < words.length; i++) {
                            if (!isEmpty(words[i]))
                                FormItem.layoutWord(screen, result, textContentFont, words[i], clipWords, -1, false, false, false, 0, found, screen.getWidth2(), delim[0], false);
                        }
                    }
                } else {
                    FormItem.layoutWord(screen, result, textContentFont, accum.toString(), clipWords, -1, false, false, false, 0, found, screen.getWidth2(), delim[0], false);
                }
            } else {
                // a line break closes the previous segment
                if (result.size() > 0)
                    ((LinkTextItem)result.elementAt(result.size() - 1)).pressed = true;
                else
                    result.addElement(FormItem.newTextChunkSized(screen, " ", false, true, -1, false, false));
            }
        }
        // The Vector's elements are copied into a typed array for the caller.
        LinkTextItem[] segmentArray = new LinkTextItem[result.size()];
        for (int i = 0; i < result.size(); i++) {
            segmentArray[i] = (LinkTextItem)result.elementAt(i);
        }
        if (segmentArray.length >= 1) {
            segmentArray[segmentArray.length - 1].pressed = isSentByMe;
        }
        return segmentArray;
    }
    
    // Wraps e-mail addresses, URLs, phone numbers and line breaks of the line in marker chars
    private static void markLinks(StringBuffer result, StringBuffer line, boolean isChat) {
        int TAG;
        // Each pass tags the earliest item found in the remaining line, appends it with the text
        // before it, deletes that much from line and scans again; when nothing is left to tag, the
        // rest is appended and the method returns.
        while (line.length() > 0) {
            String str = line.toString();
            int newline = line.toString().indexOf('\n');
            int[] emailResult = new int[2];
            emailResult[0] = -1;
            emailResult[1] = str.length();
            int atIndex = str.indexOf('@');
            // An address is looked for only when '@' comes before any newline and the line is
            // longer than three chars; its start is just after the nearest leading delimiter
            // before the '@', or 0 when there is none.
            if ((newline == -1 || atIndex < newline) && str.length() > 3 && atIndex != -1) {
                int index = findDelimiterEnd(atIndex, str, true, false, leadingDelimiters);
                if (index <= 0) {
                    emailResult[0] = 0;
                } else {
                    emailResult[0] = index;
                }
                // The end is the first trailing delimiter after the start, or the line's end; an
                // address with no '.' between the '@' and that end is discarded.
                index = findDelimiterEnd(emailResult[0], str, false, true, trailingDelimiters);
                if (index > 0) {
                    emailResult[1] = index;
                }
                int index2 = str.indexOf('.', atIndex);
                if (index2 == -1 || index2 > emailResult[1]) {
                    emailResult[0] = -1;
                }
            }
            TAG = 0xE001;   // e-mail address
            int[] selection = null;
            // One-element array so that the position can be cleared below; it keeps the newline's
            // index until a link found before it cancels it, which makes the link be tagged first.
            int[] newLineTagPossition = new int[1];
            newLineTagPossition[0] = newline;
            // E-mail addresses are selected only when isChat is true; URLs and phone numbers are
            // checked either way.
            if (isChat == true) {
                if (emailResult[0] > -1) {
                    if (newline > -1) {
                        // A newline after the address start is cleared so that the address is
                        // tagged first; a newline before it stays set and wins in the final
                        // choice.
                        if (newline > emailResult[0]) {
                            selection = emailResult;
                            newLineTagPossition[0] = -1;
                        } else {
                            selection = emailResult;
                        }
                    } else {
                        selection = emailResult;
                    }
                }
            }
            if (selection != null) {
                // When a newline exists, newline becomes the earlier of it and the address start,
                // which limits the phone search below.
                if (selection[0] > -1)
                    newline = Math.min(selection[0], newline);
            }
            int[] urlResult = new int[2];
            urlResult[0] = -1;
            urlResult[1] = str.length();
            if (str.length() > 4) {
                urlResult[0] = str.toLowerCase().indexOf("http");
                int wwwIndex;
                if (urlResult[0] != -1)
                    wwwIndex = str.toLowerCase().indexOf("www.", urlResult[0]);
                else
                    wwwIndex = str.toLowerCase().indexOf("www.");
                if (wwwIndex > -1 && (wwwIndex < urlResult[0] || urlResult[0] == -1))
                    urlResult[0] = wwwIndex;
            }
            if (urlResult[0] > -1 && (urlResult[0] < newline || newline == -1)) {
                int urlEnd = findDelimiterEnd(urlResult[0], str, false, true, delimitersWithSpace);
                if (urlEnd > -1)
                    urlResult[1] = urlEnd;
            }
            if (urlResult[0] > -1) {
                // A URL replaces the current selection only when it starts earlier, so at equal
                // starts the address stays; phone numbers below follow the same rule.
                if ((selection != null && selection[0] > -1 && selection[0] > urlResult[0]) || selection == null) {
                    selection = urlResult;
                    TAG = 0xE002;   // URL
                }
                if (newLineTagPossition[0] > -1) {
                    if (newLineTagPossition[0] > urlResult[0]) {
                        newLineTagPossition[0] = -1;
                    }
                }
                if (selection[0] < newline || newline == -1) {
                    newline = selection[0];
                }
            }
            int[] phoneNumberResult = new int[2];
            phoneNumberResult[0] = -1;
            phoneNumberResult[1] = str.length();
            // The phone search starts at the first digit, and only when that digit is not past the
            // limit held in newline.
            int firstDigit = indexOfFirstDigit(str, 0);
            if (firstDigit <= newline || newline == -1) {
                while (firstDigit != -1 && firstDigit < str.length()) {
                    int phoneStart = firstDigit;
                    // The number may start one char before its first digit when that char is one
                    // of ".-()+", so "(555) 123-4567" keeps its opening parenthesis.
                    if (phoneStart > 0) {
                        phoneStart--;
                        if (".-()+".indexOf(str.charAt(phoneStart)) == -1) // See it starts in a clean place
                            phoneStart++;
                    }
                    int strLength = str.length();
                    for (; firstDigit < strLength; firstDigit++) {
                        char ch = str.charAt(firstDigit);
                        if (ch < '0' || ch > '9')
                            break;
                    }
                    if (firstDigit - phoneStart > 16) {   // runs of more than 16 characters are not treated as numbers
                        if (firstDigit != str.length()) {
                            firstDigit++;
                            continue;
                        } else {
                            firstDigit = -1;   // Line of digits only, not processed
                            continue;
                        }
                    }
                    int numDigits = 0;
                    boolean parenD = false;                    // Contains one opening parenthesis?
                    int numLetters = 0;
                    int numPunctuation = 0;                    // consecutive punctuation characters
                    int numSeparators = 0;
                    int curIdx = phoneStart;
                    int possibleEnd;
                    int letterDigitIndex = phoneStart;         // index of the last digit seen
                    // Walks from the start counting digits, uppercase letters and separators; it
                    // stops at the line's end, after 11 digits or 4 separators, at a sixth letter,
                    // at any other char, or at a second punctuation char in a row. With "(555)
                    // 123-4567" the ")" also consumes the following space, the walk reaches the
                    // end with 10 digits, and all 14 chars are tagged.
                    while (true) {
                        if (curIdx >= str.length() || numDigits >= 11 || numSeparators >= 4) {
                            possibleEnd = curIdx;
                            break;
                        }
                        char ch = str.charAt(curIdx);
                        if (Character.isDigit(ch)) {
                            numPunctuation = 0;
                            letterDigitIndex = curIdx;
                            numDigits++;
                        } else if ("ABCDEFGHIJKLMNOPQRSTUVWXYZ".indexOf(ch) != -1 && ".-()+".indexOf(ch) == - 1 && ch != ' ') { // Character is a letter, NOT punctuation
                            if (numLetters > 4) {
                                possibleEnd = letterDigitIndex;
                                break;
                            }
                            numLetters++;
                            numPunctuation = 0;
                        } else {
                            if (".-()+".indexOf(ch) == -1 && ch != ' ') {
                                possibleEnd = curIdx;   // Stop extending the telephone number
                                break;
                            }
                            numPunctuation++;
                            if (ch != '+')
                                numSeparators++;
                            // A '(' right after a separator is skipped here and sets parenD, so a
                            // space followed by '(' counts as one punctuation char.
                            if (curIdx + 1 < str.length() && str.charAt(curIdx + 1) == '(') {
                                parenD = true;
                                curIdx++;
                            }
                            if (ch == '(')
                                parenD = true;
                            // After a ')' that closes a '(' seen earlier, a following separator or
                            // space is skipped too, so ") " counts as one punctuation char.
                            if (ch == ')' && parenD && curIdx + 1 < str.length()) {
                                char next = str.charAt(curIdx + 1);
                                if (".-()+".indexOf(next) != -1 || next == ' ') {
                                    parenD = false;
                                    curIdx++;
                                }
                            }
                            if (numPunctuation > 1) {
                                possibleEnd = curIdx - 1;           // Do not include this punctuation in the number
                                break;
                            }
                        }
                        curIdx++;
                    }
                    // An end at the line's length is moved back to the last valid index.
                    if (possibleEnd == str.length())
                        possibleEnd--;
                    // With exactly 4 or 7 letters the candidate runs to possibleEnd instead of
                    // stopping at the last digit.
                    if (numLetters == 4 || numLetters == 7)
                        letterDigitIndex = possibleEnd;
                    // Accepted when the span from the start through the last digit is at least 7
                    // chars long and holds at least 7 digits; otherwise the search resumes at the
                    // first digit after that last digit.
                    if ((letterDigitIndex - phoneStart + 1 >= 7) && (numDigits >= 7)) {
                        phoneNumberResult[0] = phoneStart;
                        phoneNumberResult[1] = letterDigitIndex + 1;
                        break;
                    }
                    firstDigit = indexOfFirstDigit(str, letterDigitIndex + 1);
                }
            }
            if (phoneNumberResult[0] > -1) {
                if ((selection != null && selection[0] > -1 && selection[0] > phoneNumberResult[0]) || selection == null) {
                    selection = phoneNumberResult;
                    TAG = 0xE005;   // phone number
                }
                if (newLineTagPossition[0] > -1) {
                    if (newLineTagPossition[0] > phoneNumberResult[0])
                        newLineTagPossition[0] = -1;
                }
            }
            // A link is tagged only when no newline remains set ahead of it; otherwise the newline
            // is tagged as a one-char 0xE009 span, and with neither, the rest of the line is
            // copied and the method ends.
            if (selection != null && selection[0] > -1 && newLineTagPossition[0] == -1) {
                    appendTagged(result, (char)TAG, line, selection);
            } else {
                if (newLineTagPossition[0] != -1) {
                    selection = new int[2];
                    selection[0] = newLineTagPossition[0];
                    selection[1] = newLineTagPossition[0] + 1;
                    appendTagged(result, '\uE009', line, selection);
                } else {
                    result.append(line);
                    return;
                }
            }
            // Deleting through the span's end removes what was just appended, so the next pass
            // sees only the untouched rest.
            line.delete(0, selection[1]);
        }
    }

    /**
     * Truncates or zero-pads to size: {1, 2} resized to 4 gives {1, 2, 0, 0}, and resized to 1
     * gives {1}.
     */
    public static final byte[] resize(byte[] value, int size) {
        byte[] newValue = new byte[size];
        System.arraycopy(value, 0, newValue, 0, Math.min(size, value.length));
        return newValue; 
    }

}
