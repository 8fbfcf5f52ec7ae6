/*
 * Stand-in for the native engine (libfwq.so): its core. A small JSON parser and printer, the
 * registry of the operations that the stubs/ops_*.c files answer, and the TCP server that answers
 * them at the address of ServerRepository.DEFAULT: one JSON object per line in, one per line out.
 */
#include "engine.h"

#include <errno.h>
#include <math.h>
#include <netinet/in.h>
#include <poll.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <arpa/inet.h>
#include <sys/socket.h>
#include <unistd.h>

/* ---- JSON ---- */

typedef struct { const char *p; int depth; } reader;

static json *jalloc(jtype type) {
    json *v = calloc(1, sizeof(json));
    if (v) v->type = type;
    return v;
}

static void skip_ws(reader *r) {
    while (*r->p == ' ' || *r->p == '\t' || *r->p == '\n' || *r->p == '\r') r->p++;
}

static void put_utf8(char **out, unsigned cp) {
    char *o = *out;
    if (cp < 0x80) *o++ = (char) cp;
    else if (cp < 0x800) { *o++ = (char) (0xC0 | cp >> 6); *o++ = (char) (0x80 | (cp & 0x3F)); }
    else if (cp < 0x10000) {
        *o++ = (char) (0xE0 | cp >> 12); *o++ = (char) (0x80 | ((cp >> 6) & 0x3F));
        *o++ = (char) (0x80 | (cp & 0x3F));
    } else {
        *o++ = (char) (0xF0 | cp >> 18); *o++ = (char) (0x80 | ((cp >> 12) & 0x3F));
        *o++ = (char) (0x80 | ((cp >> 6) & 0x3F)); *o++ = (char) (0x80 | (cp & 0x3F));
    }
    *out = o;
}

static int hex4(const char *p, unsigned *out) {
    unsigned v = 0;
    for (int i = 0; i < 4; i++) {
        char c = p[i];
        v <<= 4;
        if (c >= '0' && c <= '9') v |= (unsigned) (c - '0');
        else if (c >= 'a' && c <= 'f') v |= (unsigned) (c - 'a' + 10);
        else if (c >= 'A' && c <= 'F') v |= (unsigned) (c - 'A' + 10);
        else return 0;
    }
    *out = v;
    return 1;
}

static char *parse_string(reader *r) {
    const char *s = ++r->p, *end = s;
    while (*end && *end != '"') end += (*end == '\\' && end[1]) ? 2 : 1;
    if (*end != '"') return NULL;
    char *buf = malloc((size_t) (end - s) + 1), *o = buf;
    if (!buf) return NULL;
    while (r->p < end) {
        unsigned char c = (unsigned char) *r->p++;
        if (c < 0x20) { free(buf); return NULL; }
        if (c != '\\') { *o++ = (char) c; continue; }
        char e = *r->p++;
        switch (e) {
            case '"': *o++ = '"'; break;
            case '\\': *o++ = '\\'; break;
            case '/': *o++ = '/'; break;
            case 'b': *o++ = '\b'; break;
            case 'f': *o++ = '\f'; break;
            case 'n': *o++ = '\n'; break;
            case 'r': *o++ = '\r'; break;
            case 't': *o++ = '\t'; break;
            case 'u': {
                unsigned cp, lo;
                if (!hex4(r->p, &cp)) { free(buf); return NULL; }
                r->p += 4;
                if (cp >= 0xD800 && cp < 0xDC00 && r->p[0] == '\\' && r->p[1] == 'u' && hex4(r->p + 2, &lo)
                        && lo >= 0xDC00 && lo < 0xE000) {
                    cp = 0x10000 + ((cp - 0xD800) << 10) + (lo - 0xDC00);
                    r->p += 6;
                }
                put_utf8(&o, cp);
                break;
            }
            default: free(buf); return NULL;
        }
    }
    *o = 0;
    r->p = end + 1;
    return buf;
}

static json *parse_value(reader *r);

