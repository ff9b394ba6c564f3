/*
 * Describes the memory mapper for writing pgb files as an optional component. It is available only
 * when the os.name property does not start with "win", and it is in use when the config enables
 * it. If it is unavailable, the fallback turns that config flag off and names "output stream" as
 * the replacement.
 */
package oracle.pgx.engine.admin;

import java.util.Collections;
import java.util.Map;
import java.util.Optional;

import oracle.pgx.common.OptionalComponent;
import oracle.pgx.config.PgxConfig;

public class MemoryMapperWriterComponent implements OptionalComponent {

  public boolean isComponentAvailable(PgxConfig pgxConfig) {
    // A missing os.name property defaults to the empty string, and the empty string counts as
    // available.
    return !System.getProperty("os.name", "").toLowerCase().startsWith("win");
  }

  public boolean isComponentUsed(PgxConfig pgxConfig) {
    return pgxConfig.useMemoryMapperForStoringPgb();
  }

  public Map<PgxConfig.Field, Object> getFallBackConfig(PgxConfig pgxConfig) {
    return Collections.singletonMap(PgxConfig.Field.USE_MEMORY_MAPPER_FOR_STORING_PGB, false);
  }

  public String getName() {
    return "memory mapper for storing pgb files";
  }

  public Optional<String> getFallbackName() {
    return Optional.of("output stream");
  }
}
