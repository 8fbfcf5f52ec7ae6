/*
 * Stand-in for the native engine library libfwq.so (built by the Maven build with gcc): the JNI
 * entry points of the app's classes core.bridge.Bridge, core.fwq.NativePackets and
 * service.util.LocalPacketEngine. The engine itself (its server and operations) is engine.c and
 * the ops_*.c files.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <pthread.h>
#include <unistd.h>

#include "engine.h"

static pthread_mutex_t state_lock = PTHREAD_MUTEX_INITIALIZER;
static char *age_secret_key;      /* the key of the profile being loaded, or NULL */
static char *loaded_profile;      /* the folder of the last loaded profile */
static jlong engine_handle, next_handle = 1;

static char *dup_string(JNIEnv *env, jstring text) {
    if (!text) return NULL;
    const char *chars = (*env)->GetStringUTFChars(env, text, NULL);
    char *copy = chars ? strdup(chars) : NULL;
    if (chars) (*env)->ReleaseStringUTFChars(env, text, chars);
    return copy;
}

static void complete(JNIEnv *env, jobject deferred, jthrowable error) {
    jclass type = (*env)->FindClass(env, "kotlinx/coroutines/CompletableDeferred");
    if (error) {
        jmethodID fail = (*env)->GetMethodID(env, type, "completeExceptionally", "(Ljava/lang/Throwable;)Z");
        (*env)->CallBooleanMethod(env, deferred, fail, error);
    } else {
        jclass unit = (*env)->FindClass(env, "kotlin/Unit");
        jobject instance = (*env)->GetStaticObjectField(env, unit,
                (*env)->GetStaticFieldID(env, unit, "INSTANCE", "Lkotlin/Unit;"));
        jmethodID done = (*env)->GetMethodID(env, type, "complete", "(Ljava/lang/Object;)Z");
        (*env)->CallBooleanMethod(env, deferred, done, instance);
    }
}

static jthrowable failure(JNIEnv *env, const char *message) {
    jclass type = (*env)->FindClass(env, "java/lang/IllegalStateException");
    jmethodID init = (*env)->GetMethodID(env, type, "<init>", "(Ljava/lang/String;)V");
    return (jthrowable) (*env)->NewObject(env, type, init, (*env)->NewStringUTF(env, message));
}

JNIEXPORT void JNICALL Java_com_github_kr328_clash_core_bridge_Bridge_nativeSetAgeSecretKey(
        JNIEnv *env, jobject self, jstring key) {
    (void) self;
    char *copy = dup_string(env, key);
    pthread_mutex_lock(&state_lock);
    free(age_secret_key);
    age_secret_key = copy;
    pthread_mutex_unlock(&state_lock);
}

/*
 * Loads a profile folder: the engine takes the app's merged rules (NativeRuleBootstrap.bundleBody)
 * and keeps them as the folder's active-rules.json, which the overlay reads back.
 */
JNIEXPORT void JNICALL Java_com_github_kr328_clash_core_bridge_Bridge_nativeLoad(
        JNIEnv *env, jobject self, jobject deferred, jstring path) {
    (void) self;
    char *folder = dup_string(env, path);
    if (!folder || access(folder, W_OK) != 0) {
        free(folder);
        complete(env, deferred, failure(env, "profile folder not found"));
        return;
    }
    jclass bootstrap = (*env)->FindClass(env, "com/github/kr328/clash/common/util/NativeRuleBootstrap");
    jbyteArray body = bootstrap ? (*env)->CallStaticObjectMethod(env, bootstrap,
            (*env)->GetStaticMethodID(env, bootstrap, "bundleBody", "()[B")) : NULL;
    jthrowable error = (*env)->ExceptionOccurred(env);
    if (error) {
        (*env)->ExceptionClear(env);
        free(folder);
        complete(env, deferred, error);
        return;
    }
    size_t size = strlen(folder) + 32;
    char *target = malloc(size), *temp = malloc(size);
    snprintf(target, size, "%s/active-rules.json", folder);
    snprintf(temp, size, "%s/.active-rules.json.tmp", folder);
    jsize length = (*env)->GetArrayLength(env, body);
    jbyte *bytes = (*env)->GetByteArrayElements(env, body, NULL);
    FILE *file = fopen(temp, "wb");
    int written = file && fwrite(bytes, 1, (size_t) length, file) == (size_t) length;
    if (file && fclose(file) != 0) written = 0;
    (*env)->ReleaseByteArrayElements(env, body, bytes, JNI_ABORT);
    if (written && rename(temp, target) == 0) {
        pthread_mutex_lock(&state_lock);
        free(loaded_profile);
        loaded_profile = folder;
        pthread_mutex_unlock(&state_lock);
        complete(env, deferred, NULL);
    } else {
        unlink(temp);
        free(folder);
        complete(env, deferred, failure(env, "cannot write active-rules.json"));
    }
    free(target);
    free(temp);
}

