/*
 * Checks CommUtil.numToStr. Empty and "null" give "0", and values up to 1000 stay as they are.
 * Larger values shrink to k, m or b with at most two decimals and no trailing zeros.
 */
package fm.com.douxiu;

import static org.junit.Assert.assertEquals;

import fm.com.douxiu.Util.CommUtil;

import org.junit.Test;

public class CommUtilTest {

    @Test
    public void numToStrShortensAbove1000ToTwoDecimalsWithoutTrailingZeros() {
        assertEquals("0", CommUtil.numToStr(""));
        assertEquals("0", CommUtil.numToStr("null"));
        assertEquals("1000", CommUtil.numToStr("1000"));
        // 1001 is 1.001k, which rounds to 1.00 and drops its zeros.
        assertEquals("1k", CommUtil.numToStr("1001"));
        assertEquals("1.5k", CommUtil.numToStr("1500"));
        // 1234567 is 1.234567m, which rounds to 1.23.
        assertEquals("1.23m", CommUtil.numToStr("1234567"));
        assertEquals("2b", CommUtil.numToStr("2000000000"));
    }
}