static json *parse_container(reader *r, int object) {
    json *v = jalloc(object ? J_OBJECT : J_ARRAY), *last = NULL;
    if (!v || ++r->depth > 256) { free(v); return NULL; }
    r->p++;
    skip_ws(r);
    if (*r->p == (object ? '}' : ']')) { r->p++; r->depth--; return v; }
    for (;;) {
        char *key = NULL;
        skip_ws(r);
        if (object) {
            if (*r->p != '"' || !(key = parse_string(r))) break;
            skip_ws(r);
            if (*r->p++ != ':') { free(key); break; }
        }
        json *item = parse_value(r);
        if (!item) { free(key); break; }
        item->key = key;
        if (last) last->next = item; else v->child = item;
        last = item;
        skip_ws(r);
        if (*r->p == ',') { r->p++; continue; }
        if (*r->p == (object ? '}' : ']')) { r->p++; r->depth--; return v; }
        break;
    }
    json_free(v);
    return NULL;
}

static json *parse_value(reader *r) {
    skip_ws(r);
    const char *p = r->p;
    json *v;
    switch (*p) {
        case '{': return parse_container(r, 1);
        case '[': return parse_container(r, 0);
        case '"': {
            char *s = parse_string(r);
            if (!s || !(v = jalloc(J_STRING))) { free(s); return NULL; }
            v->string = s;
            return v;
        }
        case 't': if (!strncmp(p, "true", 4)) { r->p += 4; return json_new_bool(1); } return NULL;
        case 'f': if (!strncmp(p, "false", 5)) { r->p += 5; return json_new_bool(0); } return NULL;
        case 'n': if (!strncmp(p, "null", 4)) { r->p += 4; return json_new_null(); } return NULL;
        default: {
            if (*p != '-' && (*p < '0' || *p > '9')) return NULL;
            char *end;
            double d = strtod(p, &end);
            if (end == p) return NULL;
            r->p = end;
            return json_new_number(d);
        }
    }
}

json *json_parse(const char *text) {
    if (!text) return NULL;
    reader r = { text, 0 };
    json *v = parse_value(&r);
    if (!v) return NULL;
    skip_ws(&r);
    if (*r.p) { json_free(v); return NULL; }
    return v;
}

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

static void sb_str(sbuf *b, const char *s) {
    sb_put(b, "\"", 1);
    for (; *s; s++) {
        unsigned char c = (unsigned char) *s;
        char esc[8];
        if (c == '"' || c == '\\') { esc[0] = '\\'; esc[1] = (char) c; sb_put(b, esc, 2); }
        else if (c == '\n') sb_put(b, "\\n", 2);
        else if (c == '\r') sb_put(b, "\\r", 2);
        else if (c == '\t') sb_put(b, "\\t", 2);
        else if (c < 0x20) { snprintf(esc, sizeof esc, "\\u%04x", c); sb_put(b, esc, 6); }
        else sb_put(b, (const char *) &c, 1);
    }
    sb_put(b, "\"", 1);
}

static void print_value(sbuf *b, const json *v) {
    char num[40];
    switch (v->type) {
        case J_NULL: sb_put(b, "null", 4); break;
        case J_BOOL: v->boolean ? sb_put(b, "true", 4) : sb_put(b, "false", 5); break;
        case J_NUMBER:
            if (!isfinite(v->number)) sb_put(b, "null", 4);
            else {
                if (v->number > -9.007199254740992e15 && v->number < 9.007199254740992e15
                        && v->number == (double) (long long) v->number)
                    snprintf(num, sizeof num, "%lld", (long long) v->number);
                else snprintf(num, sizeof num, "%.17g", v->number);
                sb_put(b, num, strlen(num));
            }
            break;
        case J_STRING: sb_str(b, v->string ? v->string : ""); break;
        case J_ARRAY:
        case J_OBJECT:
            sb_put(b, v->type == J_OBJECT ? "{" : "[", 1);
            for (const json *c = v->child; c; c = c->next) {
                if (c != v->child) sb_put(b, ",", 1);
                if (v->type == J_OBJECT) { sb_str(b, c->key ? c->key : ""); sb_put(b, ":", 1); }
                print_value(b, c);
            }
            sb_put(b, v->type == J_OBJECT ? "}" : "]", 1);
            break;
    }
}

char *json_print(const json *value) {
    sbuf b = { 0 };
    if (value) print_value(&b, value); else sb_put(&b, "null", 4);
    return b.data;
}

