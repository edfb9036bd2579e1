/*
 * Logs a VPN-route screen view with the given analytics recorder.
 */
package org.dalbelio.phonesentry

import org.dalbelio.phonesentry.data.AnalyticsRecorder

private suspend fun recordVpnScreen(analytics: AnalyticsRecorder) = analytics.screenView(Routes.VPN)
