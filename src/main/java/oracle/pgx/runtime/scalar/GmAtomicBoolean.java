/*
 * Exposes an AtomicBoolean through the Mutable interface: GET boxes the current value and SET
 * unboxes the given one.
 */
package oracle.pgx.runtime.scalar;

import java.util.concurrent.atomic.AtomicBoolean;

import oracle.pgx.common.Mutable;

/**
 * Atomic boolean scalar.
 */
public class GmAtomicBoolean extends AtomicBoolean implements Mutable<Boolean> {

    @Override
    public Boolean GET() {
        return get();
    }

    @Override
    public void SET(Boolean value) {
        set(value);
    }

    @Override
    public long getSizeInBytes() {
        // One byte is reported for the held boolean.
        return 1;
    }
}
