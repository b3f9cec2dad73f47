/*
 * Compiles each C file found directly in the input directories into an object file, optionally
 * also compiling .cpp files with extra options, then links every object file into one shared
 * library named after the jni convention's root class. defineInputAndOutput has to run before the
 * task action, because it sets objectDirName and libDirName from platform and architecture, and
 * compile builds File objects from those names. It also registers the input directories and the
 * object directory with Gradle. Each compile and link command runs through Executor.execute, and
 * any nonzero status aborts the build with an exception.
 */
import com.landavex.jnisupport.Executor
import org.gradle.api.DefaultTask
import org.gradle.api.tasks.TaskAction

/**
 * task to compile and link native C code
 */
class CompileCTask extends DefaultTask
{

    /**
     * architecture
     */
    def architecture = null

    /**
     * platform
     */
    def platform = null

    /**
     * a list of JNI include directories
     */
    def jniIncludeDirs = null

    /**
     * command to create shared library
     */
    def linkCommand = null

    /**
     * prefix of shared libraries
     */
    def libPrefix = null

    /**
     * extension of shared libraries
     */
    def libExtension = null

    /**
     * command to create object files
     */
    def compileCommand = null

    /**
     * compiler option naming the object file to be generated
     */
    def compilerOut = "-o "

    /**
     * linker option naming the library to be generated
     */
    def linkerOut = "-o "

    /**
     * object file extension
     */
    def objectExt = ".o"

    /**
     * if set, .cpp files are compiled as well
     */
    def compileMicrosoftCli = false

    /**
     * additional compiler options for .cpp files
     */
    def cliCompileOptions = ""

    /**
     * include directories for C compilation
     */
    def compileIncludeDirectories = ["${project.projectDir}/src/main/c",
                                     "${project.projectDir}/src/main/edg",
                                     "${project.projectDir}/build/generated-src/jni/c"]

    /**
     * files to be compiled will be directly under these directories
     */
    def compileInputDirs = ["${project.projectDir}/src/main/c",
                            "${project.projectDir}/src/main/edg",
                            "${project.projectDir}/build/generated-src/jni/c"]

    /**
     * name of directory containing object files
     */
    def objectDirName = null

    /**
     * name of directory containing library
     */
    def libDirName = null

    CompileCTask() {
        setDescription("Compiles C code")
    }

    /**
     * default action
     */
    @TaskAction
    def compile() {
        // Example: libPrefix "lib", rootClassName "Foo" and libExtension "so" give "libfoo.so".
        def nativeLibName = "${libPrefix}${project.convention.plugins.jni.rootClassName.toLowerCase()}.${libExtension}"
        def includes = compileIncludeDirectories.collect {"-I${it}"}
        def objectDir = new File(objectDirName)
        objectDir.mkdirs()
        def jniIncludes = jniIncludeDirs.collect {"-I${it}"}
        compileInputDirs.each {
            File dir = new File(it)
            // eachFileMatch checks names in this directory only, without recursing, and the regex
            // must match the whole name, so only names ending in .c are compiled.
            dir.eachFileMatch(~/.*\.c/) {
                File input = it
                // The object file keeps the source's base name, so foo.c becomes foo.o with the
                // default objectExt; same-named sources in different input directories write the
                // same object file.
                File output = new File(objectDir, input.getName().replace(".c", objectExt))
                // The string is split on single spaces, so compileCommand may carry its own
                // options, and the default compilerOut "-o " leaves "-o" and the path as separate
                // arguments.
                def cmd = "${compileCommand} ${compilerOut}${output.getPath()} -DH2M_ARCH=${architecture}".split(" ").collect {it}
                cmd += includes
                cmd += jniIncludes
                cmd << input.getPath()
                println(cmd.join(' '))
                int status = Executor.execute(cmd)
                if (status != 0) {
                    throw new Exception("Compilation failed")
                }
            }
            if (compileMicrosoftCli) {
                dir.eachFileMatch(~/.*\.cpp/) {
                    File input = it
                    File output = new File(objectDir, input.getName().replace(".cpp", objectExt))
                    // Same as the C branch except cliCompileOptions are appended before the
                    // include flags.
                    def cmd = "${compileCommand} ${compilerOut}${output.getPath()} -DH2M_ARCH=${architecture} ${cliCompileOptions}".split(" ").collect {it}
                    cmd += includes
                    cmd += jniIncludes
                    cmd << input.getPath()
                    println(cmd.join(' '))
                    int status = Executor.execute(cmd)
                    if (status != 0) {
                        throw new Exception("Compilation failed")
                    }
                }
            }
        }
        def libDir = new File(libDirName)
        libDir.mkdirs()

        def linkCmd = "${linkCommand} ${linkerOut}${libDirName}/${nativeLibName}"
        // The pattern accepts any name containing ".o", such as foo.o or foo.obj, and objects left
        // from earlier runs are linked as well.
        objectDir.eachFileMatch(~/.*\.o.*/) {
            linkCmd += " ${it.getPath()}"
        }
        println(linkCmd)
        int linkStatus = Executor.execute(linkCmd)
        if (linkStatus != 0) {
            throw new Exception("Linking failed")
        }
    }

    /**
     * define input and output of this task for Gradle
     */
    def defineInputAndOutput() {
        // Example: platform "linux" and architecture "64" give build/objects/linux64 under the
        // project build directory.
        objectDirName = "${project.buildDir}/objects/${platform}${architecture}"
        libDirName = "${project.buildDir}/jnilib/${platform}${architecture}"
        compileInputDirs.each {
            getInputs().dir(it)
        }
        getOutputs().dir(objectDirName)
        // Returning the task lets the call be chained where the task is configured.
        return this
    }

}
