/*
 * Stand-in for libaurora, the game's native engine, which is not rebuilt here. It holds the
 * native methods that com.beldelin.kchat calls, creates the recorder and player with its pointer
 * as the engine does, plays back what was recorded, and keeps what reaches it so that
 * aurora.Aurora can read it back.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

typedef struct {
    unsigned char *address;
    jlong capacity;
} Buffer;

static Buffer recordBuffer, playBuffer, recognizerBuffer;
static char initUuid[256], initPath[1024], resultText[4096], errorText[1024];
static int errorCode, recordEnds, playEnds;
static unsigned char *recorded;
static size_t recordedLength, playPosition;

static void cache(JNIEnv *env, jobject byteBuffer, Buffer *buffer) {
    buffer->address = (*env)->GetDirectBufferAddress(env, byteBuffer);
    buffer->capacity = (*env)->GetDirectBufferCapacity(env, byteBuffer);
}

static void copyString(JNIEnv *env, jstring from, char *to, size_t size) {
    const char *chars = (*env)->GetStringUTFChars(env, from, NULL);
    strncpy(to, chars, size - 1);
    to[size - 1] = 0;
    (*env)->ReleaseStringUTFChars(env, from, chars);
}

JNIEXPORT void JNICALL Java_com_beldelin_kchat_KChat_nativeInit(JNIEnv *env, jclass cls,
        jobject context, jstring deviceUUID, jstring sdcardPath) {
    copyString(env, deviceUUID, initUuid, sizeof initUuid);
    copyString(env, sdcardPath, initPath, sizeof initPath);
}

JNIEXPORT void JNICALL Java_com_beldelin_kchat_KAudioRecord_nativeCacheDirectBufferAddress(
        JNIEnv *env, jclass cls, jlong nativeAudioRecord, jobject byteBuffer) {
    cache(env, byteBuffer, &recordBuffer);
}

JNIEXPORT void JNICALL Java_com_beldelin_kchat_KAudioRecord_nativeOnDataRecorded(JNIEnv *env,
        jclass cls, jlong nativeAudioRecord, jint length) {
    if (length == 0) {
        recordEnds++;
        return;
    }
    recorded = realloc(recorded, recordedLength + length);
    memcpy(recorded + recordedLength, recordBuffer.address, length);
    recordedLength += length;
}

JNIEXPORT void JNICALL Java_com_beldelin_kchat_KAudioTrack_nativeCacheDirectBufferAddress(
        JNIEnv *env, jclass cls, jlong nativeAudioTrack, jobject byteBuffer) {
    cache(env, byteBuffer, &playBuffer);
}

JNIEXPORT jint JNICALL Java_com_beldelin_kchat_KAudioTrack_nativeGetPlayData(JNIEnv *env,
        jclass cls, jlong nativeAudioTrack, jint bytes) {
    size_t left = recordedLength - playPosition, count = left < (size_t) bytes ? left : (size_t) bytes;
    if (bytes == 0) {
        playEnds++;
        return 0;
    }
    if (left == 0) {
        return 0;
    }
    memcpy(playBuffer.address, recorded + playPosition, count);
    memset(playBuffer.address + count, 0, bytes - count);
    playPosition += count;
    return bytes;
}

JNIEXPORT void JNICALL Java_com_beldelin_kchat_KRecognizer_nativeCacheDirectBufferAddress(
        JNIEnv *env, jclass cls, jobject byteBuffer) {
    cache(env, byteBuffer, &recognizerBuffer);
}

JNIEXPORT void JNICALL Java_com_beldelin_kchat_KRecognizer_nativeOnResult(JNIEnv *env, jclass cls,
        jstring result) {
    copyString(env, result, resultText, sizeof resultText);
}

JNIEXPORT void JNICALL Java_com_beldelin_kchat_KRecognizer_nativeOnError(JNIEnv *env, jclass cls,
        jint code, jstring text) {
    errorCode = code;
    copyString(env, text, errorText, sizeof errorText);
}

/* The engine's own calls into Java, and what a test reads back. */

static jobject create(JNIEnv *env, const char *name, jobject context, void *engine) {
    jclass cls = (*env)->FindClass(env, name);
    jmethodID init = (*env)->GetMethodID(env, cls, "<init>", "(Landroid/content/Context;J)V");
    return (*env)->NewObject(env, cls, init, context, (jlong) (size_t) engine);
}

JNIEXPORT jobject JNICALL Java_aurora_Aurora_createRecord(JNIEnv *env, jclass cls, jobject context) {
    return create(env, "com/beldelin/kchat/KAudioRecord", context, &recordBuffer);
}

JNIEXPORT jobject JNICALL Java_aurora_Aurora_createTrack(JNIEnv *env, jclass cls, jobject context) {
    return create(env, "com/beldelin/kchat/KAudioTrack", context, &playBuffer);
}

JNIEXPORT void JNICALL Java_aurora_Aurora_writeRecognizerAudio(JNIEnv *env, jclass cls,
        jbyteArray audio) {
    jsize length = (*env)->GetArrayLength(env, audio);
    jclass recognizer = (*env)->FindClass(env, "com/beldelin/kchat/KRecognizer");
    jmethodID writeAudio = (*env)->GetStaticMethodID(env, recognizer, "writeAudio", "(I)V");
    (*env)->GetByteArrayRegion(env, audio, 0, length, (jbyte *) recognizerBuffer.address);
    (*env)->CallStaticVoidMethod(env, recognizer, writeAudio, length);
}

JNIEXPORT jobjectArray JNICALL Java_aurora_Aurora_received(JNIEnv *env, jclass cls) {
    char numbers[128];
    const char *values[5];
    jobjectArray array = (*env)->NewObjectArray(env, 5, (*env)->FindClass(env, "java/lang/String"), NULL);
    int i;
    sprintf(numbers, "%zu %d %zu %d %d", recordedLength, recordEnds, playPosition, playEnds, errorCode);
    values[0] = initUuid; values[1] = initPath; values[2] = numbers; values[3] = resultText;
    values[4] = errorText;
    for (i = 0; i < 5; i++) {
        (*env)->SetObjectArrayElement(env, array, i, (*env)->NewStringUTF(env, values[i]));
    }
    return array;
}
