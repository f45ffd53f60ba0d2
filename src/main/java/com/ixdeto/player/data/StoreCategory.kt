/*
 * Maps a category id to its name; a repeated id overwrites the earlier name.
 */
package com.ixdeto.player.data

import org.json.JSONObject

fun storeCategory(categories: MutableMap<String, String>, item: JSONObject) {
    categories[item.optString("category_id")] = item.optString("category_name", "Geral")
}
