/*
 * Checks IptvUtils' number formatting, rounding, label choice and colour lookup against fixed
 * inputs.
 */
package weltavia.iptv;

import static org.junit.Assert.*;

import java.awt.Color;

import org.junit.Test;

/**
 * IptvUtils' helpers that turn values into text, labels and colours
 */
public class IptvUtilsTest {

	@Test
	public void formatsAndClassifiesValues() {
		assertEquals("1,234,567", IptvUtils.formatWithCommas(1234567));
		assertEquals("-1,234", IptvUtils.formatWithCommas(-1234));
		assertEquals(130000, IptvUtils.roundSignificant(126543, 2));

		// As the asserts show, 5 matches "<10", 500 matches ">100", and 50 matches neither and
		// falls to "fair", the entry with no test.
		String labels = "good<10,bad>100,fair";
		assertEquals("good", IptvUtils.selectMatchingLabel(labels, 5));
		assertEquals("bad", IptvUtils.selectMatchingLabel(labels, 500));
		assertEquals("fair", IptvUtils.selectMatchingLabel(labels, 50));

		long[] map = IptvUtils.parseThresholds("0=000000,100=ff0000,200=00ff00");
		// 50 lies halfway between 0 (black) and 100 (ff0000), so red is 255 * 50 / 100 = 127.5,
		// which becomes 127.
		assertEquals(new Color(127, 0, 0), IptvUtils.colorForValue(50, map));
		assertEquals(new Color(0x00ff00), IptvUtils.colorForValue(300, map));
		// Past the last threshold the last colour applies; below the first, the result is white.
		assertEquals(Color.white, IptvUtils.colorForValue(-5, map));
	}
}
