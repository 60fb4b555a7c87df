/*
 * Shows certificate price options as selectable rows and reports which one the user picks.
 * setItems copies the given prices, can mark the first one picked, and redraws the list. Each
 * row's holder colours itself by the item's isPicked flag. Tapping a row clears isPicked on every
 * item, marks the tapped one, requests a rebind of every row, and hands the item to the listener
 * set through setListener. The selection state lives on the TemplatePrice objects themselves, so
 * it is shared with whoever passed them in.
 */
package net.garnetix.ui.certificates.template

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import net.garnetix.Garnetix
import net.garnetix.R
import net.garnetix.model.TemplatePrice

class CertificateTemplatePricesAdapter: RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * The adapter's own copy of the list. Each setItems call replaces it rather than changing it
     * in place.
     */
    private var items: ArrayList<TemplatePrice> = ArrayList()

    /**
     * Optional. When it is null, taps still update the selection but nobody is told.
     */
    private var listener: PriceItemClickListener? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return PriceVH(LayoutInflater.from(parent.context).inflate(viewType, parent, false))
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is PriceVH -> {
                val item = items[position]
                if (item != null)
                    holder.bind(item)
            }
        }
    }

    /**
     * The layout resource id doubles as the view type, which is why onCreateViewHolder inflates
     * viewType directly.
     */
    override fun getItemViewType(position: Int): Int {
        return R.layout.list_item_certificate_price
    }

    fun setListener(listener: PriceItemClickListener?) {
        this.listener = listener
    }

    fun setItems(items: List<TemplatePrice>?, changePicked: Boolean) {
        this.items = ArrayList()
        if (items != null && items.isNotEmpty()) {
            this.items.addAll(items)
            // items[0] is the same object the adapter just stored, so marking it picked also shows
            // in this list. With changePicked false, the existing isPicked flags are kept as they
            // are.
            if (items.isNotEmpty() && changePicked) {
                items[0].isPicked = true
            }
        }
        notifyDataSetChanged()
    }

    inner class PriceVH(itemView: View): RecyclerView.ViewHolder(itemView) {
        var background: ConstraintLayout = itemView.findViewById(R.id.layout_price)
        var tvPrice: TextView = itemView.findViewById(R.id.tv_price_template)
        var tvPriceDiscount: TextView = itemView.findViewById(R.id.tv_price_discount)

        fun bind(item: TemplatePrice) {
            val price = item.priceWithDiscount
            // toInt truncates, so a priceFrom of 1499.9 shows as 1499 ₽.
            tvPrice.text = "${item.priceFrom.toInt()} ₽"
            tvPriceDiscount.text = "за ${price.toInt()} ₽"

            // Every item is unpicked first and only then is this one marked. The queued rebinds
            // run after the handler returns, so this row is redrawn with the picked colours.
            itemView.setOnClickListener {
                items.forEachIndexed { index, price ->
                    price.isPicked = false
                    notifyItemChanged(index)
                }

                item.isPicked = true
                listener?.onPricePicked(item)
            }

            // Picked rows get the accent background with white text, and other rows get a white
            // background with black text.
            background.setBackgroundColor(Garnetix.getClr(if (item.isPicked) R.color.theme_accent_2 else R.color.white)!!)
            tvPrice.setTextColor(Garnetix.getClr(if (item.isPicked) R.color.white else R.color.black)!!)
            tvPriceDiscount.setTextColor(Garnetix.getClr(if (item.isPicked) R.color.white else R.color.black)!!)
        }
    }
}
