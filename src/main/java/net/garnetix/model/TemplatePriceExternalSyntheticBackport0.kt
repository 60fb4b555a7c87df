/*
 * Declares an empty class with no fields or methods, so nothing here holds state or runs code.
 */
package net.garnetix.model

class TemplatePriceExternalSyntheticBackport0 {
}
