/*
 * Stand-in for the native engine (libfwq.so): its core. Small JSON helpers over Debian's cJSON, the
 * registry of the operations that the stubs/ops_*.c files answer, and the TCP server that answers
 * them at the address of ServerRepository.DEFAULT: one JSON object per line in, one per line out.
 */
#include "engine.h"

#include <errno.h>
#include <netinet/in.h>
#include <poll.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <arpa/inet.h>
#include <sys/socket.h>
#include <unistd.h>

/* ---- JSON helpers over cJSON ---- */

cJSON *json_get(const cJSON *object, const char *key) {
    return cJSON_GetObjectItemCaseSensitive(object, key);
}

const char *json_str(const cJSON *object, const char *key, const char *fallback) {
    cJSON *v = json_get(object, key);
    return cJSON_IsString(v) ? v->valuestring : fallback;
}

double json_num(const cJSON *object, const char *key, double fallback) {
    cJSON *v = json_get(object, key);
    return cJSON_IsNumber(v) ? v->valuedouble : fallback;
}

int json_bool(const cJSON *object, const char *key, int fallback) {
    cJSON *v = json_get(object, key);
    return cJSON_IsBool(v) ? cJSON_IsTrue(v) : fallback;
}

cJSON *json_set(cJSON *object, const char *key, cJSON *value) {
    cJSON_AddItemToObject(object, key, value);
    return object;
}

cJSON *json_set_str(cJSON *object, const char *key, const char *text) { return json_set(object, key, cJSON_CreateString(text ? text : "")); }
cJSON *json_set_num(cJSON *object, const char *key, double number) { return json_set(object, key, cJSON_CreateNumber(number)); }
cJSON *json_set_bool(cJSON *object, const char *key, int value) { return json_set(object, key, cJSON_CreateBool(value)); }

cJSON *engine_error(const char *code, const char *message) {
    cJSON *reply = json_set_bool(cJSON_CreateObject(), "ok", 0);
    json_set_str(reply, "code", code);
    return json_set_str(reply, "message", message);
}

/* ---- operations ---- */

#define MAX_OPS 256
static struct { const char *name; engine_op handler; } ops[MAX_OPS];
static int op_count;
static pthread_mutex_t op_lock = PTHREAD_MUTEX_INITIALIZER;

void engine_register(const char *op, engine_op handler) {
    for (int i = 0; i < op_count; i++)
        if (!strcmp(ops[i].name, op)) { ops[i].handler = handler; return; }
    if (op_count < MAX_OPS) { ops[op_count].name = op; ops[op_count++].handler = handler; }
}

/* answers one request line; the result is a malloc'd line without its newline */
static char *engine_answer(const char *line) {
    cJSON *request = cJSON_ParseWithOpts(line, NULL, 1), *reply = NULL;
    if (!cJSON_IsObject(request)) {
        reply = engine_error("bad-request", "request is not a JSON object");
    } else {
        const char *op = json_str(request, "op", NULL);
        engine_op handler = NULL;
        pthread_mutex_lock(&op_lock);
        for (int i = 0; op && i < op_count; i++)
            if (!strcmp(ops[i].name, op)) handler = ops[i].handler;
        if (handler) reply = handler(request);
        pthread_mutex_unlock(&op_lock);
        if (!handler) reply = engine_error("unknown-op", op ? op : "request has no op");
        else if (!reply) reply = engine_error("internal", op);
    }
    char *text = cJSON_PrintUnformatted(reply);
    cJSON_Delete(request);
    cJSON_Delete(reply);
    return text;
}

/* ---- server ---- */

typedef struct { char *data; size_t len, cap; } sbuf;

static void sb_put(sbuf *b, const char *s, size_t n) {
    if (b->len + n + 1 > b->cap) {
        size_t cap = b->cap ? b->cap : 64;
        while (cap < b->len + n + 1) cap *= 2;
        char *data = realloc(b->data, cap);
        if (!data) return;
        b->data = data;
        b->cap = cap;
    }
    memcpy(b->data + b->len, s, n);
    b->len += n;
    b->data[b->len] = 0;
}

#define MAX_CLIENTS 64
#define MAX_LINE (16 << 20)
static pthread_mutex_t server_lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t server_idle = PTHREAD_COND_INITIALIZER;
static int listen_fd = -1, stopping, clients[MAX_CLIENTS], client_count;
static pthread_t acceptor;
static char stack[16];

