package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Issue 6: an icon strip's frame cut out by the program's own loader, without the hidden resource index. */
public class ResourceTest {

    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    @Test
    public void iconFrame() throws Exception {
        Phone.run(home.getRoot(), ResourceTest.class, "load");
    }

    static void load() throws Exception {
        // the third of the three 24x24 frames of notice.png
        Image frame = ResourceUtil.getIcon(0x110232);
        assertEquals(24, frame.getWidth());
        assertEquals(24, frame.getHeight());
    }
}
