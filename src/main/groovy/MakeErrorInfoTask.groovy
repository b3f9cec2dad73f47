/*
 * Builds the project's error-code headers in two external steps. First it compiles the C source
 * mk_errinfo.c into a helper executable, using g++ or, on Windows, cl. Then it runs that helper on
 * the two EDG text files to write err_codes.h and err_data.h. The constructor fixes the three
 * input paths under the project directory. defineInputAndOutput must run before the task action,
 * because the directory, tool and output fields start as null and makeErrorInfo dereferences them.
 * Both steps go through Executor, and a nonzero exit code aborts the task with an exception.
 */
import com.landavex.jnisupport.Executor

import org.gradle.api.DefaultTask
import org.gradle.api.tasks.InputFile
import org.gradle.api.tasks.OutputDirectory
import org.gradle.api.tasks.OutputFile
import org.gradle.api.tasks.TaskAction

class MakeErrorInfoTask extends DefaultTask {

  @OutputDirectory
  def toolDir = null
  
  @OutputDirectory
  def generatedCSrcDir = null
  
  @OutputFile
  def makeErrorInfoTool = null
  
  @OutputFile
  def out1 = null
    
  @OutputFile
  def out2 = null
  
  @InputFile
  def mkErrInfoFile
  
  @InputFile
  def input1
  
  @InputFile
  def input2
  
  public MakeErrorInfoTask() {
    mkErrInfoFile = new File ("${project.projectDir}/src/main/misc/mk_errinfo.c")
    input1 = new File ("${project.projectDir}/src/main/edg/error_msg.txt")
    input2 = new File ("${project.projectDir}/src/main/edg/error_tag.txt")

    setDescription('Process EDG error info files')
  }

  @TaskAction
  def makeErrorInfo() {
      // The same 32-bit preprocessor define is passed to both compilers.
      def h2mArch = "-DH2M_ARCH=32"
      toolDir.mkdirs()
      def cmd = "g++ -x c++ -o ${makeErrorInfoTool.path} ${h2mArch} -std=c++14 -I${project.projectDir}/src/main/edg -I${project.projectDir}/src/main/c ${mkErrInfoFile.path}"
      if (System.getProperty ('os.name').toLowerCase().contains('windows')) {
          // cl gets explicit .exe and .obj names built from the tool path, so its outputs land in
          // toolDir like the g++ output.
          cmd = "cl -TP -Fe${makeErrorInfoTool.path}.exe -Fo${makeErrorInfoTool.path}.obj ${h2mArch} -I${project.projectDir}/src/main/edg -I${project.projectDir}/src/main/c ${mkErrInfoFile.path}"
      }
      println cmd
      if (Executor.execute (cmd) != 0) {throw new Exception ("Cannot compile mk_errinfo")}
    
      generatedCSrcDir.mkdirs()
      
      // The order of arguments is message text, tag text, then err_codes.h and err_data.h.
      cmd = "${makeErrorInfoTool.path} ${input1.path} ${input2.path} ${out1.path} ${out2.path}" 
      println cmd
      if (Executor.execute (cmd) != 0) {throw new Exception ("Problem running mk_errinfo")}  
  }
 
  def defineInputAndOutput () {
    toolDir = new File (project.buildDir, 'tools')
    generatedCSrcDir = new File(project.buildDir, 'generated-src/jni/c')
    makeErrorInfoTool = new File (toolDir, 'mk_errinfo')

    out1 = new File (generatedCSrcDir, 'err_codes.h')
    out2 = new File (generatedCSrcDir, 'err_data.h')
    
    // The fields above are set even when this early return happens, so the task action can still
    // resolve its paths.
    if (!mkErrInfoFile.canRead() || !input1.canRead() || !input2.canRead()) {
      // sources not readable: register no inputs and outputs
      return this
    }
    
    getInputs().file mkErrInfoFile 
    getInputs().file input1
    getInputs().file input2

    getOutputs().file makeErrorInfoTool
    getOutputs().file out1
    getOutputs().file out2
    
    // Returning the task lets the call be chained after configuration.
    return this
  }
}
