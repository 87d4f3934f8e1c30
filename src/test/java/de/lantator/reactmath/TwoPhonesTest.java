package de.lantator.reactmath;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Two phones on one Wi-Fi (stubs/twophones/run.sh): they find each other in the lobby, select each
 * other, start GameMulti together (exactly one as actor), play 10 rounds to a known winner and
 * return to the lobby.
 */
public class TwoPhonesTest {

	@Test
	public void twoPhonesPlayAWholeGame() throws Exception {
		new File("target/screen-gamemulti-Ada.png").delete();
		new File("target/screen-gamemulti-Bea.png").delete();
		Process run = new ProcessBuilder("bash", "stubs/twophones/run.sh").redirectErrorStream(true)
				.redirectOutput(new File("target/twophones.log")).start();
		assertTrue("the two-phone run ended in time", run.waitFor(300, TimeUnit.SECONDS));
		assertEquals("exit code, see target/twophones.log and target/phone-*.log", 0, run.exitValue());
		assertTrue(new File("target/screen-gamemulti-Ada.png").isFile());
		assertTrue(new File("target/screen-gamemulti-Bea.png").isFile());
	}
}
