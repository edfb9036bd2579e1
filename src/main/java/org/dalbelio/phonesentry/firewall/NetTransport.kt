/*
 * Lists the transports a flow can use; only WIFI and CELLULAR set condition bits in FlowCtx.
 */
package org.dalbelio.phonesentry.firewall

enum class NetTransport { WIFI, CELLULAR, ETHERNET, VPN, OTHER }
