/*
 * Builds a GBNF grammar that limits output to one JSON object: verdict, then confidence from 0.00
 * to 1.00 with two decimals, then rationale, in that order.
 */
package org.dalbelio.phonesentry.advisor

object AdvisorGrammar {
    /**
     * Caps rationale length; a backslash escape pair counts as one rchar.
     */
    const val MAX_RATIONALE_CHARS = 240

    // GBNF grammar for the verdict JSON object.
    val VERDICT_GBNF: String = """
        root ::= "{" ws "\"verdict\"" ws ":" ws verdict ws "," ws "\"confidence\"" ws ":" ws confidence ws "," ws "\"rationale\"" ws ":" ws rationale ws "}"
        verdict ::= "\"SAFE\"" | "\"CAUTION\"" | "\"RISKY\"" | "\"NEVER\""
        confidence ::= ("0" "." [0-9] [0-9]) | ("1" "." "0" "0")
        rationale ::= "\"" rchar{0,$MAX_RATIONALE_CHARS} "\""
        rchar ::= [^"\\\x00-\x1F] | "\\" ["\\/bfnrt]
        ws ::= [ \t\n]*
    """.trimIndent() + "\n"
}
