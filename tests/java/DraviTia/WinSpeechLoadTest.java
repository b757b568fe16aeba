/*
 * Checks where the constructors find the library: the no-argument form works from the working
 * folder, while a bare root or a folder that does not exist throws IllegalArgumentException.
 */
package DraviTia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.File;

import org.junit.Test;

public class WinSpeechLoadTest {
    @Test
    public void loadsFromTheWorkingFolder() {
        // Surefire runs the tests in the stand-in's folder.
        assertEquals("", new WinSpeech().GetSpeechRecognized());
    }

    @Test
    public void rejectsABareRootAndAMissingFolder() {
        assertThrows(IllegalArgumentException.class, () -> new WinSpeech("/"));
        assertThrows(IllegalArgumentException.class, () -> new WinSpeech(new File("missing").getAbsolutePath()));
    }
}
