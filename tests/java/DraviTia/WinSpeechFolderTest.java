package DraviTia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** A JVM of its own: JNA remembers a library once it is loaded. */
public class WinSpeechFolderTest {
    @Test
    public void loadsFromTheGivenFolderOnly() throws Exception {
        String empty = Files.createTempDirectory("winspeech").toString();
        assertThrows(UnsatisfiedLinkError.class, () -> new WinSpeech(empty));
        String standIn = new File("").getAbsolutePath();
        assertEquals("", new WinSpeech(standIn).GetSpeechRecognized());
    }
}
