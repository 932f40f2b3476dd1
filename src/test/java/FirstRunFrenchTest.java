/*
 * Answers the first run's two questions the other way, giving French at screen 18 and sound off at
 * screen 1, and checks that strings then match the French source file and soundOn stays false.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FirstRunFrenchTest {
    @Test
    public void frenchAndNoSoundLeadToTheTitle() throws Exception {
        GameHost.start();
        assertTrue(GameHost.waitScreen(18));
        GameHost.key(-8);
        assertTrue(GameHost.waitScreen(10));
        assertEquals("/string_fr", GameHost.get("Language", "langPath"));
        assertEquals(GameHost.source("fr", 1, 1050), GameHost.text(1050));
        assertEquals(0, ((byte[]) GameHost.get("MainCanvas", "saveBuffer"))[89]);
        assertTrue(GameHost.waitScreen(1));
        GameHost.key(-8);
        assertTrue(GameHost.waitScreen(2));
        assertEquals(Boolean.FALSE, GameHost.get("MainCanvas", "soundOn"));
        assertEquals(GameHost.source("fr", 1, 1048), GameHost.text(1048));
    }
}
