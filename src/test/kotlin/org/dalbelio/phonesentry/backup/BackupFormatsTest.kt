/*
 * Round-trips the backup codecs: vCard, iCalendar, the SMS and call-log XML, and the manifest.
 * Sample records are serialized and parsed back, then compared with data-class equality, so any
 * lost or altered field fails. The Dedup test checks restored records against keys of records
 * already present. The manifest test also checks that broken or incomplete input comes back as
 * Malformed.
 */
package org.dalbelio.phonesentry.backup

import org.dalbelio.phonesentry.backup.model.BackupDataType
import org.dalbelio.phonesentry.backup.model.BackupManifestCodec
import org.dalbelio.phonesentry.backup.model.CalendarEvent
import org.dalbelio.phonesentry.backup.model.CallRecord
import org.dalbelio.phonesentry.backup.model.CallType
import org.dalbelio.phonesentry.backup.model.Contact
import org.dalbelio.phonesentry.backup.model.ContactEmail
import org.dalbelio.phonesentry.backup.model.ContactPhone
import org.dalbelio.phonesentry.backup.model.Dedup
import org.dalbelio.phonesentry.backup.model.ICalCodec
import org.dalbelio.phonesentry.backup.model.ManifestParseResult
import org.dalbelio.phonesentry.backup.model.SmsBackupXmlCodec
import org.dalbelio.phonesentry.backup.model.SmsMessage
import org.dalbelio.phonesentry.backup.model.SmsType
import org.dalbelio.phonesentry.backup.model.VCardCodec
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The backup file formats read back what they write, and restore skips what is already there. */
class BackupFormatsTest {

    /**
     * Packs what the formats must escape or fold: comma, semicolon, backslash, newline, non-ASCII
     * letters, an emoji, and 90 x's to push a line past the fold width.
     */
    private val tricky = "Line one, with; commas\\ and ünïcödé 🙂\nline two " + "x".repeat(90)

    private val ada = Contact(
        "Ada Lovelace", "Ada", "Lovelace",
        listOf(ContactPhone("+44 20 7946 0018", "CELL"), ContactPhone("020 7946 0019", "WORK")),
        listOf(ContactEmail("ada@example.org", "HOME"), ContactEmail("a.l@example.com", "WORK")),
        "Analytical Engines", tricky,
    )

    private fun sms(body: String, type: SmsType) = SmsMessage(
        address = "+15550100199", body = body, dateMillis = 1_700_000_000_123, type = type, read = true,
        dateSentMillis = 1_700_000_000_000, subject = "", contactName = "Bob <B&B>", protocol = 0, status = -1,
        locked = false,
    )

    @Test
    fun vcardRoundTripKeepsEveryPhoneEmailAndEscapedText() {
        // The second contact has empty names, organization, note and lists, so empty values must
        // survive as well.
        val contacts = listOf(ada, Contact("Solo", "", "", emptyList(), emptyList(), "", ""))
        val text = VCardCodec.serialize(contacts)
        // Lines are measured in UTF-8 bytes, not characters, so the multi-byte letters and the
        // emoji count in full.
        assertTrue(text.split("\r\n").all { it.toByteArray().size <= 75 })
        assertEquals(contacts, VCardCodec.parse(text))
    }

    @Test
    fun icalRoundTripKeepsAllDayAndTimedEvents() {
        val day = 1_700_006_400_000L // 2023-11-15T00:00Z
        // The all-day event ends exactly 86_400_000 ms, one day, after it starts; the timed one
        // runs from one hour to ninety minutes after midnight.
        val events = listOf(
            CalendarEvent("all-day@x", "Holiday", "", "", day, day + 86_400_000, allDay = true),
            CalendarEvent("timed@x", "Meet; sync", tricky, "Room 4, floor 2", day + 3_600_000, day + 5_400_000, false),
        )
        assertEquals(events, ICalCodec.parse(ICalCodec.serialize(events)))
    }

    @Test
    fun smsAndCallXmlRoundTripKeepsBodiesAndTypes() {
        // There is one message per SmsType, and each body carries XML specials, quotes, CR, LF,
        // tab and trailing spaces that the XML must keep.
        val messages = SmsType.entries.map { sms("Hi <you> & \"them\"\r\n\t'quoted'\nbye  ", it) }
        assertEquals(messages, SmsBackupXmlCodec.parseSms(SmsBackupXmlCodec.serializeSms(messages)))
        val calls = CallType.entries.mapIndexed { i, t -> CallRecord("+1555010019$i", 60L * i, 1_700_000_000_000 + i, t, "", 1) }
        assertEquals(calls, SmsBackupXmlCodec.parseCalls(SmsBackupXmlCodec.serializeCalls(calls)))
    }

    @Test
    fun dedupSkipsRecordsAlreadyPresent() {
        // The same number written with brackets and a hyphen still matches ada's key and is
        // skipped. A contact that differs only in display name counts as new.
        val reformatted = ada.copy(phones = listOf(ContactPhone("+44 (20) 7946-0018")), emails = emptyList())
        val bob = ada.copy(displayName = "Bob")
        assertEquals(listOf(bob), Dedup.selectNewContacts(listOf(reformatted, bob), Dedup.contactDedupKeys(ada).toMutableSet()))
        val present = sms("multi\nline", SmsType.INBOX)
        // The key taken before serialization still matches after the XML round trip, even for a
        // multi-line body.
        val restored = SmsBackupXmlCodec.parseSms(SmsBackupXmlCodec.serializeSms(listOf(present, sms("new", SmsType.SENT))))
        assertEquals(listOf("new"), Dedup.selectNewSms(restored, mutableSetOf(Dedup.smsKey(present))).map { it.body })
    }

    @Test
    fun manifestReadsBackWhatItWritesAndRejectsMalformed() {
        val manifest = BackupManifestCodec.build("1.2", 12, 1_700_000_000_000, "backup-1",
            mapOf(BackupDataType.SMS to 3, BackupDataType.CONTACTS to 2))
        val parsed = BackupManifestCodec.parse(BackupManifestCodec.serialize(manifest))
        assertEquals(ManifestParseResult.Valid(manifest), parsed)
        assertEquals(3, (parsed as ManifestParseResult.Valid).manifest.countFor(BackupDataType.SMS))
        // Empty text, broken JSON, a lone field and a blank appVersionName must each parse as
        // Malformed.
        listOf("", "{not json", """{"appVersionName":"1.2"}""",
            BackupManifestCodec.serialize(manifest.copy(appVersionName = " "))).forEach {
            assertTrue(it, BackupManifestCodec.parse(it) is ManifestParseResult.Malformed)
        }
    }
}
