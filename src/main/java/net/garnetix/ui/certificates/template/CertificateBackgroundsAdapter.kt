/*
 * Shows a list of certificate backgrounds and lets the user pick one as the default, where a
 * default field of "1" marks the default. setItems replaces the list and redraws it. Each bound
 * row shows an arrow when it is the default and loads its image with Glide, cropped and rounded.
 * Tapping a row that is not the default clears every other default, marks the tapped item,
 * refreshes the changed rows and notifies the listener.
 */
package net.garnetix.ui.certificates.template

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions

import net.garnetix.Garnetix
import net.garnetix.R
import net.garnetix.model.BackgroundCertificate

class CertificateBackgroundsAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var listener: CertificateItemClickListener? = null
    private var items: ArrayList<BackgroundCertificate?> = arrayListOf()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        // viewType is the layout resource id returned by getItemViewType, so it can be inflated
        // directly.
        val adapterItem = inflater.inflate(viewType, parent, false)
        return BackgroundVH(adapterItem)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is BackgroundVH -> holder.bind(items[position]!!)
        }
    }

    override fun getItemCount(): Int = items.size

    override fun getItemViewType(position: Int): Int {
        // Every row uses the same layout, and its id doubles as the view type.
        return R.layout.list_item_certificate_background
    }

    fun setListener(listener: CertificateItemClickListener?) {
        this.listener = listener
    }

    fun setItems(items: List<BackgroundCertificate>?) {
        // A new list is built on each call, so later changes to the caller's list do not reach the
        // adapter. Null or empty input leaves the adapter empty.
        this.items = arrayListOf()
        if (!items.isNullOrEmpty()) {
            this.items.addAll(items)
        }
        notifyDataSetChanged()
    }

    internal inner class BackgroundVH constructor(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        private val background = itemView.findViewById<ImageView>(R.id.background)
        private val textViewArrow: TextView = itemView.findViewById(R.id.tv_arrow_picked)

        fun bind(item: BackgroundCertificate) {
            itemView.setOnClickListener {
                // Tapping the current default does nothing and sends no callback.
                if (item.default == "1") return@setOnClickListener

                // Only one background can be the default: clear the previous one
                items.forEachIndexed { index, certificate ->
                    if (certificate?.default == "1") {
                        certificate.default = "0"
                        notifyItemChanged(index)
                    }
                }
                item.default = "1"
                // Rebinding the tapped row shows its arrow. Rows cleared above were rebound in the
                // loop.
                notifyItemChanged(adapterPosition)

                listener?.onDefaultBackgroundChanged(item)
            }

            textViewArrow.visibility = if (item.default == "1") View.VISIBLE else View.GONE

            val options = RequestOptions()
                .transform(CenterCrop())
                .transform(RoundedCorners((10 * Garnetix.getDensity()).toInt()))
                .placeholder(R.drawable.bg_certificate_default)

            // If the layout has no background view, no image is loaded.
            background?.let {
                Glide.with(itemView)
                    .load(item.imageUrl)
                    .apply(options)
                    .into(it)
            }
        }
    }
}
