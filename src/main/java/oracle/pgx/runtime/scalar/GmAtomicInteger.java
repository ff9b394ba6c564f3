/*
 * Exposes an AtomicInteger through the Mutable interface: GET boxes the current int and SET
 * unboxes the given one, reporting four bytes of size.
 */
package oracle.pgx.runtime.scalar;

import java.util.concurrent.atomic.AtomicInteger;

import oracle.pgx.common.Mutable;

/**
 * Atomic int scalar; also holds vertex ids.
 */
public class GmAtomicInteger extends AtomicInteger implements Mutable<Integer> {

    @Override
    public Integer GET() {
        return get();
    }

    @Override
    public void SET(Integer value) {
        set(value);
    }

    @Override
    public long getSizeInBytes() {
        return Integer.BYTES;
    }
}
