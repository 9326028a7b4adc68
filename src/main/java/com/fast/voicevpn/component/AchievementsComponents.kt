package com.fast.voicevpn.component

import android.text.format.DateFormat
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Feedback
import androidx.compose.material.icons.filled.Games
import androidx.compose.material.icons.filled.MonetizationOn
import androidx.compose.material.icons.filled.Public
import androidx.compose.material.icons.filled.Quiz
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.SwapVert
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material.icons.filled.Today
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import com.fast.voicevpn.R
import com.fast.voicevpn.activity.Achievement
import com.fast.voicevpn.ui.LocalDimens

@Composable
fun AchievementCard(
    achievement: Achievement,
    allAchievements: List<Achievement> = emptyList(),
) {
    // All sizes and spacings in this card come from LocalDimens, so the card follows whatever
    // dimension set the surrounding theme provides.
    val dimens = LocalDimens.current
    val colorScheme = MaterialTheme.colorScheme
    val contentColor = colorScheme.onSurface
    val subtleContentColor = contentColor.copy(alpha = 0.8f)
    // Completed achievements use the primary colour and others use tertiary. The same accent tints
    // the icon, the status badge and the progress bar, so the three always match.
    val accentColor = if (achievement.isCompleted) {
        colorScheme.primary
    } else {
        colorScheme.tertiary
    }
    // achievementGoalLabel and the progress label call stringResource, so they must run inside
    // composition rather than inside a remember block.
    val goalLabel = achievementGoalLabel(achievement)
    // Recomputed when either the achievement or the list instance changes.
    val (levelIndex, levelCount) = remember(achievement, allAchievements) {
        // With the default empty list this returns 0 to 0, and levelLabel then hides the level
        // text.
        achievementLevel(
            current = achievement,
            all = allAchievements,
        )
    }
    val levelText = levelLabel(levelIndex, levelCount)
    // The check on target avoids dividing by zero, since 0/0 would give NaN. The ratio is clamped
    // to the 0 to 1 range, so a progress of 30 against a target of 40 gives 0.75, while 50 against
    // 40 gives 1.0 instead of 1.25.
    val progressRatio = if (achievement.target > 0) {
        (achievement.currentProgress.toFloat() / achievement.target.toFloat()).coerceIn(0f, 1f)
    } else {
        0f
    }
    // The result is null when unlockedAt is null, and that null also drives the AnimatedVisibility
    // below. It is keyed on contentColor too, because the span colours are captured inside the
    // built string.
    val unlockedDateText = remember(achievement.unlockedAt, contentColor) {
        achievement.unlockedAt?.let { timestamp ->
            buildAnnotatedString {
                // The prefix is drawn at 60% alpha and the date at full colour with medium weight,
                // so the date stands out inside one Text.
                withStyle(SpanStyle(color = contentColor.copy(alpha = 0.6f))) {
                    append("Unlocked on ")
                }
                withStyle(
                    SpanStyle(
                        color = contentColor,
                        fontWeight = FontWeight.Medium,
                    )
                ) {
                    // The pattern "MMM d, yyyy" is formatted with the device locale's month names
                    // by android.text.format.DateFormat.
                    append(DateFormat.format("MMM d, yyyy", timestamp).toString())
                }
            }
        }
    }

    // SectionCard shows the achievement title. The content below it holds the header row, the
    // progress bar, the level and reward row, and the optional unlock date, in that order.
    SectionCard(title = achievement.title) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(dimens.paddingSmall),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The inner row takes weight 1f, so the status badge is measured first at its natural
            // width and the icon and texts get the remaining space.
            Row(
                modifier = Modifier.weight(1f),
                horizontalArrangement = Arrangement.spacedBy(dimens.paddingSmall),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(
                    imageVector = getCategoryIcon(achievement.categoryId),
                    contentDescription = null,
                    modifier = Modifier.size(dimens.iconSizeStandard),
                    tint = accentColor
                )
                Column(
                    verticalArrangement = Arrangement.spacedBy(dimens.paddingTiny),
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        text = achievement.description,
                        color = contentColor,
                        style = MaterialTheme.typography.titleSmall,
                        fontWeight = FontWeight.SemiBold
                    )
                    Text(
                        text = stringResource(R.string.achievement_goal_label, goalLabel),
                        color = contentColor.copy(alpha = 0.85f),
                        style = MaterialTheme.typography.bodySmall
                    )
                    Text(
                        text = stringResource(
                            R.string.achievement_progress_label,
                            achievementProgressLabel(achievement)
                        ),
                        color = contentColor.copy(alpha = 0.85f),
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
            // The badge background is the accent at 18% alpha, and its text uses the full accent
            // colour.
            StatusBadge(
                text = if (achievement.isCompleted) "Unlocked" else "In Progress",
                backgroundColor = accentColor.copy(alpha = 0.18f),
                textColor = accentColor
            )
        }

        AchievementProgressBar(progress = progressRatio, color = accentColor)

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(dimens.paddingSmall),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The else branch puts an empty weighted Box in the same slot. The reward text
            // therefore stays at the end of the row whether or not a level label exists.
            if (levelText != null) {
                Text(
                    text = levelText,
                    modifier = Modifier.weight(1f),
                    color = subtleContentColor,
                    style = MaterialTheme.typography.labelMedium
                )
            } else {
                Box(Modifier.weight(1f))
            }
            // The credits and points come straight from the achievement. The text is limited to
            // one line with an ellipsis, so long numbers cannot wrap the row.
            Text(
                text = "+${achievement.rewardCredits} credits  •  +${achievement.rewardPoints} pts",
                color = subtleContentColor,
                style = MaterialTheme.typography.labelMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }

        // Inside the animation lambda the captured value must be null-checked again, because
        // Kotlin cannot smart-cast it there. When the value is null, nothing is drawn.
        AnimatedVisibility(visible = unlockedDateText != null) {
            unlockedDateText?.let {
                Text(
                    text = it,
                    style = MaterialTheme.typography.labelSmall
                )
            }
        }
    }
}

