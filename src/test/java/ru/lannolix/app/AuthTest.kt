package ru.lannolix.app

import org.junit.Assert.assertEquals
import org.junit.Test

class AuthTest : AppTest() {
    @Test
    fun signInOpensTodayWithTheDashboard() {
        signIn()
        waitText("Пока всё повторено")
        assertEquals(true, vm.authenticated)
        assertEquals("student", vm.identity?.username)
    }
}
