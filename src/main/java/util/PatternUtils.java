package util;

import android.app.Activity;

import com.valtero.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The list of common (easily guessed) patterns that pattern set up refuses. Entries are in
 * PatternLockUtils.patternToString's form: one digit per dot, row * 3 + column.
 */
public class PatternUtils {

    public static String[] loadCommonPatternsArray(Activity activity) {
        return activity.getResources().getStringArray(R.array.common_patterns);
    }

    /**
     * Trims each entry so that spaces around a resource item cannot stop the exact match in
     * verifyCommonPattern.
     */
    public static List<String> transformCommonPatterns(String[] commonPatterns) {
        final List<String> patterns = new ArrayList<>();
        for (String pattern : commonPatterns) {
            patterns.add(pattern.trim());
        }
        return patterns;
    }

    /**
     * @return true when the pattern is one of the common patterns
     */
    public static boolean verifyCommonPattern(List<String> commonPatterns, String pattern) {
        // Exact, case-sensitive match: the pattern must be in the same digit form with no spaces.
        // An empty list refuses nothing.
        return commonPatterns.contains(pattern);
    }
}
