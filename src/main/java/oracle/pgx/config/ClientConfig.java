package oracle.pgx.config;

import java.util.Map;

import oracle.pgx.api.Pgx;

/**
 * Settings of a client: the URL of the engine it talks to and whether its calls are traced.
 */
public final class ClientConfig extends AbstractConfig<ClientConfig.Field> {

    public enum Field implements ConfigField {
        BASE_URL(String.class, Pgx.EMBEDDED_URL),
        ENABLE_CCTRACE(Boolean.class, false);

        private final Class<?> type;
        private final Object defaultVal;

        Field(Class<?> type, Object defaultVal) {
            this.type = type;
            this.defaultVal = defaultVal;
        }

        @Override
        public Class<?> getType() {
            return type;
        }

        @Override
        public Object getDefaultVal() {
            return defaultVal;
        }
    }

    public ClientConfig(Map<Field, ?> values) {
        super(Field.class, values);
    }

    public String getBaseUrl() {
        return get(Field.BASE_URL);
    }

    public boolean isEnableCctrace() {
        return get(Field.ENABLE_CCTRACE);
    }
}
