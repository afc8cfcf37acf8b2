package com.dranotix.presencesdk.login

/**
 * BackendName travels in intents as a Serializable, by its constant names.
 */
object TMLoginApi {
    /** The backend a user signs in to: the host's, or the team's. */
    enum class BackendName { HOST, TEAM }
}
