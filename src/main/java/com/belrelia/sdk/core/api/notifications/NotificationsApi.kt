/*
 * Builds, without sending, the HTTP requests for a user's notification inbox: listing, fetching,
 * counting, marking read and deleting notifications, plus registering a push token. Each method
 * assembles an AXSRequest with a URL from buildUrl, passes it through addRequiredParameters and
 * returns it for the caller to run. The inbox methods attach authorization only when their
 * authorize flag is true, and parse failures into AXSAuthorizationApiError. Response bodies are
 * read with the gson instance shaped by configureGson, so the reader lambdas depend on the
 * adapters registered there.
 */
package com.belrelia.sdk.core.api.notifications

import com.belrelia.sdk.core.api.ApiType
import com.belrelia.sdk.core.api.AxsApiDelegate
import com.belrelia.sdk.core.api.token.AXSAuthorizationApiError
import com.belrelia.sdk.core.api.token.AuthorizedApi
import com.belrelia.sdk.core.models.AXSInboxNotification
import com.belrelia.sdk.core.networking.AXSApiError
import com.belrelia.sdk.core.networking.AXSRequest
import com.belrelia.sdk.core.utils.DeviceUtils
import com.google.gson.GsonBuilder
import com.google.gson.stream.JsonReader
import java.io.InputStreamReader

class NotificationsApi(apiDelegate: AxsApiDelegate) : AuthorizedApi(apiDelegate) {
    /**
     * Calls super first so the base adapters stay in place, then adds three deserializers that the
     * response readers below rely on to build AXSInboxNotification, NotificationsResponse and
     * NotificationsCountResponse.
     */
    override fun configureGson(builder: GsonBuilder): GsonBuilder {
        super.configureGson(builder)
        return builder.apply {
            registerTypeAdapter(AXSInboxNotification::class.java, NotificationDeserializer())
            registerTypeAdapter(NotificationsResponse::class.java, NotificationsDeserializer())
            registerTypeAdapter(NotificationsCountResponse::class.java, NotificationsCountDeserializer())
        }
    }

    /**
     * page and rows are sent as string query parameters, so page 2 with rows 20 becomes page=2 and
     * rows=20. The reader deserializes the body into NotificationsResponse and returns that value
     * as the list.
     */
    fun getNotifications(ownerId: String, page: Int, rows: Int, authorize: Boolean): AXSRequest<List<AXSInboxNotification>, AXSAuthorizationApiError> {
        val params = hashMapOf("page" to page.toString(), "rows" to rows.toString())
        val request = addRequiredParameters(AXSRequest(
            url = buildUrl(ApiType.Notification, ENDPOINT_GET_NOTIFICATIONS, ownerId),
            method = AXSRequest.Method.GET,
            queryParams = params,
            responseReader = {
                gson.fromJson(JsonReader(InputStreamReader(it)), NotificationsResponse::class.java) as List<AXSInboxNotification>
            },
            error = { s: String, i: Int ->
                AXSAuthorizationApiError::class.java.newInstance().apply { parse(s, i) }
            }
        ))

        // Authorization is added after the required parameters, and only on request; with
        // authorize false the request goes out without it.
        if (authorize) {
            addAuthorization(request)
        }

        return request
    }

    fun getNotificationById(
        notificationId: String,
        ownerId: String,
        authorize: Boolean
    ): AXSRequest<AXSInboxNotification, AXSAuthorizationApiError> {
        // ownerId and notificationId are passed in the order of the template's two %s slots, so
        // swapping them would address the wrong path segments.
        val request = addRequiredParameters(AXSRequest(
            url = buildUrl(ApiType.Notification, ENDPOINT_GET_NOTIFICATION_BY_ID, ownerId, notificationId),
            method = AXSRequest.Method.GET,
            responseReader = {
                gson.fromJson<AXSInboxNotification>(JsonReader(InputStreamReader(it)), AXSInboxNotification::class.java)
            },
            error = { s: String, i: Int ->
                AXSAuthorizationApiError::class.java.newInstance().apply { parse(s, i) }
            }
        ))
        // Same optional-authorization step as getNotifications.
        if (authorize) {
            addAuthorization(request)
        }
        return request
    }

