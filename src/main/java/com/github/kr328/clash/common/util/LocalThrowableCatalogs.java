/*
 * Validates three catalog JSON objects (warehouse, ornaments and effects) against each other and
 * derives the set of throwable resource ids. The constructor first copies the inputs, then checks
 * the ornament carrier lists. It keeps type-8 ornament rows whose carriers come from CARRIERS,
 * then requires each of their ids to have a warehouse row. After that it checks the upgrade groups
 * and finally the effect entries, and any failed rule throws. ownedResource reads localIds, so it
 * gives correct answers only once localIds has been assigned.
 */
package com.github.kr328.clash.common.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kotlin.Pair;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.ranges.IntProgression;
import kotlin.ranges.IntProgressionIterator;
import kotlin.ranges.RangesKt;
import kotlin.sequences.SequencesKt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class LocalThrowableCatalogs {
    /**
     * These ids count as throwable carriers: validateRow compares carrier entries against them
     * directly, and ownedResource compares them with the resource divided by 1000.
     */
    public static final Set CARRIERS = ArraysKt.toSet(
            new Integer[]{602002, 602003, 602004, 602075});
    public static final List WAREHOUSE_COLUMNS = CollectionsKt.listOf(
            new String[]{"id", "type", "subtype", "quality", "mainTab", "category", "name"});
    public static final List ORNAMENT_COLUMNS = CollectionsKt.listOf(
            new String[]{"resource", "ornamentType", "carrierList"});
    public static final List PANEL_COLUMNS = CollectionsKt.listOf(
            new String[]{"id", "name", "category", "quality", "icon", "weapons"});

    public final JSONObject warehouse;

    public final JSONObject ornaments;

    public final JSONObject effects;

    public final Set localIds;

    public LocalThrowableCatalogs(JSONObject warehouse, JSONObject ornaments, JSONObject effects)
            throws JSONException {
        // Each input is re-parsed from its own text, so the stored objects are separate from the
        // caller's objects.
        this.warehouse = new JSONObject(warehouse.toString());
        this.ornaments = new JSONObject(ornaments.toString());
        this.effects = new JSONObject(effects.toString());
        JSONObject carriers = this.ornaments.getJSONObject("carriers");

        // Every carrier key must be positive and must map to a non-empty integer list, so
        // validateRow never sees an empty list for a carrier that exists.
        for (String key : (List<String>) SequencesKt.toList(SequencesKt.asSequence(carriers.keys()))) {
            CatalogRows.positiveKey(key);
            if (CatalogRows.integers(carriers.getJSONArray(key)).isEmpty()) throw new IllegalArgumentException(
                    "Empty carrier list: " + key);
        }

        List rows = CatalogRows.rows(this.ornaments, ORNAMENT_COLUMNS);

        // Each ornament row must have a positive value at index 1, and the positive carrier id at
        // index 2 must be a key in "carriers".
        for (JSONArray rowList : (ArrayList<JSONArray>) rows) {
            CatalogRows.positiveInt(rowList.get(1));
            int carrier = CatalogRows.positiveInt(rowList.get(2));
            if (!carriers.has(String.valueOf(carrier))) {
                String message = "Missing ornament carrier list: " + carrier;
                throw new IllegalArgumentException(message);
            }
        }

        Collection filteredRows = new ArrayList();

        for (Object item : rows) {
            JSONArray row = (JSONArray) item;
            JSONObject carrierList = this.ornaments.getJSONObject("carriers");
            // Only rows whose index-1 value is 8 reach validateRow, and any other value excludes
            // the row from the local set.
            boolean isThrowable =
                    CatalogRows.positiveInt(row.get(1)) != 8 ? false : validateRow(carrierList,
                            row);

            if (isThrowable) {
                filteredRows.add(item);
            }
        }

        Iterable localRows = filteredRows;
        ArrayList ids = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(
                localRows, 10));

        for (Object item : localRows) {
            JSONArray row = (JSONArray) item;
            int id = CatalogRows.positiveInt(row.get(0));
            ids.add(id);
        }

        // localIds holds the index-0 values of the kept rows, with duplicates merged; if no row
        // qualifies, construction fails.
        localIds = CollectionsKt.toSet(ids);
        if (localIds.isEmpty()) throw new IllegalArgumentException(
                "Packaged throwable catalog is empty");
        Iterable warehouseIds = CatalogRows.rows(this.warehouse, WAREHOUSE_COLUMNS);
        ArrayList wIds = new ArrayList<>(
                CollectionsKt.collectionSizeOrDefault(warehouseIds, 10));

        for (Object item : warehouseIds) {
            JSONArray row = (JSONArray) item;
            int id = CatalogRows.positiveInt(row.get(0));
            wIds.add(id);
        }

        // Every local id must also be the index-0 value of some warehouse row, or the packaged
        // catalogs are rejected.
        if (!CollectionsKt.toSet(wIds).containsAll(localIds)) throw new IllegalArgumentException(
                "Packaged throwable warehouse rows are missing");
        JSONArray groupList = this.warehouse.getJSONObject("upgradePolicy").getJSONArray("groups");
        IntProgression indices = RangesKt.until(0, groupList.length());
        Collection groupsCollector = new ArrayList(
                CollectionsKt.collectionSizeOrDefault(indices, 10));
        Iterator iterator = indices.iterator();

        // The loop handles one upgrade group per pass; once the groups run out, it checks the
        // effects and returns from the constructor.
        while (true) {
            if (!((IntProgressionIterator) iterator).hasNext()) {
                effects = this.effects;
                Collection rawAbilities = CatalogRows.integers(
                        effects.getJSONArray("managedAbilities"));
                Set abilities = CollectionsKt.toSet(rawAbilities);
                // This call only requires "projectilePolicy" to be present as an object; otherwise
                // getJSONObject throws.
                effects.getJSONObject("projectilePolicy");
                // Weapon entries must have a positive "carrier" and projectile entries a positive
                // "base". For both groups, each key must be positive and each listed ability must
                // appear in "managedAbilities".
                Collection itemsCollector = CollectionsKt.listOf(new Pair[]{
                        new Pair("weapons", "carrier"), new Pair("projectiles", "base")});
                Iterator eachIterator = itemsCollector.iterator();

                while (true) {
                    if (!eachIterator.hasNext()) return;
                    Pair item = (Pair) eachIterator.next();
                    String group = (String) item.getFirst();
                    String reference = (String) item.getSecond();
                    JSONObject items = effects.getJSONObject(group);

                    for (String keyString : (List<String>) SequencesKt.toList(
                            SequencesKt.asSequence(items.keys()))) {
                        CatalogRows.positiveKey(keyString);
                        JSONObject value = items.getJSONObject(keyString);
                        CatalogRows.positiveInt(value.get(reference));
                        List valueAbilities = CatalogRows.integers(
                                value.getJSONArray("abilities"));
                        if (!abilities.containsAll(valueAbilities)) throw new IllegalArgumentException(
                                "Unmanaged ability in " + group + "/" + keyString);
                    }
                }
            }

            int index = ((IntProgressionIterator) iterator).nextInt();
            JSONObject item = groupList.getJSONObject(index);
            List itemMembers = CatalogRows.integers(item.getJSONArray("members"));
            // A group needs at least two members, no repeated members, and a positive "keep" value
            // that is one of its members; for example, members [5, 5] fail on the duplicate check.
            if (itemMembers.size() < 2 || CollectionsKt.toSet(
                    itemMembers).size() != itemMembers.size() || !itemMembers.contains(
                    CatalogRows.positiveInt(item.get("keep")))) throw new IllegalArgumentException(
                    "Invalid upgrade group");
            CatalogRows.positiveInt(item.get("baseId"));
            List members = CatalogRows.integers(item.getJSONArray("members"));
            if (!members.isEmpty()) {
                Iterator resourceCheckIterator = members.iterator();

                // Once any member is an owned resource, every member must be one.
                while (resourceCheckIterator.hasNext()) {
                    // Take members [602002001, 777]: the first maps to carrier 602002 and is
                    // owned, 777 is not owned, so the group is rejected.
                    if (ownedResource(((Number) resourceCheckIterator.next()).intValue())) {
                        Iterator memberIterator = members.iterator();

                        while (memberIterator.hasNext()) {
                            int resource = ((Number) memberIterator.next()).intValue();
                            if (ownedResource(resource)) continue;

                            String errorMessage =
                                    "Upgrade group mixes throwable and non-throwable " +
                                            "resources";
                            throw new IllegalArgumentException(errorMessage);
                        }
                        break;
                    }
                }
            }

            groupsCollector.add(item);
        }
    }

    /**
     * A resource is owned if it is a local id or if its thousands prefix is a carrier; for
     * example, 602075123 / 1000 = 602075, which is in CARRIERS.
     */
    public final boolean ownedResource(int resource) {
        return this.localIds.contains(resource) || CARRIERS.contains(resource / 1000);
    }

    /**
     * Returns false when no carrier in the row's list is in CARRIERS and true when every carrier
     * is in CARRIERS. It throws when the list has both kinds; for example, [602002, 602003] gives
     * true, [100] gives false, and [602002, 100] throws.
     */
    private boolean validateRow(JSONObject carriers, JSONArray row) throws JSONException {
        int carrierId = CatalogRows.positiveInt(row.get(2));
        String carrierKey = String.valueOf(carrierId);
        List carrierList = CatalogRows.integers(carriers.getJSONArray(carrierKey));

        boolean hasThrowable;
        if (!carrierList.isEmpty()) {
            hasThrowable = false;
            Iterator iterator = carrierList.iterator();

            while (iterator.hasNext()) {
                int carrier = ((Number) iterator.next()).intValue();
                if (CARRIERS.contains(carrier)) {
                    hasThrowable = true;
                    break;
                }
            }
        } else {
            hasThrowable = false;
        }

        // For a list that already holds a throwable carrier, the second pass checks that every
        // entry is one as well.
        if (!hasThrowable || carrierList.isEmpty()) return hasThrowable;

        Iterator verificationIterator = carrierList.iterator();

        boolean allValid;
        do {
            if (!verificationIterator.hasNext()) return hasThrowable;
            int carrier = ((Number) verificationIterator.next()).intValue();
            allValid = CARRIERS.contains(carrier);
        } while (allValid);

        throw new IllegalArgumentException("Type 8 row mixes throwable and non-throwable carriers");
    }
}
