/*
 * Renders one pending teacher upload as a lazy list row. The card's colour depends only on whether
 * the upload is rejected. Its body is left to OperatorChatScreenUploadContent, which gets the
 * shared error and loading states as the same objects, so its updates reach the rest of the
 * screen.
 */
package com.elmebex.mobile

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

class OperatorChatUploadItem(
    private val items: List<PendingTeacherUpload>,
    private val appContext: Context,
    private val profile: AuthProfile,
    private val scope: CoroutineScope,
    private val errorMessage: MutableState<String?>,
    private val isLoading: MutableState<Boolean>
) {
    @Composable
    fun invoke(
        itemScope: LazyItemScope,
        index: Int
    ) {
        // Reading items[index] throws for an index outside 0 until items.size, so the list's item
        // count must come from this same list.
        val upload = items[index]
        // Pending uploads sit on the end side; rejected ones get a grey card.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.End
        ) {
            // isRejected chooses between the two fixed ARGB values, and every upload that is not
            // rejected gets the second one.
            Card(
                shape = RoundedCornerShape(18.dp),
                colors = CardDefaults.cardColors(
                    containerColor = Color(if (upload.isRejected()) 0xFF99A8B6 else 0xFF78CCF2)
                )
            ) {
                OperatorChatScreenUploadContent(
                    upload = upload,
                    appContext = appContext,
                    profile = profile,
                    scope = scope,
                    errorMessage = errorMessage,
                    isLoading = isLoading
                )
            }
        }
    }
}
