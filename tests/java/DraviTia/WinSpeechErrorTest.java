/*
 * Covers failure paths, each reported either as a nonzero return or as a line on stderr. An empty
 * grammar or log name is rejected without replacing a name already set.
 */
package DraviTia;

import static DraviTia.Fixtures.GO_FORWARD;
import static DraviTia.Fixtures.GRAMMAR;
import static DraviTia.Fixtures.stderrOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class WinSpeechErrorTest {
    private final WinSpeech speech = new WinSpeech();

    @Test
    public void grammarModeNeedsAGrammarThatAnEmptyNameDoesNotReplace() {
        // With no grammar ever set, the empty name leaves none, so opening in grammar mode then
        // fails.
        assertEquals("SetGrammarName error", stderrOf(() -> speech.SetGrammarName("")).trim());
        assertNotEquals(0, speech.OpenEngine(WinSpeech.GRAMMAR));
        speech.SetGrammarName(GRAMMAR);
        // The rejected empty name keeps the moves grammar, so the open below succeeds.
        speech.SetGrammarName("");
        assertEquals(0, speech.OpenEngine(WinSpeech.GRAMMAR));
    }

    @Test
    public void aMissingWavFileAndTooShortATimeoutFail() {
        assertEquals(0, speech.OpenEngine());
        assertNotEquals(0, speech.SetInputWavFile(Fixtures.data("missing.wav")));
        assertEquals(0, speech.SetInputWavFile(GO_FORWARD));
        // A timeout of 100 is too short for the speech in this file, so recognition reports
        // failure.
        assertNotEquals(0, speech.StartRecognized(100));
    }

    @Test
    public void anEmptyLogNameDoesNotReplaceTheLog() throws Exception {
        File log = File.createTempFile("speech", ".log");
        speech.SetLogName(log.getPath());
        assertEquals("SetLogName error", stderrOf(() -> speech.SetLogName("")).trim());
        speech.SetLogSwitch(true);
        // The missing file makes this call fail, and the failure is written to the temp log, which
        // proves the empty name did not replace it.
        speech.SetInputWavFile(Fixtures.data("missing.wav"));
        speech.SetLogSwitch(false);
        String text = new String(Files.readAllBytes(log.toPath()));
        assertTrue(text, text.contains("SetInputWavFile"));
    }
}
