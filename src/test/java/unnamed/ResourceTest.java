package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Issue 6: strings and images through the program's own loaders, without the hidden resource index. */
public class ResourceTest {

    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    @Test
    public void stringsWithArgumentsAndImages() throws Exception {
        Phone.run(home.getRoot(), ResourceTest.class, "load");
    }

    static void load() throws Exception {
        assertEquals("a.png already exists. Overwrite it?", LocaleStrings.getString(27, new String[] { "a.png" }));
        assertEquals(" 3 new messages", LocaleStrings.getStringFor(LocaleStrings.msgTableF, new String[] { " ", "3" }));
        Image logo = LimitedInputStream.loadImage("/email/icons/op_logo.png");
        assertEquals(176, logo.getWidth());
        // the third of the three 24x24 frames of notice.png
        Image frame = ResourceUtil.getIcon(0x110232);
        assertEquals(24, frame.getWidth());
        assertEquals(24, frame.getHeight());
    }
}
