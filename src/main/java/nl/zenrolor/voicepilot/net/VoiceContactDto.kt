/*
 * Holds one contact entry decoded with kotlinx.serialization, where SerialName maps each
 * snake_case key onto a camelCase property. Every property has a default, so a key missing from
 * the payload decodes to an empty string, null, false, an empty map or, for routeCount, 1. The
 * nested temporary, channel and id objects decode through their own serializable types.
 */
package nl.zenrolor.voicepilot.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// One entry in the contact list.
@Serializable
data class VoiceContactDto(
    @SerialName("relationship_id") val relationshipId: String = "",
    @SerialName("context_id") val contextId: String? = null,
    @SerialName("display_name") val displayName: String = "",
    @SerialName("relationship_label") val relationshipLabel: String? = null,
    @SerialName("profile_label") val profileLabel: String? = null,
    @SerialName("is_zenrolor") val isZenrolor: Boolean = false,
    val callable: Boolean = false,
    @SerialName("avatar_domain") val avatarDomain: String? = null,
    @SerialName("avatar_url") val avatarUrl: String? = null,
    @SerialName("contact_id") val contactId: String? = null,
    @SerialName("is_zenrolor_organisation") val isZenrolorOrganisation: Boolean = false,
    val status: String? = null,
    @SerialName("contact_type") val contactType: String? = null,
    @SerialName("organisation_domain") val organisationDomain: String? = null,
    val temporary: TemporaryDto? = null,
    @SerialName("invite_pending") val invitePending: Boolean = false,
    val channels: Map<String, Boolean> = emptyMap(),
    @SerialName("channel_actions") val channelActions: ChannelActionsDto? = null,
    @SerialName("channel_choices") val channelChoices: ChannelChoicesDto? = null,
    val ids: ContactIdsDto? = null,
    @SerialName("is_favorite") val isFavorite: Boolean = false,
    @SerialName("is_intimate") val isIntimate: Boolean = false,
    @SerialName("route_count") val routeCount: Int = 1,
) {
    /**
     * Overrides the data-class toString so that it prints only the two flags, leaving names, ids,
     * URLs and domains out of any string form of a contact.
     */
    override fun toString(): String =
        "VoiceContactDto(zenrolor=$isZenrolor, callable=$callable)"
}
