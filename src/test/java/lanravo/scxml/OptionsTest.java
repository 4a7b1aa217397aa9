/*
 * Checks that Options.loadOp sets the static imAdd field to the expected IM address.
 */
package lanravo.scxml;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class OptionsTest {

	@Test
	public void loadOpTakesTheImAddressFromOptionsXml() {
		Options.loadOp();
		assertEquals("https://localhost:8000/IM", Options.imAdd);
	}
}
