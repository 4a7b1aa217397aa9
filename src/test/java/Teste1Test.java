/*
 * Runs Teste1's main with System.out swapped for an in-memory stream, restoring the console in a
 * finally block even if main throws, then compares the captured text.
 */
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class Teste1Test {

	@Test
	public void printsTheRedundancyThenEachTouchModality() {
		PrintStream console = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			Teste1.main(new String[0]);
		} finally {
			System.setOut(console);
		}
		// The trailing empty element makes the expected text end with a line separator, as the
		// last println leaves one.
		assertEquals(String.join(System.lineSeparator(), "state 0event Modalities.TouchModality.Gestos",
				"Modalities.TouchModality.Gestos", "Modalities.TouchModality.X", "Modalities.TouchModality.Y", ""),
				out.toString());
	}
}