@Composable
fun AchievementProgressBar(
    progress: Float,
    color: Color,
    modifier: Modifier = Modifier,
    trackColor: Color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.12f)
) {
    val dimens = LocalDimens.current
    // The lambda form of progress is used, and the value is not clamped here. Callers pass a
    // fraction in 0 to 1, as AchievementCard does.
    LinearProgressIndicator(
        progress = { progress },
        modifier = modifier
            .fillMaxWidth()
            .height(dimens.progressBarHeight),
        color = color,
        trackColor = trackColor
    )
}

@Composable
fun RewardChip(
    text: String,
    icon: ImageVector,
    color: Color,
    modifier: Modifier = Modifier
) {
    val dimens = LocalDimens.current
    // The chip's background is its own colour at 15% alpha, and the icon and text use the full
    // colour. The whole chip is clipped to rounded corners before the background is drawn.
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(dimens.cornerRadiusMedium))
            .background(color.copy(alpha = 0.15f))
            .padding(horizontal = dimens.padding10, vertical = dimens.paddingTiny),
        horizontalArrangement = Arrangement.spacedBy(dimens.paddingTiny),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A null contentDescription leaves the icon out of accessibility, so the text alone
        // describes the chip.
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(dimens.iconSizeSmall),
            tint = color
        )
        Text(
            text = text,
            color = color,
            style = MaterialTheme.typography.labelSmall,
            fontWeight = FontWeight.SemiBold
        )
    }
}

@Composable
fun StatusBadge(
    text: String,
    backgroundColor: Color,
    textColor: Color,
    modifier: Modifier = Modifier
) {
    val dimens = LocalDimens.current
    // Clipping comes before background and padding, so the rounded shape clips the background
    // while the padding stays inside it.
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(dimens.cornerRadiusMedium))
            .background(backgroundColor)
            .padding(horizontal = dimens.paddingMedium, vertical = dimens.paddingTiny)
    ) {
        Text(
            text = text,
            color = textColor,
            style = MaterialTheme.typography.labelSmall,
            fontWeight = FontWeight.Medium
        )
    }
}

