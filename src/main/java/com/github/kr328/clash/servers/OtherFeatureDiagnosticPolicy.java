package com.github.kr328.clash.servers;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;

public abstract class OtherFeatureDiagnosticPolicy {
    public static final List<String> settingKeys = CollectionsKt.listOf(
            "wideAngleEnabled", "wideAngleDistance", "characterGold", "bossTransform",
            "bossModel", "localLottery", "frame185", "bigPlane", "metroWarehouse",
            "metroTraining", "wardrobeGridColorEnabled", "wardrobeGridColor",
            "wardrobeGridQuality", "wardrobeGridOpacity"
    );

    public static final List<String> statusKeys = CollectionsKt.listOf("ok", "ready", "revision", "settings", "supported");

    public static final List<String> flags = CollectionsKt.listOf(
            "wideAngleEnabled", "characterGold", "bossTransform", "localLottery",
            "frame185", "bigPlane", "metroWarehouse", "metroTraining",
            "wardrobeGridColorEnabled"
    );

    public static final List<String> deliveryFlags = CollectionsKt.listOf(
            "configured", "deliveryOwner", "awaitingSocketReturn"
    );

    public static final List<String> counters = CollectionsKt.listOf(
            "requestedRevision", "returnedRevision", "queuedParts", "returnedParts", "pendingParts",
            "reports", "rejectedReports", "installedModules", "requestedModules",
            "sourcePartsReturned", "controlPartsReturned", "bindingChanges",
            "retainedVehicleTransitions", "leaseDataPartsReturned",
            "parameterSourcePartsReturned"
    );

    public static final ArrayList<String> deliveryKeys;

    static {
        deliveryKeys = (ArrayList<String>) CollectionsKt.plus(
                CollectionsKt.plus(deliveryFlags, counters),
                CollectionsKt.listOf(
                        "state", "bigPlaneProbePhase", "bigPlaneProbeReports",
                        "wardrobeGridColorPhase", "wardrobeGridColorApplied"
                )
        );
    }

    public static final Set<String> wardrobePhases = ArraysKt.toSet(new String[]{
            "pending", "waiting_lobby", "waiting_widgets", "api_pending",
            "asset_pending", "applied", "disabled", "restore_pending"
    });

    public static final Set<Long> wardrobeQualities = ArraysKt.toSet(new Long[]{
            -1L, 4L, 5L, 6L, 7L, 101L, 102L, 103L, 104L, 105L, 106L, 107L, 108L
    });

