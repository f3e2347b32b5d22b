/*
 * Calls the backend with Fuel, parses the JSON replies with org.json and hands the results to
 * caller callbacks. Each function calls its callback only on a successful HTTP result; on a failed
 * request the callback is never called.
 */
package net.valdevex.vpn

import com.github.kittinunf.fuel.httpGet
import com.github.kittinunf.fuel.httpPost
import com.github.kittinunf.result.Result
import org.json.JSONArray
import org.json.JSONObject

fun getGeoData(response: (GeoData) -> Unit) {
    "https://service-backend.example/api/get-ip".httpGet().responseString { _, _, result ->
        when (result) {
            is Result.Success -> {
                val j = JSONObject(result.value)
                // If any of the four keys is missing, getString throws before response runs.
                response(GeoData(j.getString("ip"), j.getString("flag"),
                        j.getString("iso_code"), j.getString("country")))
            }
            is Result.Failure -> {}
        }
    }
}

/**
 * Sends the code as a form-style body. A reply with success true yields an Activation built from
 * its order object; otherwise the server message is passed along with a null Activation.
 */
fun activate(activationCode: String, response: (Boolean, String?, Activation?) -> Unit) {
    "https://service-backend.example/api/activate".httpPost().body("code=$activationCode").responseString { _, _, result ->
        when (result) {
            is Result.Success -> {
                val j = JSONObject(result.value)
                if (j.getBoolean("success")) {
                    val aj = j.getJSONObject("order")
                    return@responseString response(true, null, Activation(aj.getString("login"), aj.getString("password"), aj.getString("end_time")))
                } else {
                    return@responseString response(false, j.getString("message"), null)
                }
            }
            is Result.Failure -> {}
        }
    }
}

fun getServersList(response: (ArrayList<Server>) -> Unit) {
    "https://service-backend.example/api/get-servers".httpGet().responseString { _, _, result ->
        when (result) {
            is Result.Success -> {
                val j = JSONArray(result.value)
                val servers = ArrayList<Server>()
                for (i in 0 until j.length()) {
                    val sj = j.getJSONObject(i)
                    // Every array element must carry all four keys, or getString throws and
                    // response is never reached; servers keep the array order.
                    servers.add(Server(sj.getString("name"), sj.getString("address"), sj.getString("flag"), sj.getString("iso")))
                }

                response(servers)
            }
            is Result.Failure -> {}
        }
    }
}
