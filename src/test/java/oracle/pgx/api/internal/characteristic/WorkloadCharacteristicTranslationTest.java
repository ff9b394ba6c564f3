/*
 * Checks two things about workload characteristics. A translation checks its rules in declaration
 * order, the first match gives the result, and a set that matches no rule gives the default, which
 * is null until orElse sets one. Combining two characteristic sets keeps one characteristic per
 * kind, lets the argument's characteristic win and leaves the receiver unchanged.
 */
package oracle.pgx.api.internal.characteristic;

import static oracle.pgx.api.internal.characteristic.DurationCharacteristic.INTERACTIVE;
import static oracle.pgx.api.internal.characteristic.DurationCharacteristic.LONG_RUNNING;
import static oracle.pgx.api.internal.characteristic.ParallelismCharacteristic.PARALLEL;
import static oracle.pgx.api.internal.characteristic.TargetPoolCharacteristic.CPU_BOUND;
import static oracle.pgx.api.internal.characteristic.TargetPoolCharacteristic.IO_BOUND;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class WorkloadCharacteristicTranslationTest {

    @Test
    void firstMatchingRuleWinsAndOtherwiseTheDefault() {
        String[] ioPool = {"io"};
        // The supplier in the first rule is called at translate time rather than when the rule is
        // built, so the later write to ioPool[0] shows up in the result.
        WorkloadCharacteristicTranslation<String> translation = new WorkloadCharacteristicTranslation<String>()
                .ifIs(IO_BOUND).thenReturn(() -> ioPool[0])
                .ifContainsAll(CPU_BOUND, PARALLEL, INTERACTIVE).thenReturn("fast")
                .ifContainsAll(CPU_BOUND, PARALLEL).thenReturn("analysis")
                .ifIs(AccessCharacteristic.READ_ONLY).thenThrow(IllegalStateException::new);
        // This set matches both CPU_BOUND rules, and the earlier "fast" rule wins; the order of
        // the arguments to of() does not matter.
        assertEquals("fast", translation.translate(WorkloadCharacteristicSet.of(INTERACTIVE, PARALLEL, CPU_BOUND)));
        // LONG_RUNNING in place of INTERACTIVE fails the second rule, so the third one answers.
        assertEquals("analysis", translation.translate(WorkloadCharacteristicSet.of(CPU_BOUND, PARALLEL, LONG_RUNNING)));
        ioPool[0] = "io2";
        assertEquals("io2", translation.translate(WorkloadCharacteristicSet.of(IO_BOUND)));
        // CPU_BOUND alone matches no rule, and no orElse has been given yet.
        assertNull(translation.translate(WorkloadCharacteristicSet.of(CPU_BOUND)));
        assertThrows(IllegalStateException.class,
                () -> translation.translate(WorkloadCharacteristicSet.of(AccessCharacteristic.READ_ONLY)));
        // The empty set matches no rule, so the orElse default answers.
        assertEquals("none", translation.orElse("none").translate(WorkloadCharacteristicSet.of()));
    }

    @Test
    void combineKeepsOneCharacteristicPerKindAndTheOtherWins() {
        WorkloadCharacteristicSet base = WorkloadCharacteristicSet.of(CPU_BOUND, LONG_RUNNING);
        // LONG_RUNNING and INTERACTIVE are of the same duration kind, so the argument's
        // INTERACTIVE replaces it; CPU_BOUND has no rival and stays, which gives three entries.
        WorkloadCharacteristicSet combined = base.combine(WorkloadCharacteristicSet.of(INTERACTIVE, PARALLEL));
        assertTrue(combined.contains(INTERACTIVE) && combined.contains(PARALLEL) && combined.contains(CPU_BOUND));
        assertFalse(combined.contains(LONG_RUNNING));
        // combine returns a new set and leaves base as it was.
        assertTrue(base.contains(LONG_RUNNING));
        assertEquals(3, combined.stream().count());
        // A null argument counts as an empty set, so both of base's entries remain.
        assertEquals(2, base.combine(null).stream().count());
    }
}
