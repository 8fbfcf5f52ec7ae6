/*
 * Stand-in for the native engine (libfwq.so): the operations of the simple launcher screen
 * (com.kk.beauty.MainActivity's probe). "feature-mode" keeps the mode it is asked for and echoes
 * it; "status" reports the kept state and the tun stack the engine runs with.
 */
#include "engine.h"

static int beautify_only, native_drawing, mode_set;

static cJSON *feature_mode(const cJSON *request)
{
    beautify_only = json_bool(request, "beautifyOnly", beautify_only);
    native_drawing = json_bool(request, "nativeDrawing", native_drawing);
    mode_set = 1;
    cJSON *reply = json_set_bool(cJSON_CreateObject(), "ok", 1);
    json_set_str(reply, "op", "feature-mode");
    json_set_bool(reply, "beautifyOnly", beautify_only);
    return json_set_bool(reply, "nativeDrawing", native_drawing);
}

static cJSON *status(const cJSON *request)
{
    (void)request;
    cJSON *reply = json_set_bool(cJSON_CreateObject(), "ok", 1);
    json_set_bool(reply, "running", engine_running());
    json_set_bool(reply, "modeSet", mode_set);
    json_set_bool(reply, "beautifyOnly", beautify_only);
    json_set_bool(reply, "nativeDrawing", native_drawing);
    return json_set_str(reply, "stack", engine_stack());
}

ENGINE_OP("feature-mode", feature_mode)
ENGINE_OP("status", status)
