/*
 * Extensions on java.io.File that make sure a directory exists, replacing any plain file in its
 * way, that read a last-used time, and that write bytes through AtomicFile.
 */
package com.altero.pugpigbolt.util

import android.os.Build
import android.util.AtomicFile
import java.io.IOException
import java.nio.file.Files
import java.nio.file.attribute.BasicFileAttributes

fun java.io.File.createDirectoriesWithIntermediatesAndFileReplacement() : Boolean {
	if (isDirectory) {
		return true
	}
	else if (isFile) {
		// A plain file at this path is deleted so that a directory can take its place.
		return delete() && mkdir()
	}
	else {
		// Parents are created first, up the tree; a null parent yields false.
		return parentFile?.createDirectoriesWithIntermediatesAndFileReplacement() == true && mkdir()
	}
}

val java.io.File.lastAccessed: Long
	get() {
		return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			try {
				val attributes = Files.readAttributes(this.toPath(), BasicFileAttributes::class.java)
				// Takes the later of the modified and accessed times; a read failure gives 0.
				maxOf(attributes.lastModifiedTime().toMillis(), attributes.lastAccessTime().toMillis())
			} catch (e: IOException) {
				0L
			}
		} else {
			this.lastModified()
		}
	}

fun java.io.File.writeAtomically(bytes: ByteArray) {
	val file = AtomicFile(this)
	val stream = file.startWrite()
	stream.write(bytes)
	file.finishWrite(stream)
}
