package util

/**
 * Finds the web action configured for a url: the categories are walked in their search priority
 * order, a category's keyword must occur in the url, then the first action with a pattern that
 * matches the url (and, where the pattern has one, whose referer matches the original url) wins.
 */
class WebNavigationManager {

    companion object {

        /**
         * @return the action's name, or "" when no configured action matches
         */
        fun actionForURL(url: String?, originalUrl: String?): String {
            if (url == null) return ""
            val categories = Configuration.webActions ?: return ""

            // Lowest index first. sortedBy is stable, so categories with equal priority keep their
            // configured order.
            for (category in categories.sortedBy { it.searchPriorityIndex }) {
                val keyword = category.searchOptimisationKeyword
                // An empty keyword lets the category through. containsMatchIn looks for the
                // keyword anywhere in the url; the whole url need not match.
                if (!Utils.isRegexEmpty(keyword) && !keyword!!.containsMatchIn(url)) continue

                for (action in category.webActions) {
                    for (pattern in action.webPatterns) {
                        if (!pattern.regexPattern.containsMatchIn(url)) continue
                        // A pattern that has a referer never matches when originalUrl is null.
                        if (!Utils.isRegexEmpty(pattern.referer) &&
                                (originalUrl == null || !pattern.referer!!.containsMatchIn(originalUrl))) continue
                        return action.name
                    }
                }
            }
            return ""
        }
    }
}
