/*
 * Builds the JSON request bodies for the voice-dial endpoint, one string per action. Each body
 * opens with an "action" field naming the operation, followed by that action's own keys. Bodies
 * are joined by hand from CanonicalJson.field fragments, with commas between them, in a fixed key
 * order. So each function's output depends only on its arguments.
 */
package nl.zenrolor.voicepilot.net

object VoiceDialApi {

    const val PATH = "/api/public/native/voice-dial"

    /**
     * Actions that take no arguments wrap the single action field in braces.
     */
    fun contactsBody(): String =
        "{${CanonicalJson.field("action", "contacts")}}"

    fun ownerContactsBody(): String =
        "{${CanonicalJson.field("action", "owner_contacts")}}"

    fun recentsBody(): String =
        "{${CanonicalJson.field("action", "recents")}}"

    fun lookupBody(input: String): String =
        buildString {
            append('{')
            append(CanonicalJson.field("action", "lookup")).append(',')
            append(CanonicalJson.field("input", input))
            append('}')
        }

    fun startBody(relationshipId: String, contextId: String?): String =
        buildString {
            append('{')
            append(CanonicalJson.field("action", "start")).append(',')
            append(CanonicalJson.field("relationship_id", relationshipId)).append(',')
            // A null or blank contextId is handed to field as null rather than dropped, so the
            // context_id key is always present; how null is written is up to CanonicalJson.field.
            append(CanonicalJson.field("context_id", contextId?.takeIf { it.isNotBlank() }))
            append('}')
        }

    fun accessBody(relationshipId: String): String =
        buildString {
            append('{')
            append(CanonicalJson.field("action", "access")).append(',')
            append(CanonicalJson.field("relationship_id", relationshipId))
            append('}')
        }

    fun profilesBody(relationshipId: String): String =
        buildString {
            append('{')
            append(CanonicalJson.field("action", "profiles")).append(',')
            append(CanonicalJson.field("relationship_id", relationshipId))
            append('}')
        }

    fun accessAddBody(relationshipId: String, phone: String, label: String?): String =
        buildString {
            append('{')
            append(CanonicalJson.field("action", "access_add")).append(',')
            append(CanonicalJson.field("relationship_id", relationshipId)).append(',')
            append(CanonicalJson.field("phone", phone))
            // The label key is left out when label is null or blank, so "  " yields only action,
            // relationship_id and phone. The comma is added only together with the field, so no
            // trailing comma appears.
            if (!label.isNullOrBlank()) append(',').append(CanonicalJson.field("label", label))
            append('}')
        }

    fun accessRenameBody(routeId: String, label: String?): String =
        buildString {
            append('{')
            append(CanonicalJson.field("action", "access_rename")).append(',')
            append(CanonicalJson.field("route_id", routeId))
            // Same rule as in accessAddBody: a missing or blank label leaves a body with just
            // action and route_id.
            if (!label.isNullOrBlank()) append(',').append(CanonicalJson.field("label", label))
            append('}')
        }

    fun accessRemoveBody(routeId: String): String =
        buildString {
            append('{')
            append(CanonicalJson.field("action", "access_remove")).append(',')
            append(CanonicalJson.field("route_id", routeId))
            append('}')
        }
}
