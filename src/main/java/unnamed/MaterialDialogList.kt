package unnamed

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.list.SingleChoiceListener
import com.afollestad.materialdialogs.list.listItemsSingleChoice as singleChoiceList

/** MaterialDialogs' single-choice list, under the name the subtitle dialogs import it by. */
fun MaterialDialog.listItemsSingleChoice(
    items: List<CharSequence>? = null,
    initialSelection: Int = -1,
    waitForPositiveButton: Boolean = true,
    selection: SingleChoiceListener = null
): MaterialDialog = singleChoiceList(
    items = items,
    initialSelection = initialSelection,
    waitForPositiveButton = waitForPositiveButton,
    selection = selection
)
