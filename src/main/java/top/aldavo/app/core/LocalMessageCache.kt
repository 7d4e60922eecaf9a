/*
 * Caches chat messages as JSON text in a local SQLite table, keyed by the current
 * Session.username, a scope, a target and the message id. init must run first. Until it does, or
 * while the username is blank, saving and removing do nothing and loading returns an empty list.
 * save upserts, remove deletes by id, and load and loadAround return windows of rows in ascending
 * id order.
 */
package top.aldavo.app.core

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import org.json.JSONObject

object LocalMessageCache {
    private var db: CacheDb? = null

    fun init(context: Context) {
        db = CacheDb(context.applicationContext)
    }

    fun save(scope: String, target: String, messages: Collection<JSONObject>) {
        if (db == null || Session.username.isBlank() || messages.isEmpty()) return
        val write = db!!.writableDatabase
        // All rows go in one transaction. If an insert throws, endTransaction runs without
        // setTransactionSuccessful and every insert from this call is rolled back.
        write.beginTransaction()
        try {
            messages.forEach { message ->
                val id = message.optLong("id")
                // optLong yields 0 when "id" is missing or not a number, so such messages are
                // skipped rather than stored under a shared key.
                if (id <= 0) return@forEach
                // CONFLICT_REPLACE makes a re-saved id overwrite its stored json and updated_at
                // instead of failing on the primary key.
                write.insertWithOnConflict("messages", null, ContentValues().apply {
                    put("account", Session.username)
                    put("scope", scope)
                    put("target", target)
                    put("message_id", id)
                    put("json", message.toString())
                    put("updated_at", System.currentTimeMillis())
                }, SQLiteDatabase.CONFLICT_REPLACE)
            }
            write.setTransactionSuccessful()
        } finally {
            write.endTransaction()
        }
    }

    fun load(scope: String, target: String, limit: Int = 500): List<JSONObject> {
        if (db == null || Session.username.isBlank()) return emptyList()
        val result = mutableListOf<JSONObject>()
        // Reading newest first makes the limit keep the most recent rows. With ids 1..600 and
        // limit 500, rows 600..101 are read, and the reversal below returns 101..600.
        db!!.readableDatabase.query(
            "messages",
            arrayOf("json"),
            "account=? AND scope=? AND target=?",
            arrayOf(Session.username, scope, target),
            null,
            null,
            "message_id DESC",
            limit.coerceAtLeast(1).toString()
        ).use { cursor ->
            while (cursor.moveToNext()) {
                // Rows whose text no longer parses are dropped, so the result can hold fewer than
                // limit items.
                runCatching { JSONObject(cursor.getString(0)) }.getOrNull()?.let { result += it }
            }
        }
        return result.asReversed()
    }

    fun loadAround(scope: String, target: String, anchorId: Long, limit: Int = 500): List<JSONObject> {
        if (db == null || Session.username.isBlank()) return emptyList()
        // A non-positive anchor has no position to centre on, so the call falls back to the plain
        // newest-first window.
        if (anchorId <= 0) return load(scope, target, limit)
        val readable = db!!.readableDatabase
        // Rows are keyed by their parsed id, so a row seen twice is kept once. With limit 500, up
        // to 250 rows come from each side. With limit 1, each half is raised to 1, so up to 2 rows
        // come back.
        val byId = linkedMapOf<Long, JSONObject>()
        // Half the limit up to and including the anchor, half after it.
        listOf(
                "<=" to "DESC",
                ">" to "ASC",
            ).forEach { (operator, order) ->
            readable.query(
                "messages",
                arrayOf("json"),
                "account=? AND scope=? AND target=? AND message_id$operator?",
                arrayOf(Session.username, scope, target, anchorId.toString()),
                null,
                null,
                "message_id $order",
                (limit / 2).coerceAtLeast(1).toString()
            ).use { cursor ->
                while (cursor.moveToNext()) {
                    runCatching { JSONObject(cursor.getString(0)) }.getOrNull()?.let { byId[it.optLong("id")] = it }
                }
            }
        }
        // The "<=" half arrives in descending order, so the merged map is re-sorted to give
        // ascending ids.
        return byId.values.sortedBy { it.optLong("id") }
    }

    fun remove(scope: String, target: String, ids: Collection<Long>) {
        if (db == null || Session.username.isBlank() || ids.isEmpty()) return
        val write = db!!.writableDatabase
        write.beginTransaction()
        try {
            ids.forEach { id ->
                write.delete(
                    "messages",
                    "account=? AND scope=? AND target=? AND message_id=?",
                    arrayOf(Session.username, scope, target, id.toString())
                )
            }
            write.setTransactionSuccessful()
        } finally {
            write.endTransaction()
        }
    }

    /**
     * The schema is at version 1, and onUpgrade leaves an existing table unchanged.
     */
    private class CacheDb(context: Context) : SQLiteOpenHelper(context, "aldavo_cache.db", null, 1) {
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL("""CREATE TABLE messages(
                    account TEXT NOT NULL,
                    scope TEXT NOT NULL,
                    target TEXT NOT NULL,
                    message_id INTEGER NOT NULL,
                    json TEXT NOT NULL,
                    updated_at INTEGER NOT NULL,
                    PRIMARY KEY(account, scope, target, message_id)
                )""")
            db.execSQL("CREATE INDEX messages_lookup ON messages(account, scope, target, message_id)")
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit
    }
}
