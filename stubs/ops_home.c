/*
 * Stand-in for the native engine (libfwq.so): the operations of the home screen.
 * "notice" answers the engine's notice (set by a request that carries "content", kept until the
 * next one; empty until then). "personal-profile" keeps the personal profile options that
 * PersonalProfileStore.applyNative hands over and echoes what it kept.
 */
#include "engine.h"

#include <stdlib.h>
#include <string.h>

static char *notice;
static json *profile;

static json *notice_op(const json *request)
{
    if (json_has(request, "content", J_STRING)) {
        free(notice);
        notice = strdup(json_str(request, "content", ""));
    }
    json *reply = json_set_bool(json_object(), "ok", 1);
    json_set_str(reply, "op", "notice");
    return json_set_str(reply, "content", notice ? notice : "");
}

static json *personal_profile(const json *request)
{
    if (!json_has(request, "profile", J_OBJECT))
        return engine_error("bad-request", "profile 必须是对象");
    json_free(profile);
    profile = json_copy(json_get(request, "profile"));
    json *reply = json_set_bool(json_object(), "ok", 1);
    json_set_str(reply, "op", "personal-profile");
    json_set_bool(reply, "battleNameEnabled", json_bool(profile, "battleNameEnabled", 0));
    return json_set(reply, "profile", json_copy(profile));
}

ENGINE_OP("notice", notice_op)
ENGINE_OP("personal-profile", personal_profile)
