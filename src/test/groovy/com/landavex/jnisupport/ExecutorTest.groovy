/*
 * Checks that Executor.execute returns the command's exit status for both string and list
 * commands.
 */
package com.landavex.jnisupport

import org.junit.Test

import static org.junit.Assert.assertEquals

class ExecutorTest {

    @Test
    void returnsExitStatusOfStringAndListCommands() {
        assertEquals(0, Executor.execute('true'))
        assertEquals(1, Executor.execute('false'))
        assertEquals(3, Executor.execute(['sh', '-c', 'exit 3']))
    }
}