    public static final Set<String> planePhases = ArraysKt.toSet(new String[]{
            "avatar_binding_pending", "avatar_child_pending", "avatar_components_pending",
            "avatar_copy_pending", "avatar_enable_pending", "avatar_head_pending",
            "avatar_init_pending", "avatar_loading_pending", "avatar_mesh_list_pending",
            "avatar_pending", "avatar_render_pending", "avatar_slots_pending",
            "avatar_source_pending", "avatar_visibility_owned", "button_pending",
            "button_ready", "cabin_lobby_differs", "cabin_lobby_matches",
            "cabin_lobby_pending", "cabin_pc_differs", "cabin_pc_matches",
            "cabin_pc_pending", "class_load_pending", "class_type_pending",
            "cleanup_button_pending", "cleanup_child_pending", "cleanup_fields_pending",
            "cleanup_flight_pending", "cleanup_floor_ui_pending", "cleanup_motion_pending",
            "cleanup_notify_pending", "cleanup_original_mesh_pending",
            "cleanup_pending", "cleanup_release_audio_pending",
            "cleanup_release_original_pending", "cleanup_release_view_pending",
            "cleanup_retire_actor_pending", "cleanup_retire_role_pending",
            "cleanup_route_pending", "cleanup_show_pending", "cleanup_team_gate_pending",
            "cleanup_team_pending", "cleanup_transport_pending",
            "cleanup_visibility_pending", "console_missing", "console_unavailable",
            "descent_curve_pending", "descent_time_pending", "descent_value_pending",
            "entry_ambiguous_pending", "entry_clock_pending", "entry_empty_pending",
            "entry_limit_pending", "entry_metadata_pending", "entry_name_pending",
            "entry_structure_pending", "entry_transition_pending", "failed",
            "flight_attach_pending", "flight_audio_pending", "flight_body_ready",
            "flight_bound", "flight_carrier_mesh_hidden", "flight_entered",
            "flight_finished", "flight_intro_ambiguous_pending",
            "flight_intro_clock_pending", "flight_intro_empty_pending",
            "flight_intro_limit_pending", "flight_intro_metadata_pending",
            "flight_intro_name_pending", "flight_intro_structure_pending",
            "flight_intro_transition_pending", "flight_loop_ambiguous_pending",
            "flight_loop_clock_pending", "flight_loop_empty_pending",
            "flight_loop_limit_pending", "flight_loop_metadata_pending",
            "flight_loop_name_pending", "flight_loop_ready",
            "flight_loop_state_pending", "flight_loop_structure_pending",
            "flight_loop_transition_pending", "flight_mesh_pending",
            "flight_original_mesh_pending", "flight_playing",
            "flight_sequence_pending", "flight_sequence_started",
            "flight_show_mesh_hidden", "flight_sky_pending",
            "floor_component_pending", "floor_ui_pending",
            "idle_ambiguous_pending", "idle_clock_pending", "idle_empty_pending",
            "idle_limit_pending", "idle_metadata_pending", "idle_name_pending",
            "idle_structure_pending", "idle_transition_pending",
            "interface_pending", "island_ready", "island_state_ready",
            "jump_visual_released", "jump_visual_retained",
            "jump_visual_unavailable", "metadata_pending", "motion_clock_pending",
            "motion_tick_pending", "ownership_pending", "paused_context",
            "paused_lease", "paused_phase", "phase_retry", "preparing",
            "resource_pending", "runtime_error", "show_state_pending",
            "stopped", "summoned", "team_child_pending", "team_class_pending",
            "team_director_pending", "team_flight_handoff",
            "team_gate_ambiguous_pending", "team_gate_state_pending",
            "team_interface_pending", "team_manager_pending",
            "team_mapping_pending", "team_outfit_component_pending",
            "team_outfit_copy_pending", "team_outfit_entity_pending",
            "team_outfit_identity_pending", "team_outfit_pending",
            "team_outfit_pose_pending", "team_outfit_ready",
            "team_outfit_render_pending", "team_outfit_requested",
            "team_outfit_slots_pending", "team_outfit_source_pending",
            "team_ready", "team_request_pending", "timer_failed",
            "waiting_controller", "waiting_gamestate", "waiting_hud",
            "waiting_pawn", "waiting_scene"
    });

    public static final Set<String> states = ArraysKt.toSet(new String[]{
            "inactive", "configuration-changed", "awaiting-login",
            "awaiting-configuration", "another-transport-owns-delivery",
            "owner-takeover", "queue-purge-retry", "source-preparation-failed",
            "frame-preparation-failed", "bootstrap-queued",
            "lease-renewal-queued", "update-queued", "socket-returned"
    });

    public static List<String> getSettingKeys() { return settingKeys; }

    public static List<String> getStatusKeys() { return statusKeys; }

    public static ArrayList<String> getDeliveryKeys() { return deliveryKeys; }

