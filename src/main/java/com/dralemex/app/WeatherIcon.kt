/*
 * Turns a numeric weather code and a wind speed into an icon and a Turkish label for display.
 */
package com.dralemex.app

object WeatherIcon {
    data class Appearance(val icon: String, val description: String)

    /**
     * Branches are tried top to bottom, so storm, snow, rain and fog codes win over wind. A wind
     * speed of 35 km/h or more then beats calm codes: code 0 with 40.0 gives "Rüzgârlı".
     */
    fun forCode(code: Int?, windKmh: Double?, day: Boolean = true): Appearance = when {
        code == null -> Appearance("🌡", "Hava durumu")
        code in 95..99 -> Appearance("⛈", "Gök gürültülü")
        code in 71..77 || code in 85..86 -> Appearance("❄", "Karlı")
        code in 51..67 || code in 80..82 -> Appearance("🌧", "Yağışlı")
        code in 45..48 -> Appearance("🌫", "Sisli")
        (windKmh ?: 0.0) >= 35.0 -> Appearance("🌬", "Rüzgârlı")
        /**
         * The day flag only matters here, for code 0.
         */
        code == 0 -> if (day) Appearance("☀", "Güneşli") else Appearance("☾", "Açık gece")
        code in 1..2 -> Appearance("⛅", "Parçalı bulutlu")
        code == 3 -> Appearance("☁", "Bulutlu")
        else -> Appearance("🌤", "Değişken hava")
    }
}
