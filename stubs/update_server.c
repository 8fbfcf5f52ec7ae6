/*
 * Stand-in for the APK update server behind updates.RemoteUpdateChecker (its native entry in
 * libfwq.so). The entry returns the update configuration text (the "更新[开]更新 版本号[..]版本号
 * 更新地址[..]更新地址 更新内容[..]内容更新" form that UpdateConfig.parse reads) from the place
 * that the Java system property "fwq.update.source" names: a file (a path or a file:// URL) or
 * an http:// URL on this machine's loopback (127.0.0.1 or localhost). Unset: no update (null).
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <arpa/inet.h>
#include <netinet/in.h>
#include <sys/socket.h>

#define MAX_TEXT (1 << 20)

/* appends what fd gives to a malloc'd buffer, up to MAX_TEXT bytes; *size holds its length */
static char *read_all(int fd, size_t *size)
{
    size_t cap = 4096, used = 0;
    char *data = malloc(cap);
    ssize_t n;
    while (data && used < MAX_TEXT && (n = read(fd, data + used, cap - used)) > 0) {
        used += (size_t)n;
        if (used == cap) {
            char *grown = realloc(data, cap *= 2);
            if (!grown) { free(data); return NULL; }
            data = grown;
        }
    }
    *size = used;
    return data;
}

static char *read_file(const char *path, size_t *size)
{
    FILE *file = fopen(path, "rb");
    if (!file) return NULL;
    char *data = read_all(fileno(file), size);
    fclose(file);
    return data;
}

/* GET of an http://host[:port]/path URL on loopback; the body of a 200 reply */
static char *read_http(const char *url, size_t *size)
{
    const char *host = url + 7, *slash = strchr(host, '/');
    size_t host_len = slash ? (size_t)(slash - host) : strlen(host);
    char name[64];
    if (host_len == 0 || host_len >= sizeof(name)) return NULL;
    memcpy(name, host, host_len);
    name[host_len] = 0;
    int port = 80;
    char *colon = strchr(name, ':');
    if (colon) { *colon = 0; port = atoi(colon + 1); }
    if (strcmp(name, "127.0.0.1") != 0 && strcmp(name, "localhost") != 0) return NULL;
    if (port <= 0 || port > 65535) return NULL;

    int fd = socket(AF_INET, SOCK_STREAM, 0);
    if (fd < 0) return NULL;
    struct sockaddr_in address = { .sin_family = AF_INET, .sin_port = htons((unsigned short)port) };
    address.sin_addr.s_addr = htonl(INADDR_LOOPBACK);
    char *reply = NULL;
    if (connect(fd, (struct sockaddr *)&address, sizeof(address)) == 0) {
        char request[1024];
        int length = snprintf(request, sizeof(request),
                "GET %s HTTP/1.0\r\nHost: %s\r\nConnection: close\r\n\r\n", slash ? slash : "/", name);
        if (length > 0 && (size_t)length < sizeof(request) && write(fd, request, (size_t)length) == length)
            reply = read_all(fd, size);
    }
    close(fd);
    if (!reply) return NULL;
    char *body = NULL;
    for (size_t i = 0; i + 4 <= *size; i++)
        if (memcmp(reply + i, "\r\n\r\n", 4) == 0) { body = reply + i + 4; break; }
    int status = 0;
    if (!body || sscanf(reply, "HTTP/%*s %d", &status) != 1 || status != 200) {
        free(reply);
        return NULL;
    }
    *size -= (size_t)(body - reply);
    memmove(reply, body, *size);
    return reply;
}

/* System.getProperty(name) as a malloc'd C string, or NULL */
static char *property(JNIEnv *env, const char *name)
{
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = (*env)->GetStaticMethodID(env, system, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    jstring value = (jstring)(*env)->CallStaticObjectMethod(env, system, get, (*env)->NewStringUTF(env, name));
    if (!value) return NULL;
    const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
    char *copy = chars ? strdup(chars) : NULL;
    if (chars) (*env)->ReleaseStringUTFChars(env, value, chars);
    return copy;
}

JNIEXPORT jstring JNICALL Java_com_github_kr328_clash_updates_RemoteUpdateChecker_nativeFetch(
        JNIEnv *env, jobject self)
{
    (void)self;
    char *source = property(env, "fwq.update.source");
    if (!source || !*source) { free(source); return NULL; }
    size_t size = 0;
    char *text;
    if (strncmp(source, "http://", 7) == 0) text = read_http(source, &size);
    else text = read_file(strncmp(source, "file://", 7) == 0 ? source + 7 : source, &size);
    free(source);
    if (!text) return NULL;

    /* new String(bytes, "UTF-8") */
    jbyteArray bytes = (*env)->NewByteArray(env, (jsize)size);
    (*env)->SetByteArrayRegion(env, bytes, 0, (jsize)size, (const jbyte *)text);
    free(text);
    jclass string = (*env)->FindClass(env, "java/lang/String");
    jmethodID init = (*env)->GetMethodID(env, string, "<init>", "([BLjava/lang/String;)V");
    return (jstring)(*env)->NewObject(env, string, init, bytes, (*env)->NewStringUTF(env, "UTF-8"));
}
