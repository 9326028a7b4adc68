/*
 * Shows the user's achievements and their progress. The activity passes the optional title from
 * its launch intent to AchievementsScreen. That composable holds the screen state in remembered
 * MutableStates. loadAchievementsState fills the state once on the IO dispatcher, joining the
 * bundled achievements.json with stored progress rows. Every recomposition then narrows the list
 * twice: first to visible tiers (completed ones plus the next incomplete one per metric), then to
 * the selected category. Two notification flags are refreshed on each resume and after the
 * permission result; they decide whether the enable card shows and whether its button asks for the
 * permission or opens the app's notification settings.
 */
package com.fast.voicevpn.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Trace
import android.provider.Settings
import android.view.View
import androidx.activity.ComponentActivity
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.NotificationsActive
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.core.app.ActivityCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.fast.voicevpn.R
import com.fast.voicevpn.component.ActionButton
import com.fast.voicevpn.component.ActionButtonType
import com.fast.voicevpn.component.AchievementCard
import com.fast.voicevpn.component.CategoryChip
import com.fast.voicevpn.component.HeroPanel
import com.fast.voicevpn.component.HeroStat
import com.fast.voicevpn.component.SectionCard
import com.fast.voicevpn.component.InfoMessageRow
import com.fast.voicevpn.component.getCategoryIcon
import com.fast.voicevpn.db.DBManager
import com.fast.voicevpn.db.entity.AchievementProgress
import com.fast.voicevpn.helper.EdgeToEdgeHelper
import com.fast.voicevpn.ui.LocalDimens
import com.fast.voicevpn.ui.VoiceVpnTheme
import org.json.JSONObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The only exit passed down to the screen is finish(), so the back arrow closes this activity.
 */
class AchievementsActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        EdgeToEdgeHelper.apply(this)
        // The unlock notification names the achievement to scroll to.
        val achievementTitle = intent.getStringExtra("achievement_title")
        // The title is read once in onCreate and stays fixed for the life of this composition.
        setContent {
            VoiceVpnTheme {
                AchievementsScreen(onBack = { finish() }, initialAchievementTitle = achievementTitle)
            }
        }
    }
}

/**
 * One category of achievements.json; [id] is what [Achievement.categoryId] refers to.
 */
data class AchievementCategory(
    val id: String,
    val title: String
)

/**
 * One achievement of achievements.json joined with its stored progress.
 */
data class Achievement(
    val id: String,
    val categoryId: String,
    val title: String,
    val description: String,
    val metric: String,
    val type: String,
    val target: Int,
    val rewardCredits: Int,
    val rewardPoints: Int,
    val currentProgress: Int,
    val isCompleted: Boolean,
    val unlockedAt: Long?
)

/**
 * Starts loading; loadAchievementsState returns the filled state with isLoading false.
 */
data class AchievementsUiState(
    val isLoading: Boolean = true,
    val version: Int = 1,
    val categories: List<AchievementCategory> = emptyList(),
    val achievements: List<Achievement> = emptyList(),
    val completedCount: Int = 0,
    val totalCreditsEarned: Int = 0,
    val totalPointsEarned: Int = 0
)

