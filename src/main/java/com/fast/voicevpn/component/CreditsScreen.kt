/*
 * Builds the credits screen: a scrollable column of panels for the balance, how credits work, a
 * rewarded-ad offer, and purchasable packs and subscriptions, with a purchase-progress overlay
 * drawn on top. CreditsScreen collects premium status, ad readiness and purchase state from
 * BillingManager and AdsProvider. It passes callbacks down to the panel composables, which either
 * ask AdsProvider to show an ad or call BillingManager.purchase with the host Activity. Premium
 * users get only the balance and info panels, because the ad and purchase cards are left out of
 * composition. One BringIntoViewRequester on the one-time pack card serves both the initial scroll
 * request and the top-up row, and one SnackbarHostState reports when no ad is ready.
 */
package com.fast.voicevpn.component

import android.app.Activity
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material.icons.filled.Autorenew
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.fast.voicevpn.R
import com.fast.voicevpn.activity.CreditsActivity
import com.fast.voicevpn.ads.AdsProvider
import com.fast.voicevpn.billing.BillingManager
import com.fast.voicevpn.billing.CreditTileModel
import com.fast.voicevpn.db.DBManager
import kotlinx.coroutines.launch

/**
 * Entry composable for the screen. When scrollToSubscription is true and the user is not premium,
 * it scrolls the one-time pack card into view. The extra parameter is not read in the shown body.
 */
@Composable
fun CreditsScreen(
    scrollToSubscription: Boolean,
    extra: Boolean,
    onBack: () -> Unit,
) {
    val scrollState = rememberScrollState()
    // Any value other than -1 shows the PurchaseProcessingScreen overlay further down.
    val purchasingState by BillingManager.purchasingState.collectAsState()
    val snackbarHostState = remember { SnackbarHostState() }
    val context = LocalContext.current
    val isPremium by BillingManager.isPremium().collectAsState()
    val isAdsReady by AdsProvider.instance.isAdsReady().collectAsState()
    // Attached only to CreditsPaidOneTimePanelCard, so it has a target only while that card is
    // composed, which means only for non-premium users.
    val iapSectionRequester = remember { BringIntoViewRequester() }
    val coroutineScope = rememberCoroutineScope()
    // The strings are resolved here because stringResource is composable and cannot be called
    // inside the click lambda or the coroutine below.
    val adsUnavailableTitle = stringResource(R.string.snakebar_ads_unavailable_title)
    val adsUnavailableBody = stringResource(R.string.snakebar_ads_unavailable_body)

    // Keyed on ad readiness and the other captured values, so the lambda is rebuilt whenever
    // isAdsReady flips and never acts on a stale readiness value. The same instance is shared by
    // the hero button and the free panel.
    val onFreeCredits: () -> Unit = remember(
        isAdsReady,
        context,
        coroutineScope,
        adsUnavailableTitle,
        adsUnavailableBody
    ) {
        {
            if (isAdsReady) {
                (context as? CreditsActivity)?.let {
                    AdsProvider.instance.showAds(
                        activity = it,
                        isForConnection = false,
                    )
                }
            } else {
                // The snackbar call is launched in the composition scope because the click handler
                // cannot suspend. The title and body are joined into one message, for example
                // "Title: Body".
                coroutineScope.launch {
                    snackbarHostState.showSnackbar(
                        message = "$adsUnavailableTitle: $adsUnavailableBody",
                    )
                }
            }
        }
    }

    // Re-runs whenever either key changes. If premium status turns false after the screen opens
    // with scrollToSubscription set, the scroll is attempted again at that point.
    LaunchedEffect(scrollToSubscription, isPremium) {
        if (scrollToSubscription && !isPremium) {
            iapSectionRequester.bringIntoView()
        }
    }

    // A Box is used so the purchase overlay at the end is stacked over the whole Scaffold,
    // including its top bar.
    Box(
        modifier =
            Modifier
                .fillMaxSize(),
        contentAlignment = Alignment.TopStart,
    ) {
        Scaffold(
            topBar = {
                TopAppBar(
                    title = {},
                    navigationIcon = {
                        IconButton(onClick = onBack) {
                            Icon(
                                painter = painterResource(R.drawable.ic_close),
                                contentDescription = null,
                            )
                        }
                    },
                    colors =
                        TopAppBarDefaults.topAppBarColors(
                            containerColor = colorResource(R.color.background).copy(alpha = 0.5f),
                            titleContentColor = colorResource(R.color.text_color),
                            navigationIconContentColor = colorResource(R.color.text_color),
                        ),
                )
            },
            snackbarHost = {
                SnackbarHost(hostState = snackbarHostState)
            },
            containerColor = colorResource(R.color.background),
            contentColor = colorResource(R.color.text_color),
        ) { innerPadding ->
            Column(
                modifier =
                    Modifier
                        .fillMaxSize()
                        .background(colorResource(R.color.background))
                        .padding(innerPadding)
                        .verticalScroll(scrollState)
                        .padding(
                            dimensionResource(R.dimen.padding),
                            dimensionResource(R.dimen.padding_large),
                        ),
                verticalArrangement = Arrangement.spacedBy(dimensionResource(R.dimen.spacing_sections)),
                horizontalAlignment = Alignment.Start,
            ) {
                // The button label and callback are both null for premium users, and
                // CreditsHeroPanel treats a null label as the premium signal.
                CreditsHeroPanel(
                    buttonText = if (!isPremium) {
                        // A non-premium user whose ad is not ready gets the no-ads label, but the
                        // callback is still passed, so a tap shows the unavailable snackbar
                        // instead of an ad.
                        if (isAdsReady) {
                            stringResource(R.string.button_free_credits)
                        } else {
                            stringResource(R.string.button_no_ads)
                        }
                    } else {
                        null
                    },
                    onFreeCredits = if (!isPremium) {
                        onFreeCredits
                    } else {
                        null
                    },
                )

                // bringIntoView suspends, so the tap launches it in a coroutine. For premium users
                // the target card is not composed.
                CreditsInfoPanelCard(
                    onTopUpClick = {
                        coroutineScope.launch {
                            iapSectionRequester.bringIntoView()
                        }
                    },
                )

                // The free, paid and subscription cards exist only for non-premium users, and so
                // does the requester's target.
                if (!isPremium) {
                    CreditsFreePanelCard(
                        snackbarHostState = snackbarHostState,
                        onFreeCredits = onFreeCredits,
                    )
                    // The requester modifier makes this card the scroll target for both the
                    // LaunchedEffect above and the top-up row in the info panel.
                    CreditsPaidOneTimePanelCard(
                        onSelectCreditOption = { tile ->
                            (context as? Activity)?.let { BillingManager.purchase(it, tile, isSubscription = false) }
                        },
                        modifier = Modifier.bringIntoViewRequester(iapSectionRequester),
                    )
                    CreditsSubscriptionsPanelCard(
                        onSelectAutoRenewalOption = { tile ->
                            (context as? Activity)?.let { BillingManager.purchase(it, tile, isSubscription = true) }
                        },
                    )
                }

                // Extra space at the end so the last card can scroll clear of the bottom edge.
                Spacer(modifier = Modifier.height(dimensionResource(R.dimen.padding_extra_large)))
            }
        }

        // The overlay stays until onDone resets the purchasing state back to -1, which removes it
        // on the next recomposition.
        if (purchasingState != -1) {
            PurchaseProcessingScreen(
                stateProvider = { purchasingState },
                onDone = {
                    BillingManager.resetPurchasingState()
                },
            )
        }
    }
}