    /**
     * Sent as a PUT with an empty body, and the reader ignores the response, so a success yields
     * only Unit.
     */
    fun markNotificationAsRead(ownerId: String, notificationId: String, authorize: Boolean): AXSRequest<Unit, AXSAuthorizationApiError> {
        val request = addRequiredParameters(AXSRequest(
            url = buildUrl(ApiType.Notification, ENDPOINT_MARK_NOTIFICATION_AS_READ, ownerId, notificationId),
            method = AXSRequest.Method.PUT,
            body = "",
            responseReader = { },
            error = { s: String, i: Int ->
                AXSAuthorizationApiError::class.java.newInstance().apply { parse(s, i) }
            }
        ))
        if (authorize) {
            addAuthorization(request)
        }
        return request

    }

    /**
     * Of the parsed NotificationsCountResponse, only unreadCount is returned to the caller.
     */
    fun getNotificationsCount(ownerId: String, authorize: Boolean): AXSRequest<Int, AXSAuthorizationApiError> {
        val request = addRequiredParameters(AXSRequest(
            url = buildUrl(ApiType.Notification, ENDPOINT_GET_NOTIFICATIONS_COUNT, ownerId),
            method = AXSRequest.Method.GET,
            responseReader = {
                gson.fromJson<NotificationsCountResponse>(JsonReader(InputStreamReader(it)), NotificationsCountResponse::class.java).unreadCount
            },
            error = { s: String, i: Int ->
                AXSAuthorizationApiError::class.java.newInstance().apply { parse(s, i) }
            }
        ))

        if (authorize) {
            addAuthorization(request)
        }

        return request
    }

    /**
     * Unlike the inbox calls, this one has no authorize flag: it always puts the delegate's
     * identity token in the query, the client id in a CLIENT-ID header, and uses the default error
     * reader typed to AXSApiError. platformType and platformEnvironment are fixed values, and
     * applicationName is the app's own package name.
     */
    fun registerForPushNotifications(token: String, appId: String, clientId: Int): AXSRequest<Unit, AXSApiError> {
        val params = mapOf(
            "pushToken" to token,
            "platformType" to "gcm",
            "applicationName" to DeviceUtils.packageInfo.packageName,
            "platformEnvironment" to "production"
        )

        // appId is formatted into the template here with String.format, before buildUrl, rather
        // than passed to buildUrl as an argument.
        return addRequiredParameters(AXSRequest(
            url = buildUrl(ApiType.Notification, String.format(ENDPOINT_REGISTER_FOR_PUSH, appId)),
            method = AXSRequest.Method.PUT,
            queryParams = hashMapOf(QUERY_ACCESS_TOKEN to apiDelegate.identityToken),
            headerParams = hashMapOf("CLIENT-ID" to clientId.toString()),
            body = toJson(params),
            responseReader = { },
            error = AXSRequest.defaultErrorReader
        ))
    }

    /**
     * Uses the same path template as getNotificationById; only the DELETE method separates the two
     * calls.
     */
    fun deleteNotification(ownerId: String, notificationId: String, authorize: Boolean): AXSRequest<Unit, AXSAuthorizationApiError> {
        val request = addRequiredParameters(AXSRequest(
            url = buildUrl(ApiType.Notification, ENDPOINT_DELETE_NOTIFICATIONS, ownerId, notificationId),
            method = AXSRequest.Method.DELETE,
            responseReader = { },
            error = { s: String, i: Int ->
                AXSAuthorizationApiError::class.java.newInstance().apply { parse(s, i) }
            }

        ))
        if (authorize) {
            addAuthorization(request)
        }
        return request
    }

    /**
     * Each %s is filled in order by the arguments the methods pass after the template.
     */
    companion object {
        private const val ENDPOINT_GET_NOTIFICATIONS = "users/%s/notifications"
        private const val ENDPOINT_GET_NOTIFICATION_BY_ID = "users/%s/notifications/%s"
        private const val ENDPOINT_GET_NOTIFICATIONS_COUNT = "users/%s/notifications/count"
        private const val ENDPOINT_DELETE_NOTIFICATIONS = "users/%s/notifications/%s"
        private const val ENDPOINT_MARK_NOTIFICATION_AS_READ = "users/%s/notifications/%s/read"
        private const val ENDPOINT_REGISTER_FOR_PUSH = "identity/%s/push/registration"
    }
}
