/*
 * Stand-in for the game's native engine, libpoolninja: it plays no game. Each native method prints
 * one line on Java's System.out, through JNI so that a test can read it and surefire's fork channel
 * stays clean: the method's name, its arguments separated by spaces (an array by its values), then
 * the value returned where there is one. It makes no other calls back into Java.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define PKG(name) Java_com_dratetec_poolninjafree_##name

static void say(JNIEnv *env, const char *line)
{
    jclass sys = (*env)->FindClass(env, "java/lang/System");
    jfieldID outId = (*env)->GetStaticFieldID(env, sys, "out", "Ljava/io/PrintStream;");
    jobject out = (*env)->GetStaticObjectField(env, sys, outId);
    jmethodID println = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, out), "println",
                                            "(Ljava/lang/String;)V");
    (*env)->CallVoidMethod(env, out, println, (*env)->NewStringUTF(env, line));
}

/* Prints name, then the count values of args, then the count values of more. */
static void sayInts(JNIEnv *env, const char *name, int count, const int *args, int moreCount,
                    const int *more)
{
    char *line = malloc(strlen(name) + 12 * (count + moreCount) + 1);
    char *end = line + sprintf(line, "%s", name);
    for (int i = 0; i < count; i++) end += sprintf(end, " %d", args[i]);
    for (int i = 0; i < moreCount; i++) end += sprintf(end, " %d", more[i]);
    say(env, line);
    free(line);
}

#define SAY(env, name, ...) do { int args_[] = {0, ##__VA_ARGS__}; \
    sayInts(env, name, sizeof(args_) / sizeof(int) - 1, args_ + 1, 0, NULL); } while (0)

JNIEXPORT jboolean JNICALL PKG(DemoActivity_nativeSetFileSystem)(JNIEnv *env, jclass cls,
        jstring zipfile, jint offset, jint size)
{
    const char *path = (*env)->GetStringUTFChars(env, zipfile, NULL);
    FILE *file = fopen(path, "rb");
    long length = -1;
    if (file) {
        fseek(file, 0, SEEK_END);
        length = ftell(file);
        fclose(file);
    }
    jboolean holds = offset >= 0 && size >= 0 && (long)offset + size <= length;
    char *line = malloc(strlen(path) + 64);
    sprintf(line, "nativeSetFileSystem %s %d %d %s", path, offset, size, holds ? "true" : "false");
    say(env, line);
    free(line);
    (*env)->ReleaseStringUTFChars(env, zipfile, path);
    return holds;
}

JNIEXPORT void JNICALL PKG(DemoGLSurfaceView_nativeProjectOneTimeInit)(JNIEnv *env, jclass cls)
{
    SAY(env, "nativeProjectOneTimeInit");
}

JNIEXPORT void JNICALL PKG(DemoGLSurfaceView_nativeProjectHandleInput)(JNIEnv *env, jclass cls,
        jint touchCount, jint type, jintArray xy)
{
    int args[] = {touchCount, type};
    jsize length = (*env)->GetArrayLength(env, xy);
    jint *values = (*env)->GetIntArrayElements(env, xy, NULL);
    sayInts(env, "nativeProjectHandleInput", 2, args, length, values);
    (*env)->ReleaseIntArrayElements(env, xy, values, JNI_ABORT);
}

JNIEXPORT void JNICALL PKG(DemoGLSurfaceView_nativeProjectSetPress)(JNIEnv *env, jclass cls,
        jint touchId, jint cx, jint cy, jint pcx, jint pcy, jint sx, jint sy)
{
    SAY(env, "nativeProjectSetPress", touchId, cx, cy, pcx, pcy, sx, sy);
}

JNIEXPORT void JNICALL PKG(DemoGLSurfaceView_nativeProjectReleasePress)(JNIEnv *env, jclass cls,
        jint touchId, jint cx, jint cy)
{
    SAY(env, "nativeProjectReleasePress", touchId, cx, cy);
}

JNIEXPORT void JNICALL PKG(DemoRenderer_nativeProjectInit)(JNIEnv *env, jobject self,
        jint maxmem, jint maxtotal)
{
    SAY(env, "nativeProjectInit", maxmem, maxtotal);
}

JNIEXPORT void JNICALL PKG(DemoRenderer_nativeSetScreenSize)(JNIEnv *env, jobject self,
        jint screenx, jint screeny, jint screenoffx, jint screenoffy)
{
    SAY(env, "nativeSetScreenSize", screenx, screeny, screenoffx, screenoffy);
}

JNIEXPORT void JNICALL PKG(DemoRenderer_nativePause)(JNIEnv *env, jobject self)
{
    SAY(env, "nativePause");
}

JNIEXPORT void JNICALL PKG(DemoRenderer_nativeResume)(JNIEnv *env, jobject self)
{
    SAY(env, "nativeResume");
}

JNIEXPORT void JNICALL PKG(DemoRenderer_nativeProjectRun)(JNIEnv *env, jobject self)
{
    SAY(env, "nativeProjectRun");
}

JNIEXPORT void JNICALL PKG(DemoRenderer_nativeSaveState)(JNIEnv *env, jobject self)
{
    SAY(env, "nativeSaveState");
}

JNIEXPORT void JNICALL PKG(DemoRenderer_nativeExit)(JNIEnv *env, jobject self)
{
    SAY(env, "nativeExit");
}

/* The body's first datasize bytes are printed, each by its value, between the ids and datasize. */
JNIEXPORT void JNICALL PKG(DemoRenderer_nativeHttpConnectionSuccess)(JNIEnv *env, jobject self,
        jint classId, jint connectionId, jbyteArray data, jint datasize)
{
    int *values = malloc(sizeof(int) * (datasize + 1));
    jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
    int ids[] = {classId, connectionId};
    for (int i = 0; i < datasize; i++) values[i] = bytes[i];
    values[datasize] = datasize;
    sayInts(env, "nativeHttpConnectionSuccess", 2, ids, datasize + 1, values);
    (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
    free(values);
}

JNIEXPORT void JNICALL PKG(DemoRenderer_nativeHttpConnectionFailure)(JNIEnv *env, jobject self,
        jint classId, jint connectionId)
{
    SAY(env, "nativeHttpConnectionFailure", classId, connectionId);
}
