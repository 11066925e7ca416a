/*
 * Orders recipient options by name case-insensitively, lowercasing under the root locale so the
 * order doesn't change with the device language.
 */
package com.elmebex.mobile

import java.util.Comparator
import java.util.Locale

class ChatRoomRecipientOptionNameComparator : Comparator<ChatRoomRecipientOption> {
    override fun compare(left: ChatRoomRecipientOption, right: ChatRoomRecipientOption): Int {
        return compareValues(left.name.lowercase(Locale.ROOT), right.name.lowercase(Locale.ROOT))
    }
}
