/*
 * Stand-in for the native engine (libfwq.so): the operations of the overlay's panels. It keeps the
 * effect switches (weapon and red-outfit effects, each set with its revision), the other-feature
 * settings with their revision, the Lua weapon switches, and the drawing data source, and answers
 * in the forms the app checks (CosmeticEffectSettings.decode, OtherFeatureOptions.Session.confirm,
 * LuaWeaponClosePolicy.Receipt, the drawing layer's frame).
 */
#include <stdio.h>
#include <string.h>
#include "engine.h"

/* ---- effect switches: "<op>" {effect, enabled} writes one, "<op>-status" reads them ---- */

typedef struct {
    const char *keys[10];
    int values[10];
    int count;
    long revision;
} effect_set;

static effect_set weapon_effects = {
    {"hitFeedback", "muzzleFlash", "deathboxAppearance", "deathboxSmoke", "deathboxDurable",
     "showAction", "killBroadcast", "reloadEffect", "weaponCharm", "upgradeCounter"}, {0}, 10, 0};
static effect_set red_outfit_effects = {
    {"sprint", "healing", "jump", "vault", "skyEntrance"}, {0}, 5, 0};

static cJSON *effect_snapshot(const effect_set *set)
{
    cJSON *reply = json_set_bool(cJSON_CreateObject(), "ok", 1);
    json_set_bool(reply, "delivered", 1);
    json_set_bool(reply, "engineSettingsKnown", 1);
    json_set_num(reply, "revision", (double)set->revision);
    cJSON *switches = cJSON_CreateObject();
    for (int i = 0; i < set->count; i++) json_set_bool(switches, set->keys[i], set->values[i]);
    return json_set(reply, "switches", switches);
}

static cJSON *effect_write(effect_set *set, const cJSON *request)
{
    const char *key = json_str(request, "effect", "");
    if (!cJSON_IsBool(json_get(request, "enabled"))) return engine_error("invalid-request", "特效开关状态不是布尔值");
    for (int i = 0; i < set->count; i++) {
        if (strcmp(set->keys[i], key) != 0) continue;
        int enabled = json_bool(request, "enabled", 0);
        if (set->values[i] != enabled) {
            set->values[i] = enabled;
            set->revision++;
        }
        return effect_snapshot(set);
    }
    return engine_error("unknown-effect", "未知的特效开关");
}

static cJSON *weapon_effects_op(const cJSON *request) { return effect_write(&weapon_effects, request); }
static cJSON *weapon_effects_status(const cJSON *request) { (void)request; return effect_snapshot(&weapon_effects); }
static cJSON *red_outfit_op(const cJSON *request) { return effect_write(&red_outfit_effects, request); }
static cJSON *red_outfit_status(const cJSON *request) { (void)request; return effect_snapshot(&red_outfit_effects); }

/* ---- other features: "other-features" {expectedRevision, settings} patches, "-status" reads ---- */

enum { FLAG, DISTANCE, BOSS, COLOR, QUALITY, OPACITY };

static struct {
    const char *key;
    int kind;
    long value;
} features[] = {
    {"wideAngleEnabled", FLAG, 0}, {"wideAngleDistance", DISTANCE, 350}, {"characterGold", FLAG, 0},
    {"bigPlane", FLAG, 0}, {"metroWarehouse", FLAG, 0}, {"wardrobeGridColorEnabled", FLAG, 0},
    {"wardrobeGridColor", COLOR, 0xF3F6FA}, {"wardrobeGridQuality", QUALITY, -1},
    {"wardrobeGridOpacity", OPACITY, 100}, {"metroTraining", FLAG, 0}, {"bossTransform", FLAG, 0},
    {"bossModel", BOSS, 10000036}, {"frame185", FLAG, 0},
};
#define FEATURE_COUNT (sizeof(features) / sizeof(features[0]))
static long feature_revision;

static int feature_valid(int kind, const cJSON *value, long *out)
{
    if (kind == FLAG) {
        if (!cJSON_IsBool(value)) return 0;
        *out = cJSON_IsTrue(value);
        return 1;
    }
    if (!cJSON_IsNumber(value) || value->valuedouble != (double)(long)value->valuedouble) return 0;
    long v = (long)value->valuedouble;
    *out = v;
    switch (kind) {
    case DISTANCE: return v >= 300 && v <= 2000 && (v - 300) % 50 == 0;
    case BOSS: return v > 0 && v <= 2147483647L;
    case COLOR: return v >= 0 && v <= 0xFFFFFF;
    case QUALITY: return v == -1 || (v >= 4 && v <= 7) || (v >= 101 && v <= 108);
    default: return v >= 0 && v <= 100;
    }
}

static cJSON *feature_snapshot(void)
{
    cJSON *reply = json_set_bool(cJSON_CreateObject(), "ok", 1);
    json_set_bool(reply, "ready", engine_running());
    json_set_num(reply, "revision", (double)feature_revision);
    cJSON *settings = cJSON_CreateObject(), *supported = cJSON_CreateObject();
    for (size_t i = 0; i < FEATURE_COUNT; i++) {
        if (features[i].kind == FLAG) json_set_bool(settings, features[i].key, (int)features[i].value);
        else json_set_num(settings, features[i].key, (double)features[i].value);
        json_set_bool(supported, features[i].key, 1);
    }
    json_set(reply, "settings", settings);
    return json_set(reply, "supported", supported);
}

