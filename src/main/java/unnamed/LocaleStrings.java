/*
 * Loads localized UI strings from the /im.lng resource on the first request and returns them by
 * index, with %U-style argument substitution. getString reads the file header at the offset chosen
 * by localeIndex and gets the list of block offsets. It then reads each block's strings into a
 * 294-entry cache, rewinding or reopening the shared stream between blocks through
 * closeLangStream. The stringTable and msgTable arrays map a language slot, langIndex, to a string
 * index. initTables fills them lazily and getStringFor reads them. The static initializer picks
 * localeIndex from the microedition.locale system property when the class is first used.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class LocaleStrings {
  
  /**
   * Each table holds one string index per language slot 0 to 7 and is read as table[langIndex].
   * initTables writes slots 0 and 2 through 6, so slots 1 and 7 keep 0 and resolve to strings[0].
   */
  public static final short[] stringTableA = new short[8];
  public static final short[] stringTableB = new short[8];
  public static final short[] stringTableC = new short[8];
  public static final short[] stringTableD = new short[8];
  public static final short[] stringTableE = new short[8];
  public static final short[] stringTableF = new short[8];
  public static final short[] stringTableG = new short[8];
  public static final short[] stringTableH = new short[8];
  public static final short[] stringTableI = new short[8];
  public static final short[] stringTableJ = new short[8];
  public static final short[] stringTableK = new short[8];
  public static final short[] stringTableL = new short[8];
  public static final short[] stringTableM = new short[8];
  public static final short[] stringTableN = new short[8];
  public static final short[] stringTableO = new short[8];
  public static final short[] stringTableP = new short[8];
  public static final short[] stringTableQ = new short[8];
  public static final short[] stringTableR = new short[8];
  public static final short[] stringTableS = new short[8];
  
  /**
   * Same layout as the stringTable arrays: one slot per language, each holding an index into the
   * string cache that getString fills.
   */
  public static final short[] msgTableA = new short[8];
  public static final short[] msgTableB = new short[8];
  public static final short[] msgTableC = new short[8];
  public static final short[] msgTableD = new short[8];
  public static final short[] msgTableE = new short[8];
  public static final short[] msgTableF = new short[8];
  public static final short[] msgTableG = new short[8];
  public static final short[] msgTableH = new short[8];
  public static final short[] msgTableI = new short[8];
  public static final short[] msgTableJ = new short[8];
  public static final short[] msgTableK = new short[8];
  public static final short[] msgTableL = new short[8];
  public static final short[] msgTableM = new short[8];
  public static final short[] msgTableN = new short[8];
  public static final short[] msgTableO = new short[8];
  public static final short[] msgTableP = new short[8];
  public static final short[] msgTableQ = new short[8];
  public static final short[] msgTableR = new short[8];
  public static final short[] msgTableS = new short[8];
  public static final short[] msgTableT = new short[8];
  public static final short[] msgTableU = new short[8];
  public static final short[] msgTableV = new short[8];
  public static final short[] msgTableW = new short[8];
  public static final short[] msgTableX = new short[8];
  public static final short[] msgTableY = new short[8];
  public static final short[] msgTableZ = new short[8];
  
  /** Indexes into /im.lng of the strings callers name. */
  public static final int NEW_COMMAND = 31;
  public static final int NEW_COMMAND_LABEL = 32;
  public static final int RESCAN_COMMAND = 33;
  public static final int TOGGLE_COMMAND = 34;
  public static final int RESTORE_COMMAND = 35;
  public static final int HELP_COMMAND = 36;
  public static final int VIEW_COMMAND = 37;
  public static final int MAILBOX_CHOOSE_FOLDER = 38;
  public static final int INFO_COMMAND = 39;
  public static final int QUIT_COMMAND = 40;
  public static final int BACK_COMMAND = 41;
  public static final int CODE_LABEL = 42;
  public static final int EMPTY_FIELD_LABEL = 43;
  public static final int DELETE_LABEL = 44;
  public static final int MOVE_LABEL = 45;
  public static final int OPEN_LABEL = 46;
  public static final int PROGRESS_LABEL = 47;
  public static final int missingFieldMsg = 48;
  public static final int loadingMsg = 49;
  public static final int saveLabel = 50;
  public static final int emailLabel = 51;
  public static final int checkboxLabel = 62;
  public static final int recentLabel = 63;
  public static final int composeTitle = 64;
  public static final int replyPrefix = 65;
  public static final int forwardPrefix = 66;
  public static final int accountDefaultText = 67;
  public static final int cancelText = 69;
  public static final int connectingText = 70;
  public static final int continueText = 71;
  public static final int loadingText = 72;
  public static final int markUnreadText = 73;
  public static final int openingText = 75;
  public static final int webOptionText = 76;
  public static final int CLOSE_COMMAND = 80;
  public static final int RETURN_COMMAND = 81;
  public static final int MARK_COMMAND = 82;
  public static final int UNMARK_COMMAND = 83;
  public static final int CHOOSE_COMMAND = 85;
  public static final int SEND_COMMAND = 86;
  public static final int SYMBOLS_COMMAND = 88;
  public static final int ACCOUNTS_LABEL = 90;
  public static final int PROVIDERS_LABEL = 94;
  public static final int NEW_ACCOUNT_COMMAND = 100;
  public static final int ABOUT_COMMAND = 109;
  public static final int EXIT_COMMAND = 118;
  
  /**
   * Locale codes that the static block matches the device locale against; the matching position
   * becomes localeIndex.
   */
  private static String[] localeCodes = ResourceUtil.split("en_US", ',', false);
  /**
   * Set on the first initTables call, before the tables are filled, so every later call returns at
   * once.
   */
  private static boolean initialized;
  /**
   * Position in localeCodes chosen by the static block. getString loads nothing unless the third
   * header byte of /im.lng is greater than it.
   */
  private static int localeIndex;
  /**
   * Shared by getString and closeLangStream; null means the next pass must reopen /im.lng.
   */
  private static DataInputStream langStream = null;
  /**
   * Language slot that getStringFor reads from every table; it stays 0 until setLanguage runs.
   */
  private static int langIndex = 0;
  /**
   * Allocated once with 294 entries on the first getString and never reloaded, so a failed load
   * leaves null entries that later lookups return as NoLang.
   */
  private static String[] strings = null;
  
  /**
   * Ends a pass over the file. A stream that supports mark is reset and kept, so the next pass
   * reads it from the mark. Otherwise, or if reset fails, the stream is closed and the field
   * cleared so the next pass reopens the resource. Close failures are ignored, and the field is
   * still cleared.
   */
  private static void closeLangStream() {
    if(langStream != null) {
      try {
        if(langStream.markSupported()) {
          try {
            // a rewound stream stays open for the next read
            langStream.reset();
            return;
          } catch(IOException e) {
            langStream.close();
          }
        } else {
          langStream.close();
        }
      } catch(IOException e) {
        ;
      }
      langStream = null;
    }
  }
  
  /**
   * Loads the cache on the first call under the class lock, so the load runs once. Indexes outside
   * 0..293 throw ArrayIndexOutOfBoundsException, because only the load is guarded.
   */
  public static final synchronized String getString(int index, String[] args) {
    if(strings == null) {
      if(-2 == -2) {
        strings = new String[294];
      }
      try {
        if(langStream == null) {
          InputStream in = LimitedInputStream.openResource(LocaleStrings.class, "/im.lng");
          langStream = new DataInputStream(in);
        }
        if(langStream != null) {
          // Header layout: one byte that is skipped, the block count, then a locale count compared
          // with localeIndex. pos counts the bytes consumed, so each skip turns an absolute offset
          // into a relative one.
          langStream.readByte();
          byte langCount = langStream.readByte();
          int pos = 0 + 3;
          int langOffset = 0;
          if(langStream.readByte() > localeIndex) {
            // Reads localeIndex+1 offsets and keeps the last. For example, localeIndex 0 reads one
            // int, pos becomes 7, and skipping langOffset - 7 lands at absolute offset langOffset.
            for(int i = 0; i <= localeIndex; i++) {
              langOffset = langStream.readInt();
              pos += 4;
            }
            langStream.skip(langOffset - pos);
            int[] langOffsets = new int[langCount];
            for(int j = 0; j < langCount; j++) {
              langOffsets[j] = langStream.readInt();
            }
            int stringIndex = 0;
            int b = 0;
            // Block offsets count from the start of the file, so the stream is rewound or reopened
            // before each block is skipped to.
            closeLangStream();
            while(b < langCount) {
              if(langStream == null) {
                InputStream in = LimitedInputStream.openResource(LocaleStrings.class, "/im.lng");
                langStream = new DataInputStream(in);
              }
              langStream.skip(langOffsets[b]);
              // pos is the block start plus the count byte and the int read next. Each locale
              // offset then adds 4, so the skip lands on the block's string data.
              pos = langOffsets[b] + 1 + 4;
              byte localeCount = langStream.readByte();
              langOffset = langStream.readInt();
              int[] localeOffsets = new int[localeCount];
              for(int k = 0; k < localeCount; k++) {
                pos += 4;
                localeOffsets[k] = langStream.readInt();
              }
              langStream.skip(langOffset - pos);
              short stringCount = langStream.readShort();
              
              // Strings from every block go into the cache back to back through stringIndex. More
              // than 294 in total throws; the catch absorbs it and the strings already read stay.
              for(int i = 0; i < stringCount; i++) {
                String val = langStream.readUTF();
                if(-2 != -2) {
                  if(-2 == i) {
                    break;
                  }
                } else {
                  strings[stringIndex++] = val;
                }
              }
              b++;
              closeLangStream();
            }
          }
        }
      } catch(Exception e) {
        // a missing or broken language file leaves the strings unset
      } finally {
        // Runs after success or failure, so the stream is never left mid-file for the next pass.
        closeLangStream();
      }
    }
    String str = strings[index];
    if(str != null) {
      if(args != null) {
        // One argument fills every %U. Two or more fill %0U, %1U and so on by position, e.g.
        // {"a","b"} turns "%0U to %1U" into "a to b". With one argument %0U is left as is, with
        // several a bare %U is left, and an empty array changes nothing.
        if(args.length == 1) {
          str = replaceAll(str, "%U", args[0]);
        } else {
          for(int i = 0; i < args.length; ++i) {
            str = replaceAll(str, new StringBuffer().append("%").append(i).append("U").toString(), args[i]);
          }
        }
      }
      return str;
    } else {
      return "NoLang";
    }
  }
  
  public static final void setLanguage(String language, String country, int index) {
    // Only the slot is stored, so the cached strings are not reloaded when the language changes.
    langIndex = index;
  }
  
  /**
   * Fills the tables on first use; MenuScreen's constructor calls initTables too.
   */
  public static final synchronized String getStringFor(short[] table, String[] args) {
    initTables();
    // The table entry is an index into the cache. For example, with langIndex 2, msgTableB gives
    // 240, so the result is strings[240].
    return getString(table[langIndex], args);
  }
  
  public static final synchronized String getString(int index) {
    return getString(index, null);
  }
  
  public static final synchronized String getStringFor(short[] table) {
    return getStringFor(table, null);
  }
  
  /**
   * Replaces matches scanning left to right, resuming just after each replacement, e.g. ("%U and %U",
   * "%U", "x") gives "x and x".
   */
  public static final String replaceAll(String text, String pattern, String replacement) {
    StringBuffer sb = new StringBuffer(text);
    int offset = 0;
    
    // Scanning resumes at idx plus the replacement length, so inserted text is never matched
    // again. For example, ("aa", "a", "ba") becomes "baa" with offset 2, then "baba" with offset
    // 4, where indexOf returns -1 and the loop stops.
    while(offset <= sb.length()) {
      int idx = sb.toString().indexOf(pattern, offset);
      if(idx < 0) {
        break;
      }
      offset = idx + replacement.length();
      sb.delete(idx, idx + pattern.length()).insert(idx, replacement);
    }
    
    return sb.toString();
  }
  
  /**
   * Writes slots 0, 2, 3, 4, 5 and 6 of each table. Every value lies in 162..293, inside the
   * 294-entry cache, and the lock plus the flag make the fill happen exactly once.
   */
  public static final synchronized void initTables() {
    if(!initialized) {
      initialized = true;
      msgTableA[5] = 162;
      msgTableA[0] = 162;
      msgTableA[6] = 162;
      msgTableA[3] = 162;
      msgTableA[4] = 162;
      msgTableA[2] = 162;
      msgTableB[5] = 238;
      msgTableB[0] = 238;
      msgTableB[6] = 239;
      msgTableB[3] = 239;
      msgTableB[4] = 239;
      msgTableB[2] = 240;
      msgTableC[5] = 282;
      msgTableC[0] = 282;
      msgTableC[6] = 282;
      msgTableC[3] = 282;
      msgTableC[4] = 282;
      msgTableC[2] = 282;
      msgTableD[5] = 222;
      msgTableD[0] = 222;
      msgTableD[6] = 222;
      msgTableD[3] = 222;
      msgTableD[4] = 222;
      msgTableD[2] = 222;
      msgTableE[5] = 286;
      msgTableE[0] = 286;
      msgTableE[6] = 286;
      msgTableE[3] = 286;
      msgTableE[4] = 286;
      msgTableE[2] = 286;
      msgTableF[5] = 287;
      msgTableF[0] = 287;
      msgTableF[6] = 288;
      msgTableF[3] = 288;
      msgTableF[4] = 288;
      msgTableF[2] = 288;
      msgTableG[5] = 221;
      msgTableG[0] = 236;
      msgTableG[6] = 221;
      msgTableG[3] = 221;
      msgTableG[4] = 221;
      msgTableG[2] = 221;
      msgTableH[5] = 241;
      msgTableH[0] = 241;
      msgTableH[6] = 241;
      msgTableH[3] = 241;
      msgTableH[4] = 241;
      msgTableH[2] = 241;
      msgTableI[5] = 208;
      msgTableI[0] = 208;
      msgTableI[6] = 208;
      msgTableI[3] = 208;
      msgTableI[4] = 208;
      msgTableI[2] = 208;
      msgTableJ[5] = 229;
      msgTableJ[0] = 229;
      msgTableJ[6] = 229;
      msgTableJ[3] = 229;
      msgTableJ[4] = 229;
      msgTableJ[2] = 229;
      msgTableK[5] = 255;
      msgTableK[0] = 254;
      msgTableK[6] = 255;
      msgTableK[3] = 255;
      msgTableK[4] = 255;
      msgTableK[2] = 255;
      msgTableL[5] = 213;
      msgTableL[0] = 213;
      msgTableL[6] = 213;
      msgTableL[3] = 213;
      msgTableL[4] = 213;
      msgTableL[2] = 213;
      msgTableM[5] = 261;
      msgTableM[0] = 261;
      msgTableM[6] = 261;
      msgTableM[3] = 261;
      msgTableM[4] = 261;
      msgTableM[2] = 261;
      msgTableN[5] = 285;
      msgTableN[0] = 284;
      msgTableN[6] = 285;
      msgTableN[3] = 285;
      msgTableN[4] = 285;
      msgTableN[2] = 285;
      msgTableO[5] = 212;
      msgTableO[0] = 212;
      msgTableO[6] = 212;
      msgTableO[3] = 212;
      msgTableO[4] = 212;
      msgTableO[2] = 212;
      msgTableP[5] = 220;
      msgTableP[0] = 235;
      msgTableP[6] = 220;
      msgTableP[3] = 220;
      msgTableP[4] = 220;
      msgTableP[2] = 220;
      msgTableQ[5] = 242;
      msgTableQ[0] = 242;
      msgTableQ[6] = 243;
      msgTableQ[3] = 243;
      msgTableQ[4] = 243;
      msgTableQ[2] = 243;
      msgTableR[5] = 290;
      msgTableR[0] = 289;
      msgTableR[6] = 290;
      msgTableR[3] = 290;
      msgTableR[4] = 290;
      msgTableR[2] = 290;
      msgTableS[5] = 263;
      msgTableS[0] = 263;
      msgTableS[6] = 263;
      msgTableS[3] = 263;
      msgTableS[4] = 263;
      msgTableS[2] = 263;
      msgTableT[5] = 262;
      msgTableT[0] = 262;
      msgTableT[6] = 262;
      msgTableT[3] = 262;
      msgTableT[4] = 262;
      msgTableT[2] = 262;
      msgTableU[5] = 283;
      msgTableU[0] = 283;
      msgTableU[6] = 283;
      msgTableU[3] = 283;
      msgTableU[4] = 283;
      msgTableU[2] = 283;
      msgTableV[5] = 214;
      msgTableV[0] = 214;
      msgTableV[6] = 216;
      msgTableV[3] = 215;
      msgTableV[4] = 216;
      msgTableV[2] = 216;
      msgTableW[5] = 276;
      msgTableW[0] = 277;
      msgTableW[6] = 278;
      msgTableW[3] = 278;
      msgTableW[4] = 278;
      msgTableW[2] = 278;
      msgTableX[5] = 231;
      msgTableX[0] = 231;
      msgTableX[6] = 232;
      msgTableX[3] = 232;
      msgTableX[4] = 233;
      msgTableX[2] = 233;
      msgTableY[5] = 281;
      msgTableY[0] = 281;
      msgTableY[6] = 281;
      msgTableY[3] = 281;
      msgTableY[4] = 281;
      msgTableY[2] = 281;
      msgTableZ[5] = 257;
      msgTableZ[0] = 256;
      msgTableZ[6] = 257;
      msgTableZ[3] = 257;
      msgTableZ[4] = 257;
      msgTableZ[2] = 257;
      stringTableA[5] = 293;
      stringTableA[0] = 293;
      stringTableA[6] = 293;
      stringTableA[3] = 293;
      stringTableA[4] = 293;
      stringTableA[2] = 293;
      stringTableB[5] = 244;
      stringTableB[0] = 244;
      stringTableB[6] = 245;
      stringTableB[3] = 245;
      stringTableB[4] = 245;
      stringTableB[2] = 245;
      stringTableC[5] = 237;
      stringTableC[0] = 236;
      stringTableC[6] = 237;
      stringTableC[3] = 237;
      stringTableC[4] = 237;
      stringTableC[2] = 237;
      stringTableD[5] = 230;
      stringTableD[0] = 230;
      stringTableD[6] = 230;
      stringTableD[3] = 230;
      stringTableD[4] = 230;
      stringTableD[2] = 230;
      stringTableE[5] = 246;
      stringTableE[0] = 246;
      stringTableE[6] = 246;
      stringTableE[3] = 246;
      stringTableE[4] = 246;
      stringTableE[2] = 247;
      stringTableF[5] = 251;
      stringTableF[0] = 252;
      stringTableF[6] = 253;
      stringTableF[3] = 253;
      stringTableF[4] = 253;
      stringTableF[2] = 253;
      stringTableG[5] = 260;
      stringTableG[0] = 259;
      stringTableG[6] = 260;
      stringTableG[3] = 260;
      stringTableG[4] = 260;
      stringTableG[2] = 260;
      stringTableH[5] = 234;
      stringTableH[0] = 235;
      stringTableH[6] = 235;
      stringTableH[3] = 235;
      stringTableH[4] = 234;
      stringTableH[2] = 234;
      stringTableI[5] = 227;
      stringTableI[0] = 227;
      stringTableI[6] = 228;
      stringTableI[3] = 228;
      stringTableI[4] = 228;
      stringTableI[2] = 228;
      stringTableJ[5] = 223;
      stringTableJ[0] = 223;
      stringTableJ[6] = 223;
      stringTableJ[3] = 223;
      stringTableJ[4] = 223;
      stringTableJ[2] = 223;
      stringTableK[5] = 224;
      stringTableK[0] = 224;
      stringTableK[6] = 225;
      stringTableK[3] = 225;
      stringTableK[4] = 225;
      stringTableK[2] = 226;
      stringTableL[5] = 209;
      stringTableL[0] = 209;
      stringTableL[6] = 209;
      stringTableL[3] = 209;
      stringTableL[4] = 209;
      stringTableL[2] = 209;
      stringTableM[5] = 280;
      stringTableM[0] = 279;
      stringTableM[6] = 280;
      stringTableM[3] = 280;
      stringTableM[4] = 280;
      stringTableM[2] = 280;
      stringTableN[5] = 248;
      stringTableN[0] = 248;
      stringTableN[6] = 248;
      stringTableN[3] = 248;
      stringTableN[4] = 248;
      stringTableN[2] = 248;
      stringTableO[5] = 258;
      stringTableO[0] = 258;
      stringTableO[6] = 258;
      stringTableO[3] = 258;
      stringTableO[4] = 258;
      stringTableO[2] = 258;
      stringTableP[5] = 292;
      stringTableP[0] = 291;
      stringTableP[6] = 292;
      stringTableP[3] = 292;
      stringTableP[4] = 292;
      stringTableP[2] = 292;
      stringTableQ[5] = 217;
      stringTableQ[0] = 218;
      stringTableQ[6] = 219;
      stringTableQ[3] = 219;
      stringTableQ[4] = 219;
      stringTableQ[2] = 219;
      stringTableR[5] = 249;
      stringTableR[0] = 249;
      stringTableR[6] = 250;
      stringTableR[3] = 250;
      stringTableR[4] = 250;
      stringTableR[2] = 250;
      stringTableS[5] = 211;
      stringTableS[0] = 211;
      stringTableS[6] = 210;
      stringTableS[3] = 210;
      stringTableS[4] = 210;
      stringTableS[2] = 210;
    }
  }
  
  static {
    // Reads the MIDP locale property; null or fewer than two characters keeps index 0. For
    // example, "en-GB" becomes "en_gb", equals no code, and takes the last code that starts with
    // "en", such as en_US.
    String locale = System.getProperty("microedition.locale");
    int index;
    if(locale != null && locale.length() >= 2) {
      locale = locale.replace('-', '_').toLowerCase();
      // Only these exact two-character values are replaced before matching.
      if(locale.equals("ae")) {
        locale = "en";
      } else if(locale.equals("cf")) {
        locale = "fr";
      } else if(locale.equals("xl")) {
        locale = "es";
      }
      // an exact match wins, otherwise the last code sharing the language prefix
      index = 0;
      for(int i = 0; i < localeCodes.length; ++i) {
        String candidate = localeCodes[i].toLowerCase();
        if(candidate.equals(locale)) {
          index = i;
          break;
        }
        if(candidate.startsWith(locale.substring(0, 2))) {
          index = i;
        }
      }
    } else {
      index = 0;
    }
    localeIndex = index;
  }
}
