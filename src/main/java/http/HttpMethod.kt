package http

/** The HTTP method of a request; its name is what the connection is given. */
enum class HttpMethod {
    GET,
    POST
}
