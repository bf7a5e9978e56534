/*
 * Static helpers for patterns on the 3x3 grid: encoding a pattern as digits and drawing a random
 * captcha pattern.
 */
package droid.applock.lockpattern;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PatternUtils {

    /** One digit per cell, row * 3 + column, in drawing order. */
    public static String patternToString(List<TimeLockPatternView.Cell> pattern) {
        StringBuilder builder = new StringBuilder();
        for (TimeLockPatternView.Cell cell : pattern) {
            // Cells (0,0), (1,1) and (2,2) give "048"; each grid cell yields one digit from 0 to
            // 8.
            builder.append(cell.row * 3 + cell.column);
        }
        return builder.toString();
    }

    /** {@code size} distinct cells in random order. */
    public static ArrayList<TimeLockPatternView.Cell> generateCaptchaPattern(int size) {
        ArrayList<TimeLockPatternView.Cell> cells = new ArrayList<TimeLockPatternView.Cell>();
        for (int i = 0; i < 9; i++) {
            // i / 3 gives the row and i % 3 the column, covering all nine cells once.
            cells.add(new TimeLockPatternView.Cell(i / 3, i % 3));
        }
        Collections.shuffle(cells);
        // size must be 0 to 9, or subList throws; the copy detaches the result from the shuffled
        // list.
        return new ArrayList<TimeLockPatternView.Cell>(cells.subList(0, size));
    }
}
