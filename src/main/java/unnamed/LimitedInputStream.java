/*
 * Serves resources that may be stored as slices of larger packed files. openResource and loadImage
 * normalise a path and search a character-table index for it. They then either fall back to the
 * plain resource at that path or open the packed file that holds it. LimitedInputStream bounds
 * such a slice by skipping to its start in the constructor and counting bytes read against the
 * slice length. loadImage reads the slice into memory and decodes it, while openResource returns
 * the bounded stream.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public class LimitedInputStream extends InputStream {
    /**
     * Bytes handed out so far; read compares it with limit, and available reports limit minus it.
     */
    private int consumed;
    private int limit;
    private InputStream source;

    /**
     * Returns -1 once limit bytes have been served, so a reader stops at the slice boundary rather
     * than at the end of the source.
     */
    public int read() throws IOException {
        if (consumed < limit) {
            consumed++;
            return source.read();
        } else {
            return -1;
        }
    }

    public void close() throws IOException {
        source.close();
    }

    public int available() {
        return limit - consumed;
    }

    /**
     * Positions source at offset before any read; e.g. offset 100 and limit 50 make reads return
     * source bytes 100 to 149 and then -1.
     */
    public LimitedInputStream(InputStream source, int offset, int limit) throws IOException {
        this.limit = limit;
        this.source = source;
        long skipped;

        // skip may move fewer bytes than asked, so this loops on the remainder; a result of zero
        // or less ends the loop with an exception instead of retrying forever.
        for (; offset > 0; offset -= skipped) {
            skipped = source.skip(offset);
            if (skipped <= 0) {
                throw new IOException("end of stream");
            }
        }
    }

    public static Image loadImage(String path) throws IOException {
        byte[] imageData;
        int imageLength;

        try {
            int idx;

            if (path.length() != 0) {
                if (path.charAt(0) != '/') {
                    path = "" + path;
                }
                path = path.replace('\\', '/');
            }

            int pathLength = path.length();

            // Look the path up in the resource index.
            for (int i = 0; ; ) {
                // A match counts only if a zero character precedes it and the character after the
                // part number is zero, so a path inside a longer indexed name is skipped and the
                // search resumes one position later.
                i = ""
                        .indexOf(path, i + 1);
                if (i == -1) {
                    // not in the resource index (it is blank): an unpacked resource, loaded by its path
                    return Image.createImage(path);
                }
                if (""
                        .charAt(i - 1) != 0) {
                    continue;
                }
                i += pathLength;
                if (""
                        .charAt(i + 1) != 0) {
                    continue;
                }
                {
                    // The character right after the path is the part number: 1 means the resource
                    // is stored on its own, and any other value selects a three-character record
                    // at 3 * (part - 2), so part 5 uses the record starting at 9.
                    char partIndex = ""
                            .charAt(i);

                    if (partIndex != 1) {
                        i = 3 * (partIndex - 2);
                        {
                            // The record holds skip count, length and name slot in that order; the
                            // slot times the table's first character, plus one, gives the start of
                            // the packed file's zero-terminated name.
                            idx = 1 + ""
                                    .charAt(i + 2) * ""
                                    .charAt(0);
                            String key = ""
                                    .substring(idx, ""
                                            .indexOf(0, idx));
                            DataInputStream in = new DataInputStream(path.getClass()
                                    .getResourceAsStream(key));

                            in.skipBytes(""
                                    .charAt(i));
                            imageLength = ""
                                    .charAt(i + 1);
                            imageData = new byte[imageLength];
                            in.readFully(imageData);
                            in.close();
                        }
                    } else {
                        return Image.createImage(path);
                    }
                }
                return Image.createImage(imageData, 0,
                        imageLength);
            }
        } catch (Throwable throwable) {
            // Any failure, checked or not, is rethrown unchanged while the method still declares
            // only IOException.
            throw sneakyThrow(throwable);
        }
    }

    public static InputStream openResource(Class clazz, String path) {
        if (clazz == null) {
            throw new NullPointerException();
        }

        if (path.length() != 0) {
            for (int i; ; ) {
                int idx;

                // A relative path is resolved against the package of clazz; e.g. class a.b.C with
                // path x.png gives a/b/x.png.
                if (path.charAt(0) != '/') {
                    String className = clazz.getName();

                    i = className.lastIndexOf('.');
                    path = "" + className.substring(0, i + 1)
                            .replace('.', '/')
                            + path;
                }
                path = path.replace('\\', '/');
                break;
            }
        }

        int pathLength = path.length();
        int i;
        char partIndex;

        // Look the path up in the resource index.
        for (i = 0; ; ) {
            i = ""
                    .indexOf(path, i + 1);
            if (i == -1) {
                // not in the resource index (it is blank): an unpacked resource, read by its path
                return clazz.getResourceAsStream(path);
            }
            if (""
                    .charAt(i - 1) != 0) {
                continue;
            }
            i += pathLength;
            if (""
                    .charAt(i + 1) != 0) {
                continue;
            }

            partIndex = (""
                    .charAt(i));
            if (partIndex == 1) {
                return clazz.getResourceAsStream(path);
            } else {
                // Uses the same record layout as loadImage: skip count at partOffset, slice length
                // at partOffset + 1, name slot at partOffset + 2.
                int partOffset = 3 * (partIndex - 2);
                {
                    int idx = 1 + ""
                            .charAt(partOffset + 2) * ""
                            .charAt(0);
                    String partPath = ""
                            .substring(idx, ""
                                    .indexOf(0, idx));

                    try {
                        return new LimitedInputStream(clazz.getResourceAsStream(partPath),
                                ""
                                        .charAt(partOffset),
                                ""
                                        .charAt(partOffset + 1));
                    } catch (IOException e) {
                        // If skipping to the slice hits end of stream, the lookup ends and the
                        // method returns null instead of throwing.
                        break;
                    }
                }
            }
        }
        return null;
    }

    // Rethrows any throwable, checked or not, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
