/*
 * Kotlin extensions for file creation and deletion, deep copy by serialization, Gson JSON
 * conversion and punctuation stripping. They are exposed to Java as static methods of ExtsKt.
 */
package com.iflytek.aitoolbox.utils

import com.google.gson.Gson

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.ObjectInputStream
import java.io.ObjectOutputStream

/**
 * @require		File类以及相关操作
 */

/**
 * 是否是文件
 * @receiver File?  需要判断的文件
 * @return Boolean 是否是文件
 */
fun File?.isAFile() = this != null && this.exists() && this.isFile

/**
 * 创建文件
 * @receiver File?     文件
 * @return Boolean?   是否创建成功
 */
@Throws(IOException::class)
fun File?.create() =  this?.createNewFile()

/**
 * 删除操作
 * @receiver File? 待删除文件或文件夹
 * @return Boolean? 是否删除成功
 */
fun File?.delete() = this?.delete()

/**
 * 删除再创建文件
 * @receiver File?
 * @return Boolean 是否创建成功
 * 根据文件路径，先删除再创建新文件
 */
fun File?.createFileByDeleteOldFile():Boolean {
    // A null receiver or a failed delete stops the process before anything is created.
    if (this == null) return false
    // 文件存在并且删除失败返回false
    if (this.exists() && !this.delete()) return false
    // 创建目录失败返回false
    if (!this.parentFile.createOrExistsDir()) return false
    // A file with no parent path also fails, because createOrExistsDir returns false for null.
    return try {
        this.createNewFile()
    } catch (e: IOException) {
        // An IOException is logged and turned into false, so callers only ever see a Boolean.
        e.printStackTrace()
        false
    }
}

/**
 * 创建文件夹
 * @receiver File?
 * @return Boolean 是否创建成功
 */
fun File?.createOrExistsDir() = this != null && if (this.exists()) this.isDirectory else this.mkdirs()


/**
 * @require		Object类以及相关扩展
 */

/**
 * 通过序列化再反序列化得到对象的深拷贝
 */
fun <T> T.objectDeepCopy(): T {
    // The copy only works when the object graph is Serializable; otherwise writeObject throws.
    val bout = ByteArrayOutputStream()
    ObjectOutputStream(bout).use { out -> out.writeObject(this) }
    val bin = ByteArrayInputStream(bout.toByteArray())
    @Suppress("UNCHECKED_CAST")
    return ObjectInputStream(bin).use { `in` -> `in`.readObject() } as T
}

/**
 * json转bean
 * @receiver String
 * @param type Class<T>
 * @return T?
 */
fun <T : Any> String.parseJson(type: Class<T>): T {
    // A new Gson instance is built for each call.
    return Gson().fromJson(this, type)
}

/**
 * This is the opposite of parseJson.
 */
fun Any.toJson(): String {
    return Gson().toJson(this)
}

/**
 * 去除所有标点符号并去掉首尾空白
 */
fun String.killPunctuation() = this.replace("\\p{P}".toRegex(), "").trim()
