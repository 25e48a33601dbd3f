package com.caltato.webview

import android.content.ContentValues
import android.util.Log
import com.caltato.webview.internal.Logger
import org.json.JSONException
import org.json.JSONObject

/**
 * Specific exception class for GpmWebView operations.
 *
 * Use with [GpmWebViewErrorCode] to get more details about errors that occurred
 * during GpmWebView initialization or operation.
 */
class GpmWebViewException : RuntimeException {

  /**
   * A const in the companion compiles to a static final long on this class. Java serialization
   * reads it as the version id.
   */
  companion object {
    const val serialVersionUID = 1L
    /**
     * This code marks a cause that is not a GpmWebViewException in the JSON output.
     */
    private const val DEFAULT_THROWABLE_ERROR_CODE = -1
  }

  /** The error domain, typically identifying the module or component that reported the error. */
  private val domain: String

  /** The error code, represented by a [GpmWebViewErrorCode] enum. */
  private val code: GpmWebViewErrorCode

  constructor(domain: String, code: GpmWebViewErrorCode, message: String?) : super(message) {
    this.domain = domain
    this.code = code
  }

  constructor(domain: String, code: GpmWebViewErrorCode, cause: Throwable?) : super(cause) {
    this.domain = domain
    this.code = code
  }

  /**
   * A null message throws a NullPointerException before formatting runs. If the fourth argument is
   * a Throwable, the call resolves to the cause constructor below instead, because non-vararg
   * overloads win.
   */
  constructor(
    domain: String,
    code: GpmWebViewErrorCode,
    message: String?,
    vararg args: Any,
  ) : this(domain, code, String.format(message!!, *args))

  constructor(
    domain: String,
    code: GpmWebViewErrorCode,
    message: String?,
    cause: Throwable?,
  ) : super(message, cause) {
    this.domain = domain
    this.code = code
  }

  /**
   * Gets the error message.
   *
   * If the error message is null, returns an empty string "".
   *
   * @return The error message (never null).
   */
  override val message: String
    get() {
      // A null message becomes "", so callers never see null.
      return super.message ?: ""
    }

  /**
   * Gets the domain reported by `cause` if it is a [GpmWebViewException],
   * or an empty string "" otherwise.
   *
   * @return The error domain.
   */
  val detailDomain: String
    get() = if (cause is GpmWebViewException && !isCauseIsMe())
      (cause as GpmWebViewException).domain
    else
      ""

  /**
   * Gets the error code reported by `cause` if it is a [GpmWebViewException],
   * or 0 otherwise.
   *
   * @return An integer error code.
   */
  val detailCode: Int
    get() = if (cause is GpmWebViewException && !isCauseIsMe())
      (cause as GpmWebViewException).code.value
    else
      0

  /**
   * Gets the error message reported by `cause`.
   *
   * If there is no `cause` or the mentioned error message is null, returns an empty string "".
   *
   * @return The error message (never null).
   */
  val detailMessage: String
    get() {
      return cause?.message ?: ""
    }

  /**
   * Converts the error into a [JSONObject].
   *
   * @return A [JSONObject] representation of the error.
   */
  fun toJson(): JSONObject {
    val json = JSONObject()
    try {
      json.put("domain", domain)
      json.put("code", code.value)
      json.put("message", message)

      val cause = cause
      // Stop here so that a cause equal to this exception is never serialised into itself.
      if (cause == null || isCauseIsMe()) {
        return json
      }
      json.put("error", causeToJson(cause))
    } catch (e: Exception) {
      // A failure is logged, not rethrown. Whatever fields were already put are still returned.
      Logger.e(ContentValues.TAG, Log.getStackTraceString(e))
    }

    return json
  }

  @Throws(JSONException::class)
  private fun causeToJson(e: Throwable): JSONObject {
    // A nested GpmWebViewException keeps its own domain and code. For example, IOException("x")
    // becomes {"domain":"class java.io.IOException","code":-1,"message":"x"}.
    return if (e is GpmWebViewException) {
      e.toJson()
    } else {
      val json = JSONObject()
      json.put("domain", e::class.java.toString())
      json.put("code", DEFAULT_THROWABLE_ERROR_CODE)
      // With org.json, putting a null value removes the key, so a null message leaves "message"
      // out entirely.
      json.put("message", e.message)

      val cause = e.cause
      // This recurses down the cause chain. A throwable whose cause is itself is not followed.
      if (cause != null && cause !== e) {
        json.put("error", causeToJson(cause))
      }

      json
    }
  }

  /**
   * Retrieves the error information as a JSON string.
   *
   * @return The JSON string representing the error.
   */
  override fun toString(): String {
    // Logging or string concatenation therefore prints JSON, not the usual class name and message.
    return toJson().toString()
  }

  /**
   * Checks if the cause of the error is itself.
   *
   * @return `true` if `cause` is itself; `false` otherwise.
   */
  private fun isCauseIsMe(): Boolean {
    return cause === this
  }
}
