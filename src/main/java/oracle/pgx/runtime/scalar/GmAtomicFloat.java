/*
 * Holds a float with atomic reads and writes by keeping its raw bits in an AtomicInteger; get and
 * set convert between float and bits, and Mutable's GET and SET box around them.
 */
package oracle.pgx.runtime.scalar;

import java.util.concurrent.atomic.AtomicInteger;

import oracle.pgx.common.Mutable;

/**
 * Atomic float scalar, kept as the bits of the float in an atomic int.
 */
public class GmAtomicFloat implements Mutable<Float> {

    /**
     * Starts at the bits of 0f, so a new scalar reads 0.0.
     */
    private final AtomicInteger bits = new AtomicInteger(Float.floatToIntBits(0f));

    public float get() {
        return Float.intBitsToFloat(bits.get());
    }

    public void set(float value) {
        // floatToIntBits maps every NaN to one canonical pattern, so any stored NaN reads back as
        // that NaN.
        bits.set(Float.floatToIntBits(value));
    }

    @Override
    public Float GET() {
        return get();
    }

    @Override
    public void SET(Float value) {
        set(value);
    }

    @Override
    public long getSizeInBytes() {
        return Float.BYTES;
    }

    @Override
    public String toString() {
        return Float.toString(get());
    }
}
