package oracle.pgx.common.util;

/**
 * Checks the names users give to graphs, properties and other resources.
 */
public final class NameValidator {

    private NameValidator() {
    }

    /**
     * @throws IllegalArgumentException if the name is null, blank, or contains a control character
     */
    public static void validate(String name) {
        if (name == null || name.trim().isEmpty() || name.chars().anyMatch(Character::isISOControl)) {
            throw new IllegalArgumentException(ErrorMessages.getMessage("INVALID_NAME", name));
        }
    }
}
