/*
 * Describes the RTS native runtime as an optional component. It is available when RTS reports
 * support, and it is in use when either the enterprise scheduler or the enterprise allocator is
 * configured. When it is unavailable, the fallback config swaps each selected enterprise setting
 * for its basic counterpart and leaves the other setting alone.
 */
package oracle.pgx.engine.admin;

import com.oracle.rts.RTS;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import oracle.pgx.common.OptionalComponent;
import oracle.pgx.config.MemoryAllocationStrategy;
import oracle.pgx.config.PgxConfig;
import oracle.pgx.config.SchedulerStrategy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class RtsComponent implements OptionalComponent {

  private static final Logger LOG = LoggerFactory.getLogger(RtsComponent.class);

  @Override
  public boolean isComponentAvailable(PgxConfig pgxConfig) {
    boolean supported = RTS.isSupported();
    // On an unsupported platform, the reason is taken from the link error that RTS recorded and
    // logged as a warning before false is returned.
    if (!supported) {
      LOG.warn("{} is not available due to the following reason: \"{}\".", getName(),
          RTS.getUnsatisfiedLinkError().getMessage());
    }
    return supported;
  }

  @Override
  public boolean isComponentUsed(PgxConfig pgxConfig) {
    return pgxConfig.getScheduler() == SchedulerStrategy.ENTERPRISE_SCHEDULER
        || pgxConfig.getMemoryAllocator() == MemoryAllocationStrategy.ENTERPRISE_ALLOCATOR;
  }

  @Override
  public Map<PgxConfig.Field, Object> getFallBackConfig(PgxConfig pgxConfig) {
    Map<PgxConfig.Field, Object> updatedValues = new HashMap<>();
    // Only fields currently set to enterprise values go into the map. For example, the enterprise
    // scheduler with the basic allocator yields one entry, SCHEDULER to BASIC_SCHEDULER; with
    // neither set, the map is empty.
    if (pgxConfig.getScheduler() == SchedulerStrategy.ENTERPRISE_SCHEDULER) {
      updatedValues.put(PgxConfig.Field.SCHEDULER, SchedulerStrategy.BASIC_SCHEDULER);
    }
    if (pgxConfig.getMemoryAllocator() == MemoryAllocationStrategy.ENTERPRISE_ALLOCATOR) {
      updatedValues.put(PgxConfig.Field.MEMORY_ALLOCATOR, MemoryAllocationStrategy.BASIC_ALLOCATOR);
    }
    return updatedValues;
  }

  @Override
  public String getName() {
    return "Enterprise scheduler";
  }

  @Override
  public Optional<String> getFallbackName() {
    return Optional.of("Basic scheduler");
  }
}
