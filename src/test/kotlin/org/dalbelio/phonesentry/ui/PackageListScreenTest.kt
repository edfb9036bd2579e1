/*
 * Wires PackageListScreen to PackageQueryEngine the way the view model publishes. Rows are
 * filtered by the current query on every recomposition, while tier counts and the total always
 * cover all rows, so the header stays "n of 3". Chip clicks and search text update the one mutable
 * query, and the screen follows. The second test swaps between loading and failed states.
 */
package org.dalbelio.phonesentry.ui

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.dalbelio.phonesentry.inventory.PackageQuery
import org.dalbelio.phonesentry.inventory.PackageQueryEngine
import org.dalbelio.phonesentry.inventory.PackageRow
import org.dalbelio.phonesentry.model.PackageFacts
import org.dalbelio.phonesentry.ui.packages.PackageListActions
import org.dalbelio.phonesentry.ui.packages.PackageListScreen
import org.dalbelio.phonesentry.ui.packages.PackageListUiState
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w411dp-h2000dp")
class PackageListScreenTest {
    @get:Rule(order = 0) val host = ComposeHostRule()
    @get:Rule(order = 1) val rule = createComposeRule()

    /**
     * The trailing comments give the tier each package's facts are expected to produce.
     */
    private val rows = PackageRow.of(
        listOf(
            PackageFacts.of("com.example.game") { label = "Game" }, // SAFE
            PackageFacts.of("com.vendor.gallery") { label = "Gallery"; isSystem = true; hasLauncherIntent = true }, // CAUTION
            PackageFacts.of("com.vendor.agent") { label = "Agent"; isSystem = true }, // RISKY
        ),
    )

    @Test
    fun searchAndTierChipsNarrowTheRowsAndRowsOpen() {
        // The setContent lambda reads this query, so changing it recomposes with newly filtered
        // rows.
        var query by mutableStateOf(PackageQuery())
        var opened: String? = null
        rule.setContent {
            // Published the way PackageListViewModel publishes: engine-filtered rows, counts over all rows.
            PackageListScreen(
                state = PackageListUiState.Ready(
                    PackageQueryEngine.apply(rows, query), rows.size, PackageQueryEngine.tierCounts(rows), query,
                ),
                actions = PackageListActions(
                    onSearchChanged = { query = query.copy(searchText = it) },
                    onTierToggled = { query = query.copy(tiers = if (it in query.tiers) query.tiers - it else query.tiers + it) },
                    onPackageOpened = { opened = it },
                ),
            )
        }
        rule.onNodeWithTag(PbwcTestTags.PACKAGE_COUNT).assertTextEquals("3 of 3 packages")
        rule.onNodeWithTag(PbwcTestTags.packageRow("com.vendor.agent")).assertExists()

        // The default query includes RISKY, so toggling the chip removes it and the agent row
        // disappears: 2 of 3. The chip's "(1)" comes from tierCounts over all rows.
        rule.onNodeWithText("Risky (1)").performClick()
        rule.onNodeWithTag(PbwcTestTags.PACKAGE_COUNT).assertTextEquals("2 of 3 packages")
        rule.onNodeWithTag(PbwcTestTags.packageRow("com.vendor.agent")).assertDoesNotExist()

        // "GAL" matches Gallery regardless of case and leaves out Game.
        rule.onNodeWithTag(PbwcTestTags.PACKAGE_SEARCH).performTextInput("GAL")
        rule.onNodeWithTag(PbwcTestTags.PACKAGE_COUNT).assertTextEquals("1 of 3 packages")
        rule.onNodeWithTag(PbwcTestTags.packageRow("com.example.game")).assertDoesNotExist()
        rule.onNodeWithTag(PbwcTestTags.packageRow("com.vendor.gallery")).performClick()
        assertEquals("com.vendor.gallery", opened)

        // performTextInput appends, so the search becomes "GALx", which matches nothing and shows
        // the empty-result message.
        rule.onNodeWithTag(PbwcTestTags.PACKAGE_SEARCH).performTextInput("x")
        rule.onNodeWithText("No package matches these filters.").assertExists()
    }

    @Test
    fun loadingAndFailedStates() {
        var state by mutableStateOf<PackageListUiState>(PackageListUiState.Loading(2, 4))
        rule.setContent { PackageListScreen(state, PackageListActions()) }
        rule.onNodeWithTag(PbwcTestTags.PACKAGE_LIST_PROGRESS).assertExists()
        rule.onNodeWithText("Reading installed packages…").assertExists()
        // The failure reason is embedded in the message, and the progress indicator is gone.
        state = PackageListUiState.Failed("no access")
        rule.onNodeWithText("The package list could not be read: no access").assertExists()
        rule.onNodeWithTag(PbwcTestTags.PACKAGE_LIST_PROGRESS).assertDoesNotExist()
    }
}
