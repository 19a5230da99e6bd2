/*
 * Process-wide mutable state: a banner container and a registry of native ad entries with its
 * keys.
 */
package com.example.flutter_cjadsdk_plugin

import android.widget.FrameLayout

import org.json.JSONObject

//banner 容器
var componentBanner: FrameLayout? = null

//native
var componentNatives: JSONObject = JSONObject()
var NATIVE_FL_KEY: String = "NATIVE_FL_KEY"
var NATIVE_INSTANCE_KEY: String = "NATIVE_INSTANCE_KEY"
