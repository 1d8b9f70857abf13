/* libAndroidSystemPlugin: tells the Java layer whether this is a debug build. */
#include <jni.h>

JNIEXPORT jboolean JNICALL Java_com_briberel_plugin_util_DebugUtils_isDebugMode(JNIEnv *env, jclass clazz)
{
#ifdef NDEBUG
	return JNI_FALSE;
#else
	return JNI_TRUE;
#endif
}