    public static LinkedHashMap<String, Object> status(LinkedHashMap<String, Object> source) {
        Object status;
        Object settings;
        Object supported;

        LinkedHashMap<String, Object> result = new LinkedHashMap<>();
        result.put("statusAvailable", true);

        Iterator<String> iterator = CollectionsKt.listOf("ok", "ready").iterator();
        while (iterator.hasNext()) {
            String key = iterator.next();
            status = source.get(key);

            Boolean flag = null;
            if (status instanceof Boolean) flag = (Boolean) status;
            if (flag != null) result.put(key, flag);
        }

        Long number = integer(source.get("revision"), 0L, 9007199254740991L);
        if (number != null) result.put("revision", number);

        status = source.get("settings");
        Map settingsDict = null;
        if (status instanceof Map) settingsDict = (Map) status;
        if (settingsDict != null) {
            settings = new LinkedHashMap<String, Object>();

            iterator = flags.iterator();
            while (iterator.hasNext()) {
                String key = iterator.next();
                supported = settingsDict.get(key);

                Boolean flag = null;
                if (supported instanceof Boolean) flag = (Boolean) supported;
                if (flag != null) ((LinkedHashMap) settings).put(key, flag);
            }

            number = integer(settingsDict.get("wideAngleDistance"), 300L, 2000L);
            if (number != null) {
                // the distance only moves in steps of 50
                if (number % 50L != 0L) number = null;
                if (number != null) ((LinkedHashMap) settings).put("wideAngleDistance", number);
            }

            Long number2 = integer(settingsDict.get("bossModel"), 1L, 2147483647L);
            if (number2 != null) ((LinkedHashMap) settings).put("bossModel", number2);

            number2 = integer(settingsDict.get("wardrobeGridColor"), 0L, 16777215L);
            if (number2 != null) ((LinkedHashMap) settings).put("wardrobeGridColor", number2);

            number2 = integer(settingsDict.get("wardrobeGridQuality"), -1L, 108L);
            if (number2 != null) {
                if (!wardrobeQualities.contains(number2)) number2 = null;
                if (number2 != null) ((LinkedHashMap) settings).put("wardrobeGridQuality", number2);
            }

            number2 = integer(settingsDict.get("wardrobeGridOpacity"), 0L, 100L);
            if (number2 != null) ((LinkedHashMap) settings).put("wardrobeGridOpacity", number2);

            result.put("settings", settings);
        }

        status = source.get("supported");
        Map supportedDict = null;
        if (status instanceof Map) supportedDict = (Map) status;
        if (supportedDict != null) {
            supported = new LinkedHashMap<String, Boolean>();

            iterator = settingKeys.iterator();
            while (iterator.hasNext()) {
                String key = iterator.next();
                Object item = supportedDict.get(key);

                Boolean flag = null;
                if (item instanceof Boolean) flag = (Boolean) item;
                if (flag != null) ((LinkedHashMap) supported).put(key, flag);
            }

            result.put("supported", supported);
        }

        return result;
    }

    public static LinkedHashMap<String, Object> delivery(LinkedHashMap<String, Object> source) {
        Object draft;

        LinkedHashMap<String, Object> result = new LinkedHashMap<>();

        for (String key : deliveryFlags) {
            draft = source.get(key);

            Boolean flag = null;
            if (draft instanceof Boolean) flag = (Boolean) draft;
            if (flag != null) result.put(key, flag);
        }

        for (String key : counters) {
            Long counter = integer(source.get(key), 0L, 9007199254740991L);
            if (counter != null) result.put(key, counter);
        }

        draft = source.get("state");
        String state = null;
        if (draft instanceof String) state = (String) draft;
        if (state != null) {
            String value = state;
            if (!states.contains(value)) value = "unrecognized";
            result.put("state", value);
        }

        draft = source.get("bigPlaneProbePhase");
        String planePhase = null;
        if (draft instanceof String) planePhase = (String) draft;
        if (planePhase != null) {
            String value = planePhase;
            if (!planePhases.contains(value)) value = null;
            if (value != null) result.put("bigPlaneProbePhase", value);
        }

        Long reports = integer(source.get("bigPlaneProbeReports"), 0L, 65535L);
        if (reports != null) result.put("bigPlaneProbeReports", reports);

        draft = source.get("wardrobeGridColorPhase");
        String wardrobePhase = null;
        if (draft instanceof String) wardrobePhase = (String) draft;
        if (wardrobePhase != null) {
            String value = wardrobePhase;
            if (!wardrobePhases.contains(value)) value = null;
            if (value != null) result.put("wardrobeGridColorPhase", value);
        }

        Long applied = integer(source.get("wardrobeGridColorApplied"), 0L, 512L);
        if (applied != null) result.put("wardrobeGridColorApplied", applied);

        return result;
    }

    // Returns the value as a whole number within [min, max], or null.
    public static Long integer(Object value, long min, long max) {
        Number number = null;
        if (value instanceof Number) number = (Number) value;
        if (number == null) return null;

        double value2 = number.doubleValue();
        if (Math.abs(value2) > Double.MAX_VALUE) return null;
        if (value2 < min) return null;
        if (value2 > max) return null;
        if (value2 % 1.0 != 0.0) return null;

        return (long) value2;
    }
}
