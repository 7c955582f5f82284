/*
 * Opens the portal question from main panel item 2, answers No with the right soft key, and then
 * reopens it and answers Yes with the left soft key. Yes ends the loop after exactly one request,
 * for the portal URL that the emulator is given as the one from the JAD.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The portal item asks first; No returns, Yes requests the portal URL and ends. */
public class PortalTest {
    @Test
    public void portalAsksThenOpensTheUrlFromTheJad() throws Exception {
        Emulator.startToMenus();
        Emulator.pickLanguageAndSound(0, false);
        MenuList main = Emulator.panel();
        Emulator.choose(2);
        Emulator.until("portal question", () -> Emulator.panel() != main);
        Emulator.key(Emulator.SOFT_RIGHT);
        Emulator.shows(main);
        Emulator.choose(2);
        Emulator.until("portal question", () -> Emulator.panel() != main);
        Emulator.key(Emulator.SOFT_LEFT);
        Emulator.waitFor("end", Emulator::loopEnded, 10000);
        assertEquals(1, Emulator.requests.size());
        // Exactly one request, so the No answer requested nothing.
        assertEquals("http://localhost:8080/portal", Emulator.requests.elementAt(0));
    }
}
