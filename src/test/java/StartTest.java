import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void mainStartsOnTheTitleScreen() throws Exception {
        Phone.start();
        // The Nokia UI stand-in is on the test class path, so its layer is chosen.
        assertTrue(Phone.main.gameCanvas instanceof OptionsScreen);
        Phone.title();
        assertEquals(2, Phone.state());
        assertEquals(0x203080, Phone.pixel(Phone.main.width / 2, 10)); // title.png
    }
}