static cJSON *other_features(const cJSON *request)
{
    const cJSON *expected = json_get(request, "expectedRevision");
    if (cJSON_IsNumber(expected) && (long)expected->valuedouble != feature_revision)
        return engine_error("revision-conflict", "设置已被其他请求修改，请刷新核对");
    const cJSON *settings = json_get(request, "settings");
    if (!cJSON_IsObject(settings)) return engine_error("invalid-request", "缺少设置");
    long values[FEATURE_COUNT];
    int touched[FEATURE_COUNT] = {0};
    const cJSON *member;
    cJSON_ArrayForEach(member, settings) {
        size_t i = 0;
        while (i < FEATURE_COUNT && strcmp(features[i].key, member->string) != 0) i++;
        if (i == FEATURE_COUNT) return engine_error("unknown-setting", "未知的设置项");
        if (!feature_valid(features[i].kind, member, &values[i])) return engine_error("invalid-setting", "设置值无效");
        touched[i] = 1;
    }
    for (size_t i = 0; i < FEATURE_COUNT; i++)
        if (touched[i]) features[i].value = values[i];
    feature_revision++;
    return feature_snapshot();
}

static cJSON *other_features_status(const cJSON *request)
{
    (void)request;
    cJSON *reply = feature_snapshot();
    cJSON *delivery = json_set_bool(cJSON_CreateObject(), "configured", 1);
    json_set_num(delivery, "requestedRevision", (double)feature_revision);
    json_set_num(delivery, "returnedRevision", (double)feature_revision);
    json_set_str(delivery, "state", feature_revision ? "update-queued" : "awaiting-configuration");
    return json_set(reply, "delivery", delivery);
}

/* ---- Lua weapon switches: the sub-switches need the main one ---- */

static const char *lua_keys[] = {"editionEnabled", "noRecoil", "antiShake", "noSpread"};
static int lua_values[4];

static cJSON *lua_receipt(const char *code)
{
    cJSON *reply = json_set_bool(cJSON_CreateObject(), "ok", strcmp(code, "ok") == 0);
    json_set_str(reply, "code", code);
    for (int i = 0; i < 4; i++) json_set_bool(reply, lua_keys[i], lua_values[i]);
    return reply;
}

static cJSON *lua_weapon_features(const cJSON *request)
{
    int next[4];
    for (int i = 0; i < 4; i++) next[i] = json_bool(request, lua_keys[i], lua_values[i]);
    if (!next[0] && (json_bool(request, lua_keys[1], 0) || json_bool(request, lua_keys[2], 0) || json_bool(request, lua_keys[3], 0)))
        return lua_receipt("lua-weapon-edition-disabled");
    if (!next[0]) next[1] = next[2] = next[3] = 0;
    memcpy(lua_values, next, sizeof next);
    return lua_receipt("ok");
}

static cJSON *lua_weapon_status(const cJSON *request) { (void)request; return lua_receipt("ok"); }

/* ---- drawing: each frame moves three targets along a square path around the player ---- */

static long frame_number;

static double triangle(long t, long period)
{
    long phase = t % period;
    return (phase < period / 2 ? phase : period - phase) / (double)(period / 2);
}

static cJSON *overlay_frame(const cJSON *request)
{
    const char *source = json_str(request, "source", "off");
    int radar = json_bool(request, "radar", 0);
    if (strcmp(source, "off") == 0 && !radar) return engine_error("drawing-off", "绘制未开启");
    frame_number++;
    cJSON *reply = json_set_bool(cJSON_CreateObject(), "ok", 1);
    json_set_str(reply, "source", source);
    json_set_num(reply, "epoch", json_num(request, "epoch", 0));
    json_set_num(reply, "frame", (double)frame_number);
    json_set_bool(reply, "skeleton", json_bool(request, "skeleton", 0));
    cJSON *targets = cJSON_CreateArray(), *dots = cJSON_CreateArray();
    for (int i = 0; i < 3; i++) {
        double x = 0.2 + 0.6 * triangle(frame_number + 40 * i, 200);
        double y = 0.2 + 0.6 * triangle(frame_number + 70 * i + 50, 240);
        long distance = 40 + 60 * i + frame_number % 30;
        char label[48];
        snprintf(label, sizeof label, "目标 %d · %ldm", i + 1, distance);
        cJSON *target = json_set_num(cJSON_CreateObject(), "x", x);
        json_set_num(target, "y", y);
        json_set_num(target, "distance", (double)distance);
        cJSON_AddItemToArray(targets, json_set_str(target, "label", label));
        cJSON *dot = json_set_num(cJSON_CreateObject(), "dx", (x - 0.5) * 2 * distance);
        cJSON_AddItemToArray(dots, json_set_num(dot, "dy", (y - 0.5) * 2 * distance));
    }
    if (strcmp(source, "off") != 0) json_set(reply, "targets", targets);
    else cJSON_Delete(targets);
    if (radar) json_set(reply, "radar", dots);
    else cJSON_Delete(dots);
    return reply;
}

ENGINE_OP("weapon-effects", weapon_effects_op)
ENGINE_OP("weapon-effects-status", weapon_effects_status)
ENGINE_OP("red-outfit-effects", red_outfit_op)
ENGINE_OP("red-outfit-effects-status", red_outfit_status)
ENGINE_OP("other-features", other_features)
ENGINE_OP("other-features-status", other_features_status)
ENGINE_OP("lua-weapon-features", lua_weapon_features)
ENGINE_OP("lua-weapon-status", lua_weapon_status)
ENGINE_OP("overlay-frame", overlay_frame)
