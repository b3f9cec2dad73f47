/*
 * Builds a native C test executable for one platform and architecture by running external compiler
 * and linker commands. compile turns each .c file in the input directories into an object file in
 * objectDir, then links every object there into one executable named after the JNI root class.
 * defineInputAndOutput must run first, since it sets both output directories and registers inputs
 * and outputs with Gradle. A nonzero exit status from any command stops the build with an
 * exception.
 */
import com.landavex.jnisupport.Executor

import org.gradle.api.DefaultTask
import org.gradle.api.tasks.TaskAction

class CompileCTestTask extends DefaultTask
{
    def architecture = null
    def platform = null
    def exeExtension = ""
    def compileCommand = null
    def linkCommand = null
    def compilerOut = "-o "
    def linkerOut = "-o "
    def objectExt = ".o"

    def compileIncludeDirectories = ["$project.projectDir/src/main/c", "$project.projectDir/src/main/edg", "$project.buildDir/generated-src/jni/c"]
    def compileInputDirs = ["$project.projectDir/src/main/edg", "$project.projectDir/src/test/c"]
    def objectDirName = null
    def exeDirName = null

    CompileCTestTask() {
        setDescription('Compiles debugable test executable')
    }

    @TaskAction
    def compile()
    {
        def exeName = "${project.convention.plugins.jni.rootClassName.toLowerCase()}$exeExtension"
        def includes = compileIncludeDirectories.collect{ "-I$it" }
        def objectDir = new File(objectDirName)
        objectDir.mkdirs()
        compileInputDirs.each
        {
            File dir = new File(it)
            dir.eachFileMatch(~".*\\.c") {
                File input = it
                // Swaps ".c" for objectExt, so foo.c becomes foo.o with the default.
                File output = new File(objectDir, input.getName().replace(".c", objectExt))
                // Splitting on single spaces makes separate arguments, so "-o " plus the path
                // gives "-o" and the path as two entries.
                def cmd = "$compileCommand $compilerOut${output.getPath()} -DH2M_ARCH=$architecture".split( ' ' ).collect{ it }
                cmd += includes
                cmd << input.getPath()
                println(cmd.join(' '))
                int status = Executor.execute(cmd)
                if (status != 0)
                {
                    throw new Exception("Compilation failed")
                }
            }
        }
        def exeDir =  new File(exeDirName)
        exeDir.mkdirs()
        def linkCmd = "$linkCommand $linkerOut$exeDirName/$exeName"
        // Every matching file in objectDir, including leftovers from earlier runs, joins the link
        // line.
        objectDir.eachFileMatch(~".*\\.o.*")
        {
            linkCmd += " ${it.getPath()}"
        }
        println(linkCmd)
        int linkStatus = Executor.execute(linkCmd)
        if (linkStatus != 0)
        {
            throw new Exception("Linking failed")
        }
    }

    def defineInputAndOutput()
    {
        objectDirName = "$project.buildDir/ctest/$platform$architecture"
        exeDirName = "$project.buildDir/edg/$platform$architecture"
        compileIncludeDirectories.each { getInputs().dir(it) }
        compileInputDirs.each { getInputs().dir(it) }
        getOutputs().dir(objectDirName)
        // Returns the task so the call can be chained.
        return this
    }

}
