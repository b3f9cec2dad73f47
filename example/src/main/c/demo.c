/* The native methods of the example's root class Demo. */
#include <jni.h>
#include "err_codes.h"
#include "errinfo.h"

JNIEXPORT jint JNICALL Java_Demo_errorCount(JNIEnv *env, jclass cls) {
  return ERR_COUNT;
}

JNIEXPORT jstring JNICALL Java_Demo_errorMessage(JNIEnv *env, jclass cls, jint code) {
  return (*env)->NewStringUTF(env, err_message(code));
}
