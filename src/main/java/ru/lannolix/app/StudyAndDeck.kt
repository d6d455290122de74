/*
 * Renders the study session and a deck's detail screen in Jetpack Compose, reading screen data
 * from LannolixViewModel and turning every user action into a call back on it. StudyScreen shows
 * the current card and, depending on vm.recallMode, either a multiple-choice test drawn row by row
 * with QuizOption or the two-stage self-recall flow in RecallPanel. QuizOption takes its colours,
 * icons and clickability only from the AnswerResult it is given, so once an answer exists every
 * row redraws as correct, chosen or neutral. DeckScreen shows a deck's stats and card previews and
 * starts study in either mode. It also keeps local rename and delete dialog state keyed by deck
 * id, and PreviewCard keeps each preview's expanded flag.
 */
package ru.lannolix.app

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.MenuBook
import androidx.compose.material.icons.outlined.AutoStories
import androidx.compose.material.icons.outlined.Cancel
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.Quiz
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale

/**
 * Draws a top bar, then a card area that shows only a loading line while vm.card is null.
 * Otherwise the card area is a list whose contents depend on the study mode and, in test mode, on
 * which of three quiz states applies.
 */
@Composable
fun StudyScreen(vm: LannolixViewModel) {
    Column(Modifier.fillMaxSize()) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton({ vm.closeStudy() }) { Icon(Icons.Outlined.Close, "Закрыть") }
            Text("Тренировка", style = MaterialTheme.typography.titleMedium, color = Ink)
            // Shows vm.studied as an answer count, for example 12 becomes "12 ответов".
            Pill("${vm.studied} ответов", Dust, Ink)
        }
        // Copying the view-model property into a local value lets Kotlin smart-cast it to non-null
        // in the branch below.
        val card = vm.card
        // contentKey compares only card ids, so a new card object with the same id updates in
        // place without a fade. A different id cross-fades in over 230 ms and out over 140 ms, and
        // each side of the fade renders the card it was keyed on.
        if (card == null) LoadingLine() else AnimatedContent(
            targetState = card,
            modifier = Modifier.fillMaxSize(),
            transitionSpec = {
                fadeIn(tween(230), initialAlpha = 0f) togetherWith fadeOut(tween(140), targetAlpha = 0f)
            },
            label = "study-card",
            contentKey = { it.id },
        ) { card ->
            LazyColumn(
                Modifier.fillMaxSize(),
                contentPadding = PaddingValues(horizontal = 22.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(17.dp),
            ) {
                // Question panel with a fixed 224 dp height, so the list below starts at the same
                // place for every card.
                item {
                    Surface(
                        Modifier.fillMaxWidth().height(224.dp),
                        shape = RoundedCornerShape(27.dp),
                        color = Clay,
                    ) {
                        Column(
                            Modifier.padding(26.dp),
                            verticalArrangement = Arrangement.SpaceBetween,
                        ) {
                            Text("ВОПРОС", color = Cream.copy(alpha = .72f), style = MaterialTheme.typography.labelMedium)
                            Text(card.question, color = Cream, style = MaterialTheme.typography.headlineSmall)
                        }
                    }
                }
                // Each tab calls toggleStudyMode only when its mode is not already active. The
                // toggle just flips the mode, so an unconditional call on the selected tab would
                // switch away from it.
                item {
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        StudyModeButton("Тест", !vm.recallMode, Modifier.weight(1f)) {
                            if (vm.recallMode) vm.toggleStudyMode()
                        }
                        StudyModeButton("Вспомнить", vm.recallMode, Modifier.weight(1f)) {
                            if (!vm.recallMode) vm.toggleStudyMode()
                        }
                    }
                }
                // The hint under the tabs follows the same recallMode flag as the tabs and the
                // content below.
                item {
                    Text(
                        if (vm.recallMode) {
                            "Сначала ответьте сами, затем откройте карточку для сравнения"
                        } else "Один верный ответ среди правдоподобных вариантов",
                        color = Muted,
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
                // Recall mode hands the whole answer area to one item. Test mode picks one of
                // three states from vm.quiz and vm.quizUnavailable.
                if (vm.recallMode) {
                    item {
                        RecallPanelItem(vm)(this)
                    }
                } else {
                // With quiz null and quizUnavailable true, the test cannot be built, and the skip
                // button calls the same toggleStudyMode the tabs use to change modes.
                val quiz = vm.quiz
                if (quiz == null && !vm.quizUnavailable) {
                    // The quiz is still loading, or its request failed: the card's own actions
                    // show progress and let the options be asked for again.
                    item { ActiveCardItem(card, vm)(this) }
                } else if (quiz == null) {
                    item {
                        Column {
                            Text("Недостаточно материала для теста", color = Muted)
                            PrimaryButton("Пропустить вопрос", vm::toggleStudyMode)
                        }
                    }
                } else {
                    // A quiz exists, so its choices are listed with a label above them and a
                    // next-card action below.
                    item {
                        Text(
                            "ВЫБЕРИТЕ ОТВЕТ",
                            color = DarkTerra,
                            style = MaterialTheme.typography.labelMedium,
                        )
                    }
                    // The row index is what vm.answerChoice receives and what AnswerResult compares
                    // against. Choices must therefore keep their order for as long as the result
                    // is shown.
                    itemsIndexed(quiz.choices) { index, choice ->
                        QuizOption(
                            index = index,
                            title = choice,
                            result = vm.quizAnswer,
                            enabled = !vm.studyBusy,
                            onClick = { vm.answerChoice(index) },
                        )
                    }
                    // The next-card button appears only once vm.quizAnswer is set, which also
                    // locks the options in QuizOption.
                    item {
                        // Resolves to the enclosing Column's AnimatedVisibility
                        AnimatedVisibility(vm.quizAnswer != null) {
                            SecondaryButton("Следующая карточка", vm::nextAfterQuiz)
                        }
                    }
                }
                }
                // The footer sits inside the animated content, so it fades together with the card
                // it belongs to.
                item {
                    Text(
                        "Тренировка обновляет локальное расписание устройства по простому алгоритму SM-2.",
                        modifier = Modifier.padding(start = 4.dp, end = 4.dp, bottom = 22.dp).fillMaxWidth(),
                        color = Muted,
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
            }
        }
    }
}

/**
 * One half of the two-tab mode switch. The selected tab is white with a 2 dp shadow and Ink text,
 * and the other is transparent with Muted text. The whole tile is the click target, and maxLines =
 * 1 stops a long title from wrapping and changing the tab height.
 */
@Composable
internal fun StudyModeButton(
    title: String,
    selected: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(15.dp),
        color = if (selected) Color.White else Color.Transparent,
        shadowElevation = if (selected) 2.dp else 0.dp,
        onClick = onClick,
    ) {
        Box(
            Modifier.padding(horizontal = 8.dp, vertical = 11.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                title,
                color = if (selected) Ink else Muted,
                style = MaterialTheme.typography.labelMedium,
                maxLines = 1,
            )
        }
    }
}

/**
 * One answer row. Its look comes from comparing its own index with result: with no result every
 * row is white with a Dust border, a letter badge and a working click. For example, with
 * correctIndex 2 and selectedIndex 0, row 2 turns Sage with a Moss border and check icons, row 0
 * turns PaleCoral with a Terracotta border and a cancel icon, and every other row stays neutral.
 */
@Composable
internal fun QuizOption(
    index: Int,
    title: String,
    result: AnswerResult?,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    // When result is null, both safe calls give null, which never equals an Int, so correct and
    // chosen are false.
    val correct = result?.correctIndex == index
    val chosen = result?.selectedIndex == index
    // The background colour change is animated over 260 ms. The border colour switches at once.
    val container by animateColorAsState(
        targetValue = when {
            result == null -> Color.White
            correct -> Sage
            // The correct check comes before the chosen check, so a right answer (selected equals
            // correct) is styled only as correct.
            chosen -> PaleCoral
            else -> Color.White
        },
        animationSpec = tween(260),
        label = "answer-color",
    )
    // A row is clickable only while enabled is true and no result exists, so after the first
    // answer every option is locked.
    Surface(
        modifier = Modifier.fillMaxWidth().animateContentSize(),
        shape = RoundedCornerShape(21.dp),
        color = container,
        border = BorderStroke(1.dp, when {
            result == null -> Dust
            correct -> Moss
            chosen -> Terracotta
            else -> Dust
        }),
        enabled = enabled && result == null,
        onClick = onClick,
    ) {
        Row(
            Modifier.fillMaxWidth().padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The badge circle turns Moss only on the correct row after answering, and every other
            // badge stays Dust.
            Surface(
                shape = CircleShape,
                color = if (result != null && correct) Moss else Dust,
            ) {
                Box(
                    Modifier.size(30.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    // The badge letter is 'A' plus the index, so index 0 shows "A" and index 2
                    // shows "C". Only the correct row swaps its letter for a check icon after
                    // answering.
                    when {
                        result == null -> Text(
                            ('A' + index).toString(),
                            color = Ink,
                            style = MaterialTheme.typography.labelMedium,
                        )
                        correct -> Icon(
                            Icons.Outlined.CheckCircle,
                            "Правильный ответ",
                            tint = Color.White,
                            modifier = Modifier.size(18.dp),
                        )
                        else -> Text(
                            ('A' + index).toString(),
                            color = Ink,
                            style = MaterialTheme.typography.labelMedium,
                        )
                    }
                }
            }
            Spacer(Modifier.width(13.dp))
            Text(title, color = Ink, style = MaterialTheme.typography.bodyLarge, modifier = Modifier.weight(1f))
            // The trailing icon appears only on the correct row and on the chosen wrong row.
            // Because correct is tested first, a row that is both gets the check and the "Верный
            // ответ" description.
            if (result != null && (correct || chosen)) {
                Spacer(Modifier.width(8.dp))
                Icon(
                    imageVector = if (correct) Icons.Outlined.CheckCircle else Icons.Outlined.Cancel,
                    contentDescription = if (correct) "Верный ответ" else "Ваш неверный ответ",
                    tint = if (correct) Moss else DarkTerra,
                )
            }
        }
    }
}

/**
 * Two stages keyed on vm.recallAnswer. While it is null, a prompt and a reveal button show. Once
 * it is set, the answer card and three grade buttons replace them. Every button is disabled while
 * vm.studyBusy is true, so a second request cannot be started during a pending one.
 */
@Composable
internal fun RecallPanel(vm: LannolixViewModel) {
    val recalled = vm.recallAnswer
    Column {
        if (recalled == null) {
            QuietPanel(
                "Попробуйте вспомнить ответ самостоятельно. Затем откройте его и оцените себя.",
            )
            Spacer(Modifier.height(18.dp))
            PrimaryButton("Показать ответ", vm::revealAnswer, enabled = !vm.studyBusy)
        } else {
            Surface(
                shape = RoundedCornerShape(24.dp),
                color = Color.White,
            ) {
                Column(Modifier.fillMaxWidth().padding(20.dp)) {
                    // The answer card always shows the answer text, and adds the quote and the
                    // image only when they are present.
                    Pill("ОТВЕТ", Sage, Moss)
                    Spacer(Modifier.height(13.dp))
                    Text(recalled.answer, style = MaterialTheme.typography.titleLarge)
                    // The quote and its spacer are skipped when the quote is empty or only
                    // whitespace.
                    if (recalled.quote.isNotBlank()) {
                        Spacer(Modifier.height(10.dp))
                        Text(recalled.quote, color = Muted, style = MaterialTheme.typography.bodyMedium)
                    }
                    // The image block, with its spacer, is added only when imageUrl is non-null.
                    // The view model is passed on to RemoteImage together with the URL.
                    recalled.imageUrl?.let { imageUrl ->
                        Spacer(Modifier.height(13.dp))
                        RemoteImage(vm, imageUrl, "Иллюстрация из материала")
                    }
                }
            }
            Spacer(Modifier.height(18.dp))
            Text("Как хорошо получилось вспомнить?", style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(11.dp))
            // The three buttons send the fixed grade strings "good", "hard" and "again" to
            // vm.grade.
            PrimaryButton("Помню", { vm.grade("good") }, enabled = !vm.studyBusy)
            Spacer(Modifier.height(10.dp))
            SecondaryButton("С трудом", { vm.grade("hard") }, enabled = !vm.studyBusy)
            Spacer(Modifier.height(10.dp))
            SecondaryButton("Нужно повторить", { vm.grade("again") }, enabled = !vm.studyBusy)
        }
    }
}

/**
 * Renders nothing when no deck is selected. Otherwise it draws a header with close, rename and
 * delete actions, the deck summary, study buttons, stats and the list of card previews, plus the
 * two dialogs.
 */
@Composable
fun DeckScreen(vm: LannolixViewModel) {
    val deck = vm.selectedDeck ?: return
    val detail = vm.detail
    // The dialog flags and the draft name are keyed on deck.id. Opening a different deck therefore
    // closes any open dialog and reseeds the draft from the new title.
    var showDelete by remember(deck.id) { mutableStateOf(false) }
    var showRename by remember(deck.id) { mutableStateOf(false) }
    var proposedName by remember(deck.id) { mutableStateOf(deck.title) }
    Column(Modifier.fillMaxSize()) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 13.dp, vertical = 7.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton({ vm.closeDeck() }) { Icon(Icons.Outlined.Close, "Закрыть") }
            Spacer(Modifier.weight(1f))
            // Opening rename reseeds the draft from the current title each time, so an earlier
            // unsaved edit is not carried over.
            IconButton({
                proposedName = deck.title
                showRename = true
            }) { Icon(Icons.Outlined.Edit, "Переименовать") }
            IconButton({ showDelete = true }) { Icon(Icons.Outlined.DeleteOutline, "Удалить") }
        }
        LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(horizontal = 21.dp, vertical = 9.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // A decorative banner tilted 7 degrees, with its icon turned back by -7 degrees so the
            // icon itself appears upright.
            item {
                Surface(
                    Modifier.fillMaxWidth().height(50.dp).rotate(7f),
                    shape = RoundedCornerShape(17.dp),
                    color = DarkTerra,
                ) {
                    Box(contentAlignment = Alignment.Center) {
                        Icon(
                            Icons.AutoMirrored.Outlined.MenuBook,
                            "",
                            tint = Color.White,
                            modifier = Modifier.size(24.dp).rotate(-7f),
                        )
                    }
                }
            }
            item {
                Text(deck.title, style = MaterialTheme.typography.headlineSmall, color = Ink)
                Spacer(Modifier.height(4.dp))
                Text(
                    "${deck.due} к повторению · ${deck.total} карточек",
                    color = Muted,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
            // Both study buttons differ only in the quiz flag passed to openStudy. Both are
            // disabled while the detail is loading or vm.busy is true.
            item {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    FilledTonalButton(
                        onClick = { vm.openStudy(quiz = false) },
                        modifier = Modifier.weight(1f).height(48.dp),
                        enabled = !vm.detailLoading && !vm.busy,
                    ) {
                        Icon(Icons.Outlined.AutoStories, "", Modifier.size(18.dp))
                        Spacer(Modifier.width(7.dp))
                        Text("Повторить")
                    }
                    FilledTonalButton(
                        onClick = { vm.openStudy(quiz = true) },
                        modifier = Modifier.weight(1f).height(48.dp),
                        enabled = !vm.detailLoading && !vm.busy,
                    ) {
                        Icon(Icons.Outlined.Quiz, "", Modifier.size(18.dp))
                        Spacer(Modifier.width(7.dp))
                        Text("Тест")
                    }
                }
            }
            // Stats show only once detail is available. averageEase is formatted with Locale.US,
            // so the decimal separator is always a dot: 2.456 shows as "2.5".
            item {
                if (detail != null) {
                    Column {
                        Row(horizontalArrangement = Arrangement.spacedBy(9.dp)) {
                            DeckStat("Порция", detail.batchSize.toString())
                            DeckStat("Ошибки", detail.incorrect.toString())
                            DeckStat("Средний ease", "%.1f".format(Locale.US, detail.averageEase))
                        }
                        Spacer(Modifier.height(14.dp))
                        Text("КАРТОЧКИ", color = DarkTerra, style = MaterialTheme.typography.labelMedium)
                    }
                }
            }
            // The loading line takes priority even if an older detail is still held. An empty card
            // list gets a message instead of rows, and preview numbers start at 1 by adding one to
            // the index.
            if (vm.detailLoading) {
                item { LoadingLine() }
            } else if (detail != null && detail.cards.isEmpty()) {
                item { Text("В этой теме пока нет карточек.", color = Muted) }
            } else if (detail != null) {
                itemsIndexed(detail.cards) { index, preview -> PreviewCard(index + 1, preview) }
            }
            // Trailing space so the last preview is not flush with the bottom edge.
            item { Spacer(Modifier.height(24.dp)) }
        }
    }
    // The name field rejects any edit that would push it past 100 characters, so a paste that goes
    // over is dropped whole rather than cut. Save stays disabled for a blank name or while
    // vm.busy, and the dialog closes right after calling renameDeck, without waiting for it to
    // finish.
    if (showRename) {
        AlertDialog(
            onDismissRequest = { showRename = false },
            title = { Text("Переименовать тему") },
            text = {
                OutlinedTextField(
                    value = proposedName,
                    onValueChange = { if (it.length <= 100) proposedName = it },
                    label = { Text("Название") },
                    singleLine = true,
                    colors = fieldColors(),
                )
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        vm.renameDeck(deck, proposedName)
                        showRename = false
                    },
                    enabled = proposedName.isNotBlank() && !vm.busy,
                ) { Text("Сохранить") }
            },
            dismissButton = {
                TextButton(onClick = { showRename = false }) { Text("Отмена") }
            },
        )
    }
    // Confirming closes the dialog first and then calls deleteDeck with the deck captured when
    // this screen was composed.
    if (showDelete) {
        AlertDialog(
            onDismissRequest = { showDelete = false },
            title = { Text("Удалить тему?") },
            text = { Text("Все связанные карточки исчезнут из библиотеки. Это действие нельзя отменить.") },
            confirmButton = {
                TextButton(
                    onClick = {
                        showDelete = false
                        vm.deleteDeck(deck)
                    },
                ) { Text("Удалить", color = DarkTerra) }
            },
            dismissButton = {
                TextButton(onClick = { showDelete = false }) { Text("Отмена") }
            },
        )
    }
}

