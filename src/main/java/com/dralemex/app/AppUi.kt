/*
 * Builds the app's Android views in code and picks theme colors from one stored light/dark flag,
 * so each screen assembles its layout from these helpers. Every color function reads the "light"
 * flag from the "sivas_ui" preferences on each call, so views built after a theme toggle and an
 * activity recreate use the new palette. chrome combines brandHeader with a five-entry navigation
 * row, adds both to a root layout, tracks the highlighted entry through NavSelection and fills the
 * weather label asynchronously from NewsRepository. The text helpers turn HTML strings into plain
 * or article text, with apostrophe variants normalized.
 */
package com.dralemex.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.InputType
import android.view.Gravity
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import java.util.Locale

object AppUi {
    /**
     * Brand accent that does not change with the theme; it colors button backgrounds, the header
     * home glyph and light-mode accent text.
     */
    val red = Color.rgb(205, 12, 32)
    /**
     * Defaults to true, so the light palette applies until a toggle stores false; nothing is
     * cached, so every call reads the preference again.
     */
    fun light(ctx: Context) = ctx.getSharedPreferences("sivas_ui", Context.MODE_PRIVATE).getBoolean("light", true)
    fun bg(ctx: Context) = if (light(ctx)) Color.rgb(247, 249, 252) else Color.rgb(10, 16, 29)
    fun panel(ctx: Context) = if (light(ctx)) Color.WHITE else Color.rgb(24, 34, 50)
    fun text(ctx: Context) = if (light(ctx)) Color.rgb(20, 30, 44) else Color.rgb(247, 249, 252)
    fun sub(ctx: Context) = if (light(ctx)) Color.rgb(95, 109, 127) else Color.rgb(169, 180, 194)
    fun border(ctx: Context) = if (light(ctx)) Color.rgb(222, 230, 239) else Color.rgb(57, 72, 94)
    fun redSoft(ctx: Context) = if (light(ctx)) Color.rgb(255, 237, 239) else Color.rgb(69, 28, 39)
    fun accentText(ctx: Context) = if (light(ctx)) red else Color.rgb(255, 106, 116)
    fun inputBg(ctx: Context) = if (light(ctx)) Color.rgb(246, 249, 253) else Color.rgb(13, 23, 37)
    fun inputBorder(ctx: Context) = if (light(ctx)) Color.rgb(148, 163, 184) else Color.rgb(130, 149, 171)
    fun inputHint(ctx: Context) = if (light(ctx)) Color.rgb(77, 93, 113) else Color.rgb(192, 207, 221)

    /**
     * Single-line unless multiline is set; multiline shows 3 to 8 lines, starts text at the
     * top-start corner and accepts newlines, and both modes capitalize sentences.
     */
    fun input(ctx: Context, placeholder: String, multiline: Boolean = false) = EditText(ctx).apply {
        hint = placeholder
        setTextColor(text(ctx)); setHintTextColor(inputHint(ctx))
        // Clearing the tint list stops the theme's default tint from recoloring the rounded custom
        // background.
        backgroundTintList = null
        background = shape(inputBg(ctx), 12f, inputBorder(ctx))
        setPadding(dp(ctx, 14), dp(ctx, 13), dp(ctx, 14), dp(ctx, 13))
        minHeight = dp(ctx, 54)
        isSingleLine = !multiline
        if (multiline) {
            minLines = 3
            maxLines = 8
            gravity = Gravity.TOP or Gravity.START
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or InputType.TYPE_TEXT_FLAG_MULTI_LINE
        } else {
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
        }
    }
    /**
     * Rounds to the nearest pixel by adding 0.5 before truncating: 14 dp at density 2.75 is 38.5,
     * plus 0.5 gives 39 px.
     */
    fun dp(ctx: Context, v: Int) = (v * ctx.resources.displayMetrics.density + 0.5f).toInt()
    /**
     * The radius is multiplied by 3 and used as raw pixels, not dp, so the default 12 gives 36 px
     * corners at any density; the 2 px stroke is drawn only when a stroke color is passed.
     */
    fun shape(color: Int, r: Float = 12f, stroke: Int? = null) = GradientDrawable().apply { setColor(color); cornerRadius = r * 3; stroke?.let { setStroke(2, it) } }
    /**
     * The rounded panel background replaces the plain page color that column sets.
     */
    fun card(ctx: Context, radius: Float = 18f) = column(ctx).apply { background = shape(panel(ctx), radius, border(ctx)); setPadding(dp(ctx, 12), dp(ctx, 12), dp(ctx, 12), dp(ctx, 12)) }
    /**
     * Full width and content height; h sets both side margins and v sets top and bottom, all in
     * dp.
     */
    fun pad(ctx: Context, h: Int = 12, v: Int = 8) = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { setMargins(dp(ctx, h), dp(ctx, v), dp(ctx, h), dp(ctx, v)) }
    /**
     * The detail line is added only when it is neither null nor blank.
     */
    fun section(ctx: Context, heading: String, detail: String? = null) = column(ctx).apply { addView(label(ctx, heading, 18f, text(ctx), true)); if (!detail.isNullOrBlank()) addView(label(ctx, detail, 12f, sub(ctx))) }