void json_free(json *value) {
    while (value) {
        json *next = value->next;
        json_free(value->child);
        free(value->string);
        free(value->key);
        free(value);
        value = next;
    }
}

json *json_get(const json *object, const char *key) {
    if (!object || object->type != J_OBJECT || !key) return NULL;
    for (json *c = object->child; c; c = c->next)
        if (c->key && !strcmp(c->key, key)) return c;
    return NULL;
}

const char *json_str(const json *object, const char *key, const char *fallback) {
    json *v = json_get(object, key);
    return v && v->type == J_STRING ? v->string : fallback;
}

double json_num(const json *object, const char *key, double fallback) {
    json *v = json_get(object, key);
    return v && v->type == J_NUMBER ? v->number : fallback;
}

int json_bool(const json *object, const char *key, int fallback) {
    json *v = json_get(object, key);
    return v && v->type == J_BOOL ? v->boolean : fallback;
}

int json_has(const json *object, const char *key, jtype type) {
    json *v = json_get(object, key);
    return v && v->type == type;
}

size_t json_size(const json *value) {
    size_t n = 0;
    if (value && (value->type == J_ARRAY || value->type == J_OBJECT))
        for (json *c = value->child; c; c = c->next) n++;
    return n;
}

json *json_at(const json *array, size_t index) {
    if (!array || (array->type != J_ARRAY && array->type != J_OBJECT)) return NULL;
    json *c = array->child;
    while (c && index--) c = c->next;
    return c;
}

json *json_copy(const json *value) {
    if (!value) return NULL;
    json *v = jalloc(value->type), *last = NULL;
    if (!v) return NULL;
    v->boolean = value->boolean;
    v->number = value->number;
    if (value->string) v->string = strdup(value->string);
    for (json *c = value->child; c; c = c->next) {
        json *copy = json_copy(c);
        if (c->key) copy->key = strdup(c->key);
        if (last) last->next = copy; else v->child = copy;
        last = copy;
    }
    return v;
}

json *json_object(void) { return jalloc(J_OBJECT); }
json *json_array(void) { return jalloc(J_ARRAY); }
json *json_new_null(void) { return jalloc(J_NULL); }

json *json_new_string(const char *text) {
    json *v = jalloc(J_STRING);
    if (v) v->string = strdup(text ? text : "");
    return v;
}

json *json_new_number(double number) {
    json *v = jalloc(J_NUMBER);
    if (v) v->number = number;
    return v;
}

json *json_new_bool(int value) {
    json *v = jalloc(J_BOOL);
    if (v) v->boolean = value != 0;
    return v;
}

json *json_set(json *object, const char *key, json *value) {
    if (!object || object->type != J_OBJECT || !value) { json_free(value); return object; }
    free(value->key);
    value->key = strdup(key);
    json **link = &object->child;
    while (*link) {
        if ((*link)->key && !strcmp((*link)->key, key)) {
            value->next = (*link)->next;
            (*link)->next = NULL;
            json_free(*link);
            *link = value;
            return object;
        }
        link = &(*link)->next;
    }
    *link = value;
    return object;
}

json *json_push(json *array, json *value) {
    if (!array || array->type != J_ARRAY || !value) { json_free(value); return array; }
    json **link = &array->child;
    while (*link) link = &(*link)->next;
    *link = value;
    return array;
}

json *json_set_str(json *object, const char *key, const char *text) { return json_set(object, key, json_new_string(text)); }
json *json_set_num(json *object, const char *key, double number) { return json_set(object, key, json_new_number(number)); }
json *json_set_bool(json *object, const char *key, int value) { return json_set(object, key, json_new_bool(value)); }

json *engine_error(const char *code, const char *message) {
    json *reply = json_set_bool(json_object(), "ok", 0);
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
    json *request = json_parse(line), *reply = NULL;
    if (!request || request->type != J_OBJECT) {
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
    char *text = json_print(reply);
    json_free(request);
    json_free(reply);
    return text;
}

/* ---- server ---- */

#define MAX_CLIENTS 64
#define MAX_LINE (16 << 20)
static pthread_mutex_t server_lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t server_idle = PTHREAD_COND_INITIALIZER;
static int listen_fd = -1, stopping, clients[MAX_CLIENTS], client_count;
static pthread_t acceptor;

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

int engine_start(const char *host, int port) {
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
