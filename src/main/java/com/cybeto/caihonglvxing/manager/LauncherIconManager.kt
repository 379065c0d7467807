/*
 * Keeps exactly one of 28 launcher entry aliases enabled and remembers the chosen one in private
 * preferences. Selecting an alias saves its class name and then enables it while disabling the
 * rest. On restore, a valid saved name is used; otherwise the enabled alias is detected from
 * package state and saved. After a package replacement, only the default alias is re-enabled and
 * the saved choice is left alone.
 */
package com.cybeto.caihonglvxing.manager

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager

object LauncherIconManager {
    private const val PREFS_NAME = "launcher_icon"
    private const val KEY_SELECTED_ALIAS = "selected_alias"

    // 1) 默认启动入口
    private val defaultLauncherAliasClassName =
        "com.cybeto.caihonglvxing.DefaultLauncher"

    // 2) 默认入口 + Logo1~Logo27 启动入口
    private val allLauncherAliasClassNames: List<String> =
        buildList {
            add(defaultLauncherAliasClassName)
            // Builds the default alias followed by Logo1 to Logo27, so the list holds 28 names in
            // a fixed order.
            for (i in 1..27) add("com.cybeto.caihonglvxing.Logo$i")
        }

    /** 只保存，不立即切换 */
    fun saveSelectedAliasClassName(context: Context, aliasClassName: String) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_SELECTED_ALIAS, aliasClassName)
            .apply()
    }

    /** 立即切换图标：保存 + 立即设置 enabled */
    fun setSelectedAlias(context: Context, aliasClassName: String) {
        // The name is saved even when enabling fails, because setOnlyEnabled swallows every
        // exception.
        saveSelectedAliasClassName(context, aliasClassName)
        setOnlyEnabled(context, aliasClassName)
    }

    /**
     * 恢复已保存的图标入口；没有有效的保存值时，探测当前启用的入口并保存
     */
    fun applySavedOrDetectedAlias(context: Context) {
        val pref = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // A blank name or one not in the alias list counts as missing, so a stale value leads to
        // detection instead.
        val saved = pref.getString(KEY_SELECTED_ALIAS, null)
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?.takeIf { it in allLauncherAliasClassNames }

        val target = saved ?: run {
            val detected = detectEnabledAlias(context)
            // 保存探测到的 alias
            saveSelectedAliasClassName(context, detected)
            detected
        }

        setOnlyEnabled(context, target)
    }

    /**
     * 覆盖安装升级时调用：确保“默认入口”DefaultLauncher 处于启用状态
     */
    fun onMyPackageReplaced(context: Context) {
        // Other aliases keep their current enabled state here.
        setComponentEnabled(context, defaultLauncherAliasClassName, true)
        // 注意：这里不改保存的 selected_alias
    }

    /** 探测当前启用的图标（优先返回非默认入口，否则返回默认入口） */
    private fun detectEnabledAlias(context: Context): String {
        val pm = context.packageManager
        val pkg = context.packageName

        // 扫描是否有任何 Logo 被显式启用
        for (clsName in allLauncherAliasClassNames) {
            try {
                val ifn = ComponentName(pkg, clsName)
                // Only an explicit ENABLED setting matches; a component still in its manifest
                // DEFAULT state does not.
                val state = pm.getComponentEnabledSetting(ifn)

                // 只有被显式启用才算；默认入口即使被启用也不算，作为兜底
                if (state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
                    // The first match in list order wins. For example, if Logo3 and Logo5 are both
                    // enabled, Logo3 is returned.
                    if (clsName != defaultLauncherAliasClassName) return clsName
                }
            } catch (_: Exception) {
            }
        }

        // 没有任何 Logo 被启用时，返回默认入口 DefaultLauncher
        return defaultLauncherAliasClassName
    }

    /** 只启用目标，其他全部禁用 */
    private fun setOnlyEnabled(context: Context, aliasToEnable: String) {
        val pm = context.packageManager
        val pkg = context.packageName

        // If aliasToEnable is not one of the 28 names, every alias is disabled.
        allLauncherAliasClassNames.forEach { aliasClassName ->
            val state =
                if (aliasClassName == aliasToEnable) {
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                } else {
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                }
            try {
                // DONT_KILL_APP keeps the process running. Each call has its own try, so one
                // failure does not stop the remaining aliases.
                pm.setComponentEnabledSetting(
                    ComponentName(pkg, aliasClassName),
                    state,
                    PackageManager.DONT_KILL_APP
                )
            } catch (_: Exception) {
            }
        }
    }

    /** 单独启用/禁用某个组件 */
    private fun setComponentEnabled(context: Context, aliasClassName: String, enabled: Boolean) {
        val pm = context.packageManager
        val pkg = context.packageName
        val state =
            if (enabled) PackageManager.COMPONENT_ENABLED_STATE_ENABLED
            else PackageManager.COMPONENT_ENABLED_STATE_DISABLED
        try {
            pm.setComponentEnabledSetting(
                ComponentName(pkg, aliasClassName),
                state,
                PackageManager.DONT_KILL_APP
            )
        } catch (_: Exception) {
        }
    }
}
