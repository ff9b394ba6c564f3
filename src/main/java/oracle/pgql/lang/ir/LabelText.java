package oracle.pgql.lang.ir;

import java.util.List;
import java.util.Set;

/**
 * Renders label constraints as written in a pattern, e.g. {@code :Person|Company:Employee}.
 */
final class LabelText {

    private LabelText() {
    }

    static String of(List<Set<String>> constraints) {
        StringBuilder text = new StringBuilder();
        for (Set<String> alternatives : constraints) {
            text.append(':').append(String.join("|", alternatives));
        }
        return text.toString();
    }
}
