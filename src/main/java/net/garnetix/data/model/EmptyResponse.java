package net.garnetix.data.model;

/**
 * An answer whose body is not read.
 */
public class EmptyResponse {
}