/**
 * Balance header. A null [buttonText] or [onFreeCredits] (premium users) hides the button.
 */
@Composable
fun CreditsHeroPanel(
    buttonText: String?,
    onFreeCredits: (() -> Unit)?,
) {
    // remember keeps a single flow instance across recompositions. Before the first emission the
    // balance is null and is shown as "0".
    val balance by remember { DBManager.creditEventDao.observeLatestBalance() }.collectAsState(initial = null)
    // isPremium is inferred from the label rather than read from BillingManager, so callers must
    // pass a null buttonText exactly when the user is premium.
    val isPremium = buttonText == null
    HeroPanel(
        stringResource(R.string.panel_title_balance),
        stringResource(R.string.credit_hero_title),
        listOf(
            HeroStat(
                stringResource(R.string.widget_label_credits),
                if (isPremium) stringResource(R.string.balance_unlimited_active) else "${balance ?: 0}",
                colorResource(R.color.premium_color),
            ),
        ),
        subtitle = stringResource(if (isPremium) R.string.credit_hero_premium_helper else R.string.credit_hero_helper),
        actionLabel = buttonText,
        onAction = onFreeCredits,
    )
}

/**
 * Explains how credits are spent; tapping the top-up row calls [onTopUpClick].
 */
@Composable
fun CreditsInfoPanelCard(
    onTopUpClick: () -> Unit,
) {
    // The panel has no premium check of its own, so it is shown to every user.
    SectionCard(title = stringResource(R.string.credit_system_info_title)) {
        Text(
            text = stringResource(R.string.credit_system_explainer),
            style = MaterialTheme.typography.bodyMedium,
        )
        InfoMessageRow(
            stringResource(R.string.info_credit_rate),
            stringResource(R.string.info_credits_keep_running),
            icon = Icons.Default.Schedule,
        )
        // Only this row is clickable. CreditsScreen wires its callback to scroll to the one-time
        // pack card.
        InfoMessageRow(
            stringResource(R.string.info_stay_above_zero),
            stringResource(R.string.info_top_up_anytime),
            modifier = Modifier.clickable(onClick = onTopUpClick),
            icon = Icons.Default.ShoppingCart,
        )
    }
}

/**
 * Free credits by watching an ad. Without a ready ad the tap only shows the "ads unavailable"
 * snackbar.
 */
