package game;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/** What the game's scripts were sent: the Unity stand-in prints each message on standard output. */
public class Unity {
    private static final PrintStream ORIGINAL = System.out;
    private final ByteArrayOutputStream sent = new ByteArrayOutputStream();

    public Unity() {
        System.setOut(new PrintStream(sent, true));
    }

    /** The messages sent so far, one a line. */
    public String sent() {
        return sent.toString();
    }

    public void close() {
        System.setOut(ORIGINAL);
    }
}