@Composable
fun AchievementsScreen(
    onBack: () -> Unit,
    initialAchievementTitle: String? = null
) {
    /**
     * The context is used both as a Context and as an Activity; the cast yields null when it is
     * not an Activity, and then no permission request can be offered.
     */
    val context = LocalContext.current
    val view = androidx.compose.ui.platform.LocalView.current
    val activity = context as? Activity
    /**
     * Starts with isLoading true and is later replaced as a whole by the loaded state.
     */
    val uiState = remember { mutableStateOf(AchievementsUiState()) }
    /**
     * Null means the "All" chip, so no category filter is applied.
     */
    val selectedCategoryId = remember { mutableStateOf<String?>(null) }
    /**
     * remember computes this only on first composition; later values come from the resume observer
     * and the permission callback.
     */
    val notificationsEnabled = remember {
        mutableStateOf(isNotificationsAllowed(context))
    }
    val canRequestNotificationPermission = remember {
        mutableStateOf(canRequestNotifications(activity, notificationsEnabled.value))
    }
    val listState = rememberLazyListState()
    /**
     * Updates both flags from the result, so the enable card disappears as soon as the permission
     * is granted.
     */
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        notificationsEnabled.value = granted
        canRequestNotificationPermission.value = canRequestNotifications(activity, granted)
    }

    val lifecycleOwner = LocalLifecycleOwner.current
    /**
     * Re-checks the permission on every ON_RESUME, which picks up changes the user made in system
     * settings. Keyed on the owner and activity, the observer is re-registered if they change and
     * removed on dispose.
     */
    DisposableEffect(lifecycleOwner, activity) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                val enabled = isNotificationsAllowed(context)
                notificationsEnabled.value = enabled
                canRequestNotificationPermission.value = canRequestNotifications(activity, enabled)
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }

    /**
     * Runs once when the screen enters composition. The finally block closes the trace section
     * even if the coroutine is cancelled during the load.
     */
    LaunchedEffect(Unit) {
        Trace.beginSection("AchievementsScreen.loadState")
        try {
            uiState.value = loadAchievementsState(context)
        } finally {
            Trace.endSection()
        }
    }

    /**
     * Keyed on isLoading so it runs again when loading ends. Titles must match exactly, and the
     * first match wins. A target that is a hidden later tier is not in the visible list, so
     * indexOfFirst gives -1 and nothing scrolls.
     */
    LaunchedEffect(uiState.value.isLoading, initialAchievementTitle) {
        if (uiState.value.isLoading || initialAchievementTitle == null) return@LaunchedEffect
        val targetAchievement = uiState.value.achievements.firstOrNull {
            it.title == initialAchievementTitle
        } ?: return@LaunchedEffect

        // The filter is cleared so the target card is present. The index is then computed over the
        // unfiltered visible list, which equals the displayed list when no category is selected.
        selectedCategoryId.value = null
        val visibleAchievements = visibleAchievements(uiState.value.achievements)
        val targetIndex = visibleAchievements.indexOfFirst { it.id == targetAchievement.id }
        if (targetIndex >= 0) {
            // The header and info items come before the achievement cards.
            listState.animateScrollToItem(targetIndex + 2)
        }
    }

    /**
     * Logs, once per view, how many SurfaceViews the whole window hierarchy contains, counting
     * from the root view.
     */
    LaunchedEffect(view) {
        android.util.Log.d("AchievementsSurface", "SurfaceView count=${countSurfaceViews(view.rootView)}")
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { AchievementsScreenTitle() },
                navigationIcon = { AchievementsScreenNavigationIcon(onBack) },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = colorResource(id = R.color.background)
                )
            )
        },
        containerColor = colorResource(id = R.color.background)
    ) { innerPadding ->
        val backgroundBrush = Brush.verticalGradient(
            listOf(
                colorResource(id = R.color.background),
                colorResource(id = R.color.background_darker)
            )
        )
        val achievements = uiState.value.achievements
        // Recomputed only when the achievements list instance changes, meaning after a load.
        val visibleAchievements by remember(achievements) {
        derivedStateOf { visibleAchievements(uiState.value.achievements) }
        }
        // Example: with category "x" selected, only visible achievements whose categoryId is "x"
        // remain; with null, every visible achievement is kept.
        val filteredAchievements by remember(visibleAchievements, selectedCategoryId.value) {
            derivedStateOf {
                visibleAchievements.filter { achievement ->
                    selectedCategoryId.value == null || achievement.categoryId == selectedCategoryId.value
                }
            }
        }

        // Item order is header (index 0), info item (1), then the loading card, the empty card, or
        // the cards followed by the hint. The scroll offset in the effect above depends on this
        // order.
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .background(backgroundBrush)
                .padding(innerPadding),
            state = listState,
            contentPadding = PaddingValues(
                horizontal = dimensionResource(id = R.dimen.padding),
                vertical = dimensionResource(id = R.dimen.padding_large)
            ),
            verticalArrangement = Arrangement.spacedBy(dimensionResource(id = R.dimen.spacing_sections))
        ) {
            item { AchievementsHeader(state = uiState.value) }
            item {
                AchievementsScreenItem(
                    permissionLauncher = permissionLauncher,
                    context = context,
                    notificationsEnabled = notificationsEnabled,
                    canRequestNotificationPermission = canRequestNotificationPermission,
                    uiState = uiState,
                    selectedCategoryId = selectedCategoryId
                )
            }
            // While loading, only LoadingState follows the header items.
            // AchievementUnlockHint is added only after at least one card.
            if (uiState.value.isLoading) {
                item { LoadingState() }
            } else if (filteredAchievements.isEmpty()) {
                item { EmptyState() }
            } else {
                // Achievement ids serve as item keys, so ids in achievements.json must be unique;
                // LazyColumn rejects duplicate keys.
                items(
                    count = filteredAchievements.size,
                    key = { index -> filteredAchievements[index].id },
                    contentType = { "achievement_card" }
                ) { index ->
                    AchievementCard(
                        achievement = filteredAchievements[index],
                        allAchievements = uiState.value.achievements
                    )
                }
                item { AchievementUnlockHint() }
            }
        }
    }
}

