/*
 * Lists certificate templates as cards and forwards a tapped template to the listener given at
 * construction. setItems copies the templates and redraws everything. Each card's holder fills in
 * the purpose, price and validity text, then loads the template's background image with Glide. The
 * layout resource id serves as the single view type, and onCreateViewHolder inflates it directly.
 */
package net.garnetix.ui.certificates.templates

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.request.RequestOptions

import java.util.Locale

import net.garnetix.Garnetix
import net.garnetix.R
import net.garnetix.model.CertificateTemplate

class CertificateTemplatesAdapter(var listener: TemplateItemClickListener): RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * setItems replaces this list wholesale, and getItemCount and onBindViewHolder read it by
     * position.
     */
    private var items: ArrayList<CertificateTemplate> = ArrayList()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return TemplateVH(LayoutInflater.from(parent.context).inflate(viewType, parent, false))
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is TemplateVH -> {
                val item = items[position]
                holder.bind(item)
            }
        }
    }

    override fun getItemViewType(position: Int): Int {
        return R.layout.list_item_template
    }

    /**
     * An empty list clears the adapter, since the fresh ArrayList is left empty.
     */
    fun setItems(items: List<CertificateTemplate>) {
        this.items = ArrayList()
        if (items.isNotEmpty())
            this.items.addAll(items)
        notifyDataSetChanged()
    }

    inner class TemplateVH(itemView: View): RecyclerView.ViewHolder(itemView) {
        /**
         * Nullable because the layout may have no view with this id, in which case the image load
         * below is skipped.
         */
        private var background: ImageView? = itemView.findViewById(R.id.iv_certificate_background)
        private var textUsedFor: TextView = itemView.findViewById(R.id.tv_title_used_for)
        private var textPrice: TextView = itemView.findViewById(R.id.tv_price)
        private var textTimePeriod: TextView = itemView.findViewById(R.id.tv_time_period)
        fun bind(item: CertificateTemplate) {
            // The purpose text is the label string, a space, then uIUsedFor lowercased with the
            // device's default locale.
            textUsedFor.text = "${Garnetix.getStr(R.string.text_certificate_template_used_for)} ${item.uIUsedFor.lowercase(Locale.getDefault())}"
            textPrice.text = item.uIPrice
            textTimePeriod.text = item.uIDateTo

            // The row is rebound before the listener runs. The listener receives the item captured
            // at bind time, not one looked up by position.
            itemView.setOnClickListener {
                notifyItemChanged(adapterPosition)
                listener.onClickItem(item)
            }

            // Cards are center-cropped and show the default certificate drawable until the image
            // arrives.
            val options = RequestOptions()
                .transform(CenterCrop())
                .placeholder(R.drawable.bg_certificate_default)

            background?.let {
                Glide.with(itemView).load(item.backgroundTemplate).apply(options).into(it)
            }
        }
    }
}
