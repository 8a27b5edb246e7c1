/*
 * Stand-in for the game's native library "game" (the cocos2d-x side of GameFramework's JNI).
 * Each call into native is forwarded to the method of the same name and signature in
 * gamenative.NativeRecorder, which records it. GetFileData reads the named file from disk and
 * requestScreenOrientation answers landscape.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>

#define GF(name) Java_com_melrolio_gameframework_GameFramework_##name

static void forward(JNIEnv *env, const char *name, const char *sig, ...) {
    jclass recorder = (*env)->FindClass(env, "gamenative/NativeRecorder");
    jmethodID method = (*env)->GetStaticMethodID(env, recorder, name, sig);
    va_list args;
    va_start(args, sig);
    (*env)->CallStaticVoidMethodV(env, recorder, method, args);
    va_end(args);
}

JNIEXPORT void JNICALL GF(registerToNative)(JNIEnv *env, jclass cls, jobject handler,
        jboolean username_notempty, jboolean fakeusername_notempty) {
    forward(env, "registerToNative", "(Ljava/lang/Object;ZZ)V", handler, username_notempty,
            fakeusername_notempty);
}

JNIEXPORT void JNICALL GF(commandToNative)(JNIEnv *env, jclass cls, jint command, jstring data) {
    forward(env, "commandToNative", "(ILjava/lang/String;)V", command, data);
}

JNIEXPORT void JNICALL GF(notifyForLoginToNative)(JNIEnv *env, jclass cls, jint code, jstring msg) {
    forward(env, "notifyForLoginToNative", "(ILjava/lang/String;)V", code, msg);
}

JNIEXPORT void JNICALL GF(startGameToNative)(JNIEnv *env, jclass cls) {
    forward(env, "startGameToNative", "()V");
}

JNIEXPORT void JNICALL GF(notificationToNative)(JNIEnv *env, jclass cls, jint id, jstring result) {
    forward(env, "notificationToNative", "(ILjava/lang/String;)V", id, result);
}

JNIEXPORT void JNICALL GF(dataReceivedToNative)(JNIEnv *env, jclass cls, jint id, jstring result,
        jlong delegate) {
    forward(env, "dataReceivedToNative", "(ILjava/lang/String;J)V", id, result, delegate);
}

JNIEXPORT jbyteArray JNICALL GF(GetFileData)(JNIEnv *env, jclass cls, jstring name) {
    const char *path = (*env)->GetStringUTFChars(env, name, NULL);
    FILE *file = fopen(path, "rb");
    (*env)->ReleaseStringUTFChars(env, name, path);
    if (file == NULL) {
        return NULL;
    }
    fseek(file, 0, SEEK_END);
    long size = ftell(file);
    fseek(file, 0, SEEK_SET);
    char *data = malloc(size > 0 ? size : 1);
    size_t read = fread(data, 1, size, file);
    fclose(file);
    jbyteArray bytes = (*env)->NewByteArray(env, (jsize) read);
    (*env)->SetByteArrayRegion(env, bytes, 0, (jsize) read, (const jbyte *) data);
    free(data);
    return bytes;
}

JNIEXPORT jint JNICALL GF(requestScreenOrientation)(JNIEnv *env, jclass cls) {
    return 1; /* GameFramework.HORIENTATION_LANDSCAPE */
}