/**
 * The header counts all loaded achievements, including hidden tiers. For example, 3 completed out
 * of 20 parsed shows "3/20". The credit and point totals are the sums over completed achievements
 * that the loader already computed.
 */
@Composable
internal fun AchievementsHeader(
    state: AchievementsUiState
) {
    val textColor = colorResource(id = R.color.text_color)
    val primaryColor = colorResource(id = R.color.primary)
    val secondaryColor = colorResource(id = R.color.vpn_connecting)

    HeroPanel(
        label = "Keep the streak going",
        headline = "Achievements",
        stats = listOf(
            HeroStat(
                title = "Unlocked",
                value = "${state.completedCount}/${state.achievements.size}",
                accent = primaryColor
            ),
            HeroStat(
                title = "Credits",
                value = "+${state.totalCreditsEarned}",
                accent = secondaryColor
            ),
            HeroStat(
                title = "Points",
                value = "+${state.totalPointsEarned}",
                accent = textColor.copy(alpha = 0.8f)
            )
        ),
        gradientStart = primaryColor.copy(alpha = 0.35f),
        gradientEnd = colorResource(id = R.color.background_darker)
    )
}

/**
 * The general explanation row always shows; the filter hint and chips appear only when at least
 * one category was parsed.
 */
@Composable
internal fun HowAchievementsWorkSection(
    categories: List<AchievementCategory>,
    selectedCategoryId: String?,
    onCategorySelected: (String?) -> Unit
) {
    SectionCard(title = "How achievements work") {
        InfoMessageRow(
            title = "Earn credits and points",
            subtitle = "Complete challenges while you use VoiceVPN to unlock extra credits and profile points.",
            tint = colorResource(id = R.color.primary)
        )

        if (categories.isNotEmpty()) {
            InfoMessageRow(
                title = "Filter achievements",
                subtitle = "Tap a chip to focus on a category or view them all together.",
                tint = colorResource(id = R.color.vpn_connecting)
            )

            CategoryFilterRow(
                categories = categories,
                selectedCategoryId = selectedCategoryId,
                onCategorySelected = onCategorySelected
            )
        }
    }
}

/**
 * The "All" chip is selected whenever no category id is set. Each category chip passes its own id
 * upward, and the caller stores it as the current filter.
 */
