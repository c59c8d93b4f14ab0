/*
 * Pairs each category with the string resource of its label, which the view model resolves for
 * display.
 */
package common

import androidx.annotation.StringRes
import openchat.R

/** An open chat's category, shown by its label; the picker lists them in this order. */
enum class CategoryItem(@StringRes val labelRes: Int) {
    GAME(R.string.open_chat_category_game),
    SPORTS(R.string.open_chat_category_sports),
    MUSIC(R.string.open_chat_category_music),
    FRIENDS(R.string.open_chat_category_friends)
}
