package top.aldavo.app.core

import org.json.JSONObject

/**
 * A failed API call. status is the HTTP code, or -1 when the network failed before any response;
 * json is the parsed error body, when there was one.
 */
class ApiException(val status: Int, message: String, val json: JSONObject? = null) : Exception(message)
