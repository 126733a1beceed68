/*
 * onResponse has an empty default body, so overriding it is optional.
 */
package com.nornenix.network

import org.json.JSONObject

/** Receives the WARESP object of a web-service reply (MainActivity.callWebService). */
interface ResponseCallback {
    fun onResponse(response: JSONObject) {}
}
