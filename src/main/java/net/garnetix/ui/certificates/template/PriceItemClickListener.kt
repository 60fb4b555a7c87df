/*
 * Callback through which the price adapter reports the price a user tapped.
 */
package net.garnetix.ui.certificates.template

import net.garnetix.model.TemplatePrice

interface PriceItemClickListener {
    fun onPricePicked(item: TemplatePrice)
}
