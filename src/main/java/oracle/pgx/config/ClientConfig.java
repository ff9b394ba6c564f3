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

        private final Spec spec;

        Field(Class<?> type, Object defaultVal) {
            spec = new Spec(type, defaultVal);
        }

        @Override
        public Spec spec() {
            return spec;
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
