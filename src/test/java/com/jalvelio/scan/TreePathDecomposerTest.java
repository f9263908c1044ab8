package com.jalvelio.scan;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jalvelio.common.TreePathFactory;

import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;

/** A selection root on a volume GUID path whose volume is no longer attached. */
class TreePathDecomposerTest {

    @Test
    void specialPathOfAVolumeThatIsNotPresentCannotBeDecomposed() {
        TreePathFactory paths = new TreePathFactory(false);
        TreePathDecomposer decomposer = new TreePathDecomposer(paths, List.of());

        assertEquals(Optional.empty(), decomposer.find(paths.parse("\\\\?\\Volume{6f2c1a9e-0000-0000-0000-100000000000}\\data")));
    }
}
