package DraviTia;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

/** The shared test data, and what a call prints on stderr. */
final class Fixtures {
    /** moves.gram: (go | turn) (forward | back | left | right). */
    static final String GRAMMAR = data("moves.gram");
    /** Real speech: "go forward ten meters". */
    static final String GO_FORWARD = data("goforward.wav");
    /** "turn left", a second of silence, "go forward". */
    static final String TWO_MOVES = data("turnleft-goforward.wav");

    static String data(String name) {
        return new File(System.getProperty("testData"), name).getPath();
    }

    static String stderrOf(Runnable call) {
        PrintStream err = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setErr(new PrintStream(out, true));
        try {
            call.run();
        } finally {
            System.setErr(err);
        }
        return out.toString();
    }
}
