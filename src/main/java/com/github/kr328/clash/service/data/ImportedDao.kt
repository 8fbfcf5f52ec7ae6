package com.github.kr328.clash.service.data

import java.util.UUID

class Imported(val uuid: UUID, val name: String, val ageSecretKey: String?)

class ImportedDao {
    private val db = Database.database.writableDatabase

    fun queryByUUID(uuid: UUID): Imported? =
        db.rawQuery("SELECT name, ageSecretKey FROM imported WHERE uuid = ?", arrayOf(uuid.toString())).use {
            if (it.moveToFirst()) Imported(uuid, it.getString(0), it.getString(1)) else null
        }
}
