// Part of the Garnetix backend stand-in: an answer that is an error, sent in the form the request's reader expects.
package net.garnetix.server;

class Failure extends RuntimeException {
    final int status;
    final Object code;
    // Retrofit readers on the login host want {"error":{code, message}} too, not the login style.
    final boolean objectStyle;

    Failure(int status, Object code, String message) {
        this(status, code, message, false);
    }

    Failure(int status, Object code, String message, boolean objectStyle) {
        super(message);
        this.status = status;
        this.code = code;
        this.objectStyle = objectStyle;
    }
}
