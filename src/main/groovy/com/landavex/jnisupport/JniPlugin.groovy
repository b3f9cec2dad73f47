/*
 * Joins the task classes to Gradle: registers the "jni" convention object that CompileCTask and
 * CompileCTestTask read as project.convention.plugins.jni. A build script applies the plugin and
 * sets rootClassName, the name the native library and the test executable are called after.
 */
package com.landavex.jnisupport

import org.gradle.api.Plugin
import org.gradle.api.Project

class JniPlugin implements Plugin<Project> {
  void apply (Project project) {
    project.convention.plugins.jni = new JniConvention()
  }
}

class JniConvention {
  def rootClassName = null
}