static void client_remove(int fd) {
    pthread_mutex_lock(&server_lock);
    for (int i = 0; i < client_count; i++)
        if (clients[i] == fd) { clients[i] = clients[--client_count]; break; }
    close(fd);
    pthread_cond_broadcast(&server_idle);
    pthread_mutex_unlock(&server_lock);
}

static int send_all(int fd, const char *data, size_t len) {
    while (len) {
        ssize_t n = send(fd, data, len, MSG_NOSIGNAL);
        if (n < 0 && errno == EINTR) continue;
        if (n <= 0) return 0;
        data += n;
        len -= (size_t) n;
    }
    return 1;
}

static void *serve_client(void *arg) {
    int fd = (int) (long) arg, open = 1;
    sbuf in = { 0 };
    char chunk[4096];
    while (open) {
        ssize_t n = recv(fd, chunk, sizeof chunk, 0);
        if (n < 0 && errno == EINTR) continue;
        if (n <= 0 || in.len + (size_t) n > MAX_LINE) break;
        sb_put(&in, chunk, (size_t) n);
        char *nl;
        while (open && in.data && (nl = memchr(in.data, '\n', in.len))) {
            *nl = 0;
            size_t used = (size_t) (nl - in.data) + 1;
            char *reply = in.data[0] && in.data[0] != '\r' ? engine_answer(in.data) : NULL;
            if (reply) {
                open = send_all(fd, reply, strlen(reply)) && send_all(fd, "\n", 1);
                free(reply);
            }
            memmove(in.data, in.data + used, in.len - used);
            in.len -= used;
        }
    }
    free(in.data);
    client_remove(fd);
    return NULL;
}

static void *accept_loop(void *unused) {
    (void) unused;
    for (;;) {
        struct pollfd p = { listen_fd, POLLIN, 0 };
        int ready = poll(&p, 1, 100);
        pthread_mutex_lock(&server_lock);
        int stop = stopping;
        pthread_mutex_unlock(&server_lock);
        if (stop) break;
        if (ready <= 0) continue;
        int fd = accept(listen_fd, NULL, NULL);
        if (fd < 0) continue;
        pthread_mutex_lock(&server_lock);
        pthread_t thread;
        if (stopping || client_count == MAX_CLIENTS
                || pthread_create(&thread, NULL, serve_client, (void *) (long) fd) != 0) {
            close(fd);
        } else {
            clients[client_count++] = fd;
            pthread_detach(thread);
        }
        pthread_mutex_unlock(&server_lock);
    }
    return NULL;
}

int engine_start(const char *host, int port, const char *tun_stack) {
    pthread_mutex_lock(&server_lock);
    int running = listen_fd >= 0;
    pthread_mutex_unlock(&server_lock);
    if (running) return 1;
    struct sockaddr_in address = { .sin_family = AF_INET, .sin_port = htons((unsigned short) port) };
    if (inet_pton(AF_INET, host ? host : "127.0.0.1", &address.sin_addr) != 1) return 0;
    int fd = socket(AF_INET, SOCK_STREAM | SOCK_CLOEXEC, 0), one = 1;
    if (fd < 0) return 0;
    setsockopt(fd, SOL_SOCKET, SO_REUSEADDR, &one, sizeof one);
    if (bind(fd, (struct sockaddr *) &address, sizeof address) != 0 || listen(fd, 16) != 0) {
        close(fd);
        return 0;
    }
    pthread_mutex_lock(&server_lock);
    listen_fd = fd;
    stopping = 0;
    snprintf(stack, sizeof stack, "%s", tun_stack ? tun_stack : "");
    pthread_mutex_unlock(&server_lock);
    if (pthread_create(&acceptor, NULL, accept_loop, NULL) != 0) {
        close(fd);
        listen_fd = -1;
        return 0;
    }
    return 1;
}

void engine_stop(void) {
    pthread_mutex_lock(&server_lock);
    if (listen_fd < 0 || stopping) { pthread_mutex_unlock(&server_lock); return; }
    stopping = 1;
    pthread_mutex_unlock(&server_lock);
    pthread_join(acceptor, NULL);
    pthread_mutex_lock(&server_lock);
    close(listen_fd);
    for (int i = 0; i < client_count; i++) shutdown(clients[i], SHUT_RDWR);
    while (client_count > 0) pthread_cond_wait(&server_idle, &server_lock);
    listen_fd = -1;
    stopping = 0;
    pthread_mutex_unlock(&server_lock);
}

int engine_running(void) {
    pthread_mutex_lock(&server_lock);
    int running = listen_fd >= 0 && !stopping;
    pthread_mutex_unlock(&server_lock);
    return running;
}

const char *engine_stack(void) {
    return stack;
}
