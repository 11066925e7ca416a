package com.elmebex.mobile

import java.util.Comparator

class ChatRoomRecipientOptionNameComparator : Comparator<com.elmebex.mobile.ChatRoomRecipientOption> {
    /**
     * Orders names ignoring case. The ROOT locale keeps the lowercasing the same on any device
     * locale.
     */
    override fun compare(left: com.elmebex.mobile.ChatRoomRecipientOption, right: com.elmebex.mobile.ChatRoomRecipientOption): Int {
        return compareValues(left.name.lowercase(java.util.Locale.ROOT), right.name.lowercase(java.util.Locale.ROOT))
    }
}
