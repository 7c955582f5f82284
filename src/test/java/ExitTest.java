/*
 * Drives the exit question twice from the main panel. The first right soft key opens the question,
 * whose first item reads message 34, and a second right soft key answers No and returns to the
 * same main panel object. After the question is reopened, the left soft key answers Yes, which
 * ends the main loop without requesting any URL.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The right soft key asks to exit; No returns, Yes ends the program. */
public class ExitTest {
    @Test
    public void exitAsksFirstAndYesEndsTheProgram() throws Exception {
        Emulator.startToMenus();
        Emulator.pickLanguageAndSound(0, false);
        // The main panel is kept so the question can be detected as any other panel taking its
        // place.
        MenuList main = Emulator.panel();
        Emulator.key(Emulator.SOFT_RIGHT);
        Emulator.until("exit question", () -> Emulator.panel() != main);
        assertEquals(GameView.messages[34], MenuJobsTest.text(Emulator.panel(), 0));
        Emulator.key(Emulator.SOFT_RIGHT);
        Emulator.shows(main);
        Emulator.key(Emulator.SOFT_RIGHT);
        Emulator.until("exit question", () -> Emulator.panel() != main);
        Emulator.key(Emulator.SOFT_LEFT);
        Emulator.waitFor("end", Emulator::loopEnded, 10000);
        assertEquals(4, GameView.state);
        assertTrue(Emulator.requests.isEmpty());
    }
}
