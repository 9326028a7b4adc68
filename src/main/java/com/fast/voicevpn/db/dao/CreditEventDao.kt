/*
 * Keeps a ledger of credit changes. Each trigger method works out a delta from its own rules and
 * passes it to applyDelta. applyDelta adds the delta to the latest stored balance, inserts the
 * row, emits it on DBManager.creditEvents and queues it for PowerSync. Subclasses supply the
 * storage queries and may override now(). Each row's balanceAfter is derived only from the
 * previous latest balance, so rows carry a running total rather than a separately stored balance.
 * onConnectionInitiated also opens a session through sessionDao before its insert, and the new
 * session id becomes the event's dedupKey.
 */
package com.fast.voicevpn.db.dao

import com.fast.voicevpn.db.DBManager
import com.fast.voicevpn.db.entity.CreditEvent
import com.fast.voicevpn.db.sync.PowerSyncQueue
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.flow.Flow

abstract class CreditEventDao {

    companion object {
        const val CATEGORY_USER = "user"
        const val CATEGORY_SYSTEM = "system"
        const val KIND_AD_REWARD = "ad_reward"
        const val KIND_CONNECT_INITIAL = "connect_initial"
        const val KIND_VPN_HEARTBEAT = "vpn_heartbeat"
        const val KIND_IAP_PURCHASE = "iap_purchase"
        const val KIND_QUIZ_PLAY = "quiz_play"

        // Deduplication rule: a connection-init event within 10 seconds of the
        // previous one is still recorded, but deducts nothing.
        private const val CONNECT_DEDUP_WINDOW_MILLIS = 10_000L

        // Deduplication rule: the VPN heartbeat deducts 1 credit at most once per
        // 25 minutes. dedupKey is the sessionId so a new session starts fresh.
        private const val HEARTBEAT_MIN_INTERVAL_MILLIS = 25 * 60_000L
    }

    /**
     * The dedup windows and event timestamps read this clock. The premium check in
     * onConnectionInitiated and the day in onGameQuizOpened read the system clock directly
     * instead.
     */
    protected open fun now(): Long = System.currentTimeMillis()

    // ── DB operations ────────────────────────────────────────────────────────
    abstract suspend fun getAll(): List<CreditEvent>

    abstract suspend fun getLastEvent(): CreditEvent?

    protected abstract suspend fun getLatestBalance(): Int?

    abstract fun observeLatestBalance(): Flow<Int?>

    protected abstract suspend fun insertInternal(creditEvent: CreditEvent): Long

    /**
     * getLastEventByKind ignores dedupKey, so the connection window spans sessions. The dedup
     * lookup narrows to one session or one day key.
     */
    protected abstract suspend fun getLastEventByKind(kind: String): CreditEvent?
    protected abstract suspend fun getLastEventByKindAndDedup(kind: String, dedupKey: String): CreditEvent?

    protected open suspend fun applyDelta(
        delta: Int,
        category: String,
        kind: String,
        origin: String,
        dedupKey: String? = null,
        payloadJson: String? = null
    ): CreditEvent {
        // With no prior rows, the balance starts from 0. For example, a latest balance of 5 and a
        // delta of -2 give balanceAfter 3. Nothing here stops the result from going below zero.
        val balance = (getLatestBalance() ?: 0) + delta
        val event = CreditEvent(
            timestamp = now(),
            delta = delta,
            balanceAfter = balance,
            category = category,
            kind = kind,
            origin = origin,
            dedupKey = dedupKey,
            payloadJson = payloadJson
        )
        val id = insertInternal(event)
        // The copy carries the generated row id, so observers and the sync queue see the stored
        // identity rather than the unsaved one.
        val finalEvent = event.copy(id = id)

        // Notify observers of the new event.
        DBManager.creditEvents.emit(finalEvent)

        // ── Queue the inserted row for PowerSync ─────────────────────────────
        DBManager.powerSyncQueue.enqueue(
            tableName = "credit_events",
            localRef = id.toString(),
            remoteId = finalEvent.psRemoteId,
            operation = PowerSyncQueue.Operation.INSERT,
            payloadJson = payloadJson
        )

        return finalEvent
    }

    // ── Trigger methods ──────────────────────────────────────────────────────
    open suspend fun onAdWatched(
        level: Int,
        source: String? = null,
        origin: String = "ads"
    ): Pair<CreditEvent, Int> {
        // Levels 1 to 3 map to 2, 3 and 4 credits; level 2, for example, yields delta 3. Any other
        // level throws before anything is written.
        val delta = when (level) {
            1 -> 2
            2 -> 3
            3 -> 4
            else -> throw IllegalArgumentException("Unsupported ad level: $level")
        }
        val payload = if (source != null) "{\"source\":\"$source\",\"level\":$level}" else null
        val event = applyDelta(delta, CATEGORY_USER, KIND_AD_REWARD, origin, payloadJson = payload)
        return event to delta
    }

