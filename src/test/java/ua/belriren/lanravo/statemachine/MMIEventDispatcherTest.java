/*
 * Checks that two delayed sends with different ids are timed independently: a 100 ms and a 300 ms
 * timeout both reach the state machine, in that order, within 600 ms. The anonymous subclass
 * records each event name given to TriggerEvent instead of running the machine.
 */
package ua.belriren.lanravo.statemachine;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

/** Timeout sends, as the dispatcher runs them for the state machine. */
public class MMIEventDispatcherTest {

	@Test
	public void overlappingTimeoutsEachFire() throws Exception {
		List<String> fired = new CopyOnWriteArrayList<>();
		SCXMLStateMachine machine = new SCXMLStateMachine(new File("fusion.scxml").toURI().toString(), null) {
			@Override
			public void TriggerEvent(String evtName, int type) {
				fired.add(evtName);
			}
		};
		MMIEventDispatcher dispatcher = new MMIEventDispatcher(machine, null);
		dispatcher.send("touchWindow", null, null, "timeout.touch", null, null, 100, null);
		dispatcher.send("speechWindow", null, null, "timeout.speech", null, null, 300, null);
		Thread.sleep(600);
		assertEquals(Arrays.asList("timeout.touch", "timeout.speech"), fired);
	}
}
