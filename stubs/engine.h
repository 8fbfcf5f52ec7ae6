/*
 * Stand-in for the native engine (libfwq.so): the declarations shared by its C files.
 *
 * The engine answers at the address of ServerRepository.DEFAULT (127.0.0.1:17897): one JSON
 * object per line in, one JSON object per line out, over TCP. Each request names its operation
 * in "op"; each file of the stand-in registers the operations it answers with ENGINE_OP and keeps
 * its own state (the handlers run one at a time, under the engine's lock).
 */
#ifndef FWQ_ENGINE_H
#define FWQ_ENGINE_H

#include <stddef.h>

typedef enum { J_NULL, J_BOOL, J_NUMBER, J_STRING, J_ARRAY, J_OBJECT } jtype;

typedef struct json {
    jtype type;
    int boolean;
    double number;
    char *string;          /* J_STRING */
    char *key;             /* set when the value is a member of an object */
    struct json *child;    /* first element or member (J_ARRAY, J_OBJECT) */
    struct json *next;     /* next sibling */
} json;

/* parsing and printing; json_print returns a malloc'd string on one line */
json *json_parse(const char *text);            /* NULL when the text is not JSON */
char *json_print(const json *value);
void json_free(json *value);

/* reading (each accepts NULL and then answers the default) */
json *json_get(const json *object, const char *key);
const char *json_str(const json *object, const char *key, const char *fallback);
double json_num(const json *object, const char *key, double fallback);
int json_bool(const json *object, const char *key, int fallback);    /* 1, 0 or fallback */
int json_has(const json *object, const char *key, jtype type);
size_t json_size(const json *array_or_object);
json *json_at(const json *array, size_t index);
json *json_copy(const json *value);

/* building: json_set takes the value over (replacing a member of that key), returns the object */
json *json_object(void);
json *json_array(void);
json *json_new_string(const char *text);
json *json_new_number(double number);
json *json_new_bool(int value);
json *json_new_null(void);
json *json_set(json *object, const char *key, json *value);
json *json_push(json *array, json *value);
json *json_set_str(json *object, const char *key, const char *text);
json *json_set_num(json *object, const char *key, double number);
json *json_set_bool(json *object, const char *key, int value);

/* a reply {"ok":false,"code":code,"message":message} */
json *engine_error(const char *code, const char *message);

/* operations: the handler gets the request and returns the reply (the engine frees both) */
typedef json *(*engine_op)(const json *request);
void engine_register(const char *op, engine_op handler);
#define ENGINE_OP(name, handler) \
    static void __attribute__((constructor)) register_##handler(void) { engine_register(name, handler); }

/* the engine's life: started and stopped with the VPN (LocalPacketEngine); 1 while it runs */
int engine_start(const char *host, int port);
void engine_stop(void);
int engine_running(void);

#endif
