package oracle.pgx.api.internal;

import java.util.Collections;
import java.util.List;

/**
 * Marker collections for property name arguments; callers compare them by identity.
 */
public final class Properties {

    /** Stands for every property the session can access. */
    public static final List<String> ALL = Collections.unmodifiableList(Collections.emptyList());

    /** Stands for no property at all. */
    public static final List<String> NONE = Collections.unmodifiableList(Collections.emptyList());

    private Properties() {
    }
}
