/*
 * Serializable description of one app to scan, fit for an intent extra; create marks an install,
 * and createForRemoval marks a removal carrying only the package name.
 */
package com.lorrilin.defsquid.data.model

import java.io.Serializable

data class AppInfo(
    val appName: String?,
    val apkPath: String?,
    val packageName: String?,
    val isInstall: Boolean
) : Serializable {
    companion object {
        fun create(name: String?, apkPath: String?, packageName: String?) =
            AppInfo(name, apkPath, packageName, true)

        fun createForRemoval(packageName: String?) = AppInfo(null, null, packageName, false)
    }
}
