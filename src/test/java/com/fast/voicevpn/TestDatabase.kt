package com.fast.voicevpn

import androidx.test.core.app.ApplicationProvider
import com.fast.voicevpn.db.DBManager

/**
 * DBManager keeps the first database it opened for the whole JVM, while Robolectric gives every test a new
 * Application and files dir: this opens the database again, through DBManager.init, on this test's files.
 */
fun freshDatabase() {
    DBManager::class.java.getDeclaredField("db").apply { isAccessible = true }.set(DBManager, null)
    DBManager.init(ApplicationProvider.getApplicationContext())
}
