package oracle.pgx.runtime.map;

import oracle.pgx.common.types.PropertyType;

/**
 * Creates the maps of sessions and analyses.
 */
public final class MapFactory {

    private MapFactory() {
    }

    /**
     * Creates an empty map. An absent key reads as the value type's default: zero, false, null, or
     * -1 (no vertex, no edge) for vertex and edge values, which are held as int and long ids.
     */
    public static GmMap<?, ?> createMap(PropertyType keyType, PropertyType valType) {
        Object defaultValue;
        if (valType == PropertyType.VERTEX) {
            defaultValue = -1;
        } else if (valType == PropertyType.EDGE) {
            defaultValue = -1L;
        } else {
            defaultValue = valType.getDefaultValue();
        }
        return new GmMap<>(defaultValue, keyType.getSizeInBytes() + valType.getSizeInBytes());
    }
}
