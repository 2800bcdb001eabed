/* JNI bindings of com.zenvavo.carmencita.calccore.CalcCore to the calculation core. */
#include <jni.h>

#include "calccore.h"

#define CORE(name) Java_com_zenvavo_carmencita_calccore_CalcCore_##name

JNIEXPORT void JNICALL CORE(jniKeyPress)(JNIEnv *env, jclass cls, jint key)
{
    core_key_press(key);
}

JNIEXPORT jstring JNICALL CORE(jnieMainDisplay)(JNIEnv *env, jclass cls)
{
    return (*env)->NewStringUTF(env, core_main_display());
}

JNIEXPORT jstring JNICALL CORE(jnieMainAnnunciators)(JNIEnv *env, jclass cls)
{
    return (*env)->NewStringUTF(env, core_main_annunciators());
}

JNIEXPORT jstring JNICALL CORE(jnieTopAnnunciators)(JNIEnv *env, jclass cls)
{
    return (*env)->NewStringUTF(env, core_top_annunciators());
}

JNIEXPORT jint JNICALL CORE(jniReadPreference)(JNIEnv *env, jclass cls, jint id)
{
    return core_read_preference(id);
}

JNIEXPORT void JNICALL CORE(jniWritePreference)(JNIEnv *env, jclass cls, jint id, jint value)
{
    core_write_preference(id, value);
}

JNIEXPORT void JNICALL CORE(jniTotalReset)(JNIEnv *env, jclass cls)
{
    core_total_reset();
}
