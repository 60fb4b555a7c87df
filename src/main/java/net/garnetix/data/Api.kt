package net.garnetix.data

/**
 * Base URLs of the backend. Every base hangs off one origin and ends in "/", so paths are
 * appended bare. updateDefault must run before Queries or RetrofitManager first copy the bases.
 */
object Api {

    // A bare host gets https; a value with a scheme is taken as the origin.
    private var origin: String = originOf("garnetix.net")

    val main: String
        get() = origin

    val legacy: String
        get() = origin + "api/"

    val garnetix: String
        get() = origin + "garnetix/"

    // Only login and auth hold "login": OkHttpQuery reads their replies in its login style.
    val login: String
        get() = origin + "login/"

    val auth: String
        get() = origin + "login/auth/"

    val chat: String
        get() = origin + "chat/"

    val file: String
        get() = origin + "file/"

    fun updateDefault(host: String) {
        origin = originOf(host)
    }

    private fun originOf(value: String): String {
        return if (value.contains("://")) value.trimEnd('/') + "/" else "https://$value/"
    }
}
