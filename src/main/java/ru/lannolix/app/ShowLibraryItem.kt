package ru.lannolix.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/** Final list item: switches to the library tab. */
@Composable
internal fun LazyItemScope.ShowLibraryItem(vm: LannolixViewModel) {
    // Hard-coded index 1 must match the library tab's position.
    SecondaryButton(
        "Показать всю библиотеку",
        { vm.selectTab(1) },
    )
}
