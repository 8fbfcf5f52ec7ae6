/*
 * Stand-in for the native engine (libfwq.so): the operations of the wardrobe overlay.
 * It keeps the item chosen per wardrobe slot, the legendary pistol and melee selections and the
 * Lua runtime features that were loaded, and answers in the receipt forms that
 * LocalLegendaryPistolCatalog.receipt and LocalLegendaryMeleeCatalog.globalReceipt accept.
 */
#include <string.h>
#include "engine.h"

#define SLOTS 64
#define FEATURES 16

static struct { char slot[64]; int item; } chosen[SLOTS];
static int chosen_count;
static char features[FEATURES][32];
static int feature_count;
static int pistol_choice;
static int melee_choice = -1;   /* -1: no global selection kept yet */

static int lua_loaded(const char *name)
{
    for (int i = 0; i < feature_count; i++)
        if (strcmp(features[i], name) == 0) return 1;
    return 0;
}

/* {"op":"wardrobe-select","item":id,"category":slot,"twins":[...]} */
static cJSON *wardrobe_select(const cJSON *request)
{
    const char *slot = json_str(request, "category", "");
    int item = (int)json_num(request, "item", 0);
    if (item <= 0 || !*slot || strlen(slot) >= sizeof chosen[0].slot)
        return engine_error("bad-request", "缺少物品或分类");
    int index = 0, replaced = 0;
    while (index < chosen_count && strcmp(chosen[index].slot, slot) != 0) index++;
    if (index == chosen_count) {
        if (chosen_count == SLOTS) return engine_error("slots-full", "已选物品过多");
        strcpy(chosen[chosen_count++].slot, slot);
    } else {
        replaced = chosen[index].item;
    }
    chosen[index].item = item;
    cJSON *reply = json_set_bool(cJSON_CreateObject(), "ok", 1);
    json_set_str(reply, "op", "wardrobe-select");
    json_set_num(reply, "item", item);
    json_set_str(reply, "slot", slot);
    json_set_num(reply, "replaced", replaced);
    json_set_num(reply, "twins", cJSON_GetArraySize(json_get(request, "twins")));
    return json_set_num(reply, "selected", chosen_count);
}

static cJSON *pistol_select(const cJSON *request)
{
    const char *id = json_str(request, "requestId", "");
    if (!cJSON_IsNumber(json_get(request, "choice")) || json_num(request, "choice", -1) < 0 || !*id)
        return engine_error("bad-request", "缺少选择或请求编号");
    pistol_choice = (int)json_num(request, "choice", 0);
    cJSON *reply = json_set_bool(cJSON_CreateObject(), "ok", 1);
    json_set_bool(reply, "desiredSaved", 1);
    json_set_str(reply, "kind", "legendary-pistol-choice");
    json_set_bool(reply, "global", 1);
    json_set_num(reply, "choice", pistol_choice);
    json_set_str(reply, "requestId", id);
    json_set_str(reply, "state", pistol_choice ? "selection-saved" : "selection-cleared");
    /* No game runs beside the stand-in, so nothing is mapped into a battle yet. */
    json_set_bool(reply, "battleMappingKnown", 0);
    json_set_bool(reply, "modelReturned", 0);
    json_set_bool(reply, "displayAnimationKnown", 0);
    json_set_bool(reply, "displayConfirmed", 0);
    return json_set_str(reply, "runtimeState", pistol_choice ? "waiting-for-battle" : "selection-cleared");
}

static cJSON *melee_receipt(void)
{
    if (melee_choice < 0)
        return engine_error("legendary-melee-global-required", "尚未选择传世近战");
    if (!lua_loaded("legendary_melee"))
        return engine_error("legendary-selection-unconfirmed", "选择已保存，Lua 运行时尚未核对");
    cJSON *reply = json_set_bool(cJSON_CreateObject(), "ok", 1);
    json_set_str(reply, "kind", "legendary-melee-choice");
    json_set_bool(reply, "global", 1);
    json_set_num(reply, "choice", melee_choice);
    json_set_str(reply, "state", melee_choice ? "selection-saved" : "selection-cleared");
    return json_set_str(reply, "runtimeState", melee_choice ? "selection-saved" : "selection-cleared");
}

static cJSON *melee_status(const cJSON *request)
{
    (void)request;
    return melee_receipt();
}

/* The retry after the Lua runtime was ensured: reports the kept selection again. */
static cJSON *melee_release(const cJSON *request)
{
    (void)request;
    return melee_receipt();
}

static cJSON *melee_select(const cJSON *request)
{
    if (!cJSON_IsNumber(json_get(request, "choice")) || json_num(request, "choice", -1) < 0 ||
        !*json_str(request, "requestId", "") || !json_bool(request, "global", 0))
        return engine_error("bad-request", "缺少选择或请求编号");
    melee_choice = (int)json_num(request, "choice", 0);
    return melee_receipt();
}

/* {"op":"lua-runtime-ensure","features":[...]}: loads each feature that is not loaded yet. */
static cJSON *lua_ensure(const cJSON *request)
{
    const cJSON *name;
    cJSON_ArrayForEach(name, json_get(request, "features")) {
        if (!cJSON_IsString(name) || strlen(name->valuestring) >= sizeof features[0])
            return engine_error("bad-request", "Lua 功能名无效");
        if (lua_loaded(name->valuestring)) continue;
        if (feature_count == FEATURES) return engine_error("lua-full", "Lua 功能过多");
        strcpy(features[feature_count++], name->valuestring);
    }
    cJSON *list = cJSON_CreateArray();
    for (int i = 0; i < feature_count; i++) cJSON_AddItemToArray(list, cJSON_CreateString(features[i]));
    return json_set(json_set_bool(cJSON_CreateObject(), "ok", 1), "features", list);
}

ENGINE_OP("wardrobe-select", wardrobe_select)
ENGINE_OP("legendary-pistol-select", pistol_select)
ENGINE_OP("legendary-melee-status", melee_status)
ENGINE_OP("legendary-melee-select", melee_select)
ENGINE_OP("legendary-melee-release", melee_release)
ENGINE_OP("lua-runtime-ensure", lua_ensure)
