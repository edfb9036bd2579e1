/*
 * Converts SMS and call-log lists to and from XML documents whose root is smses or calls, with one
 * self-closing element per record carrying every field as an attribute. Each serializer builds the
 * text by hand through the StringBuilder attr helper. Each parser hands the text to parseRoot,
 * which builds a DOM through secureFactory and checks the root tag, and then reads the records
 * back through the Element helpers. Blank subject and contact names are written as the literal
 * null sentinel and come back as empty strings. The object holds no mutable state, and every parse
 * uses a fresh factory.
 */
package org.dalbelio.phonesentry.backup.model

import java.io.ByteArrayInputStream
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element

object SmsBackupXmlCodec {
    private const val XML_HEADER = "<?xml version='1.0' encoding='UTF-8' standalone='yes' ?>"
    /**
     * Written in place of a blank subject or contact name and mapped back to an empty string by
     * nullableAttr, so a blank value reads back as "".
     */
    private const val NULL_SENTINEL = "null"
    /**
     * Formats in UTC with US month names whatever the device settings, so dateMillis 0 renders as
     * Jan 1, 1970 12:00:00 AM. The text is only written and never read back by the parsers.
     */
    private val READABLE =
        DateTimeFormatter.ofPattern("MMM d, yyyy h:mm:ss a", Locale.US).withZone(ZoneId.of("UTC"))

    fun serializeSms(messages: List<SmsMessage>): String {
        val sb = StringBuilder()
        sb.append(XML_HEADER).append('\n')
        // The count attribute is the list size, so an empty list yields an smses element with
        // count 0 and no children.
        sb.append("<smses count=\"").append(messages.size).append("\">\n")
        for (m in messages) {
            sb.append("  <sms")
            sb.attr("protocol", m.protocol.toString())
            sb.attr("address", m.address)
            sb.attr("date", m.dateMillis.toString())
            sb.attr("type", m.type.code.toString())
            sb.attr("subject", m.subject.ifBlank { NULL_SENTINEL })
            sb.attr("body", m.body)
            sb.attr("read", if (m.read) "1" else "0")
            sb.attr("status", m.status.toString())
            sb.attr("locked", if (m.locked) "1" else "0")
            sb.attr("date_sent", m.dateSentMillis.toString())
            // readable_date is derived from date, not from date_sent.
            sb.attr("readable_date", READABLE.format(Instant.ofEpochMilli(m.dateMillis)))
            sb.attr("contact_name", m.contactName.ifBlank { NULL_SENTINEL })
            sb.append(" />\n")
        }
        sb.append("</smses>\n")
        return sb.toString()
    }

    fun parseSms(xml: String): List<SmsMessage> {
        // A malformed document, or one whose root is not smses, yields an empty list instead of an
        // exception.
        val root = parseRoot(xml, "smses") ?: return emptyList()
        val list = mutableListOf<SmsMessage>()
        // getElementsByTagName matches sms elements at any depth under the root, in document
        // order.
        val nodes = root.getElementsByTagName("sms")
        for (i in 0 until nodes.length) {
            val e = nodes.item(i) as? Element ?: continue
            // A missing attribute reads back as an empty string, so read becomes true because it
            // is not "0", while locked becomes false because it is not "1".
            list.add(
                SmsMessage(
                    address = e.attr("address"),
                    body = e.attr("body"),
                    dateMillis = e.longAttr("date"),
                    type = SmsType.fromCode(e.intAttr("type", 0)),
                    read = e.attr("read") != "0",
                    dateSentMillis = e.longAttr("date_sent"),
                    subject = e.nullableAttr("subject"),
                    contactName = e.nullableAttr("contact_name"),
                    protocol = e.intAttr("protocol", 0),
                    status = e.intAttr("status", -1),
                    locked = e.attr("locked") == "1",
                ),
            )
        }
        return list
    }

