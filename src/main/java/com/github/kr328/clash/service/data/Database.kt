package com.github.kr328.clash.service.data

import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.github.kr328.clash.common.Global
import java.util.UUID

/** The service's store of imported profiles and of the proxy chosen in each selector group. */
class Database private constructor() : SQLiteOpenHelper(Global.application, "clash.db", null, 1) {
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE imported (uuid TEXT PRIMARY KEY NOT NULL, name TEXT NOT NULL, ageSecretKey TEXT)")
        db.execSQL("CREATE TABLE selections (uuid TEXT NOT NULL, proxy TEXT NOT NULL, selected TEXT NOT NULL, PRIMARY KEY (uuid, proxy))")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    fun openSelectionProxyDao() = SelectionProxyDao(writableDatabase)

    companion object {
        val database by lazy { Database() }
    }
}

class Selection(val uuid: UUID, val proxy: String, val selected: String)

class SelectionProxyDao(private val db: SQLiteDatabase) {
    fun querySelections(uuid: UUID): List<Selection> =
        db.rawQuery("SELECT proxy, selected FROM selections WHERE uuid = ?", arrayOf(uuid.toString())).use { cursor ->
            List(cursor.count) { cursor.moveToPosition(it); Selection(uuid, cursor.getString(0), cursor.getString(1)) }
        }

    /** Drops the saved selections of [proxies], the groups that the loaded profile no longer has. */
    fun replaceSelectionProxies(uuid: UUID, proxies: List<String>) {
        proxies.forEach { db.delete("selections", "uuid = ? AND proxy = ?", arrayOf(uuid.toString(), it)) }
    }
}
