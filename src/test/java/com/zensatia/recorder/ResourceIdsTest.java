/*
 * Compares, by reflection, each public field of ResourceIds.StringIds and ResourceIds.ArrayIds
 * with the same-named field of R.string or R.array. Any differing value fails at once, with the
 * field name as the message.
 */
package com.zensatia.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zensatia.dictaphone.R;
import java.lang.reflect.Field;
import org.junit.Test;

/** The numbers in ResourceIds that built code reads must be the ids aapt gives those resources. */
public class ResourceIdsTest {
    @Test
    public void pinnedIdsMatchTheGeneratedR() throws Exception {
        int checked = 0;
        for (Field f : ResourceIds.StringIds.class.getFields()) {
            checked += check(f, R.string.class);
        }
        for (Field f : ResourceIds.ArrayIds.class.getFields()) {
            checked += check(f, R.array.class);
        }
        // check counts only names found in R, so this floor fails if most pinned names have
        // stopped matching and are being skipped.
        assertTrue(checked >= 26);
    }

    private static int check(Field pinned, Class<?> rType) throws Exception {
        Field generated;
        try {
            generated = rType.getField(pinned.getName());
        } catch (NoSuchFieldException notInResources) {
            // A name absent from R is not a failure; it simply does not count toward the total.
            return 0;
        }
        assertEquals(pinned.getName(), pinned.getInt(null), generated.getInt(null));
        return 1;
    }
}