@Composable
fun CreditsFreePanelCard(
    snackbarHostState: SnackbarHostState,
    onFreeCredits: () -> Unit,
) {
    // Readiness is collected again here, so the button checks it on its own before calling
    // onFreeCredits, which checks it once more.
    val isAdsReady by AdsProvider.instance.isAdsReady.collectAsState()
    val coroutineScope = rememberCoroutineScope()
    val adsUnavailableTitle = stringResource(R.string.snakebar_ads_unavailable_title)
    val adsUnavailableBody = stringResource(R.string.snakebar_ads_unavailable_body)
    SectionCard(title = stringResource(R.string.section_free)) {
        InfoMessageRow(
            stringResource(R.string.credit_free_watch_title),
            stringResource(R.string.credit_free_watch_desc),
            icon = Icons.Default.PlayCircle,
        )
        // Always enabled. A tap with no ready ad falls through to the snackbar branch instead of
        // being blocked.
        ActionButton(
            stringResource(R.string.button_watch_rewarded_ads),
            Icons.Default.PlayCircle,
            ActionButtonType.PrimaryFullWidth,
            onClick = {
                if (isAdsReady) {
                    onFreeCredits()
                } else {
                    // Launched because the snackbar call suspends, while the click handler does
                    // not.
                    coroutineScope.launch {
                        showAdsUnavailableSnackbar(snackbarHostState, adsUnavailableTitle, adsUnavailableBody)
                    }
                }
            },
        )
        Text(
            text = stringResource(R.string.note_ads_depend),
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/**
 * One-time credit packs from [BillingManager.oneTimePurchases]; a tapped pack goes to
 * [onSelectCreditOption].
 */
@Composable
fun CreditsPaidOneTimePanelCard(
    onSelectCreditOption: (CreditTileModel) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Recomposes whenever the pack list changes. An empty list leaves only the info row.
    val packs by BillingManager.oneTimePurchases.collectAsState()
    SectionCard(title = stringResource(R.string.section_paid), modifier = modifier) {
        InfoMessageRow(
            stringResource(R.string.credit_paid_info_title),
            stringResource(R.string.credit_paid_info_desc),
            icon = Icons.Default.ShoppingCart,
        )
        // One card per pack, in list order, and each click passes that card's own tile.
        packs.forEach { tile -> CreditTileCard(tile = tile, onClick = { onSelectCreditOption(tile) }) }
    }
}

/**
 * Auto-renewing subscriptions from [BillingManager.subscriptions]; a tapped one goes to
 * [onSelectAutoRenewalOption].
 */
@Composable
fun CreditsSubscriptionsPanelCard(
    onSelectAutoRenewalOption: (CreditTileModel) -> Unit,
) {
    // Subscriptions are collected on their own, separately from the one-time packs.
    val subscriptions by BillingManager.subscriptions.collectAsState()
    SectionCard(title = stringResource(R.string.label_subscriptions)) {
        InfoMessageRow(
            stringResource(R.string.credit_sub_info_title),
            stringResource(R.string.credit_sub_info_desc),
            icon = Icons.Default.Autorenew,
        )
        // Same layout as the one-time packs. Only the callback differs, and CreditsScreen maps it
        // to a purchase with isSubscription = true.
        subscriptions.forEach { tile -> CreditTileCard(tile = tile, onClick = { onSelectAutoRenewalOption(tile) }) }
        Text(
            text = stringResource(R.string.note_subscriptions),
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/**
 * A bordered, clickable card for one purchasable tile. An optional coin icon, a column of tag,
 * amount, summary and explanation, and a price row are laid out left to right.
 */
@Composable
private fun CreditTileCard(
    tile: CreditTileModel,
    onClick: () -> Unit,
) {
    Surface(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(dimensionResource(R.dimen.corner_radius)),
        color = colorResource(R.color.background),
        contentColor = colorResource(R.color.text_color),
        border = BorderStroke(1.dp, colorResource(R.color.light_glowing)),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(dimensionResource(R.dimen.padding_card)),
            horizontalArrangement = Arrangement.spacedBy(dimensionResource(R.dimen.padding_small)),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // showCoin controls both the icon and the amount format. For example, credits "500" is
            // shown as "500" followed by the currency label, while a tile without a coin shows its
            // credits text unchanged.
            if (tile.showCoin) {
                Icon(
                    painter = painterResource(R.drawable.coins1),
                    contentDescription = null,
                    modifier = Modifier.size(dimensionResource(R.dimen.credits_icon_size)),
                    tint = colorResource(R.color.credits_border),
                )
            }
            // weight(1f) lets the text column take all remaining width, which pushes the price row
            // to the end of the card.
            Column(modifier = Modifier.weight(1f)) {
                // The tag line appears only when the tile has a tag, so untagged tiles start at
                // the amount.
                tile.tag?.let {
                    Text(text = it, color = colorResource(R.color.primary), style = MaterialTheme.typography.labelSmall)
                }
                Text(
                    text = if (tile.showCoin) "${tile.credits} ${stringResource(R.string.tile_currency_label)}" else tile.credits,
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold,
                )
                Text(text = tile.summaryLine, style = MaterialTheme.typography.bodyMedium)
                Text(text = tile.explanation, style = MaterialTheme.typography.bodySmall)
            }
            // The price row's content is whatever CreditTileCardPriceText returns for this tile.
            Row(verticalAlignment = Alignment.CenterVertically, content = CreditTileCardPriceText(tile))
        }
    }
}
