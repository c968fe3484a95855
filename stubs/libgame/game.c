/*
 * Stand-in for the game's native engine (libgame.so), which is not part of this project.
 * Each native method of com.raldanex.lib.GameBridge only reports its name and its numeric
 * arguments through android.util.Log.i("game", ...), e.g. "m 19 0 0 0 1"; it does nothing else.
 */
#include <jni.h>
#include <stdio.h>

static void report(JNIEnv *env, const char *text)
{
	jclass log = (*env)->FindClass(env, "android/util/Log");
	jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
	jstring tag = (*env)->NewStringUTF(env, "game");
	jstring msg = (*env)->NewStringUTF(env, text);
	(*env)->CallStaticIntMethod(env, log, info, tag, msg);
	(*env)->DeleteLocalRef(env, msg);
	(*env)->DeleteLocalRef(env, tag);
	(*env)->DeleteLocalRef(env, log);
}

#define NO_ARGS(name) \
	JNIEXPORT void JNICALL Java_com_raldanex_lib_GameBridge_##name(JNIEnv *env, jclass cls) \
	{ \
		report(env, #name); \
	}

JNIEXPORT void JNICALL Java_com_raldanex_lib_GameBridge_i(JNIEnv *env, jclass cls, jobject ctx,
	jint width, jint height, jfloat xdpi, jfloat density, jfloat fontScale)
{
	char text[128];
	snprintf(text, sizeof text, "i %d %d %g %g %g", width, height, xdpi, density, fontScale);
	report(env, text);
}

JNIEXPORT void JNICALL Java_com_raldanex_lib_GameBridge_m(JNIEnv *env, jclass cls, jint key,
	jint up, jint character, jint modifier, jint ktype)
{
	char text[128];
	snprintf(text, sizeof text, "m %d %d %d %d %d", key, up, character, modifier, ktype);
	report(env, text);
}

JNIEXPORT void JNICALL Java_com_raldanex_lib_GameBridge_e(JNIEnv *env, jclass cls, jobject surface,
	jint width, jobject texture)
{
	char text[64];
	snprintf(text, sizeof text, "e %d", width);
	report(env, text);
}

NO_ARGS(p)
NO_ARGS(a)
NO_ARGS(b)
NO_ARGS(h)
NO_ARGS(j)
NO_ARGS(o)
NO_ARGS(w)
