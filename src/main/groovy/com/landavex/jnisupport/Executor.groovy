/*
 * Runs a command string as a child process and returns its exit code. Two threads drain stdout and
 * stderr while the process runs, so a full pipe cannot stall the child. Both captured outputs are
 * printed only after the process exits, and the pipes are then closed.
 */
package com.landavex.jnisupport

class Executor {
  static class StreamHandlerThread extends Thread {
    
    private final InputStream m_input
    StringWriter m_buffer = new StringWriter()
    StreamHandlerThread (InputStream input) {
      m_input = input
    }
    
    public String getContent() {
      // join blocks until run has copied the whole stream, so the buffer is complete.
      join()     
      String result = m_buffer.toString()
      return result == null? "" : result
    }
    
    @Override
    public void run() {
      m_buffer << m_input
    }
  	
  }
	
  static int execute (cmd) {
    // Groovy splits the command string on whitespace into separate arguments.
    Process proc = cmd.execute ()
    StreamHandlerThread outThread = new StreamHandlerThread (proc.in)
    StreamHandlerThread errThread = new StreamHandlerThread (proc.err)
    outThread.start()
    errThread.start()
    int result = proc.waitFor()    
    System.out.print (outThread.content)
    System.out.print (errThread.content)
    proc.closeStreams()
    return result
  }
}
