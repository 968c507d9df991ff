// Stand-in for Firebase Firestore (com.google.firebase:firebase-firestore), which Maven Central does not serve.
// Documents live in memory by path, loaded from the JSON seed file that the system property "firestore.seed" names:
// an object of document paths ("collection/doc/collection/doc") to their fields.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import org.json.JSONObject
import java.io.File
import java.util.UUID

class FirebaseFirestore private constructor(private val seed: String) {

    private var documents: MutableMap<String, Map<String, Any?>>? = null

    fun collection(path: String) = CollectionReference(this, path)

    /**
     * Tasks come back already complete on the calling thread here, whereas Firestore completes
     * them asynchronously.
     */
    internal fun <T> read(block: (MutableMap<String, Map<String, Any?>>) -> T): Task<T> = try {
        val docs = documents ?: load().also { documents = it }
        Tasks.forResult(block(docs))
    } catch (e: Exception) {
        Tasks.forException(FirebaseFirestoreException("Firestore unavailable: ${e.message}"))
    }

    private fun load(): MutableMap<String, Map<String, Any?>> {
        val json = JSONObject(File(seed).readText())
        val docs = mutableMapOf<String, Map<String, Any?>>()
        for (path in json.keys()) {
            val fields = json.getJSONObject(path)
            docs[path] = fields.keys().asSequence().associateWith { fromJson(fields.get(it)) }
        }
        return docs
    }

    /**
     * Nested JSON objects and arrays stay as org.json values, where Firestore gives maps and
     * lists.
     */
    private fun fromJson(value: Any?): Any? = when (value) {
        JSONObject.NULL -> null
        is Int -> value.toLong()
        else -> value
    }

    companion object {
        private val instances = mutableMapOf<String, FirebaseFirestore>()

        @JvmStatic
        fun getInstance(): FirebaseFirestore {
            val seed = System.getProperty("firestore.seed", "stubs/seed.json")
            return instances.getOrPut(seed) { FirebaseFirestore(seed) }
        }
    }
}

class FirebaseFirestoreException(message: String) : Exception(message)

open class Query internal constructor(
    internal val db: FirebaseFirestore,
    internal val path: String,
    private val order: Pair<String, Direction>? = null
) {
    enum class Direction { ASCENDING, DESCENDING }

    fun orderBy(field: String, direction: Direction) = Query(db, path, field to direction)

    fun get(): Task<QuerySnapshot> = db.read { docs ->
        var list = docs.filterKeys { it.substringBeforeLast('/') == path }
            .map { (key, data) -> DocumentSnapshot(key.substringAfterLast('/'), data) }
        // Documents lacking the field sort first and are kept, whereas Firestore leaves them out
        // of an ordered query.
        order?.let { (field, direction) ->
            @Suppress("UNCHECKED_CAST")
            list = list.sortedWith(compareBy { it.get(field) as Comparable<Any>? })
            if (direction == Direction.DESCENDING) list = list.reversed()
        }
        QuerySnapshot(list)
    }
}

class CollectionReference internal constructor(db: FirebaseFirestore, path: String) : Query(db, path) {

    fun document(id: String) = DocumentReference(db, "$path/$id")

    fun add(data: Map<String, Any>): Task<DocumentReference> = db.read { docs ->
        val id = UUID.randomUUID().toString().replace("-", "").take(20)
        docs["$path/$id"] = HashMap(data)
        document(id)
    }
}

class DocumentReference internal constructor(private val db: FirebaseFirestore, val path: String) {

    val id: String get() = path.substringAfterLast('/')

    fun collection(name: String) = CollectionReference(db, "$path/$name")

    fun get(): Task<DocumentSnapshot> = db.read { DocumentSnapshot(id, it[path]) }
}

class DocumentSnapshot internal constructor(val id: String, val data: Map<String, Any?>?) {

    fun get(field: String): Any? = data?.get(field)

    /** Fills a no-argument instance field by field, by property name. */
    fun <T> toObject(type: Class<T>): T? {
        val fields = data ?: return null
        val instance = type.getDeclaredConstructor().newInstance()
        for (field in type.declaredFields) {
            if (fields.containsKey(field.name)) {
                field.isAccessible = true
                // Values are set with no type conversion, so a stored Long into an Int field
                // throws, where Firestore converts it.
                field.set(instance, fields[field.name])
            }
        }
        return instance
    }
}

class QuerySnapshot internal constructor(val documents: List<DocumentSnapshot>) : Iterable<DocumentSnapshot> {
    override fun iterator() = documents.iterator()
}