/**
 * One collapsible preview. The expanded flag is remembered per question, so when a different
 * question lands in the same list position its answer starts hidden again.
 */
@Composable
private fun PreviewCard(number: Int, preview: CardPreview) {
    var expanded by remember(preview.question) { mutableStateOf(false) }
    Surface(
        modifier = Modifier.fillMaxWidth().animateContentSize(),
        shape = RoundedCornerShape(21.dp),
        color = Color.White,
    ) {
        Column(Modifier.padding(19.dp)) {
            Text(
                "КАРТОЧКА $number",
                color = DarkTerra,
                letterSpacing = 1.sp,
                style = MaterialTheme.typography.labelMedium,
            )
            Spacer(Modifier.height(8.dp))
            Text(preview.question, style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(12.dp))
            // The same button toggles the answer and switches its label between show and hide.
            TextButton(onClick = { expanded = !expanded }) {
                Text(if (expanded) "Скрыть ответ" else "Показать ответ", color = Terracotta)
            }
            // AnimatedVisibility slides the answer in and out, while animateContentSize on the
            // surface smooths the card's height change.
            AnimatedVisibility(expanded) {
                Column {
                    Text(preview.answer, color = Ink, style = MaterialTheme.typography.bodyLarge)
                    // The quote and its spacer are shown only when the quote has visible text.
                    if (preview.quote.isNotBlank()) {
                        Spacer(Modifier.height(10.dp))
                        Text(preview.quote, color = Muted, style = MaterialTheme.typography.bodyMedium)
                    }
                }
            }
        }
    }
}
