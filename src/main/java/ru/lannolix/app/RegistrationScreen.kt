/*
 * Shows a registration form for phone and password, then a confirmation card once the view model
 * reports a pending registration phone. Field text and the show-password flag are local Compose
 * state. The view model supplies `busy` and `pendingRegistrationPhone` and receives `register`.
 * While `busy` is true, inputs, back navigation and sending are disabled. When
 * `pendingRegistrationPhone` becomes non-null, an effect clears both password fields and the same
 * column switches from the form to the success branch.
 */
package ru.lannolix.app

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Key
import androidx.compose.material.icons.outlined.LockReset
import androidx.compose.material.icons.outlined.Phone
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material3.IconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * Takes its whole request state from `vm` and leaves through `onBack`, which the back arrow, the
 * system back gesture, the login link and the success button all call.
 */
@Composable
fun RegistrationScreen(
    vm: LannolixViewModel,
    onBack: () -> Unit,
) {
    // Kept with `remember`, so the values survive recomposition but are lost when the screen
    // leaves composition or the configuration changes.
    var phone by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var confirmation by remember { mutableStateOf("") }
    var showPassword by remember { mutableStateOf(false) }
    // Read on every recomposition. Null selects the form branch, and any non-null value selects
    // the confirmation branch and keys the effect below.
    val submittedPhone = vm.pendingRegistrationPhone
    // System back is consumed while `vm.busy` is true and does nothing then, matching the disabled
    // arrow in the header.
    BackHandler {
        if (!vm.busy) onBack()
    }

    // Restarts whenever `submittedPhone` changes. On first composition with null it does nothing;
    // once a phone appears, both password strings are emptied so they no longer sit in state after
    // the request. The phone field is left as typed.
    LaunchedEffect(submittedPhone) {
        if (submittedPhone != null) {
            password = ""
            confirmation = ""
        }
    }

    // `verticalScroll` together with `imePadding` lets the form scroll when the keyboard shrinks
    // the visible area.
    val scroll = rememberScrollState()
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(scroll)
            .imePadding()
            .padding(horizontal = 24.dp, vertical = 20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The weighted spacer takes the leftover width, which pushes `BrandMark` to the end of the
        // row.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBack, enabled = !vm.busy) {
                Text("‹", color = Ink, style = MaterialTheme.typography.headlineLarge)
            }
            Spacer(Modifier.width(6.dp))
            Text("Регистрация", color = Ink, style = MaterialTheme.typography.titleLarge)
            Spacer(Modifier.weight(1f))
            BrandMark(40)
        }

        Spacer(Modifier.height(30.dp))
        // The success card and the form are alternatives in the same column, so exactly one of
        // them is shown.
        if (submittedPhone != null) {
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(27.dp),
                color = Color.White,
            ) {
                Column(
                    modifier = Modifier.padding(24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Icon(
                        imageVector = Icons.Outlined.CheckCircle,
                        contentDescription = null,
                        modifier = Modifier.size(60.dp),
                        tint = Moss,
                    )
                    Spacer(Modifier.height(18.dp))
                    Text(
                        text = "Заявка отправлена!",
                        color = Ink,
                        style = MaterialTheme.typography.headlineMedium,
                        textAlign = TextAlign.Center,
                    )
                    Spacer(Modifier.height(12.dp))
                    // Shows the phone held by the view model, not the local `phone` field.
                    Text(
                        text = submittedPhone,
                        color = DarkTerra,
                        style = MaterialTheme.typography.titleMedium,
                    )
                    Spacer(Modifier.height(14.dp))
                    Text(
                        text = "Доступ появится после одобрения администратора. Ваш пароль уже установлен — сохраните его. После подтверждения войдите с этим номером и паролем.",
                        color = Ink,
                        style = MaterialTheme.typography.bodyLarge,
                        textAlign = TextAlign.Center,
                    )
                }
            }
            Spacer(Modifier.height(23.dp))
            // Calls `onBack` directly and, unlike the other exits, is not disabled by `vm.busy`.
            PrimaryButton("Перейти ко входу", onBack)
            Spacer(Modifier.height(12.dp))
            Text(
                text = "При ожидании одобрения повторно отправлять заявку не нужно.",
                color = Muted,
                style = MaterialTheme.typography.bodyMedium,
            )
        } else {

        Text(
            text = "Начните запоминать больше",
            color = Ink,
            style = MaterialTheme.typography.headlineMedium,
        )
        Spacer(Modifier.height(8.dp))
        Text(
            text = "Укажите номер телефона и придумайте пароль. После одобрения заявки администратором вы сможете войти.",
            color = Muted,
            style = MaterialTheme.typography.bodyLarge,
        )
        Spacer(Modifier.height(26.dp))

        // Input is cut to 40 characters, so a pasted 50-character string keeps its first 40.
        // Beyond this cap, the only phone check on the screen is `isNotBlank` in `canSend`.
        OutlinedTextField(
            value = phone,
            onValueChange = { phone = it.take(40) },
            modifier = Modifier.fillMaxWidth(),
            enabled = !vm.busy,
            label = { Text("Телефон") },
            placeholder = { Text("+7 999 123 45 67") },
            leadingIcon = { Icon(Icons.Outlined.Phone, contentDescription = null) },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone, imeAction = ImeAction.Next),
            singleLine = true,
            shape = RoundedCornerShape(17.dp),
            colors = fieldColors(),
        )
        Spacer(Modifier.height(13.dp))
        // Input is capped at 256 characters. The 12-character minimum in the supporting text is
        // enforced only through `canSend`.
        OutlinedTextField(
            value = password,
            onValueChange = { password = it.take(256) },
            modifier = Modifier.fillMaxWidth(),
            enabled = !vm.busy,
            label = { Text("Пароль") },
            leadingIcon = { Icon(Icons.Outlined.Key, contentDescription = null) },
            trailingIcon = {
                IconButton(onClick = { showPassword = !showPassword }, enabled = !vm.busy) {
                    // One `showPassword` flag drives this icon and the visual transformation of
                    // both password fields, so a single tap reveals or hides both.
                    Icon(
                        imageVector = if (showPassword) Icons.Outlined.VisibilityOff else Icons.Outlined.Visibility,
                        contentDescription = if (showPassword) "Скрыть пароль" else "Показать пароль",
                    )
                }
            },
            supportingText = { Text("Минимум 12 символов. Используйте только вашу защищённую парольную фразу.") },
            visualTransformation = if (showPassword) VisualTransformation.None else PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
            singleLine = true,
            shape = RoundedCornerShape(17.dp),
            colors = fieldColors(),
        )
        Spacer(Modifier.height(6.dp))
        // The mismatch error appears only once something is typed, e.g. password "abcdef" with
        // confirmation "abc" is flagged, while an empty confirmation is not. The IME Done action
        // sends `register` whenever `vm.busy` is false, without the length, blank or match
        // conditions of `canSend`.
        OutlinedTextField(
            value = confirmation,
            onValueChange = { confirmation = it.take(256) },
            modifier = Modifier.fillMaxWidth(),
            enabled = !vm.busy,
            label = { Text("Повторите пароль") },
            leadingIcon = { Icon(Icons.Outlined.LockReset, contentDescription = null) },
            supportingText = {
                if (confirmation.isNotEmpty() && confirmation != password) Text("Пароли не совпадают")
            },
            isError = confirmation.isNotEmpty() && confirmation != password,
            visualTransformation = if (showPassword) VisualTransformation.None else PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(onDone = {
                if (!vm.busy) vm.register(phone, password, confirmation)
            }),
            singleLine = true,
            shape = RoundedCornerShape(17.dp),
            colors = fieldColors(),
        )
        Spacer(Modifier.height(18.dp))
        QuietPanel("Регистрация происходит по заявке. Администратор проверит её и откроет доступ.")
        Spacer(Modifier.height(21.dp))
        // All four must hold. An 11-character password gives false; a 12-character matching
        // password with phone "   " also gives false because the phone is blank.
        val canSend = !vm.busy &&
            phone.isNotBlank() &&
            password.length >= 12 &&
            confirmation == password
        // Passes the same three strings as the Done action, with `canSend` as the enabled flag.
        PrimaryButton("Отправить заявку", { vm.register(phone, password, confirmation) }, canSend)
        // The compact indicator animates in below the button for as long as `vm.busy` stays true.
        AnimatedVisibility(vm.busy) {
            LannolixLoadingIndicator(
                modifier = Modifier.padding(top = 14.dp).fillMaxWidth(),
                compact = true
            )
        }
        Spacer(Modifier.height(10.dp))
        // Aligned center on its own, although the column aligns its children to the start;
        // disabled while `vm.busy` is true, like the header arrow.
        TextButton(onClick = onBack, modifier = Modifier.align(Alignment.CenterHorizontally), enabled = !vm.busy) {
            Text("Уже есть аккаунт? Войти")
        }
        Spacer(Modifier.height(23.dp))
        }
    }
}