    open suspend fun onConnectionInitiated(
        origin: String = "vpn_connection",
        sessionId: Long? = null,
        networkType: String? = null,
        freeRestore: Boolean = false
    ): Pair<CreditEvent, Long> {
        val now = now()
        val lastConnect = getLastEventByKind(KIND_CONNECT_INITIAL)

        // Deduction skipped when: deduped within the window, the user is free-restored,
        // or an active subscription is in effect.
        val isDedupedEvent = lastConnect != null &&
            (now - lastConnect.timestamp) < CONNECT_DEDUP_WINDOW_MILLIS
        val subscriptionUntilDate = DBManager.stateDao.getSubscriptionUntilDate()
        val isPremium = subscriptionUntilDate > System.currentTimeMillis()

        // For example, a connect 4 seconds after the previous one is deduped: it still inserts a
        // row, but with delta 0. Otherwise the charge is -2 unless freeRestore is set or the
        // subscription end lies in the future.
        val delta = if (freeRestore || isDedupedEvent || isPremium) 0 else -2
        val balance = getLatestBalance()
        // The session is opened with the balance read before this connection's deduction is
        // applied.
        val session = DBManager.sessionDao.startSession(balance ?: 0, networkType)
        val sid = session.id

        // dedupTooSoon records why a zero delta happened. It is false for free-restore and premium
        // cases, even though those also give 0.
        val payload = "{\"sessionId\":$sid,\"dedupTooSoon\":$isDedupedEvent}"
        val event = applyDelta(
            delta = delta,
            category = CATEGORY_SYSTEM,
            kind = KIND_CONNECT_INITIAL,
            origin = origin,
            dedupKey = sid.toString(),
            payloadJson = payload
        )
        return event to sid
    }

    open suspend fun onGameQuizOpened(origin: String = "game_quiz"): Pair<CreditEvent, Int> {
        val today = LocalDate.now(ZoneId.systemDefault())
        // Because the key joins origin and the local calendar day, each origin can earn at most
        // one reward per day, and a new day gives a new key.
        val dedupKey = "$origin:$today"
        val lastQuiz = getLastEventByKindAndDedup(KIND_QUIZ_PLAY, dedupKey)

        val lastDate = lastQuiz?.let {
            Instant.ofEpochMilli(it.timestamp)
                .atZone(ZoneId.systemDefault()).toLocalDate()
        }
        // The lookup key already contains today, so any row found normally falls on today. With no
        // row, lastDate is null, the comparison is false and the delta is 1.
        val alreadyRewardedToday = lastDate == today

        val delta = if (alreadyRewardedToday) 0 else 1
        val payload = "{\"rewardedToday\":$alreadyRewardedToday,\"origin\":\"$origin\",\"day\":\"$today\"}"
        val event = applyDelta(
            delta = delta,
            category = CATEGORY_USER,
            kind = KIND_QUIZ_PLAY,
            origin = origin,
            dedupKey = dedupKey,
            payloadJson = payload
        )
        return event to delta
    }

    open suspend fun onIapPurchase(
        credits: Int,
        purchaseId: String,
        origin: String = "iap"
    ): Pair<CreditEvent, Int> {
        // The credits value is applied as given, with no sign or range check, and purchaseId is
        // not used as a dedupKey.
        val payload = "{\"purchaseId\":\"$purchaseId\"}"
        val event = applyDelta(
            delta = credits,
            category = CATEGORY_USER,
            kind = KIND_IAP_PURCHASE,
            origin = origin,
            payloadJson = payload
        )
        return event to credits
    }

    /**
     * Heartbeat: while a VPN session is alive, 1 credit is deducted at most
     * once per 25 minutes. Deducts nothing when one was already deducted
     * within the window, or when the balance is not positive.
     */
    open suspend fun onVpnHeartbeat(
        sessionId: String,
        origin: String = "vpn_heartbeat"
    ): CreditEvent? {
        val now = now()
        // The sessionId serves as the dedup key, so each session keeps its own 25-minute window.
        val lastEventForSession = getLastEventByKindAndDedup(KIND_VPN_HEARTBEAT, sessionId)

        // Was an event already deducted for this session within the window?
        val isDeductedWithinWindow = lastEventForSession != null &&
            (now - lastEventForSession.timestamp) < HEARTBEAT_MIN_INTERVAL_MILLIS

        // For example, a heartbeat 20 minutes after the last one returns null and writes nothing,
        // while one after 30 minutes goes on to the balance check.
        if (isDeductedWithinWindow) return null

        // Is the balance unable to allow another debit?
        val balance = getLatestBalance()
        // A missing balance counts as 0, so a ledger with no rows never receives a heartbeat
        // debit.
        if ((balance ?: 0) <= 0) return null

        return applyDelta(
            delta = -1,
            category = CATEGORY_SYSTEM,
            kind = KIND_VPN_HEARTBEAT,
            origin = origin,
            dedupKey = sessionId,
            payloadJson = null
        )
    }
}
