/*
 * Renders the app-update UI: a full-screen screen that blocks the app and a dismissible dialog.
 * Both read their strings from LocalTexts and pass user actions to AppUpdateModel. The screen
 * calls update() with no argument. The dialog reads the model's notice, clears it on any choice,
 * and on confirm passes that notice to update().
 */
package com.bradania.scout.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.bradania.scout.core.AppUpdatePolicy
import com.bradania.scout.core.Texts

/**
 * Full-screen, centered block that asks the user to update the app before
 * going on. The content scrolls when it does not fit the screen height.
 */
@Composable
fun AppUpdateBlock(updates: AppUpdateModel) {
    // Strings come from the LocalTexts composition local, so a provider must supply them above
    // this composable.
    val t = LocalTexts.current
    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        // BoxWithConstraints exposes maxHeight, which the scrolling box below uses as its minimum
        // height.
        BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
            // verticalScroll comes before heightIn(min = maxHeight). Content shorter than the
            // screen is then stretched to full height and centered, while taller content grows
            // past it and scrolls.
            Box(
                modifier = Modifier
                    .verticalScroll(rememberScrollState())
                    .heightIn(min = maxHeight)
                    .fillMaxWidth(),
                contentAlignment = Alignment.Center
            ) {
                // The column fills the width only up to 480 dp, so text lines stay short on wide
                // screens.
                Column(
                    modifier = Modifier
                        .widthIn(max = 480.dp)
                        .fillMaxWidth()
                        .padding(horizontal = 32.dp, vertical = 48.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // The icon is decorative (null description), and the heading below carries its
                    // meaning for screen readers.
                    Icon(
                        ScoutIcons.Download,
                        contentDescription = null,
                        modifier = Modifier.size(44.dp),
                        tint = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                    // Heading semantics lets accessibility services jump straight to this title.
                    Text(
                        t.updateRequiredTitle,
                        style = MaterialTheme.typography.headlineSmall,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.semantics { heading() }
                    )
                    // The model builds the body text from the current texts.
                    Text(
                        text = updates.message(t),
                        style = MaterialTheme.typography.bodyLarge,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        textAlign = TextAlign.Center
                    )
                    // The call has no argument here, unlike the dialog, which passes its notice.
                    Button(onClick = { updates.update() }, modifier = Modifier.padding(top = 8.dp)) {
                        Text(t.updateAction)
                    }
                }
            }
        }
    }
}

/**
 * Soft-update dialog, shown only while [AppUpdateModel.notice] is set.
 * Both "later" and an outside dismiss just clear the notice.
 */
@Composable
fun AppUpdateNotice(updates: AppUpdateModel) {
    val t = LocalTexts.current
    // While notice is null, the function returns early and the dialog is not composed.
    val notice = updates.notice ?: return
    AlertDialog(
        onDismissRequest = { updates.dismissNotice() },
        confirmButton = {
            TextButton(onClick = {
                updates.dismissNotice()
                updates.update(notice)
            }) { Text(t.updateAction) }
        },
        dismissButton = {
            TextButton(onClick = { updates.dismissNotice() }) { Text(t.updateLater) }
        },
        title = { Text(t.updateAvailableTitle) },
        text = { Text(t.updateAvailableBody(notice.version.orEmpty())) }
    )
}
