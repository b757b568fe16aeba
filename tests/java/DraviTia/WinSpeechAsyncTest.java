/*
 * Exercises asynchronous recognition: the test object registers its own public methods by name as
 * callbacks, opens the engine with the moves grammar on the two-utterance file, and polls until
 * enough results arrive before stopping. Results and confidences go into copy-on-write lists,
 * which accept appends from one thread while another reads them.
 */
package DraviTia;

import static DraviTia.Fixtures.GRAMMAR;
import static DraviTia.Fixtures.TWO_MOVES;
import static DraviTia.Fixtures.stderrOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

public class WinSpeechAsyncTest {
    private final WinSpeech speech = new WinSpeech();
    private final List<String> results = new CopyOnWriteArrayList<>();
    private final List<Float> confidences = new CopyOnWriteArrayList<>();

    public void recognized(String text) {
        results.add(text);
    }

    public void hypothesized(String text, float confidence) {
        confidences.add(confidence);
    }

    /**
     * Polls at most 100 times, 100 ms apart (about ten seconds), until one result arrives in
     * single mode or two in multiple mode. A timeout does not fail here; the callers' assertions
     * on results catch any shortfall.
     */
    private void start(boolean single) throws InterruptedException {
        speech.SetGrammarName(GRAMMAR);
        assertEquals(0, speech.OpenEngine(WinSpeech.GRAMMAR));
        assertEquals(0, speech.SetInputWavFile(TWO_MOVES));
        assertEquals(0, speech.StartAsyncRecognized(single));
        for (int wait = 0; wait < 100 && results.size() < (single ? 1 : 2); wait++)
            Thread.sleep(100);
    }

    @Test
    public void multipleDeliversEveryUtteranceEvenAfterAGarbageCollection() throws Exception {
        speech.SetHypothesizedCallBackFunc(this, "hypothesized");
        speech.SetCallbackRecognizedFunc(this, "recognized");
        // Collecting garbage after registering the callbacks checks that the registrations still
        // deliver afterwards.
        System.gc();
        start(WinSpeech.MULTIPLE);
        assertEquals(0, speech.StopAsyncRecognized());
        assertEquals(Arrays.asList("turn left", "go forward"), results);
        assertFalse(confidences.isEmpty());
        for (float confidence : confidences)
            assertTrue(confidence >= 0 && confidence <= 1);
    }

    @Test
    public void singleDeliversTheFirstUtteranceToTheMethodThatExists() throws Exception {
        speech.SetCallbackRecognizedFunc(this, "recognized");
        // Naming a method the object lacks prints NoSuchMethodException on stderr and leaves the
        // earlier "recognized" registration working, since the result list still fills.
        assertTrue(stderrOf(() -> speech.SetCallbackRecognizedFunc(this, "missing")).contains("NoSuchMethodException"));
        start(WinSpeech.SINGLE);
        // The extra wait gives the second utterance time to arrive, so a list holding only "turn
        // left" shows that single mode stops after the first.
        Thread.sleep(1500);
        assertEquals(0, speech.StopAsyncRecognized());
        assertEquals(Arrays.asList("turn left"), results);
    }

    @Test
    public void stoppingWithNothingRunningFails() {
        assertNotEquals(0, speech.StopAsyncRecognized());
    }
}
