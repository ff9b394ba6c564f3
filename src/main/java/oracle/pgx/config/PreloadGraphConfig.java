package oracle.pgx.config;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;

/**
 * A graph loaded at engine start: the path of its graph config file, the name it gets and whether it is published.
 */
public final class PreloadGraphConfig extends AbstractConfig<PreloadGraphConfig.Field> {

    public enum Field implements ConfigField {
        PATH(String.class, null),
        NAME(String.class, null),
        PUBLISH(Boolean.class, false);

        private final Spec spec;

        Field(Class<?> type, Object defaultVal) {
            spec = new Spec(type, defaultVal);
        }

        @Override
        public Spec spec() {
            return spec;
        }
    }

    public PreloadGraphConfig(Map<Field, ?> values) {
        super(Field.class, values);
    }

    PreloadGraphConfig(JsonNode json) {
        super(Field.class, json);
    }

    public String getPath() {
        return get(Field.PATH);
    }

    public String getName() {
        return get(Field.NAME);
    }

    public boolean isPublish() {
        return get(Field.PUBLISH);
    }
}
