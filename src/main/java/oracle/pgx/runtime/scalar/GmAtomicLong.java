/*
 * Exposes an AtomicLong through the Mutable interface: GET boxes the current long and SET unboxes
 * the given one, reporting eight bytes.
 */
package oracle.pgx.runtime.scalar;

import java.util.concurrent.atomic.AtomicLong;

import oracle.pgx.common.Mutable;

/**
 * Atomic long scalar; also holds edge ids.
 */
public class GmAtomicLong extends AtomicLong implements Mutable<Long> {

    @Override
    public Long GET() {
        return get();
    }

    @Override
    public void SET(Long value) {
        set(value);
    }

    @Override
    public long getSizeInBytes() {
        return Long.BYTES;
    }
}
