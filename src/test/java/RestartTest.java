/*
 * Checks that settings, language, progress and best score last across two launches in separate
 * JVMs that share a temporary user.home holding file-based record stores. launch starts this
 * class's main with a step name and keeps the child's last RESULT or FAILED line. The first step
 * picks German, sets sound to 3, unlocks the codes and clears level 0, then prints its best score.
 * The second step reads what was restored, continues to the next level and prints one line, which
 * must equal the expected text built with the first best score.
 */
import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;

import org.junit.Test;

/**
 * Settings, language and progress survive a restart; the language panel is not shown
 * again, Continue starts the next level and the high score holds.
 */
public class RestartTest {
    /** Runs one launch in a fresh JVM with file record stores under home; returns its last line. */
    static String launch(File home, String step) throws Exception {
        // Surefire puts the test class path in its own property, and java.class.path is used when
        // that is absent.
        String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        // user.home is the shared directory so that the file record stores written by the first
        // launch are found by the second; headless keeps AWT from opening windows.
        Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-Djava.awt.headless=true", "-Duser.home=" + home, "-cp", classPath, "RestartTest", step)
                .redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
        String last = null;
        // The whole output is drained so the child cannot block on a full pipe; a RESULT line
        // loses its prefix, a FAILED line is kept whole, and null is returned when neither
        // appears.
        for (String line = out.readLine(); line != null; line = out.readLine()) {
            if (line.startsWith("RESULT ")) {
                last = line.substring(7);
            } else if (line.startsWith("FAILED ")) {
                last = line;
            }
        }
        process.waitFor();
        return last;
    }

    @Test
    public void settingsAndLanguageComeBackAfterARestart() throws Exception {
        File home = Files.createTempDirectory("rms").toFile();
        String first = launch(home, "first");
        // The first launch returns "first <best>", so substring(6) is the best score that the
        // second launch must report again.
        assertEquals("prompt Deutsch sound 3 continue level 1 best " + first.substring(6), launch(home, "again"));
    }

    static Object best() throws Exception {
        java.lang.reflect.Field best = LevelSelectScreen.class.getDeclaredField("highestScore");
        best.setAccessible(true);
        return best.get(null);
    }

    public static void main(String[] args) {
        try {
            // Each Throwable is printed as a FAILED line for launch to pick up, and System.exit
            // then ends the process whatever threads the emulator left running.
            run(args[0]);
        } catch (Throwable failure) {
            System.out.println("FAILED " + failure);
        }
        System.exit(0);
    }

    static void run(String step) throws Exception {
        // The file argument asks for record stores kept as files under user.home.
        Emulator.startToMenus("file");
        if (step.equals("first")) {
            Emulator.pickLanguageAndSound(1, true);
            Emulator.choose(3);
            Emulator.until("settings", () -> Emulator.panel() != LevelSelectScreen.instance.defaultPanel);
            Emulator.focus(0);
            // Sound starts at 1, and two rights give 3.
            Emulator.key(Emulator.RIGHT);
            Emulator.key(Emulator.RIGHT);
            Emulator.key(Emulator.SOFT_RIGHT);
            Emulator.shows(LevelSelectScreen.instance.defaultPanel);
            Emulator.keys("#000*");
            Emulator.openLevelMenu();
            Emulator.choose(0);
            Emulator.round();
            Emulator.clearLevel();
            System.out.println("RESULT first " + best());
        } else {
            // Bit 0x2000 of the first panel's flags is reported as prompt or no prompt, and the
            // left soft key then passes that panel.
            String first = (Emulator.panel().flags & 0x2000) != 0 ? "prompt" : "no prompt";
            Emulator.key(Emulator.SOFT_LEFT);
            Emulator.shows(LevelSelectScreen.instance.defaultPanel);
            String settings = first + " " + GameView.messages[0] + " sound " + GMIDlet.getState(1);
            Emulator.openLevelMenu();
            // Four items in the level menu mean a Continue entry is offered; item 0 then leads to
            // the map, where fire starts level index 1.
            String resume = Emulator.panel().items.size() == 4 ? " continue" : " no continue";
            Emulator.choose(0);
            Emulator.until("map", () -> Emulator.panel() != null && Emulator.panel().items.size() == 0);
            Emulator.key(Emulator.FIRE);
            Emulator.round();
            System.out.println("RESULT " + settings + resume + " level " + GameData.levelIndex + " best " + best());
        }
    }
}