@Composable
internal fun CategoryFilterRow(
    categories: List<AchievementCategory>,
    selectedCategoryId: String?,
    onCategorySelected: (String?) -> Unit
) {
    val dimens = LocalDimens.current
    FlowRow(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(dimens.paddingSmall),
        verticalArrangement = Arrangement.spacedBy(dimens.paddingSmall)
    ) {
        CategoryChip(
            label = "All",
            selected = selectedCategoryId == null,
            icon = Icons.Default.Star,
            onClick = { onCategorySelected(null) }
        )

        categories.forEach { category ->
            CategoryChip(
                label = category.title,
                selected = selectedCategoryId == category.id,
                icon = getCategoryIcon(category.id),
                onClick = { onCategorySelected(category.id) }
            )
        }
    }
}

/**
 * Shown instead of the cards while uiState is still loading.
 */
@Composable
internal fun LoadingState() {
    SectionCard(title = "Achievements") {
        LoadingStateContent()
    }
}

/**
 * Shown when loading finished but the filtered list is empty; this covers a failed load as well as
 * a category with no visible achievements.
 */
@Composable
internal fun EmptyState() {
    val textColor = colorResource(id = R.color.text_color)

    SectionCard(title = "Achievements") {
        InfoMessageRow(
            title = "No achievements yet",
            subtitle = "Start using the app and we'll track your progress automatically.",
            tint = colorResource(id = R.color.primary)
        )
        Text(
            text = "Keep VoiceVPN running to begin unlocking rewards.",
            color = textColor.copy(alpha = 0.75f),
            style = MaterialTheme.typography.bodyMedium
        )
    }
}

/**
 * onEnable is supplied by AchievementsScreenItem, which chooses between the permission request and
 * the settings screen.
 */
@Composable
internal fun NotificationsRequiredCard(onEnable: () -> Unit) {
    SectionCard(title = "Enable notifications to earn") {
        InfoMessageRow(
            title = "Achievements need notifications",
            subtitle = "Keep push notifications on so we can track and grant achievement rewards. A big portion of credits comes from achievements.",
            icon = Icons.Default.NotificationsActive,
            tint = colorResource(id = R.color.primary)
        )
        ActionButton(
            "Enable notifications",
            Icons.Default.NotificationsActive,
            ActionButtonType.PrimaryFullWidth,
            modifier = Modifier.fillMaxWidth(),
            onClick = onEnable
        )
    }
}

@Composable
internal fun AchievementsScreenTitle() {
    Text(
        text = "Achievements",
        color = colorResource(id = R.color.text_color),
        fontWeight = FontWeight.Bold
    )
}

/**
 * The tap is forwarded to onBack; the activity passes finish().
 */
@Composable
internal fun AchievementsScreenNavigationIcon(onBack: () -> Unit) {
    IconButton(onClick = onBack) {
        Icon(
            Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Back",
            tint = colorResource(id = R.color.white)
        )
    }
}

/**
 * The info item under the header: the notifications-required card while notifications are off
 * (asks for the permission when it can still be requested, else opens the app's notification
 * settings), then the explanation with the category filter.
 */
@Composable
internal fun AchievementsScreenItem(
    permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    context: Context,
    notificationsEnabled: MutableState<Boolean>,
    canRequestNotificationPermission: MutableState<Boolean>,
    uiState: MutableState<AchievementsUiState>,
    selectedCategoryId: MutableState<String?>
) {
    // The notifications card sits above the explanation and is composed only while notifications
    // are off.
    Column(verticalArrangement = Arrangement.spacedBy(dimensionResource(id = R.dimen.spacing_sections))) {
        if (!notificationsEnabled.value) {
            NotificationsRequiredCard(
                onEnable = {
                    if (canRequestNotificationPermission.value) {
                        permissionLauncher.launch(android.Manifest.permission.POST_NOTIFICATIONS)
                    } else {
                        openNotificationSettings(context)
                    }
                }
            )
        }
        // Selecting a chip writes straight into the shared state, which re-derives
        // filteredAchievements in AchievementsScreen.
        HowAchievementsWorkSection(
            categories = uiState.value.categories,
            selectedCategoryId = selectedCategoryId.value,
            onCategorySelected = { selectedCategoryId.value = it }
        )
    }
}

