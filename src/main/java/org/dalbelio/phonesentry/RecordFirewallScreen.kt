/*
 * Logs a firewall-route screen view with the given analytics recorder.
 */
package org.dalbelio.phonesentry

import org.dalbelio.phonesentry.data.AnalyticsRecorder

private suspend fun recordFirewallScreen(analytics: AnalyticsRecorder) = analytics.screenView(Routes.FIREWALL)
