/*
 * Names and deletes a client's local SQLite database, under the same name that SyncClient opens.
 */
package persistence

import android.content.Context
import database.DatabaseException

object PersistenceCleaner {
    @JvmStatic
    fun databaseName(persistenceKey: String, databaseId: String) = "firestore.$persistenceKey.$databaseId"

    /** Deletes the local database of that key and database id. */
    @JvmStatic
    fun clear(context: Context, databaseId: String, persistenceKey: String) {
        val name = databaseName(persistenceKey, databaseId)
        // A missing file is no error; only an existing file that fails to delete throws.
        if (context.getDatabasePath(name).exists() && !context.deleteDatabase(name)) {
            throw DatabaseException("Failed to clear persistence of $name")
        }
    }
}
