import org.junit.Test;

/** From the start, a device that starts 240 high shows the slide message, then loads. */
public class SlideStartTest {
    @Test
    public void startingWithTheSlideOpenShowsTheMessageAndLoadsOnceItCloses() throws Exception {
        Emulator.start("memory", "240");
        Emulator.until("slide message", () -> GameView.state == 5);
        // Reporting a 320-high screen closes the slide, so loading can go on.
        LevelSelectScreen.instance.sizeChanged(240, 320);
        Emulator.waitForMenus();
    }
}
