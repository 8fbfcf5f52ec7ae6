/*
 * Stand-in for the native engine (libfwq.so): the operations of the simple launcher screen
 * (com.kk.beauty.MainActivity's probe). "feature-mode" keeps the mode it is asked for and echoes
 * it; "status" reports the kept state.
 */
#include "engine.h"

static int beautify_only, native_drawing, mode_set;

static json *feature_mode(const json *request)
{
    beautify_only = json_bool(request, "beautifyOnly", beautify_only);
    native_drawing = json_bool(request, "nativeDrawing", native_drawing);
    mode_set = 1;
    json *reply = json_set_bool(json_object(), "ok", 1);
    json_set_str(reply, "op", "feature-mode");
    json_set_bool(reply, "beautifyOnly", beautify_only);
    return json_set_bool(reply, "nativeDrawing", native_drawing);
}

static json *status(const json *request)
{
    (void)request;
    json *reply = json_set_bool(json_object(), "ok", 1);
    json_set_bool(reply, "running", engine_running());
    json_set_bool(reply, "modeSet", mode_set);
    json_set_bool(reply, "beautifyOnly", beautify_only);
    return json_set_bool(reply, "nativeDrawing", native_drawing);
}

ENGINE_OP("feature-mode", feature_mode)
ENGINE_OP("status", status)