/* The stand-in's profiles hold no proxy groups, so no saved selection can be applied. */
JNIEXPORT jboolean JNICALL Java_com_github_kr328_clash_core_bridge_Bridge_nativePatchSelector(
        JNIEnv *env, jobject self, jstring selector, jstring selected) {
    (void) env; (void) self; (void) selector; (void) selected;
    return JNI_FALSE;
}

/* Each non-blank line must be an age secret key: AGE-SECRET-KEY-1 and 58 bech32 characters. */
JNIEXPORT jboolean JNICALL Java_com_github_kr328_clash_core_bridge_Bridge_nativeVeritySecretKeys(
        JNIEnv *env, jobject self, jstring text) {
    (void) self;
    static const char prefix[] = "AGE-SECRET-KEY-1", charset[] = "QPZRY9X8GF2TVDW0S3JN54KHCE6MUA7L";
    char *keys = dup_string(env, text);
    int valid = keys != NULL, lines = 0;
    for (char *line = keys ? strtok(keys, "\r\n") : NULL; valid && line; line = strtok(NULL, "\r\n")) {
        while (*line == ' ' || *line == '\t') line++;
        size_t n = strlen(line);
        while (n && (line[n - 1] == ' ' || line[n - 1] == '\t')) line[--n] = 0;
        if (!n) continue;
        lines++;
        valid = n == sizeof prefix - 1 + 58 && !strncmp(line, prefix, sizeof prefix - 1);
        for (size_t i = sizeof prefix - 1; valid && i < n; i++) valid = strchr(charset, line[i]) != NULL;
    }
    free(keys);
    return valid && lines > 0;
}

JNIEXPORT jstring JNICALL Java_com_github_kr328_clash_core_fwq_NativePackets_error(
        JNIEnv *env, jobject self, jlong handle) {
    (void) self;
    pthread_mutex_lock(&state_lock);
    int current = handle != 0 && handle == engine_handle;
    pthread_mutex_unlock(&state_lock);
    if (!current) return (*env)->NewStringUTF(env, "引擎句柄无效");
    return engine_running() ? NULL : (*env)->NewStringUTF(env, "引擎已停止");
}

/* The stand-in keeps no connections on the physical network, so there is nothing to hand over. */
JNIEXPORT void JNICALL Java_com_github_kr328_clash_core_fwq_NativePackets_notifyPhysicalNetworkLost(
        JNIEnv *env, jobject self, jlong handle) {
    (void) env; (void) self; (void) handle;
}

JNIEXPORT jlong JNICALL Java_com_github_kr328_clash_service_util_LocalPacketEngine_nativeStart(
        JNIEnv *env, jobject self, jstring host, jint port, jstring stack) {
    (void) self;
    char *address = dup_string(env, host), *tun_stack = dup_string(env, stack);
    jlong handle = 0;
    pthread_mutex_lock(&state_lock);
    if (engine_handle == 0 && engine_start(address, port, tun_stack)) handle = engine_handle = next_handle++;
    pthread_mutex_unlock(&state_lock);
    free(address);
    free(tun_stack);
    return handle;
}

JNIEXPORT void JNICALL Java_com_github_kr328_clash_service_util_LocalPacketEngine_nativeStop(
        JNIEnv *env, jobject self, jlong handle) {
    (void) env; (void) self;
    pthread_mutex_lock(&state_lock);
    if (handle != 0 && handle == engine_handle) {
        engine_stop();
        engine_handle = 0;
    }
    pthread_mutex_unlock(&state_lock);
}
