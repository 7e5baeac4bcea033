/*
 * A static numeric helper that rounds up to a number of significant digits.
 */
package cgdp.recog.util;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;

public class MathUtil {

    /**
     * Rounds up to the given number of significant digits, so the result is never below the
     * value. Example: 4,641,652 with 2 digits gives 4,700,000.
     */
    public static double getEfficientRound(double value, int digits) {
        // CEILING rounds toward positive infinity, so a negative value rounds toward zero. For
        // example, 9,020 with 2 digits gives 9,100, while 4,700,000 stays as it is.
        return new BigDecimal(value).round(
                new MathContext(digits, RoundingMode.CEILING)).doubleValue();
    }
}
