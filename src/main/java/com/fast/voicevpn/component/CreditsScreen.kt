package com.fast.voicevpn.component

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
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
import com.fast.voicevpn.R
import com.fast.voicevpn.activity.CreditsActivity
import com.fast.voicevpn.ads.AdsProvider
import com.fast.voicevpn.billing.BillingManager
import kotlinx.coroutines.launch

@Composable
fun CreditsScreen(
    scrollToSubscription: Boolean,
    extra: Boolean,
    onBack: () -> Unit,
) {
    val scrollState = rememberScrollState()
    val purchasingState by BillingManager.purchasingState.collectAsState()
    val snakebarHostState = remember { SnackbarHostState() }
    val context = LocalContext.current
    val isPremium by BillingManager.isPremium().collectAsState()
    val isAdsReady by AdsProvider.instance.isAdsReady().collectAsState()
    val iapSectionRequester = remember { BringIntoViewRequester() }
    val coroutineScope = rememberCoroutineScope()
    // Resolved here because stringResource can only run during composition, not inside the click
    // lambda. The results are also keys of the remember below.
    val adsUnavailableTitle = stringResource(R.string.snakebar_ads_unavailable_title)
    val adsUnavailableBody = stringResource(R.string.snakebar_ads_unavailable_body)

    // Remembered so the callback keeps one identity across recompositions. It is rebuilt whenever
    // ad readiness, context, scope or the strings change, so it never acts on an old readiness
    // value.
    val onFreeCredits = remember(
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
                        context = it,
                        toColordController = false,
                    )
                }
            } else {
                // showSnackbar suspends until the snackbar is dismissed, so it needs a coroutine
                // rather than the click handler.
                coroutineScope.launch {
                    snakebarHostState.showSnackbar(
                        message = "$adsUnavailableTitle: $adsUnavailableBody",
                    )
                }
            }
        }
    }

    // Keyed on both values, so this reruns when premium status changes. The requester is only
    // attached to a card composed while not premium, so scrolling is skipped for premium users.
    LaunchedEffect(scrollToSubscription, isPremium) {
        if (scrollToSubscription && !isPremium) {
            iapSectionRequester.bringIntoView()
        }
    }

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
                SnackbarHost(hostState = snakebarHostState)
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
                CreditsHeroPanel(
                    buttonText = if (!isPremium) {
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

                CreditsInfoPanelCard(
                    onDynamicContainerClick = {
                        coroutineScope.launch {
                            // This scrolls to the one-time purchase card, which exists only while
                            // not premium.
                            iapSectionRequester.bringIntoView()
                        }
                    },
                )

                if (!isPremium) {
                    CreditsFreePanelCard(
                        snackbarHostState = snakebarHostState,
                        onFreeCredits = onFreeCredits,
                    )
                    // This card carries the requester, so "scroll to subscription" lands on the
                    // one-time purchase section.
                    CreditsPaidOneTimePanelCard(
                        onSelectCreditOption = {},
                        modifier = Modifier.bringIntoViewRequester(iapSectionRequester),
                    )
                    CreditsSubscriptionsPanelCard(
                        onSelectAutoRenewalOption = {},
                    )
                }

                // Extra trailing space below the last card, on top of the section spacing.
                Spacer(modifier = Modifier.height(dimensionResource(R.dimen.padding_extra_large)))
            }
        }

        // Placed after the Scaffold in the Box so the overlay draws on top of the screen. Only -1
        // hides it.
        if (purchasingState != -1) {
            PurchaseProcessingScreen(
                purchasingStateProvider = { purchasingState },
                onRetry = {
                    BillingManager.resetPurchasingState()
                },
            )
        }
    }
}
