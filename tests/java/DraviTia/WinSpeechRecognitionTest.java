/*
 * Runs synchronous recognition end to end: open the engine in grammar or dictation mode, choose an
 * input, call StartRecognized with a timeout of 10000, and read the text back. Each test method
 * gets a fresh WinSpeech, because JUnit builds a new instance for each. The tests also cover a
 * Japanese file name, the default input, and the charset of the log.
 */
package DraviTia;

import static DraviTia.Fixtures.GO_FORWARD;
import static DraviTia.Fixtures.GRAMMAR;
import static DraviTia.Fixtures.TWO_MOVES;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

public class WinSpeechRecognitionTest {
    private final WinSpeech speech = new WinSpeech();

    @Test
    public void grammarModeRecognizesAPhraseOfItsGrammarThenSwitchesToDictation() {
        speech.SetGrammarName(GRAMMAR);
        assertEquals(0, speech.OpenEngine(WinSpeech.GRAMMAR));
        assertEquals(0, speech.SetInputWavFile(TWO_MOVES));
        assertEquals(0, speech.StartRecognized(10000));
        // Only the first utterance of the two-move file comes back from one call.
        assertEquals("turn left", speech.GetSpeechRecognized());

        // The engine switches to dictation without being reopened.
        assertEquals(0, speech.SetDictationType(WinSpeech.DICTATION));
        assertEquals(0, speech.SetInputWavFile(GO_FORWARD));
        assertEquals(0, speech.StartRecognized(10000));
        assertEquals("go forward ten meters", speech.GetSpeechRecognized());
    }

    @Test
    public void dictationRecognizesRealSpeech() {
        assertEquals(0, speech.OpenEngine());
        assertEquals(0, speech.SetInputWavFile(GO_FORWARD));
        assertEquals(0, speech.StartRecognized(10000));
        assertEquals("go forward ten meters", speech.GetSpeechRecognized());
        // Dictation also leaves a non-empty hypothesis.
        assertNotEquals("", speech.GetSpeechHypothesized());
    }

    @Test
    public void aJapaneseFileNameOpens() {
        // 前進.wav links to goforward.wav; the name crosses to the library in Shift_JIS.
        assertEquals(0, speech.SetInputWavFile(Fixtures.data("前進.wav")));
    }

    @Test
    public void theDefaultDeviceIsTheFileThatTheTestsSet() {
        assertEquals(0, speech.OpenEngine());
        // No file was set in this instance, yet the expected text is the speech in goforward.wav.
        assertEquals(0, speech.SetInputDefaultAudio());
        assertEquals(0, speech.StartRecognized(10000));
        assertEquals("go forward ten meters", speech.GetSpeechRecognized());
    }

    @Test
    public void theLogIsInTheEncodingThatTheSystemEncodingMapsTo() throws Exception {
        String encoding = System.getProperty("file.encoding");
        // file.encoding is changed only while the constructor runs and is restored in finally, so
        // later code sees the original value. The log is decoded as UTF-16LE below, which ties its
        // charset to the value in effect at construction.
        System.setProperty("file.encoding", "UTF-16LE");
        WinSpeech logged;
        try {
            logged = new WinSpeech();
        } finally {
            System.setProperty("file.encoding", encoding);
        }
        File log = File.createTempFile("speech", ".log");
        logged.SetLogName(log.getPath());
        logged.SetLogSwitch(true);
        assertEquals(0, logged.OpenEngine());
        assertEquals(0, logged.SetInputWavFile(GO_FORWARD));
        assertEquals(0, logged.StartRecognized(10000));
        logged.SetLogSwitch(false);
        String text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_16LE);
        assertTrue(text, text.contains("go forward ten meters"));
    }
}
