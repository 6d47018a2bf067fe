package ui.security.custom_views.utils;

import java.util.List;

import ui.security.custom_views.pattern.PatternLockView;

/**
 * Turns a drawn pattern into text.
 */
public class PatternLockUtils {

    /**
     * One character per dot, in drawing order: the dot's id (row * dots per row + column), so on
     * the 3x3 grid "0" is top left and "8" bottom right.
     */
    public static String patternToString(PatternLockView patternLockView, List<PatternLockView.Dot> pattern) {
        // A null pattern gives "", the same as an empty list.
        if (pattern == null) {
            return "";
        }
        final StringBuilder builder = new StringBuilder();
        for (PatternLockView.Dot dot : pattern) {
            // Ids 0 to 35 come out as 0-9 then a-z in base 36. For example, row 2, column 1 with 3
            // dots per row is 2 * 3 + 1 = 7, written "7".
            builder.append(Character.forDigit(dot.getRow() * patternLockView.getDotCount() + dot.getColumn(),
                    Character.MAX_RADIX));
        }
        return builder.toString();
    }
}
