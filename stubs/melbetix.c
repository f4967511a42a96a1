/*
 * Stand-in for libmelbetix, the native game, which can't be had here. It implements exactly the JNI
 * functions that the Java side declares, and each writes one line with its name and arguments to
 * standard error (standard output is surefire's channel).
 */
#include <jni.h>
#include <stdio.h>

JNIEXPORT void JNICALL Java_com_melbetix_oyun_MelbetixActivity_onImeHeight(JNIEnv *env, jclass cls, jint height)
{
    fprintf(stderr, "melbetix: onImeHeight %d\n", height);
}

JNIEXPORT void JNICALL Java_com_melbetix_oyun_MelbetixActivity_onMemoryLow(JNIEnv *env, jclass cls, jint level)
{
    fprintf(stderr, "melbetix: onMemoryLow %d\n", level);
}

JNIEXPORT void JNICALL Java_com_melbetix_oyun_MelbetixActivity_onSafeInsets(JNIEnv *env, jclass cls,
    jint left, jint top, jint right, jint bottom)
{
    fprintf(stderr, "melbetix: onSafeInsets %d %d %d %d\n", left, top, right, bottom);
}

JNIEXPORT void JNICALL Java_com_melbetix_oyun_TextMirror_onText(JNIEnv *env, jclass cls, jstring text)
{
    const char *chars = (*env)->GetStringUTFChars(env, text, NULL);
    fprintf(stderr, "melbetix: onText %s\n", chars);
    (*env)->ReleaseStringUTFChars(env, text, chars);
}

JNIEXPORT void JNICALL Java_com_melbetix_oyun_TextMirror_onDismissed(JNIEnv *env, jclass cls)
{
    fprintf(stderr, "melbetix: onDismissed\n");
}
