package oracle.pgx.engine;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

/**
 * Utility class for generating names.
 */
public class NameGenerator {

    /**
     * Joins hints, the counter and retry suffixes. For example, hints "g", "" and "x" give
     * "g_x_7".
     */
    private static final String SEPARATOR = "_";

    /**
     * Shared across all callers in the JVM, so counter values never repeat while the process is
     * running.
     */
    private static final AtomicInteger COUNTER = new AtomicInteger();

    /**
     * Generates and returns a unique name with the given hints and the following structure:
     * "{[hint_]*}counter".
     *
     * @param hints hints for this name
     * @return a unique  name with the given hints
     */
    public static synchronized String getUniqueName(String... hints) {
        StringBuilder sb = new StringBuilder();
        for (String hint : hints) {
            if (hint != null && !hint.isEmpty()) {
                sb.append(hint);
                sb.append(SEPARATOR);
            }
        }
        // Incremented after the hints are appended, so a name with no usable hints is just the
        // number, for example "8".
        sb.append(COUNTER.incrementAndGet());

        return urlEncode(sb.toString());
    }

    /**
     * Returns the given name if it does not exist yet; otherwise appends an underscore and the
     * smallest integer starting from 2 that results in a name which does not exist.
     *
     * @param name
     *      Original name to base the returned name on
     * @param nameExists
     *      Predicate used to test whether a name already exists
     * @return
     *      A name that does not exist yet
     */
    public static String getName(String name, Predicate<String> nameExists) {
        // Loops until the predicate rejects a candidate. It does not terminate if nameExists is
        // always true.
        String tryName = name;
        int i = 2;
        while (nameExists.test(tryName)) {
            // The suffix starts at 2, so "g", "g_2", "g_3" are tried in that order. The original
            // name itself is never suffixed with 1.
            tryName = name + SEPARATOR + i++;
        }

        return tryName;
    }

    /**
     * URL encodes the given string and converts it to lower case.
     *
     * @param s the string to URL encode.
     * @return the encoded string, or null if s is null
     */
    public static String urlEncode(String s) {
        if (s == null) {
            return null;
        }
        try {
            // Lower-casing also affects percent escapes, so "%2F" becomes "%2f". Callers compare
            // names in this form.
            return URLEncoder.encode(s, "UTF-8").toLowerCase();
        } catch (UnsupportedEncodingException e) {
            // should not happen
            throw new RuntimeException(e);
        }
    }
}
