/*
 * Unit tests for the update rules: manifest parsing, version comparison, distribution URL
 * allowlisting and download verification. Each rule is called as a plain function of its inputs,
 * so no Android runner is used. The fixtures share one allowed APK URL, a 64-hex-digit hash and a
 * pinned certificate fingerprint. Each test pairs accepted cases with a list of inputs that each
 * break a single rule.
 */
package org.dalbelio.phonesentry.update

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class UpdateRulesTest {

    private val apkUrl = "https://distrib.updates.example/phonebloatwarecleaner.apk"
    /**
     * 64 hex characters, the length of a SHA-256 digest written in hex.
     */
    private val hash = "ab".repeat(32)
    private val pinned =
        "B5:01:61:21:D7:C1:88:C4:F3:A4:DF:0D:B5:85:92:E8:4B:74:F8:1F:B1:01:43:3D:AE:C6:80:34:67:C5:1A:93"

    /**
     * Each argument is spliced in verbatim, so string values carry their own quotes and a bad case
     * can change a field's JSON type as well as its value.
     */
    private fun manifest(
        code: String = "42",
        name: String = "\"1.4.2\"",
        url: String = "\"$apkUrl\"",
        sha: String = "\"${hash.uppercase()}\"",
    ) = """{"versionCode":$code,"versionName":$name,"apkUrl":$url,"sha256":$sha,"notes":"fixes"}"""

    @Test
    fun manifestParserAcceptsGoodManifestAndRejectsEachBadField() {
        // The manifest carries the upper-case hash yet parses to the lower-case fixture, so the
        // parser normalizes hash case.
        assertEquals(
            ManifestResult.Valid(UpdateManifest(42, "1.4.2", apkUrl, hash, "fixes")),
            ManifestParser.parse(manifest()),
        )
        // Each entry breaks one rule: string, zero or fractional version code; blank or
        // 65-character name; non-https or other-host URL; 63-character or non-hex hash; a
        // non-object, truncated JSON, and input one character over 64 KiB.
        listOf(
            manifest(code = "\"42\""), manifest(code = "0"), manifest(code = "1.5"),
            manifest(name = "\"  \""), manifest(name = "\"${"x".repeat(65)}\""),
            manifest(url = "\"http://distrib.updates.example/a.apk\""),
            manifest(url = "\"https://elsewhere.example/a.apk\""),
            manifest(sha = "\"${hash.dropLast(1)}\""), manifest(sha = "\"${"g".repeat(64)}\""),
            "[]", "{", "x".repeat(64 * 1024 + 1),
        ).forEach { assertTrue(it.take(80), ManifestParser.parse(it) is ManifestResult.Malformed) }
    }

    @Test
    fun versionComparatorOffersOnlyStrictlyNewerCodes() {
        val m = UpdateManifest(42, "1.4.2", apkUrl, hash, "")
        // Only a strictly greater manifest code is offered: 41 against 42 updates, while installed
        // 42 or 43 is up to date.
        assertEquals(UpdateDecision.UpdateAvailable(m), VersionComparator.decide(41, m))
        assertEquals(UpdateDecision.UpToDate, VersionComparator.decide(42, m))
        assertEquals(UpdateDecision.UpToDate, VersionComparator.decide(43, m))
    }

    @Test
    fun httpsUrlAllowsOnlyTheDistributionHostOverHttps() {
        assertTrue(HttpsUrl.isAllowedDistribUrl(apkUrl))
        // Host matching ignores case, and an explicit :443 is accepted like the default https
        // port.
        assertTrue(HttpsUrl.isAllowedDistribUrl("https://DISTRIB.updates.example:443/a.apk"))
        // Rejected, in order: plain http, the parent domain, a lookalike host with a suffix, a
        // non-default port, embedded credentials, null and unparseable text.
        listOf(
            "http://distrib.updates.example/a.apk",
            "https://updates.example/a.apk",
            "https://distrib.updates.example.evil.example/a.apk",
            "https://distrib.updates.example:8443/a.apk",
            "https://user:pw@distrib.updates.example/a.apk",
            null, "not a url",
        ).forEach { assertFalse(it.toString(), HttpsUrl.isAllowedDistribUrl(it)) }
    }

    @Test
    fun downloadVerificationChecksHashInstalledSignerAndPinnedCert() {
        val other = "cd".repeat(32)
        fun verify(actual: String, installed: String, downloaded: String) =
            DownloadVerification.verify(hash, actual, installed, downloaded)
        val rejected = DownloadVerification.Result::Rejected
        // Comparisons ignore case: an upper-case hash and a lower-case installed fingerprint still
        // verify.
        assertEquals(DownloadVerification.Result.Verified, verify(hash.uppercase(), pinned.lowercase(), pinned))
        assertEquals(rejected(DownloadVerification.Reason.SHA256_MISMATCH), verify(other, pinned, pinned))
        // The hash matches but the installed signer differs from the downloaded one, so the signer
        // check rejects it.
        assertEquals(rejected(DownloadVerification.Reason.INSTALLED_CERT_MISMATCH), verify(hash, other, pinned))
        // Installed and downloaded signers agree, but neither is the pinned certificate, so the
        // pin check rejects it.
        assertEquals(rejected(DownloadVerification.Reason.PINNED_CERT_MISMATCH), verify(hash, other, other))
        // An empty downloaded fingerprint is reported as missing input, not as a mismatch.
        assertEquals(rejected(DownloadVerification.Reason.MISSING_INPUT), verify(hash, pinned, ""))
    }
}
