package ru.lannolix.app

import android.graphics.BitmapFactory
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Remove
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

@Composable
fun Pill(text: String, container: Color, content: Color) {
    Surface(shape = RoundedCornerShape(50), color = container) {
        Text(text, Modifier.padding(horizontal = 11.dp, vertical = 4.dp), color = content, style = MaterialTheme.typography.labelMedium)
    }
}

@Composable
fun PrimaryButton(text: String, onClick: () -> Unit, enabled: Boolean = true) {
    Button(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().height(52.dp),
        enabled = enabled,
        shape = RoundedCornerShape(16.dp),
        colors = ButtonDefaults.buttonColors(containerColor = Terracotta, disabledContainerColor = Dust),
    ) { Text(text) }
}

@Composable
fun SecondaryButton(text: String, onClick: () -> Unit, enabled: Boolean = true) {
    OutlinedButton(onClick = onClick, modifier = Modifier.fillMaxWidth().height(50.dp), enabled = enabled, shape = RoundedCornerShape(16.dp)) {
        Text(text, color = if (enabled) Ink else Muted)
    }
}

@Composable
fun QuietPanel(text: String) {
    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(20.dp), color = Dust) {
        Text(text, Modifier.padding(16.dp), color = Ink, style = MaterialTheme.typography.bodyMedium)
    }
}

@Composable
fun BrandMark(size: Int) {
    Image(painterResource(R.drawable.lannolix_logo), "Lannolix", Modifier.size(size.dp))
}

@Composable
fun LannolixLoadingIndicator(modifier: Modifier = Modifier, compact: Boolean = false) {
    Box(modifier, contentAlignment = Alignment.Center) {
        CircularProgressIndicator(Modifier.size(if (compact) 26.dp else 46.dp), color = Terracotta, trackColor = Dust)
    }
}

@Composable
fun LoadingLine() {
    LinearProgressIndicator(Modifier.fillMaxWidth().padding(vertical = 8.dp), color = Terracotta, trackColor = Dust)
}

@Composable
fun fieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedBorderColor = Terracotta,
    unfocusedBorderColor = Dust,
    focusedLabelColor = DarkTerra,
    cursorColor = Terracotta,
)

private val imageHttp = OkHttpClient()

/** An image of the server's, fetched with the session cookie; nothing for a path on another host. */
@Composable
fun RemoteImage(vm: LannolixViewModel, path: String, description: String) {
    val url = vm.api.imageUrl(path) ?: return
    val image by produceState<ImageBitmap?>(null, url) {
        value = withContext(Dispatchers.IO) {
            try {
                val request = Request.Builder().url(url).header("Cookie", vm.api.cookieHeader()).build()
                imageHttp.newCall(request).execute().use { response ->
                    if (response.isSuccessful) BitmapFactory.decodeStream(response.body?.byteStream())?.asImageBitmap() else null
                }
            } catch (exception: Exception) {
                null
            }
        }
    }
    image?.let {
        Image(it, description, Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)), contentScale = ContentScale.FillWidth)
    }
}

@Composable
fun DeckStat(label: String, value: String) {
    Surface(shape = RoundedCornerShape(17.dp), color = Dust) {
        Column(Modifier.padding(horizontal = 14.dp, vertical = 10.dp)) {
            Text(value, color = Ink, style = MaterialTheme.typography.titleMedium)
            Text(label, color = Muted, style = MaterialTheme.typography.labelMedium)
        }
    }
}

@Composable
fun DeckTile(deck: Deck, onOpen: () -> Unit, onStudy: () -> Unit) {
    Surface(onClick = onOpen, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(23.dp), color = Color.White) {
        Column(Modifier.padding(18.dp)) {
            Text(deck.title, color = Ink, style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(4.dp))
            Text(
                "${deck.total} карточек · ${deck.due} к повторению · ${deck.learned} выучено",
                color = Muted,
                style = MaterialTheme.typography.labelMedium,
            )
            deck.deadline?.let { Text("Срок: $it", color = DarkTerra, style = MaterialTheme.typography.labelMedium) }
            LinearProgressIndicator(
                progress = { deck.progress },
                modifier = Modifier.fillMaxWidth().padding(vertical = 10.dp),
                color = Moss,
                trackColor = Dust,
            )
            TextButton(onClick = onStudy) { DeckTileLabel(deck)() }
        }
    }
}

@Composable
fun EmptyState() {
    Column(Modifier.fillMaxWidth().padding(vertical = 12.dp)) {
        Text("Здесь пока пусто", color = Ink, style = MaterialTheme.typography.titleMedium)
        Text("Добавьте материал, и карточки появятся сами.", color = Muted, style = MaterialTheme.typography.bodyMedium)
    }
}

@Composable
fun studyActionLabel() {
    Text("Ответить по памяти", color = DarkTerra)
}

/** The card's header; its two controls switch the study mode. */
@Composable
fun CardHeader(
    card: StudyCard,
    minusReverseEnabled: Boolean,
    plusReverseEnabled: Boolean,
    onMinusReverse: () -> Unit,
    onPlusReverse: () -> Unit,
) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(card.question, Modifier.weight(1f), color = Ink, style = MaterialTheme.typography.titleMedium, maxLines = 2)
        IconButton(onMinusReverse, enabled = minusReverseEnabled) { Icon(Icons.Outlined.Remove, "Сменить режим") }
        IconButton(onPlusReverse, enabled = plusReverseEnabled) { Icon(Icons.Outlined.Add, "Сменить режим") }
    }
}

/** Shown under the options once the quiz is answered. */
fun StudyQuizAnswerContent(vm: LannolixViewModel): @Composable AnimatedVisibilityScope.() -> Unit = {
    SecondaryButton("Следующая карточка", vm::nextAfterQuiz)
}

/** Click callback of one quiz option: answers with its index. */
internal class StudyQuizOptionClick(
    private val vm: LannolixViewModel,
    private val index: Int,
) : () -> Unit {
    override fun invoke() {
        vm.answerChoice(index)
    }
}
