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
static cJSON *profile;

static cJSON *notice_op(const cJSON *request)
{
    if (cJSON_IsString(json_get(request, "content"))) {
        free(notice);
        notice = strdup(json_str(request, "content", ""));
    }
    cJSON *reply = json_set_bool(cJSON_CreateObject(), "ok", 1);
    json_set_str(reply, "op", "notice");
    return json_set_str(reply, "content", notice ? notice : "");
}

static cJSON *personal_profile(const cJSON *request)
{
    if (!cJSON_IsObject(json_get(request, "profile")))
        return engine_error("bad-request", "profile 必须是对象");
    cJSON_Delete(profile);
    profile = cJSON_Duplicate(json_get(request, "profile"), 1);
    cJSON *reply = json_set_bool(cJSON_CreateObject(), "ok", 1);
    json_set_str(reply, "op", "personal-profile");
    json_set_bool(reply, "battleNameEnabled", json_bool(profile, "battleNameEnabled", 0));
    return json_set(reply, "profile", cJSON_Duplicate(profile, 1));
}

ENGINE_OP("notice", notice_op)
ENGINE_OP("personal-profile", personal_profile)
