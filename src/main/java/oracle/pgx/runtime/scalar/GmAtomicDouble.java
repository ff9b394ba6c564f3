/*
 * Exposes Guava's AtomicDouble through the Mutable interface: GET boxes the current double and SET
 * unboxes the given one.
 */
package oracle.pgx.runtime.scalar;

import com.google.common.util.concurrent.AtomicDouble;

import oracle.pgx.common.Mutable;

/**
 * Atomic double scalar.
 */
public class GmAtomicDouble extends AtomicDouble implements Mutable<Double> {

    @Override
    public Double GET() {
        return get();
    }

    @Override
    public void SET(Double value) {
        set(value);
    }

    @Override
    public long getSizeInBytes() {
        // Eight bytes, the width of a double.
        return Double.BYTES;
    }
}