@Composable
fun CategoryChip(
    label: String,
    selected: Boolean,
    icon: ImageVector,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    val colorScheme = MaterialTheme.colorScheme
    val contentColor = colorScheme.onSurface
    val accent = colorScheme.primary
    // The label colour is onSurface whether the chip is selected or not. Selection shows only
    // through the 18% primary container and the icon tint, which is primary when selected and
    // onSurface at 60% alpha otherwise.
    FilterChip(
        selected = selected,
        onClick = onClick,
        label = { Text(label, color = contentColor) },
        modifier = modifier,
        leadingIcon = {
            Icon(
                imageVector = icon,
                contentDescription = null,
                tint = if (selected) accent else contentColor.copy(alpha = 0.6f)
            )
        },
        colors = FilterChipDefaults.filterChipColors(
            containerColor = colorScheme.surface,
            labelColor = contentColor,
            selectedContainerColor = accent.copy(alpha = 0.18f),
            selectedLabelColor = contentColor
        )
    )
}

@Composable
private fun achievementGoalLabel(achievement: Achievement): String =
    "${achievement.target} ${stringResource(metricLabelResId(achievement.metric))}"

@Composable
private fun achievementProgressLabel(achievement: Achievement): String =
    "${achievement.currentProgress} / ${achievement.target} ${stringResource(metricLabelResId(achievement.metric))}"

// 1-based position among achievements sharing the same metric (sorted by target), and their count.
private fun achievementLevel(
    current: Achievement,
    all: List<Achievement>,
): Pair<Int, Int> {
    // An empty list is treated as having no levels.
    if (all.isEmpty()) return 0 to 0
    val currentMetric = current.metric
    // Only achievements with the same metric are compared, in ascending order of target. For
    // example, if "games_played" entries have targets 50, 10 and 25 and the current one has target
    // 25, the sorted order is 10, 25, 50 and the result is 2 to 3.
    val sameMetric = all
        .filter { it.metric == currentMetric }
        .sortedBy { it.target }
    // The match is by id, not by object equality. If the current id is absent, indexOfFirst
    // returns -1, the level becomes 0, and levelLabel hides it.
    val index = sameMetric.indexOfFirst { it.id == current.id }
    return (index + 1) to sameMetric.size
}

@Composable
private fun levelLabel(level: Int, count: Int): String? {
    // Null is returned when the level is unknown (0) or when the metric has only one achievement.
    // A count of 1 would otherwise show a pointless "1 of 1" style label.
    if (level <= 0 || count <= 1) return null
    return stringResource(R.string.achievement_level_label, level, count)
}

/**
 * Each recognised metric key maps to its own string resource. Any other key, including an empty
 * one, falls back to metric_generic.
 */
private fun metricLabelResId(metric: String): Int = when (metric) {
    "vpn_time_total_minutes" -> R.string.metric_vpn_time_total_minutes
    "credits_earned_free" -> R.string.metric_credits_earned_free
    "countries_used_unique" -> R.string.metric_countries_used_unique
    "games_played" -> R.string.metric_games_played
    "quizzes_completed" -> R.string.metric_quizzes_completed
    "days_opened_streak" -> R.string.metric_days_opened_streak
    "bug_reports_sent" -> R.string.metric_bug_reports_sent
    "servers_used_unique" -> R.string.metric_servers_used_unique
    "rewarded_ads_watched" -> R.string.metric_rewarded_ads_watched
    "traffic_total_megabytes" -> R.string.metric_traffic_total_megabytes
    "store_review_submitted" -> R.string.metric_store_review_submitted
    else -> R.string.metric_generic
}

fun getCategoryIcon(categoryId: String): ImageVector {
    // Category ids are matched exactly. An unknown id falls back to the star icon, so the card
    // always has an icon.
    return when (categoryId) {
        "exploration" -> Icons.Filled.Public
        "traffic" -> Icons.Filled.SwapVert
        "vpn_time" -> Icons.Filled.Timer
        "credits_ads" -> Icons.Filled.MonetizationOn
        "feedback" -> Icons.Filled.Feedback
        "daily_usage" -> Icons.Filled.Today
        "games" -> Icons.Filled.Games
        "quizzes" -> Icons.Filled.Quiz
        else -> Icons.Filled.Star
    }
}