// Footer under the cards: later tiers of a metric stay hidden until the current one is done.
@Composable
internal fun AchievementUnlockHint() {
    Text(
        text = stringResource(id = R.string.achievement_unlock_hint),
        modifier = Modifier.fillMaxWidth(),
        color = colorResource(id = R.color.text_color).copy(alpha = 0.75f),
        style = MaterialTheme.typography.bodySmall
    )
}

// Body of the loading card.
@Composable
internal fun LoadingStateContent() {
    Row(
        horizontalArrangement = Arrangement.spacedBy(dimensionResource(id = R.dimen.padding_small)),
        verticalAlignment = Alignment.CenterVertically
    ) {
        CircularProgressIndicator(
            modifier = Modifier.size(dimensionResource(id = R.dimen.padding_large)),
            color = colorResource(id = R.color.primary)
        )
        Text(
            text = stringResource(id = R.string.loading),
            color = colorResource(id = R.color.text_color)
        )
    }
}

/**
 * Below API 33 there is no runtime notification permission, so notifications count as allowed.
 */
private fun isNotificationsAllowed(context: Context): Boolean {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return true
    return context.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) ==
        PackageManager.PERMISSION_GRANTED
}

/**
 * Returns false below API 33, when notifications are already enabled, or when there is no Activity
 * to ask from.
 */
private fun canRequestNotifications(activity: Activity?, alreadyEnabled: Boolean): Boolean {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return false
    if (alreadyEnabled || activity == null) return false

    val shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(
        activity,
        android.Manifest.permission.POST_NOTIFICATIONS
    )
    val isDenied = activity.checkSelfPermission(
        android.Manifest.permission.POST_NOTIFICATIONS
    ) != PackageManager.PERMISSION_GRANTED

    // On API 33+ with an Activity, isDenied is true whenever the permission is not granted, so
    // this returns true in every case that reaches here.
    return shouldShowRationale || isDenied
}

/**
 * Below API 33 this does nothing. NEW_TASK lets the settings screen start from a Context that is
 * not an Activity.
 */
private fun openNotificationSettings(context: Context) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
    val intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).apply {
        putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
    context.startActivity(intent)
}

// Keeps completed achievements plus the lowest-target incomplete one of each metric.
private fun visibleAchievements(achievements: List<Achievement>): List<Achievement> {
    if (achievements.isEmpty()) return achievements

    // Example: metric "m" with targets 1, 5 and 10, where only 1 is completed, maps to the id with
    // target 5, so 1 and 5 stay visible and 10 is hidden. When every tier is completed the value
    // is null and only completed ones remain. sortedBy is stable, so with equal targets the
    // earlier entry in the file wins.
    val nextIncompleteIdByMetric = achievements
        .groupBy { it.metric }
        .mapValues { (_, metricAchievements) ->
            metricAchievements
                .sortedBy { it.target }
                .firstOrNull { !it.isCompleted }
                ?.id
        }

    // filter keeps the original file order, not target order.
    return achievements.filter { achievement ->
        achievement.isCompleted || nextIncompleteIdByMetric[achievement.metric] == achievement.id
    }
}

/**
 * Runs on the IO dispatcher because it reads an asset and the database. Any exception is printed
 * and swallowed, and the state is still returned with isLoading false. A blank file gives empty
 * lists and version 1.
 */