    fun serializeCalls(calls: List<CallRecord>): String {
        val sb = StringBuilder()
        sb.append(XML_HEADER).append('\n')
        sb.append("<calls count=\"").append(calls.size).append("\">\n")
        for (c in calls) {
            sb.append("  <call")
            sb.attr("number", c.number)
            sb.attr("duration", c.durationSeconds.toString())
            sb.attr("date", c.dateMillis.toString())
            sb.attr("type", c.type.code.toString())
            sb.attr("presentation", c.presentation.toString())
            sb.attr("readable_date", READABLE.format(Instant.ofEpochMilli(c.dateMillis)))
            sb.attr("contact_name", c.contactName.ifBlank { NULL_SENTINEL })
            sb.append(" />\n")
        }
        sb.append("</calls>\n")
        return sb.toString()
    }

    fun parseCalls(xml: String): List<CallRecord> {
        // Same failure handling as parseSms: any parse error or a root other than calls gives an
        // empty list.
        val root = parseRoot(xml, "calls") ?: return emptyList()
        val list = mutableListOf<CallRecord>()
        val nodes = root.getElementsByTagName("call")
        for (i in 0 until nodes.length) {
            val e = nodes.item(i) as? Element ?: continue
            // A missing or non-numeric presentation falls back to 1 and duration to 0, so
            // duration="abc" gives durationSeconds 0.
            list.add(
                CallRecord(
                    number = e.attr("number"),
                    durationSeconds = e.longAttr("duration"),
                    dateMillis = e.longAttr("date"),
                    type = CallType.fromCode(e.intAttr("type", 0)),
                    contactName = e.nullableAttr("contact_name"),
                    presentation = e.intAttr("presentation", 1),
                ),
            )
        }
        return list
    }

    private fun StringBuilder.attr(
        name: String,
        value: String,
    ) {
        // Each value passes through TextEscaping.xml before it is wrapped in double quotes, so no
        // raw field value is appended.
        append(' ').append(name).append("=\"").append(TextEscaping.xml(value)).append('"')
    }

    /**
     * DOM getAttribute returns an empty string, not null, for an absent attribute, and the
     * defaults in the parsers rely on that.
     */
    private fun Element.attr(name: String): String = getAttribute(name)

    private fun Element.nullableAttr(name: String): String {
        val v = getAttribute(name)
        return if (v == NULL_SENTINEL) "" else v
    }

    /**
     * toIntOrNull turns both an absent (empty) attribute and a non-numeric one into the default:
     * "7" gives 7, while "" gives default.
     */
    private fun Element.intAttr(
        name: String,
        default: Int,
    ): Int = getAttribute(name).toIntOrNull() ?: default

    /**
     * Absent or unparsable values become 0, so a record without a date attribute gets epoch 0.
     */
    private fun Element.longAttr(name: String): Long = getAttribute(name).toLongOrNull() ?: 0L

    private fun secureFactory(): DocumentBuilderFactory {
        // A new factory is built on each call, and nothing is cached between parses.
        val factory = DocumentBuilderFactory.newInstance()
        // Each flag is set in its own `runCatching`, so a parser that
        // rejects one of them still gets all the others.
        runCatching { factory.setFeature(javax.xml.XMLConstants.FEATURE_SECURE_PROCESSING, true) }
        // Disallow inline DOCTYPE declarations, the carrier for
        // entity-expansion and external-DTD XXE payloads.
        runCatching { factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true) }
        // Defence-in-depth in case a lax parser still parses the DOCTYPE:
        runCatching { factory.setFeature("http://xml.org/sax/features/external-general-entities", false) }
        runCatching { factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false) }
        runCatching { factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false) }
        runCatching { factory.isExpandEntityReferences = false }
        runCatching { factory.isXIncludeAware = false }
        return factory
    }

    private fun parseRoot(
        xml: String,
        expectedRoot: String,
    ): Element? =
        runCatching {
            // runCatching turns any failure in building the parser or parsing the bytes into null.
            // The text is encoded as UTF-8 to match the encoding declared in XML_HEADER.
            val doc =
                secureFactory()
                    .newDocumentBuilder()
                    .parse(ByteArrayInputStream(xml.toByteArray(Charsets.UTF_8)))
            val root = doc.documentElement
            // A document rooted at calls when smses is expected is rejected here, so parseSms and
            // parseCalls never read each other's records.
            if (root == null || root.tagName != expectedRoot) null else root
        }.getOrNull()
}
