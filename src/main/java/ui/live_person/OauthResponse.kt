/*
 * Holds the backend OAuth reply that requestAuthentication reads to branch.
 */
package ui.live_person

class OauthResponse {
    var attributes: Map<String,Any>? = null
    var errorCode: String? = null
    var redirectUrl: String? = null
    var status: String? = null
    var token: String? = null
}
