// Stand-in for Firebase Storage (com.google.firebase:firebase-storage), which Maven Central does not serve.
// Objects are files under the folder that the system property "firebase.storage.dir" names.
package com.google.firebase.storage

import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.io.File

class FirebaseStorage private constructor() {

    val reference: StorageReference
        get() = StorageReference(File(System.getProperty("firebase.storage.dir", "target/storage")))

    companion object {
        private val instance = FirebaseStorage()

        @JvmStatic
        fun getInstance() = instance
    }
}

class StorageReference internal constructor(private val file: File) {

    fun child(path: String) = StorageReference(File(file, path))

    val downloadUrl: Task<Uri>
        get() = if (file.isFile) Tasks.forResult(Uri.fromFile(file))
        else Tasks.forException(StorageException("Object does not exist: $file"))

    /**
     * Returns a completed Task of the file Uri, whereas Firebase Storage returns an UploadTask
     * whose result is a TaskSnapshot.
     */
    fun putBytes(bytes: ByteArray): Task<Uri> = store { bytes }

    fun putFile(uri: Uri): Task<Uri> = store { File(uri.path!!).readBytes() }

    private fun store(bytes: () -> ByteArray): Task<Uri> = try {
        val data = bytes()
        file.parentFile!!.mkdirs()
        file.writeBytes(data)
        Tasks.forResult(Uri.fromFile(file))
    } catch (e: Exception) {
        Tasks.forException(StorageException("Upload failed: ${e.message}"))
    }
}

class StorageException(message: String) : Exception(message)
