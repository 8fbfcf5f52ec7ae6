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

#include <cjson/cJSON.h>

/* JSON is Debian's cJSON. Reading (each accepts NULL and then answers the default): */
cJSON *json_get(const cJSON *object, const char *key);
const char *json_str(const cJSON *object, const char *key, const char *fallback);
double json_num(const cJSON *object, const char *key, double fallback);
int json_bool(const cJSON *object, const char *key, int fallback);    /* 1, 0 or fallback */

/* building: json_set adds the value to the object under a new key and returns the object */
cJSON *json_set(cJSON *object, const char *key, cJSON *value);
cJSON *json_set_str(cJSON *object, const char *key, const char *text);
cJSON *json_set_num(cJSON *object, const char *key, double number);
cJSON *json_set_bool(cJSON *object, const char *key, int value);

/* a reply {"ok":false,"code":code,"message":message} */
cJSON *engine_error(const char *code, const char *message);

/* operations: the handler gets the request and returns the reply (the engine frees both) */
typedef cJSON *(*engine_op)(const cJSON *request);
void engine_register(const char *op, engine_op handler);
#define ENGINE_OP(name, handler) \
    static void __attribute__((constructor)) register_##handler(void) { engine_register(name, handler); }

/* the engine's life: started and stopped with the VPN (LocalPacketEngine); 1 while it runs */
int engine_start(const char *host, int port, const char *stack);
void engine_stop(void);
int engine_running(void);
const char *engine_stack(void);   /* the tun stack the VPN started it with ("" when none was given) */

#endif
