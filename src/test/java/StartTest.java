/*
 * Drives a first launch through the language prompt and the sound prompt to the main menu,
 * checking that each choice took effect.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Splash, language choice on first launch, sound prompt, main menu. */
public class StartTest {
    @Test
    public void firstLaunchAsksLanguageThenSoundThenShowsMainMenu() throws Exception {
        Emulator.startToMenus();
        MenuList languages = Emulator.panelWith(0x1000);
        assertEquals(2, languages.items.size());
        // Down then fire picks the second of the two languages, so message 0 reads Deutsch. The
        // left soft key then answers the sound prompt, which GMIDlet state 1 records as 1.
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.FIRE);
        Emulator.panelWith(0x2000);
        assertEquals("Deutsch", GameView.messages[0]);
        Emulator.key(Emulator.SOFT_LEFT);
        Emulator.shows(LevelSelectScreen.instance.defaultPanel);
        assertEquals(1, GMIDlet.getState(1));
        assertEquals(6, Emulator.panel().items.size());
    }
}