suspend fun loadAchievementsState(context: Context): AchievementsUiState {
    return withContext(Dispatchers.IO) {
        var version = 1
        val categories = mutableListOf<AchievementCategory>()
        val achievements = mutableListOf<Achievement>()

        try {
            val jsonString = context.assets.open("achievements.json").bufferedReader().use {
                it.readText()
            }
            if (jsonString.isNotBlank()) {
                val root = JSONObject(jsonString)
                version = root.optInt("version", 1)
                // Categories are added before achievements are parsed, so if parsing achievements
                // throws, the categories stay and the achievement list stays empty.
                categories += parseCategories(root.getJSONArray("categories"))
                val achievementsArray = root.getJSONArray("achievements")
                // Progress rows are keyed by achievementId; if two rows share an id, associateBy
                // keeps the later one.
                val progressList = DBManager.achievementProgressDao.getAll()
                val progressById = progressList.associateBy { it.achievementId }
                achievements += parseAchievements(achievementsArray, progressById)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Counts and totals are taken over all parsed achievements, hidden tiers included.
        val completed = achievements.filter { it.isCompleted }
        AchievementsUiState(
            isLoading = false,
            version = version,
            categories = categories,
            achievements = achievements,
            completedCount = completed.size,
            totalCreditsEarned = completed.sumOf { it.rewardCredits },
            totalPointsEarned = completed.sumOf { it.rewardPoints }
        )
    }
}

/**
 * getString throws when "id" or "title" is missing, which aborts the whole load through the
 * caller's catch.
 */
private fun parseCategories(array: org.json.JSONArray): List<AchievementCategory> {
    val categories = mutableListOf<AchievementCategory>()
    for (index in 0 until array.length()) {
        val item = array.getJSONObject(index)
        categories.add(
            AchievementCategory(
                id = item.getString("id"),
                title = item.getString("title")
            )
        )
    }
    return categories
}

 /**
  * All listed keys are required; reward must be an object holding integer "credits" and "points".
  * One malformed entry throws and drops every achievement.
  */
 private fun parseAchievements(
     array: org.json.JSONArray,
     progressById: Map<String, AchievementProgress>
 ): List<Achievement> {
    val achievements = mutableListOf<Achievement>()
    for (index in 0 until array.length()) {
        val item = array.getJSONObject(index)
        val reward = item.getJSONObject("reward")
        val target = item.getInt("target")
        val achievementId = item.getString("id")
        val progressEntry = progressById[achievementId]
        val currentProgress = progressValue(progressEntry, target)
        // A stored unlockedAt above 0 marks completion even when progress is below target.
        // Example: target 10, current 4, unlockedAt 5 gives isCompleted true.
        val unlockedFromDb = (progressEntry?.unlockedAt ?: 0L) > 0L
        // Without an unlock time, reaching the target completes it: target 10 and current 10 is
        // completed, current 9 is not.
        val isCompleted = unlockedFromDb || currentProgress >= target

        achievements.add(
            Achievement(
                id = achievementId,
                categoryId = item.getString("category"),
                title = item.getString("title"),
                description = item.getString("description"),
                metric = item.getString("metric"),
                type = item.getString("type"),
                target = target,
                rewardCredits = reward.getInt("credits"),
                rewardPoints = reward.getInt("points"),
                currentProgress = currentProgress,
                isCompleted = isCompleted,
                unlockedAt = progressEntry?.unlockedAt?.takeIf { it > 0L }
            )
        )
    }
    return achievements
}

// A stored progress entry without a non-zero "current" value counts as having reached the target.
private fun progressValue(progress: AchievementProgress?, target: Int): Int {
    // Missing extraJson, unparsable JSON, or a missing "current" key all yield 0 here.
    val fromJson = progress?.extraJson?.let { json ->
        runCatching { JSONObject(json).optInt("current", 0) }.getOrDefault(0)
    } ?: 0
    // Examples with target 10: extraJson {"current":4} gives 4; a row whose current is 0 or absent
    // gives 10; no row gives 0. A negative current is returned as is.
    return when {
        fromJson != 0 -> fromJson
        progress == null -> 0
        else -> target
    }
}

/**
 * Depth-first count that includes the starting view itself; null counts as 0.
 */
private fun countSurfaceViews(view: View?): Int {
    if (view == null) return 0
    var count = if (view is android.view.SurfaceView) 1 else 0
    if (view is android.view.ViewGroup) {
        for (index in 0 until view.childCount) {
            count += countSurfaceViews(view.getChildAt(index))
        }
    }
    return count
}
