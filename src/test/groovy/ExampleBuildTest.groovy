/*
 * Builds the example once before any test by copying it and running compileC and compileCTest
 * through a gradle child process; the tests then read files under that copy's build directory or
 * run the executable it links. The shared example field is set by buildExample before any test
 * runs, and failingStepsStopTheBuild makes its own copy so its broken sources never touch that
 * build.
 */
import groovy.io.FileType
import java.nio.file.Files
import org.junit.BeforeClass
import org.junit.Test

import static org.junit.Assert.*

/**
 * Runs the example build with the real gradle command on a temporary copy of example/, whose
 * buildscript classpath reaches this build's classes through a link named target.
 */
class ExampleBuildTest {

    static File example

    static File copyExample() {
        File root = Files.createTempDirectory('jnisupport').toFile()
        // An absolute link target keeps the link valid from the temp directory, where the example
        // copy sits beside it.
        Files.createSymbolicLink(new File(root, 'target').toPath(), new File('target').absoluteFile.toPath())
        File source = new File('example')
        File copy = new File(root, 'example')
        source.eachFileRecurse(FileType.FILES) { File file ->
            String path = source.toPath().relativize(file.toPath()).toString()
            // Skips earlier build output and Gradle state, so the copy starts with no prior
            // results: build/x.o is dropped while src/main/c/a.c is copied.
            if (!(path ==~ /(build|\.gradle)\/.*/)) {
                File target = new File(copy, path)
                target.parentFile.mkdirs()
                target.bytes = file.bytes
            }
        }
        return copy
    }

    static Map run(File dir, List command) {
        Process proc = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start()
        // Reading all output before waitFor keeps a child that fills its pipe from blocking while
        // the test waits.
        String output = proc.inputStream.text
        return [status: proc.waitFor(), output: output]
    }

    static Map gradle(File dir, String... tasks) {
        return run(dir, ['gradle', '--offline', '--no-daemon'] + tasks.toList())
    }

    @BeforeClass
    static void buildExample() {
        example = copyExample()
        Map result = gradle(example, 'compileC', 'compileCTest')
        // Passing the gradle output as the message shows the build log when the status is nonzero.
        assertEquals(result.output, 0, result.status)
    }

    @Test
    void makeErrorInfoWritesCodesAndMessages() {
        File generated = new File(example, 'build/generated-src/jni/c')
        assertTrue(new File(generated, 'err_codes.h').text.contains('#define ERR_NO_FILE 2\n'))
        assertTrue(new File(generated, 'err_data.h').text.contains('{ERR_NO_FILE, "the file \\"%s\\" cannot be read"},\n'))
    }

    @Test
    void compileCLinksLibraryNamedAfterRootClass() {
        assertTrue(new File(example, 'build/jnilib/linux64/libdemo.so').isFile())
    }

    @Test
    void compileCTestLinksExecutableThatRuns() {
        Map result = run(example, ['build/edg/linux64/demo'])
        assertEquals(result.output, 0, result.status)
        assertTrue(result.output.contains('3 out of memory\n'))
    }

    @Test
    void failingStepsStopTheBuild() {
        File broken = copyExample()
        new File(broken, 'src/main/edg/error_tag.txt') << 'no_message\n'
        Map result = gradle(broken, 'makeErrorInfo')
        assertNotEquals(0, result.status)
        assertTrue(result.output, result.output.contains('Problem running mk_errinfo'))

        // Appending a message pairs the extra tag again, so the next build can only fail on
        // broken.c.
        new File(broken, 'src/main/edg/error_msg.txt') << 'a message\n'
        new File(broken, 'src/main/c/broken.c').text = 'int broken( {\n'
        result = gradle(broken, 'compileC')
        assertNotEquals(0, result.status)
        assertTrue(result.output, result.output.contains('Compilation failed'))
    }
}