    /**
     * The default color is evaluated at call time, so it follows the current theme.
     */
    fun label(ctx: Context, title: String, size: Float = 15f, color: Int = text(ctx), bold: Boolean = false) = TextView(ctx).apply {
        text = title
        textSize = size
        setTextColor(color)
        gravity = Gravity.CENTER_VERTICAL
        setPadding(dp(ctx, 12), dp(ctx, 8), dp(ctx, 12), dp(ctx, 8))
        if (bold) setTypeface(null, Typeface.BOLD)
    }
    fun button(ctx: Context, title: String, action: () -> Unit) = label(ctx, title, 14f, Color.WHITE, true).apply {
        gravity = Gravity.CENTER
        background = shape(red)
        setOnClickListener { action() }
    }

    /**
     * Every column paints the page background, so nested columns repeat the same color.
     */
    fun column(ctx: Context) = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(bg(ctx)) }
    fun row(ctx: Context) = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
    /**
     * Returned by chrome so the caller can reach the banner, menu and weather label, and can move
     * the highlighted entry later through select.
     */
    data class Chrome(val banner: LinearLayout, val menu: LinearLayout, val weather: TextView, val select: (String) -> Unit)

    /**
     * Returns the weather label with the banner so the caller can fill in the temperature
     * afterwards.
     */
    fun brandHeader(act: Activity, onTheme: () -> Unit, onLogo: (() -> Unit)? = null): Pair<LinearLayout, TextView> {
        val banner = row(act).apply { setPadding(dp(act, 12), dp(act, 7), dp(act, 12), dp(act, 7)) }
        val logo = ImageView(act).apply {
            // The description mentions the home page only when the logo is clickable.
            contentDescription = if (onLogo == null) {
                "Sivas Duysun"
            } else {
                "Sivas Duysun ana sayfa"
            }
            scaleType = ImageView.ScaleType.FIT_START
            // use closes the asset stream once the bitmap is decoded.
            act.assets.open("sivas-banner.png").use { setImageBitmap(BitmapFactory.decodeStream(it)) }
            if (onLogo != null) setOnClickListener { onLogo() }
        }
        // Zero width with weight 1 lets the logo take whatever the fixed weather box (110 dp plus
        // 8 dp margin) and theme box (44 dp) leave.
        banner.addView(logo, LinearLayout.LayoutParams(0, dp(act, 64), 1f))
        // Placeholder text, kept until chrome's weather coroutine replaces it.
        val weather = label(act, "🌡 Sivas --°", 11.5f, text(act), true).apply {
            gravity = Gravity.CENTER
            setPadding(dp(act, 3), 0, dp(act, 3), 0)
            background = shape(panel(act), 12f, border(act))
            maxLines = 1
            contentDescription = "Sivas hava durumu alınamadı"
        }
        banner.addView(weather, LinearLayout.LayoutParams(dp(act, 110), dp(act, 43)).apply { marginEnd = dp(act, 8) })
        // The glyph shows the theme a tap switches to: a moon while light mode is on.
        val theme = label(act, if (light(act)) "☾" else "☀", 21f, text(act), true).apply {
            gravity = Gravity.CENTER
            background = shape(panel(act), 13f, border(act))
            contentDescription = if (light(act)) "Koyu tema" else "Aydınlık tema"
            setOnClickListener { onTheme() }
        }
        banner.addView(theme, LinearLayout.LayoutParams(dp(act, 44), dp(act, 43)))
        return banner to weather
    }

    /**
     * Adds the banner and then the menu to root, so any content added later sits below them.
     */
    fun chrome(
        act: ComponentActivity,
        root: LinearLayout,
        selected: String,
        onTheme: (() -> Unit)? = null,
        onMenu: (() -> Unit)? = null,
        onChannel: ((String, Boolean) -> Unit)? = null,
        onGames: (() -> Unit)? = null
    ): Chrome {
        data class Nav(val title: String, val icon: Int, val key: String, val click: () -> Unit)

        // Brings an existing MainActivity to the front and clears activities above it instead of
        // stacking a new copy.
        val home = {
            act.startActivity(Intent(act, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP))
        }
        // The default toggle flips the stored flag and recreates the activity so every color
        // function is read again.
        val (banner, weather) = brandHeader(act, onTheme ?: {
            val p = act.getSharedPreferences("sivas_ui", Context.MODE_PRIVATE)
            // apply writes to disk later but updates the in-memory preferences at once, so the
            // recreated activity already sees the new value.
            p.edit().putBoolean("light", !light(act)).apply()
            act.recreate()
        }, home)
        root.addView(banner)
        val menu = row(act).apply {
            background = shape(panel(act), 14f, border(act))
            setPadding(dp(act, 2), 0, dp(act, 2), 0)
        }
        val buttons = mutableMapOf<String, TextView>()
        val navigation = NavSelection(selected)
        // The active entry gets accent text, a soft red rounded background and an accent-tinted
        // top icon; inactive entries get no background and a subtitle-colored icon. Index 1 of
        // compoundDrawables is the top drawable set in button.
        fun style(t: TextView, on: Boolean) {
            t.setTextColor(if (on) accentText(act) else text(act))
            t.background = if (on) shape(redSoft(act), 9f) else null
            t.compoundDrawables[1]?.mutate()?.setTint(if (on) accentText(act) else sub(act))
            t.isSelected = on
        }
        // Records the key in navigation, then restyles every registered button by asking isActive.
        fun select(key: String) {
            navigation.select(key)
            buttons.forEach { (id, button) -> style(button, navigation.isActive(id)) }
        }
        // Uses the caller's onChannel to switch content in place when one is given; otherwise
        // starts ChannelsActivity with kind and favorites extras.
        fun openChannels(type: String, favorites: Boolean) {
            onChannel?.invoke(type, favorites) ?: act.startActivity(
                Intent(act, ChannelsActivity::class.java).putExtra("kind", type).putExtra("favorites", favorites)
            )
        }
        fun button(title: String, iconRes: Int, key: String, click: () -> Unit) = label(act, title, 10f, text(act), true).apply {
            gravity = Gravity.CENTER
            contentDescription = title
            setPadding(dp(act, 1), dp(act, 5), dp(act, 1), dp(act, 5))
            val icon = ContextCompat.getDrawable(act, iconRes)?.mutate()?.apply { setBounds(0, 0, dp(act, 21), dp(act, 21)) }
            setCompoundDrawables(null, icon, null, null)
            compoundDrawablePadding = dp(act, 2)
            // The highlight moves at once only for media and games when the caller handles them in
            // place; the other entries open another screen, so the highlight stays as it is.
            setOnClickListener {
                if ((key == "media" && onChannel != null) || (key == "games" && onGames != null)) {
                    select(key)
                }
                click()
            }
            // Buttons are registered by key; a repeated key would replace the earlier button,
            // which select would then never restyle.
            buttons[key] = this
            // Equal weights split the menu width into five equal cells.
            menu.addView(this, LinearLayout.LayoutParams(0, dp(act, 61), 1f))
        }
        val entries = listOf(
            Nav("Menü", R.drawable.ic_menu, "menu") {
                onMenu?.invoke()
                    ?: act.startActivity(Intent(act, MainActivity::class.java).putExtra("show_categories", true).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP))
            },
            Nav("Medya", R.drawable.ic_tv, "media") { openChannels("tv", false) },
            Nav("Yarışma", R.drawable.ic_quiz, "quiz") {
                // Inside QuizActivity the library is shown in place instead of starting another
                // quiz screen.
                if (act is QuizActivity) act.showLibrary() else act.startActivity(Intent(act, QuizActivity::class.java))
            },
            Nav("Oyun", R.drawable.ic_game, "games") {
                // Uses the games callback when given; otherwise starts GamesActivity unless this
                // activity already is one.
                if (onGames != null) onGames() else if (act !is GamesActivity) act.startActivity(Intent(act, GamesActivity::class.java))
            },
            Nav("Ayar", R.drawable.ic_settings, "settings") {
                if (act !is SettingsActivity) act.startActivity(Intent(act, SettingsActivity::class.java))
            }
        )
        entries.forEach { button(it.title, it.icon, it.key, it.click) }
        // The first highlight runs only after all five buttons are registered, since select styles
        // only buttons already in the map.
        select(navigation.selected)
        root.addView(
            menu,
            LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply {
                setMargins(dp(act, 9), 0, dp(act, 9), dp(act, 4))
            }
        )
        // lifecycleScope cancels the request when the activity is destroyed; a null result or any
        // exception puts the placeholder back.
        act.lifecycleScope.launch {
            try {
                NewsRepository.weather()?.let {
                    val condition = WeatherIcon.forCode(it.code, it.windKmh, it.day)
                    // Rounds to whole degrees in the Turkish locale, so 7.6 becomes "8".
                    val degrees = String.format(Locale.forLanguageTag("tr-TR"), "%.0f", it.degrees)
                    weather.text = "${condition.icon} Sivas $degrees°"
                    weather.contentDescription = "Sivas $degrees derece, ${condition.description}"
                } ?: run { weather.text = "🌡 Sivas --°" }
            } catch (e: Exception) {
                weather.text = "🌡 Sivas --°"
            }
        }
        return Chrome(banner, menu, weather, ::select)
    }

    /**
     * A plainer top bar; the home button is left out when home is true.
     */
    fun header(act: Activity, title: String, home: Boolean = false): LinearLayout {
        return row(act).apply {
            setBackgroundColor(panel(act))
            setPadding(dp(act, 8), dp(act, 6), dp(act, 8), dp(act, 6))
            val homeButton = label(act, "⌂", 25f, red, true)
            homeButton.contentDescription = "Ana sayfa"
            if (!home) {
                addView(homeButton, LinearLayout.LayoutParams(dp(act, 50), dp(act, 48)))
                homeButton.setOnClickListener {
                    act.startActivity(Intent(act, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP))
                    // Finishing removes the current screen, so Back does not return to it.
                    act.finish()
                }
            }
            addView(label(act, title, 19f, text(act), true), LinearLayout.LayoutParams(0, dp(act, 55), 1f))
        }
    }
    fun toast(ctx: Context, msg: String) = Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show()
    /**
     * Parses entities and tags, turns one numeric entity and several apostrophe-like characters
     * into an ASCII apostrophe, then collapses every run of spaces, tabs and newlines into a
     * single space.
     */
    fun decodeHtml(raw: String): String {
        return HtmlCompat.fromHtml(raw, HtmlCompat.FROM_HTML_MODE_LEGACY)
            .toString()
            .replace("&#8271;", "'")
            .replace("\u204F", "'")
            .replace("\u2032", "'")
            .replace("\u2018", "'")
            .replace("\u2019", "'")
            .replace("\u00B4", "'")
            .replace(Regex("[\t\r\n ]+"), " ")
            .trim()
    }
    /**
     * Strips tags that survive decoding because they were escaped: "&lt;b&gt;x" decodes to "<b>x",
     * the tag becomes a space, and trimming leaves "x".
     */
    fun plain(raw: String) = decodeHtml(raw)
        .replace(Regex("<[^>]+>"), " ")
        .replace(Regex("\\s+"), " ")
        .trim()
    /**
     * Keeps paragraph breaks: only spaces and tabs are collapsed, and three or more newlines
     * shrink to one blank line.
     */
    fun articleText(raw: String): String {
        return HtmlCompat.fromHtml(
            raw.replace("&#8271;", "'"),
            HtmlCompat.FROM_HTML_MODE_LEGACY
        ).toString()
            .replace("\u204F", "'")
            .replace("\u2019", "'")
            .replace(Regex("[ \t]+"), " ")
            .replace(Regex("\n{3,}"), "\n\n")
            .trim()
    }
    /**
     * Limits the message to 160 characters and falls back to a fixed Turkish text when the
     * throwable has no message.
     */
    fun errorString(t: Throwable) = t.message?.take(160) ?: "Bağlantı sorunu"
}
